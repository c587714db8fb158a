/*
 * Stand-in for the Boss console server, which is not to be had here. It answers the endpoints that
 * BossApiClient calls, keeps its state in memory, loads it from boss-console-seed.json beside this
 * folder and computes every answer from that state. It is not the real console.
 */
package com.galvitia.boss.console;

import com.galvitia.boss.BuildConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BossConsoleStandIn {
    private static final String SEED = "/boss-console-seed.json";
    private static final String OTA_PACKAGE = "/boss-ota-package.apk";
    private static final String COOKIE = "boss_session";
    /** Every fixed path segment of the console API; any other segment is an id. */
    private static final Set<String> ROUTE_WORDS = new HashSet<>(Arrays.asList(
            "api", "v1", "auth", "login", "restore", "logout", "session", "conversations", "projects", "rename",
            "group-chat", "participants", "messages", "forwards", "threads", "context-budget", "goals", "toggle",
            "update", "devices", "skills", "enrollments", "accounts", "activate", "validate", "ops", "summary",
            "repair-tickets", "approve", "verify", "audits", "settings", "user", "ota", "package"));

    private final SecureRandom random = new SecureRandom();
    /** Session token to [restore token, expiry in ms]. */
    private final Map<String, Object[]> sessions = new HashMap<>();
    private JSONObject state;
    private JSONArray audits;
    private String otaStatus;
    private int nextId;

    private BossConsoleStandIn(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        reset();
        server.start();
    }

    /** Listens on 127.0.0.1 at the port of the given base URL. */
    public static BossConsoleStandIn start(String baseUrl) throws IOException {
        URL url = new URL(baseUrl);
        return new BossConsoleStandIn(url.getPort() < 0 ? url.getDefaultPort() : url.getPort());
    }

    /** Drops every session and change, and loads the seed again. */
    public synchronized void reset() {
        try {
            state = new JSONObject(new String(read(SEED), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("seed unreadable", e);
        }
        sessions.clear();
        audits = new JSONArray();
        otaStatus = "idle";
        nextId = 100;
    }

    /** The live state, for a person or a test to read what the console now holds. */
    public synchronized JSONObject state() {
        return state;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String[] path = segments(exchange.getRequestURI().getRawPath());
            JSONObject body = readBody(exchange);
            answer = route(exchange, exchange.getRequestMethod(), path, body);
            if (answer == null) {
                return;
            }
            answer.put("ok", true);
        } catch (Failure failure) {
            status = failure.status;
            answer = error(failure.getMessage());
        } catch (JSONException e) {
            status = 400;
            answer = error("INVALID_JSON");
        }
        send(exchange, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject route(HttpExchange exchange, String method, String[] p, JSONObject body) throws JSONException, IOException {
        String route = method + " " + String.join("/", shape(p));
        switch (route) {
            case "POST api/auth/login":
                return openSession(exchange, newToken());
            case "POST api/auth/restore":
                String restoreToken = body.optString("restoreToken", "");
                for (Object[] session : sessions.values()) {
                    if (session[0].equals(restoreToken)) {
                        return openSession(exchange, restoreToken);
                    }
                }
                throw new Failure(401, "RESTORE_TOKEN_INVALID");
            case "POST api/auth/logout":
                Object[] ended = sessions.remove(cookie(exchange));
                if (ended != null) {
                    sessions.values().removeIf(session -> session[0].equals(ended[0]));
                }
                exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0");
                return new JSONObject();
            default:
                break;
        }
        Object[] session = liveSession(exchange);
        if (session == null) {
            throw new Failure(401, "UNAUTHORIZED");
        }
        if ("GET api/auth/session".equals(route)) {
            return new JSONObject().put("session", sessionJson((String) session[0]));
        }
        switch (route) {
            case "GET api/v1/conversations":
                return conversations();
            case "GET api/v1/projects/*":
                return projectDetail(project(p[3]));
            case "POST api/v1/projects/*/rename":
                return rename(project(p[3]), body);
            case "POST api/v1/projects/*/group-chat":
                return createGroup(project(p[3]), body);
            case "GET api/v1/projects/*/participants":
                return participants(project(p[3]));
            case "POST api/v1/projects/*/messages":
                return postMessage(project(p[3]), body);
            case "POST api/v1/projects/*/forwards":
                return forward(project(p[3]), body);
            case "GET api/v1/threads/*/context-budget":
                return threadBudget(p[3]);
            case "POST api/projects/*/goals/*/toggle":
                return toggleGoal(project(p[2]), p[4]);
            case "POST api/projects/*/goals/update":
                return updateGoal(project(p[2]), body);
            case "GET api/v1/devices":
                return devices(exchange.getRequestURI().getRawQuery());
            case "PATCH api/v1/devices/*":
                return patchDevice(find("devices", "id", p[3], "DEVICE_NOT_FOUND"), body);
            case "GET api/v1/devices/*/skills":
                JSONObject device = find("devices", "id", p[3], "DEVICE_NOT_FOUND");
                return new JSONObject().put("deviceId", p[3]).put("skills", array(device, "skills"));
            case "GET api/v1/devices/enrollments":
                return new JSONObject().put("enrollments", array(state, "enrollments"));
            case "POST api/v1/devices/enrollments":
                return enroll(body);
            case "GET api/v1/accounts":
                return accounts();
            case "POST api/v1/accounts":
                return saveAccount(null, body);
            case "PATCH api/v1/accounts/*":
                return saveAccount(find("accounts", "accountId", p[3], "ACCOUNT_NOT_FOUND"), body);
            case "DELETE api/v1/accounts/*":
                return deleteAccount(p[3]);
            case "POST api/v1/accounts/*/activate":
                return activateAccount(find("accounts", "accountId", p[3], "ACCOUNT_NOT_FOUND"), body.optString("reason", ""));
            case "POST api/v1/accounts/*/validate":
                return validateAccount(find("accounts", "accountId", p[3], "ACCOUNT_NOT_FOUND"));
            case "GET api/v1/ops/summary":
                return opsSummary();
            case "POST api/v1/ops/repair-tickets/*/approve":
                return approveTicket(find("tickets", "ticketId", p[4], "TICKET_NOT_FOUND"));
            case "POST api/v1/ops/repair-tickets/*/verify":
                return verifyTicket(find("tickets", "ticketId", p[4], "TICKET_NOT_FOUND"));
            case "GET api/v1/audits/summary":
                return auditSummary();
            case "GET api/v1/settings":
                return settings();
            case "POST api/v1/settings":
                JSONObject settings = state.getJSONObject("settings");
                for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    settings.put(key, body.get(key));
                }
                audit("settings.update", "settings");
                return settings();
            case "GET api/v1/user/ota":
                return otaStatus();
            case "POST api/v1/user/ota":
                return otaAction(body.optString("action", ""));
            case "GET api/v1/user/ota/package":
                send(exchange, 200, "application/vnd.android.package-archive", read(OTA_PACKAGE));
                return null;
            default:
                throw new Failure(404, "NOT_FOUND");
        }
    }

    // ---- sessions -------------------------------------------------------------------------

    private JSONObject openSession(HttpExchange exchange, String restoreToken) throws JSONException {
        String token = newToken();
        long ttlMillis = state.optLong("sessionTtlSeconds", 3600L) * 1000L;
        sessions.put(token, new Object[]{restoreToken, System.currentTimeMillis() + ttlMillis});
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; HttpOnly");
        return new JSONObject().put("session", sessionJson(restoreToken));
    }

    private Object[] liveSession(HttpExchange exchange) {
        Object[] session = sessions.get(cookie(exchange));
        return session != null && (Long) session[1] > System.currentTimeMillis() ? session : null;
    }

    private JSONObject sessionJson(String restoreToken) throws JSONException {
        JSONObject user = state.getJSONObject("user");
        return new JSONObject()
                .put("account", user.getString("account"))
                .put("displayName", user.getString("displayName"))
                .put("restoreToken", restoreToken);
    }

    private static String cookie(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String pair : header.split(";")) {
                String[] parts = pair.trim().split("=", 2);
                if (parts.length == 2 && COOKIE.equals(parts[0])) {
                    return parts[1];
                }
            }
        }
        return "";
    }

    // ---- conversations and projects ------------------------------------------------------

    private JSONObject conversations() throws JSONException {
        JSONArray rows = new JSONArray();
        JSONArray projects = state.getJSONArray("projects");
        for (int i = 0; i < projects.length(); i++) {
            JSONObject project = projects.getJSONObject(i);
            JSONObject latest = last(project.getJSONArray("messages"));
            JSONObject row = new JSONObject()
                    .put("projectId", project.getString("id"))
                    .put("threadTitle", project.getString("name"))
                    .put("folderLabel", project.optString("folderName", ""))
                    .put("lastMessagePreview", latest == null ? "" : latest.optString("body", ""))
                    .put("timeLabel", latest == null ? "" : clock(latest.optString("sentAt", "")))
                    .put("latestReplyLabel", latest == null ? "" : latest.optString("senderLabel", ""))
                    .put("unreadCount", project.optInt("unreadCount", 0))
                    .put("topPinnedLabel", project.optString("topPinnedLabel", ""))
                    .put("activityIconCount", project.optInt("activityIconCount", 0))
                    .put("isGroup", project.optBoolean("isGroup", false));
            if (project.optBoolean("isGroup", false)) {
                JSONArray members = new JSONArray();
                JSONArray memberIds = array(project, "memberProjectIds");
                for (int m = 0; m < memberIds.length(); m++) {
                    JSONObject member = project(memberIds.getString(m));
                    members.put(new JSONObject()
                            .put("threadId", member.optString("threadId", ""))
                            .put("avatar", member.getJSONObject("avatar").optString("primary", ""))
                            .put("title", member.getString("name")));
                }
                row.put("groupMembers", members);
            } else {
                row.put("avatar", project.getJSONObject("avatar"));
            }
            rows.put(row);
        }
        return new JSONObject().put("conversations", rows);
    }

    private JSONObject projectDetail(JSONObject project) throws JSONException {
        JSONObject detail = new JSONObject()
                .put("id", project.getString("id"))
                .put("name", project.getString("name"))
                .put("isGroup", project.optBoolean("isGroup", false))
                .put("collaborationMode", project.optString("collaborationMode", "development"))
                .put("deviceIds", array(project, "deviceIds"))
                .put("threadMeta", threadMeta(project))
                .put("messages", project.getJSONArray("messages"))
                .put("goals", array(project, "goals"))
                .put("versions", array(project, "versions"));
        JSONArray devices = new JSONArray();
        JSONArray deviceIds = array(project, "deviceIds");
        for (int i = 0; i < deviceIds.length(); i++) {
            JSONObject device = find("devices", "id", deviceIds.getString(i), "DEVICE_NOT_FOUND");
            devices.put(new JSONObject().put("id", device.getString("id")).put("name", device.getString("name")));
        }
        return new JSONObject().put("project", detail).put("devices", devices);
    }

    private JSONObject threadMeta(JSONObject project) throws JSONException {
        return new JSONObject()
                .put("threadId", project.optString("threadId", ""))
                .put("folderName", project.optString("folderName", ""))
                .put("threadDisplayName", project.getString("name"));
    }

    private JSONObject rename(JSONObject project, JSONObject body) throws JSONException {
        String name = required(body, "name").trim();
        if (name.isEmpty()) {
            throw new Failure(400, "NAME_REQUIRED");
        }
        project.put("name", name);
        audit("project.rename", project.getString("id"));
        return new JSONObject().put("project", new JSONObject().put("id", project.getString("id")).put("name", name));
    }

    private JSONObject participants(JSONObject project) throws JSONException {
        JSONArray members = project.optBoolean("isGroup", false)
                ? array(project, "memberProjectIds")
                : new JSONArray().put(project.getString("id"));
        String sourceId = project.optString("sourceProjectId", project.getString("id"));
        JSONArray participants = new JSONArray();
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = project(members.getString(i));
            JSONArray deviceIds = array(member, "deviceIds");
            participants.put(new JSONObject()
                    .put("projectId", member.getString("id"))
                    .put("threadDisplayName", member.getString("name"))
                    .put("folderName", member.optString("folderName", ""))
                    .put("deviceId", deviceIds.length() == 0 ? "" : deviceIds.getString(0))
                    .put("threadId", member.optString("threadId", ""))
                    .put("isSourceProject", member.getString("id").equals(sourceId)));
        }
        return new JSONObject().put("threadMeta", threadMeta(project)).put("participants", participants);
    }

    private JSONObject createGroup(JSONObject source, JSONObject body) throws JSONException {
        JSONArray chosen = body.optJSONArray("memberProjectIds");
        if (chosen == null || chosen.length() == 0) {
            throw new Failure(400, "MEMBER_PROJECT_IDS_REQUIRED");
        }
        JSONArray memberIds = new JSONArray().put(source.getString("id"));
        StringBuilder name = new StringBuilder(source.getString("name"));
        for (int i = 0; i < chosen.length(); i++) {
            JSONObject member = project(chosen.getString(i));
            memberIds.put(member.getString("id"));
            name.append("、").append(member.getString("name"));
        }
        String id = "p-group-" + (++nextId);
        JSONObject group = new JSONObject()
                .put("id", id)
                .put("name", name.toString())
                .put("isGroup", true)
                .put("sourceProjectId", source.getString("id"))
                .put("memberProjectIds", memberIds)
                .put("threadId", "t-group-" + nextId)
                .put("folderName", source.optString("folderName", ""))
                .put("deviceIds", array(source, "deviceIds"))
                .put("collaborationMode", "group")
                .put("messages", new JSONArray());
        state.getJSONArray("projects").put(group);
        audit("group.create", id);
        return new JSONObject().put("project", new JSONObject().put("id", id).put("name", group.getString("name")));
    }

    private JSONObject postMessage(JSONObject project, JSONObject body) throws JSONException {
        String text = required(body, "body");
        JSONObject message = newMessage(body.optString("kind", "text"), text);
        project.getJSONArray("messages").put(message);
        audit("message.send", project.getString("id"));
        return new JSONObject().put("message", message);
    }

    private JSONObject forward(JSONObject source, JSONObject body) throws JSONException {
        JSONObject target = project(required(body, "targetProjectId"));
        String mode = body.optString("mode", "single");
        JSONObject message;
        if (mode.startsWith("single")) {
            JSONObject original = message(source, required(body, "sourceMessageId"));
            message = newMessage("forward_single", original.optString("body", ""));
            message.put("forwardSource", new JSONObject()
                    .put("sourceProjectId", source.getString("id"))
                    .put("sourceProjectName", source.getString("name"))
                    .put("sourceThreadTitle", source.getString("name"))
                    .put("sourceMessageId", original.getString("id"))
                    .put("senderLabel", original.optString("senderLabel", "")));
        } else {
            JSONArray ids = body.optJSONArray("sourceMessageIds");
            if (ids == null || ids.length() == 0) {
                throw new Failure(400, "SOURCE_MESSAGE_IDS_REQUIRED");
            }
            JSONArray items = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                JSONObject original = message(source, ids.getString(i));
                items.put(new JSONObject()
                        .put("id", original.getString("id"))
                        .put("senderLabel", original.optString("senderLabel", ""))
                        .put("body", original.optString("body", "")));
            }
            message = newMessage("forward_bundle", "[聊天记录] " + items.length() + " 条");
            message.put("forwardBundle", new JSONObject()
                    .put("sourceThreadTitle", source.getString("name"))
                    .put("sourceProjectName", source.getString("name"))
                    .put("itemCount", items.length())
                    .put("items", items));
        }
        // A target marked approvalRequired holds the forward until the master agent approves it.
        boolean approvalRequired = target.optBoolean("approvalRequired", false);
        if (approvalRequired) {
            audit("forward.pending_approval", target.getString("id"));
        } else {
            target.getJSONArray("messages").put(message);
            audit("message.forward", target.getString("id"));
        }
        return new JSONObject().put("approvalRequired", approvalRequired);
    }

    private JSONObject newMessage(String kind, String text) throws JSONException {
        return new JSONObject()
                .put("id", "m-" + (++nextId))
                .put("senderLabel", state.getJSONObject("user").getString("displayName"))
                .put("body", text)
                .put("sentAt", now())
                .put("kind", kind);
    }

    private JSONObject threadBudget(String threadId) throws JSONException {
        JSONObject thread = find("threads", "threadId", threadId, "THREAD_NOT_FOUND");
        return new JSONObject()
                .put("snapshot", thread.getJSONObject("snapshot"))
                .put("currentChecklist", array(thread, "currentChecklist"))
                .put("masterActions", array(thread, "masterActions"))
                .put("handoffPackage", thread.optJSONObject("handoffPackage"))
                .put("alerts", array(thread, "alerts"));
    }

    private JSONObject toggleGoal(JSONObject project, String goalId) throws JSONException {
        JSONObject goal = find(array(project, "goals"), "id", goalId, "GOAL_NOT_FOUND");
        goal.put("state", "completed".equals(goal.optString("state")) ? "pending" : "completed");
        audit("goal.toggle", goalId);
        return new JSONObject().put("goal", goal);
    }

    private JSONObject updateGoal(JSONObject project, JSONObject body) throws JSONException {
        String text = required(body, "text").trim();
        if (text.isEmpty()) {
            throw new Failure(400, "TEXT_REQUIRED");
        }
        JSONObject goal;
        if ("create".equals(body.optString("action"))) {
            goal = new JSONObject().put("id", "g-" + (++nextId)).put("text", text).put("note", "").put("state", "pending");
            if (!project.has("goals")) {
                project.put("goals", new JSONArray());
            }
            project.getJSONArray("goals").put(goal);
        } else if ("update".equals(body.optString("action"))) {
            goal = find(array(project, "goals"), "id", required(body, "goalId"), "GOAL_NOT_FOUND");
            goal.put("text", text);
        } else {
            throw new Failure(400, "ACTION_REQUIRED");
        }
        audit("goal." + body.optString("action"), goal.getString("id"));
        return new JSONObject().put("goal", goal);
    }

    // ---- devices ---------------------------------------------------------------------------

    private JSONObject devices(String query) throws JSONException {
        if (query != null && query.startsWith("device=")) {
            JSONObject device = find("devices", "id", URLDecoder.decode(query.substring(7), StandardCharsets.UTF_8), "DEVICE_NOT_FOUND");
            return new JSONObject().put("workspace", new JSONObject().put("selectedDevice", withoutSkills(device)));
        }
        JSONArray devices = new JSONArray();
        JSONArray all = state.getJSONArray("devices");
        for (int i = 0; i < all.length(); i++) {
            devices.put(withoutSkills(all.getJSONObject(i)));
        }
        return new JSONObject().put("devices", devices);
    }

    private static JSONObject withoutSkills(JSONObject device) throws JSONException {
        JSONObject copy = new JSONObject(device.toString());
        copy.remove("skills");
        return copy;
    }

    private JSONObject patchDevice(JSONObject device, JSONObject body) throws JSONException {
        for (String key : new String[]{"name", "avatar", "endpoint", "note", "projects"}) {
            if (body.has(key)) {
                device.put(key, body.get(key));
            }
        }
        audit("device.update", device.getString("id"));
        return new JSONObject().put("device", withoutSkills(device));
    }

    private JSONObject enroll(JSONObject body) throws JSONException {
        String name = body.optString("name", "").trim();
        if (name.isEmpty()) {
            throw new Failure(400, "DEVICE_NAME_REQUIRED");
        }
        String id = "dev-" + (++nextId);
        JSONObject device = new JSONObject()
                .put("id", id)
                .put("name", name)
                .put("avatar", body.optString("avatar", ""))
                .put("account", body.optString("account", ""))
                .put("endpoint", body.optString("endpoint", ""))
                .put("note", body.optString("note", ""))
                .put("projects", body.optJSONArray("projects") == null ? new JSONArray() : body.getJSONArray("projects"))
                .put("status", "pending")
                .put("online", false)
                .put("skills", new JSONArray());
        JSONObject enrollment = new JSONObject()
                .put("deviceId", id)
                .put("pairingCode", String.format("%06d", random.nextInt(1000000)))
                .put("token", newToken())
                .put("status", "pending")
                .put("expiresAt", LocalDateTime.now().plusMinutes(15).withNano(0).toString());
        state.getJSONArray("devices").put(device);
        if (!state.has("enrollments")) {
            state.put("enrollments", new JSONArray());
        }
        state.getJSONArray("enrollments").put(enrollment);
        audit("device.enroll", id);
        return new JSONObject().put("enrollment", enrollment).put("device", withoutSkills(device));
    }

    // ---- AI accounts -----------------------------------------------------------------------

    private JSONObject accounts() throws JSONException {
        JSONArray accounts = new JSONArray();
        JSONObject activeIdentity = null;
        JSONArray all = state.getJSONArray("accounts");
        for (int i = 0; i < all.length(); i++) {
            JSONObject stored = all.getJSONObject(i);
            JSONObject account = new JSONObject(stored.toString());
            account.remove("apiKey");
            account.put("apiKeyConfigured", !stored.optString("apiKey", "").isEmpty());
            account.put("roleLabel", label(stored.optString("role"), "primary", "主 GPT", "backup", "备用 GPT", "api_fallback", "API 容灾"));
            account.put("providerLabel", label(stored.optString("provider"), "master_codex_node", "Master Codex Node", "openai_api", "OpenAI API"));
            account.put("statusLabel", label(stored.optString("status"), "pending", "待校验", "verified", "已校验", "failed", "校验失败"));
            accounts.put(account);
            if (account.optBoolean("isActive", false)) {
                activeIdentity = account;
            }
        }
        return new JSONObject().put("accounts", accounts).put("activeIdentity", activeIdentity);
    }

    private JSONObject saveAccount(JSONObject account, JSONObject body) throws JSONException {
        if (account == null && body.optString("label", "").trim().isEmpty()) {
            throw new Failure(400, "LABEL_REQUIRED");
        }
        if (account == null) {
            account = new JSONObject().put("accountId", "acc-" + (++nextId)).put("status", "pending").put("isActive", false);
            state.getJSONArray("accounts").put(account);
        }
        for (String key : new String[]{"label", "displayName", "accountIdentifier", "nodeId", "nodeLabel", "model", "loginStatusNote", "role", "provider", "enabled"}) {
            if (body.has(key)) {
                account.put(key, body.get(key));
            }
        }
        // An empty key keeps the stored one.
        if (!body.optString("apiKey", "").isEmpty()) {
            account.put("apiKey", body.getString("apiKey"));
        }
        if (body.optBoolean("setActive", false)) {
            makeActive(account);
        }
        audit("account.save", account.getString("accountId"));
        return accounts();
    }

    private JSONObject deleteAccount(String accountId) throws JSONException {
        JSONArray all = state.getJSONArray("accounts");
        find(all, "accountId", accountId, "ACCOUNT_NOT_FOUND");
        for (int i = 0; i < all.length(); i++) {
            if (accountId.equals(all.getJSONObject(i).optString("accountId"))) {
                all.remove(i);
                break;
            }
        }
        audit("account.delete", accountId);
        return accounts();
    }

    private JSONObject activateAccount(JSONObject account, String reason) throws JSONException {
        makeActive(account);
        audit("account.activate", account.getString("accountId") + (reason.isEmpty() ? "" : " · " + reason));
        return accounts();
    }

    private void makeActive(JSONObject account) throws JSONException {
        JSONArray all = state.getJSONArray("accounts");
        for (int i = 0; i < all.length(); i++) {
            all.getJSONObject(i).put("isActive", false);
        }
        account.put("isActive", true);
    }

    private JSONObject validateAccount(JSONObject account) throws JSONException {
        audit("account.validate", account.getString("accountId"));
        if ("openai_api".equals(account.optString("provider")) && account.optString("apiKey", "").isEmpty()) {
            account.put("status", "failed");
            throw new Failure(400, "API Key 未配置");
        }
        account.put("status", "verified");
        return accounts();
    }

    // ---- ops, audit, settings, OTA ---------------------------------------------------------

    private JSONObject opsSummary() throws JSONException {
        JSONArray tickets = state.getJSONArray("tickets");
        String mode = "idle";
        for (int i = 0; i < tickets.length(); i++) {
            if (!"verified".equals(tickets.getJSONObject(i).optString("executionStatus"))) {
                mode = "active";
            }
        }
        return new JSONObject().put("mode", mode).put("faults", state.getJSONArray("faults")).put("tickets", tickets);
    }

    private JSONObject approveTicket(JSONObject ticket) throws JSONException {
        ticket.put("approvalStatus", "approved").put("executionStatus", "executed").put("updatedAt", now());
        audit("ticket.approve", ticket.getString("ticketId"));
        return new JSONObject().put("ticket", ticket);
    }

    private JSONObject verifyTicket(JSONObject ticket) throws JSONException {
        if (!"approved".equals(ticket.optString("approvalStatus"))) {
            throw new Failure(409, "TICKET_NOT_APPROVED");
        }
        String at = now();
        ticket.put("executionStatus", "verified").put("updatedAt", at)
                .put("verification", new JSONObject().put("summary", "修复后复检通过").put("status", "passed").put("verifiedAt", at));
        find("faults", "faultId", ticket.getString("faultId"), "FAULT_NOT_FOUND").put("status", "resolved");
        audit("ticket.verify", ticket.getString("ticketId"));
        return new JSONObject().put("ticket", ticket);
    }

    private void audit(String action, String target) throws JSONException {
        audits.put(new JSONObject()
                .put("action", action)
                .put("target", target)
                .put("actor", state.getJSONObject("user").getString("displayName"))
                .put("at", now()));
    }

    private JSONObject auditSummary() throws JSONException {
        JSONObject counts = new JSONObject();
        JSONArray latest = new JSONArray();
        for (int i = audits.length() - 1; i >= 0; i--) {
            JSONObject record = audits.getJSONObject(i);
            counts.put(record.getString("action"), counts.optInt(record.getString("action"), 0) + 1);
            if (latest.length() < 10) {
                latest.put(record);
            }
        }
        return new JSONObject().put("total", audits.length()).put("counts", counts).put("latest", latest);
    }

    private JSONObject settings() throws JSONException {
        JSONObject user = new JSONObject(state.getJSONObject("user").toString())
                .put("boundDeviceId", state.optString("boundDeviceId", ""));
        return new JSONObject().put("settings", state.getJSONObject("settings")).put("user", user);
    }

    private JSONObject otaStatus() throws JSONException {
        JSONObject ota = state.getJSONObject("ota");
        return new JSONObject()
                .put("hasOta", compareVersions(ota.getString("latestVersion"), BuildConfig.VERSION_NAME) > 0)
                .put("currentVersion", BuildConfig.VERSION_NAME)
                .put("latestVersion", ota.getString("latestVersion"))
                .put("notes", ota.optString("notes", ""))
                .put("status", otaStatus);
    }

    private JSONObject otaAction(String action) throws JSONException, IOException {
        if ("check".equals(action)) {
            // Reads the update from the seed again, as a check asks the update channel.
            state.put("ota", new JSONObject(new String(read(SEED), StandardCharsets.UTF_8)).getJSONObject("ota"));
            otaStatus = "checked";
        } else if ("apply".equals(action)) {
            if (!otaStatus().getBoolean("hasOta")) {
                throw new Failure(409, "NO_OTA");
            }
            otaStatus = "applying";
        } else {
            throw new Failure(400, "ACTION_REQUIRED");
        }
        audit("ota." + action, state.getJSONObject("ota").getString("latestVersion"));
        return otaStatus();
    }

    // ---- helpers ---------------------------------------------------------------------------

    private JSONObject project(String id) throws JSONException {
        return find("projects", "id", id, "PROJECT_NOT_FOUND");
    }

    private JSONObject find(String collection, String key, String id, String notFound) throws JSONException {
        return find(array(state, collection), key, id, notFound);
    }

    private static JSONObject find(JSONArray items, String key, String id, String notFound) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.optString(key).equals(id)) {
                return item;
            }
        }
        throw new Failure(404, notFound);
    }

    private static JSONObject message(JSONObject project, String messageId) throws JSONException {
        return find(project.getJSONArray("messages"), "id", messageId, "MESSAGE_NOT_FOUND");
    }

    private static JSONArray array(JSONObject object, String key) {
        JSONArray array = object.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    private static JSONObject last(JSONArray array) throws JSONException {
        return array.length() == 0 ? null : array.getJSONObject(array.length() - 1);
    }

    private static String required(JSONObject body, String key) {
        String value = body.optString(key, "");
        if (value.isEmpty()) {
            throw new Failure(400, key + " required");
        }
        return value;
    }

    private static String label(String value, String... pairs) {
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i].equals(value)) {
                return pairs[i + 1];
            }
        }
        return value;
    }

    private static int compareVersions(String left, String right) {
        String[] a = left.split("\\.");
        String[] b = right.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int diff = (i < a.length ? Integer.parseInt(a[i]) : 0) - (i < b.length ? Integer.parseInt(b[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static String now() {
        return LocalDateTime.now().withNano(0).toString();
    }

    private static String clock(String sentAt) {
        int t = sentAt.indexOf('T');
        return t >= 0 && sentAt.length() >= t + 6 ? sentAt.substring(t + 1, t + 6) : sentAt;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    /** Path segments, each percent-decoded. */
    private static String[] segments(String rawPath) {
        String[] parts = rawPath.replaceAll("^/+", "").split("/");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
        }
        return parts;
    }

    private static String[] shape(String[] p) {
        String[] shape = new String[p.length];
        for (int i = 0; i < p.length; i++) {
            shape[i] = ROUTE_WORDS.contains(p[i]) ? p[i] : "*";
        }
        return shape;
    }

    private static JSONObject readBody(HttpExchange exchange) throws IOException, JSONException {
        String raw = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
        return raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
    }

    private static byte[] read(String resource) throws IOException {
        try (InputStream in = BossConsoleStandIn.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException(resource + " missing");
            }
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("ok", false).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
