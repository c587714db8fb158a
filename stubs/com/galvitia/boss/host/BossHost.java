/*
 * Stand-in for what a device gives the app, under Robolectric as its host: Android's own HTTP stack
 * for java.net.URL (the JVM's rejects PATCH) and, in place of the unreachable console, the console
 * stand-in on the port of BuildConfig.BOSS_API_BASE_URL.
 */
package com.galvitia.boss.host;

import com.galvitia.boss.BuildConfig;
import com.galvitia.boss.console.BossConsoleStandIn;

import java.io.IOException;
import java.net.URL;

public final class BossHost {
    private static BossConsoleStandIn console;

    private BossHost() {
    }

    /** Installs the HTTP stack once per JVM and starts the console stand-in once per sandbox. */
    public static synchronized BossConsoleStandIn start() throws IOException {
        if (console == null) {
            try {
                URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new com.android.okhttp.HttpHandler()
                        : "https".equals(protocol) ? new com.android.okhttp.HttpsHandler() : null);
            } catch (Error alreadySet) {
                // Set by an earlier sandbox in this JVM; its handlers serve this one too.
            }
            console = BossConsoleStandIn.start(BuildConfig.BOSS_API_BASE_URL);
        }
        return console;
    }
}
