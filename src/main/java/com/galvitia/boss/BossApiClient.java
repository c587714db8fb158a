/*
 * Wraps the server's JSON HTTP API for the app and keeps login state in private SharedPreferences:
 * a session cookie, a restore token, and the account and display name. Public endpoint methods
 * build a path and an optional JSON body, and most go through requestWithRestoreRaw, which on a
 * 401 calls restoreSession and repeats the request. Every call passes through requestRaw, which
 * sends the stored cookie, captures any new boss_session cookie, parses the body into an
 * ApiResponse and records any identity fields found in it. A 401 from a request that does not
 * allow one wipes the stored cookie and restore token.
 */
package com.galvitia.boss;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BossApiClient {
    /**
     * Preference file and keys; clearSession removes only the cookie and restore token keys, so
     * the account and display name survive logout.
     */
    private static final String PREFS_NAME = "boss_native_client";
    private static final String KEY_RESTORE_TOKEN = "restore_token";
    private static final String KEY_SESSION_COOKIE = "session_cookie";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_DISPLAY_NAME = "display_name";

    private final SharedPreferences prefs;
    private final String baseUrl;

    /**
     * Uses the app-private preference file and the build-time base URL; every path below is
     * appended to that URL verbatim, so a trailing slash on it would put a double slash into each
     * URL.
     */
    public BossApiClient(Context context) {
        this(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE), BuildConfig.BOSS_API_BASE_URL);
    }

    /**
     * Takes the preferences and base URL directly, so neither a Context nor BuildConfig is needed.
     */
    BossApiClient(SharedPreferences prefs, String baseUrl) {
        this.prefs = prefs;
        this.baseUrl = baseUrl;
    }

    /**
     * Checks only local storage and makes no request, so true does not mean the server still
     * accepts the session.
     */
    public boolean hasSessionHints() {
        return !getSessionCookie().isEmpty() || !getRestoreToken().isEmpty();
    }

    /**
     * Uses allowUnauthorized false, so a 401 here clears the stored cookie and restore token; on
     * success the identity fields are saved, while requestRaw has already captured any Set-Cookie.
     */
    public ApiResponse autoLogin() throws IOException, JSONException {
        ApiResponse response = request("POST", "/api/auth/login", new JSONObject(), false);
        if (response.ok()) {
            rememberIdentity(response.json);
        }
        return response;
    }

    public ApiResponse restoreSession() throws IOException, JSONException {
        // With no stored token no request is made; a synthetic 401 with message NO_RESTORE_TOKEN
        // comes back, so callers handle it like any failed ApiResponse.
        if (getRestoreToken().isEmpty()) {
            return ApiResponse.error(401, new JSONObject().put("ok", false).put("message", "NO_RESTORE_TOKEN"));
        }
        JSONObject body = new JSONObject();
        body.put("restoreToken", getRestoreToken());
        // Goes through request with allowUnauthorized false rather than requestWithRestore, so a
        // rejected token (401) clears both stored values and cannot start another restore.
        ApiResponse response = request("POST", "/api/auth/restore", body, false);
        if (response.ok()) {
            rememberIdentity(response.json);
        }
        return response;
    }

    public ApiResponse getSession() throws IOException, JSONException {
        // Passes allowUnauthorized true and skips the restore retry, so a 401 here leaves the
        // stored cookie and restore token in place.
        return request("GET", "/api/auth/session", null, true);
    }

    public ApiResponse getConversations() throws IOException, JSONException {
        return requestWithRestore("GET", "/api/v1/conversations", null);
    }

    public ApiResponse getProjectDetail(String projectId) throws IOException, JSONException {
        // Ids go through encode, so a value such as a/b is sent as a%2Fb and stays a single path
        // segment.
        return requestWithRestore("GET", "/api/v1/projects/" + encode(projectId), null);
    }

    public ApiResponse renameConversation(String projectId, String name, boolean isGroup) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("name", name);
        body.put("mode", isGroup ? "group" : "thread");
        return requestWithRestore("POST", "/api/v1/projects/" + encode(projectId) + "/rename", body);
    }

    public ApiResponse createGroupChat(String groupId, JSONObject payload) throws IOException, JSONException {
        // A null payload becomes an empty object, so a JSON body and Content-Type header are
        // always sent.
        return requestWithRestore("POST", "/api/v1/projects/" + encode(groupId) + "/group-chat", payload == null ? new JSONObject() : payload);
    }

    public ApiResponse getConversationParticipants(String conversationId) throws IOException, JSONException {
        return requestWithRestore("GET", "/api/v1/projects/" + encode(conversationId) + "/participants", null);
    }

    public ApiResponse sendProjectMessage(String conversationId, String text, String kind) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("body", text);
        body.put("kind", kind);
        return requestWithRestore("POST", "/api/v1/projects/" + encode(conversationId) + "/messages", body);
    }

    public ApiResponse forwardProjectMessage(String groupId, String targetKind, JSONObject payload) throws IOException, JSONException {
        // The string from ForwardPayloads is sent as-is through the raw path, without going
        // through a JSONObject.
        String body = ForwardPayloads.toRequestBody(targetKind, payload);
        return requestWithRestoreRaw("POST", "/api/v1/projects/" + encode(groupId) + "/forwards", body);
    }

    public ApiResponse getThreadDetail(String threadId) throws IOException, JSONException {
        return requestWithRestore("GET", "/api/v1/threads/" + encode(threadId) + "/context-budget", null);
    }

    public ApiResponse toggleGoal(String projectId, String goalId) throws IOException, JSONException {
        return requestWithRestore(
                "POST",
                "/api/projects/" + encode(projectId) + "/goals/" + encode(goalId) + "/toggle",
                new JSONObject()
        );
    }

    public ApiResponse createGoal(String projectId, String text) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("action", "create");
        body.put("text", text);
        return requestWithRestore("POST", "/api/projects/" + encode(projectId) + "/goals/update", body);
    }

    public ApiResponse updateGoal(String projectId, String goalId, String text) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("action", "update");
        body.put("goalId", goalId);
        body.put("text", text);
        return requestWithRestore("POST", "/api/projects/" + encode(projectId) + "/goals/update", body);
    }

    public ApiResponse getDevices() throws IOException, JSONException {
        return requestWithRestore("GET", "/api/v1/devices", null);
    }

    public ApiResponse getDeviceDetail(String deviceId) throws IOException, JSONException {
        // Here the id is encoded into a query parameter rather than a path segment.
        return requestWithRestore("GET", "/api/v1/devices?device=" + encode(deviceId), null);
    }

    public ApiResponse updateDevice(String deviceId, JSONObject payload) throws IOException, JSONException {
        // A null payload reaches requestRaw as a null body, so the PATCH goes out with no body and
        // no Content-Type header.
        return requestWithRestore("PATCH", "/api/v1/devices/" + encode(deviceId), payload);
    }

    public ApiResponse getDeviceSkills(String deviceId) throws IOException, JSONException {
        return requestWithRestore("GET", "/api/v1/devices/" + encode(deviceId) + "/skills", null);
    }

    public ApiResponse getDeviceEnrollments() throws IOException, JSONException {
        return requestWithRestore("GET", "/api/v1/devices/enrollments", null);
    }

    public ApiResponse createDeviceEnrollment(JSONObject payload) throws IOException, JSONException {
        return requestWithRestore("POST", "/api/v1/devices/enrollments", payload);
    }

    public ApiResponse getAccounts() throws IOException, JSONException {
        return requestWithRestore("GET", "/api/v1/accounts", null);
    }

    public ApiResponse createAccount(JSONObject payload) throws IOException, JSONException {
        return requestWithRestore("POST", "/api/v1/accounts", payload);
    }

    public ApiResponse updateAccount(String accountId, JSONObject payload) throws IOException, JSONException {
        return requestWithRestore("PATCH", "/api/v1/accounts/" + encode(accountId), payload);
    }

    public ApiResponse deleteAccount(String accountId) throws IOException, JSONException {
        return requestWithRestore("DELETE", "/api/v1/accounts/" + encode(accountId), null);
    }

    public ApiResponse activateAccount(String accountId, String reason) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("reason", reason);
        return requestWithRestore("POST", "/api/v1/accounts/" + encode(accountId) + "/activate", body);
    }

    public ApiResponse validateAccount(String accountId) throws IOException, JSONException {
        return requestWithRestore("POST", "/api/v1/accounts/" + encode(accountId) + "/validate", new JSONObject());
    }

    public ApiResponse getOpsSummary() throws IOException, JSONException {
        return requestWithRestore("GET", "/api/v1/ops/summary", null);
    }

    public ApiResponse approveRepairTicket(String id) throws IOException, JSONException {
        return requestWithRestore("POST", "/api/v1/ops/repair-tickets/" + encode(id) + "/approve", new JSONObject());
    }

    public ApiResponse verifyRepairTicket(String id) throws IOException, JSONException {
        return requestWithRestore("POST", "/api/v1/ops/repair-tickets/" + encode(id) + "/verify", new JSONObject());
    }

    public ApiResponse getAuditSummary() throws IOException, JSONException {
        return requestWithRestore("GET", "/api/v1/audits/summary", null);
    }

    public ApiResponse getSettings() throws IOException, JSONException {
        return requestWithRestore("GET", "/api/v1/settings", null);
    }

    public ApiResponse updateSettings(JSONObject payload) throws IOException, JSONException {
        return requestWithRestore("POST", "/api/v1/settings", payload);
    }

    public ApiResponse getOtaStatus() throws IOException, JSONException {
        return requestWithRestore("GET", "/api/v1/user/ota", null);
    }

    public ApiResponse checkOta() throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("action", "check");
        return requestWithRestore("POST", "/api/v1/user/ota", body);
    }

    public ApiResponse applyOta() throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("action", "apply");
        return requestWithRestore("POST", "/api/v1/user/ota", body);
    }

    public ApiResponse logout() throws IOException, JSONException {
        // Uses allowUnauthorized false; whatever status comes back, the cookie and restore token
        // are then removed locally, while the account and display name remain.
        ApiResponse response = request("POST", "/api/auth/logout", new JSONObject(), false);
        clearSession();
        return response;
    }

    public String getAccountLabel() {
        // Falls back to a fixed default until rememberIdentity has stored an account, since it is
        // the only writer of this key.
        return prefs.getString(KEY_ACCOUNT, "15500000000");
    }

    public String getDisplayName() {
        return prefs.getString(KEY_DISPLAY_NAME, "Boss 超级管理员");
    }

    public String getRestoreToken() {
        return prefs.getString(KEY_RESTORE_TOKEN, "");
    }

    public String getSessionCookie() {
        return prefs.getString(KEY_SESSION_COOKIE, "");
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getProtectedOtaPackageUrl() {
        // Only builds the URL string; no request is made and no cookie is attached here.
        return baseUrl + "/api/v1/user/ota/package";
    }

    /**
     * The body is serialized once up front, so the retry after a restore resends the same string.
     */
    private ApiResponse requestWithRestore(String method, String path, JSONObject body) throws IOException, JSONException {
        return requestWithRestoreRaw(method, path, body == null ? null : body.toString());
    }

    // On 401, tries to restore the session once and repeats the request.
    private ApiResponse requestWithRestoreRaw(String method, String path, String body) throws IOException, JSONException {
        // allowUnauthorized is true so this first 401 does not clear the restore token that the
        // retry depends on.
        ApiResponse response = requestRaw(method, path, body, true);
        // If the restore fails, the original 401 response is returned unchanged.
        if (response.statusCode == 401 && !getRestoreToken().isEmpty()) {
            ApiResponse restore = restoreSession();
            if (restore.ok()) {
                // The repeat sends the cookie stored during the restore; its result is returned
                // even if it is another 401, with no further restore.
                response = requestRaw(method, path, body, true);
            }
        }
        return response;
    }

    private ApiResponse request(String method, String path, JSONObject body, boolean allowUnauthorized) throws IOException, JSONException {
        return requestRaw(method, path, body == null ? null : body.toString(), allowUnauthorized);
    }

    private ApiResponse requestRaw(String method, String path, String body, boolean allowUnauthorized) throws IOException, JSONException {
        HttpURLConnection connection = openConnection(path);
        connection.setRequestMethod(method);
        // Connect and read timeouts are 12000 ms each; a timeout reaches the caller as an
        // IOException.
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(12000);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("x-boss-native-app", "1");

        // The cookie is read from preferences on each call, so a cookie stored by an earlier
        // response is sent with the next request.
        String cookie = getSessionCookie();
        if (!cookie.isEmpty()) {
            connection.setRequestProperty("Cookie", cookie);
        }

        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The writer is closed before getResponseCode, which flushes the UTF-8 body to the
            // connection before the status is read.
            try (OutputStream outputStream = connection.getOutputStream();
                 BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8))) {
                writer.write(body);
            }
        }

        int status = connection.getResponseCode();
        // Cookies are captured for every status, before the 401 handling below.
        captureSessionCookie(connection.getHeaderFields());
        // For status 400 and above the error stream is read; it can be null, which readJson turns
        // into an empty object.
        InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        JSONObject json = readJson(stream);

        // Runs after cookie capture, so on a disallowed 401 a cookie set by this same response is
        // removed as well.
        if (status == 401 && !allowUnauthorized) {
            clearSession();
        }
        // Runs after the 401 clearing, so a restoreToken present in the response body is stored
        // again.
        if (json != null) {
            rememberIdentity(json);
        }
        return new ApiResponse(status, json == null ? new JSONObject() : json);
    }

    /**
     * Package-private and non-final, so a subclass in the same package can return its own
     * connection for a path.
     */
    HttpURLConnection openConnection(String path) throws IOException {
        URL url = new URL(baseUrl + path);
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Lines are joined without separators; a null stream or a blank body yields an empty object,
     * while a body that is not a JSON object throws JSONException.
     */
    private JSONObject readJson(InputStream stream) throws IOException, JSONException {
        if (stream == null) {
            return new JSONObject();
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        String raw = builder.toString().trim();
        if (raw.isEmpty()) {
            return new JSONObject();
        }
        return new JSONObject(raw);
    }

    // Stores the first boss_session cookie; a Max-Age=0 cookie clears the session instead.
    private void captureSessionCookie(Map<String, List<String>> headers) {
        if (headers == null) {
            return;
        }
        // Header names can differ in case between connections, so both spellings are tried and
        // only the first list found is used.
        List<String> values = headers.get("Set-Cookie");
        if (values == null) {
            values = headers.get("set-cookie");
        }
        if (values == null) {
            return;
        }
        for (String value : values) {
            if (value != null && value.startsWith("boss_session=")) {
                // Keeps only the name=value part: boss_session=abc; Path=/; HttpOnly is stored as
                // boss_session=abc.
                String cookie = value.split(";", 2)[0];
                if (value.contains("Max-Age=0")) {
                    clearSession();
                } else {
                    prefs.edit().putString(KEY_SESSION_COOKIE, cookie).apply();
                }
                return;
            }
        }
    }

    /**
     * Reads from the nested session object when present, otherwise from the top level; each field
     * is written only when non-empty, so {"session":{"account":"x"}} updates the account and keeps
     * the stored token and display name.
     */
    void rememberIdentity(JSONObject json) {
        if (json == null) {
            return;
        }
        JSONObject session = json.optJSONObject("session");
        JSONObject source = session == null ? json : session;
        SharedPreferences.Editor editor = prefs.edit();
        String restoreToken = source.optString("restoreToken", "");
        if (!restoreToken.isEmpty()) {
            editor.putString(KEY_RESTORE_TOKEN, restoreToken);
        }
        String account = source.optString("account", "");
        if (!account.isEmpty()) {
            editor.putString(KEY_ACCOUNT, account);
        }
        String displayName = source.optString("displayName", "");
        if (!displayName.isEmpty()) {
            editor.putString(KEY_DISPLAY_NAME, displayName);
        }
        // apply updates the in-memory values at once and persists asynchronously, so getters
        // called right afterwards already see the new values.
        editor.apply();
    }

    private void clearSession() {
        prefs.edit().remove(KEY_SESSION_COOKIE).remove(KEY_RESTORE_TOKEN).apply();
    }

    /**
     * Uri.encode percent-encodes everything except letters, digits and a few unreserved marks,
     * including / ? and &.
     */
    String encode(String value) {
        return Uri.encode(value);
    }

    /**
     * Pairs the HTTP status with the parsed body; requestRaw never passes a null json, which ok
     * and message rely on.
     */
    public static class ApiResponse {
        public final int statusCode;
        public final JSONObject json;

        public ApiResponse(int statusCode, JSONObject json) {
            this.statusCode = statusCode;
            this.json = json;
        }

        public boolean ok() {
            // Success needs both a 2xx status and ok: true in the body, so status 200 with
            // {"ok":false} or with an empty body counts as a failure.
            return statusCode >= 200 && statusCode < 300 && json.optBoolean("ok", false);
        }

        public String message() {
            // Returns UNKNOWN when the body has no message field.
            return json.optString("message", "UNKNOWN");
        }

        /**
         * Same as the constructor; used for locally built failures such as the missing restore
         * token case.
         */
        public static ApiResponse error(int statusCode, JSONObject json) {
            return new ApiResponse(statusCode, json);
        }
    }
}
