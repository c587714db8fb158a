/*
 * Immediately redirects to ForwardTargetActivity with the project id as source_project_id and
 * forward mode "single_legacy", then finishes so this screen leaves the back stack.
 */
package com.galvitia.boss;

import android.content.Intent;
import android.os.Bundle;

public class ProjectForwardActivity extends BossScreenActivity {
    public static final String EXTRA_PROJECT_ID = "project_id";
    private String projectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        projectId = getIntent().getStringExtra(EXTRA_PROJECT_ID);
        configureScreen("消息转发", "正在切换到微信式转发");
        Intent intent = new Intent(this, ForwardTargetActivity.class);
        intent.putExtra("source_project_id", projectId);
        intent.putExtra("forward_mode", "single_legacy");
        startActivity(intent);
        finish();
    }

    /**
     * Nothing to load, since the screen finishes in onCreate.
     */
    @Override
    protected void reload() {
    }
}
