/*
 * Checks BossApiClient against the console: how the session cookie and restore token are saved and
 * cleared, how an expired session is renewed, and which responses count as success.
 */
package com.galvitia.boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BossApiClientTest extends AppTestBase {
    /**
     * The same preferences file the client keeps its session in; tests write it with commit() so
     * the change is on disk before the next request.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("boss_native_client", Context.MODE_PRIVATE);
    private final BossApiClient client = new BossApiClient(RuntimeEnvironment.getApplication());

    @Test
    public void cookieComesFromSetCookieAndMaxAgeZeroClearsTheSession() throws Exception {
        assertTrue(client.autoLogin().ok());
        assertTrue(client.getSessionCookie().matches("boss_session=[0-9a-f]+"));
        assertFalse(client.getRestoreToken().isEmpty());
        client.logout();
        // Logging out empties both cookie and token but leaves the display name as it was.
        assertEquals("", client.getSessionCookie());
        assertEquals("", client.getRestoreToken());
        assertEquals("Boss 超级管理员", client.getDisplayName());
    }

    @Test
    public void anExpiredSessionIsRestoredOnceAndTheRequestRepeated() throws Exception {
        client.autoLogin();
        prefs.edit().putString("session_cookie", "boss_session=expired").commit();
        // The expired cookie forces a restore through the saved token, after which the request is
        // repeated and succeeds under a new cookie.
        BossApiClient.ApiResponse response = client.getConversations();
        assertTrue(response.ok());
        assertNotEquals("boss_session=expired", client.getSessionCookie());

        // A restore token the console no longer knows: the 401 on restore clears the session.
        prefs.edit().putString("session_cookie", "boss_session=expired").putString("restore_token", "forgotten").commit();
        assertEquals(401, client.getConversations().statusCode);
        assertFalse(client.hasSessionHints());
    }

    @Test
    public void onlyA2xxWithOkTrueCountsAsSuccess() throws Exception {
        // A 2xx status alone is not enough, nor is ok:true with a 5xx; 204 with ok:true passes.
        assertFalse(new BossApiClient.ApiResponse(200, new JSONObject()).ok());
        assertFalse(new BossApiClient.ApiResponse(500, new JSONObject().put("ok", true)).ok());
        assertTrue(new BossApiClient.ApiResponse(204, new JSONObject().put("ok", true)).ok());
        assertEquals("UNKNOWN", new BossApiClient.ApiResponse(200, new JSONObject()).message());
    }
}
