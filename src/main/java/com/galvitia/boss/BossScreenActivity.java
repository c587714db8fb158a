/*
 * Base screen for native pages: onCreate inflates the layout, builds a BossApiClient, finds the
 * shared header, refresh and content views, and wires back to finish and both the refresh button
 * and pull-to-refresh to the subclass's reload. Subclasses fill contentLayout through
 * replaceContent and appendContent and show progress with setRefreshing. The single-thread
 * executor serves background work and is shut down when the activity is destroyed.
 */
package com.galvitia.boss;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BossScreenActivity extends AppCompatActivity {
    /**
     * One worker thread, so submitted tasks run one at a time in order; shutdownNow in onDestroy
     * interrupts a running task and drops queued ones.
     */
    protected final ExecutorService executor = Executors.newSingleThreadExecutor();

    protected BossApiClient apiClient;
    protected TextView titleView;
    protected TextView subtitleView;
    protected Button backButton;
    protected Button refreshButton;
    protected Button headerActionButton;
    protected SwipeRefreshLayout refreshLayout;
    protected LinearLayout contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A layout returned by an override must contain all seven ids below; a missing view leaves
        // its field null and the first call on it throws a NullPointerException.
        setContentView(getLayoutResId());

        apiClient = new BossApiClient(this);

        backButton = findViewById(R.id.screen_back_button);
        refreshButton = findViewById(R.id.screen_refresh_button);
        headerActionButton = findViewById(R.id.screen_header_action);
        titleView = findViewById(R.id.screen_title);
        subtitleView = findViewById(R.id.screen_subtitle);
        refreshLayout = findViewById(R.id.screen_refresh_layout);
        contentLayout = findViewById(R.id.screen_content);

        backButton.setOnClickListener(view -> finish());
        refreshButton.setOnClickListener(view -> reload());
        refreshLayout.setOnRefreshListener(this::reload);
    }

    protected int getLayoutResId() {
        return R.layout.activity_screen;
    }

    /**
     * Called on the main thread, where Android rejects network I/O, so BossApiClient calls belong
     * on executor.
     */
    protected abstract void reload();

    @Override
    protected void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    protected void configureScreen(String title, String subtitle) {
        titleView.setText(title);
        // A null or empty subtitle shows a fixed default label instead.
        subtitleView.setText((subtitle == null || subtitle.isEmpty()) ? "原生页面" : subtitle);
    }

    protected void setHeaderAction(String label, View.OnClickListener listener) {
        headerActionButton.setVisibility(View.VISIBLE);
        headerActionButton.setText(label);
        headerActionButton.setOnClickListener(listener);
    }

    protected void hideHeaderAction() {
        headerActionButton.setVisibility(View.GONE);
        headerActionButton.setOnClickListener(null);
    }

    /**
     * Touches views, so it must run on the main thread; while refreshing it also disables the
     * refresh button and changes its label.
     */
    protected void setRefreshing(boolean refreshing) {
        refreshLayout.setRefreshing(refreshing);
        refreshButton.setEnabled(!refreshing);
        refreshButton.setText(refreshing ? "同步中" : "刷新");
    }

    /**
     * Removes existing children first; called with no arguments it leaves the content area empty.
     */
    protected void replaceContent(View... views) {
        contentLayout.removeAllViews();
        for (View view : views) {
            contentLayout.addView(view);
        }
    }

    protected void appendContent(View view) {
        contentLayout.addView(view);
    }

    protected void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
