/*
 * Base for Robolectric UI tests: each test starts the console, launches screens through real
 * intents and drives them by the text they show, as a user would. Screens load on background
 * threads, so the wait helpers pump the main looper and poll until a condition holds or fifteen
 * seconds pass. Views are found by exact text in the visible parts of the window tree, taps go to
 * the nearest clickable ancestor, and the dialog helpers act on whichever dialog was shown last.
 * stored and lastMessage read the console's state directly to check what an action wrote.
 */
package com.galvitia.boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvitia.boss.console.BossConsoleStandIn;
import com.galvitia.boss.host.BossHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Starts the app's screens as the app does, against the console stand-in, and acts as a person. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BossConsoleStandIn console;

    /**
     * Runs before every test, calling reset() on the console that BossHost.start() returns, so
     * each test begins from the state reset() sets up.
     */
    @Before
    public void startConsole() throws Exception {
        console = BossHost.start();
        console.reset();
    }

    /**
     * Matches on id, falling back to accountId and then ticketId only when the earlier key is
     * absent; an item with "accountId":"a1" and no id matches stored(c, "a1"). Returns null when
     * nothing matches.
     */
    protected JSONObject stored(String collection, String id) throws Exception {
        org.json.JSONArray items = console.state().getJSONArray(collection);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (id.equals(item.optString("id", item.optString("accountId", item.optString("ticketId"))))) {
                return item;
            }
        }
        return null;
    }

    protected MainActivity launchMain() {
        return launchMain(null);
    }

    /** Launches MainActivity from the launcher, with the initial_tab extra when given. */
    protected MainActivity launchMain(String initialTab) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        if (initialTab != null) {
            launcher.putExtra(MainActivity.EXTRA_INITIAL_TAB, initialTab);
        }
        // setup() takes the activity through create, start and resume, so its first load has been
        // started before this returns.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** Launches MainActivity and taps 进入会话 until the first refresh has landed. */
    protected MainActivity signIn() {
        MainActivity main = launchMain();
        click(main, "进入会话");
        awaitIdle(main);
        return main;
    }

    /** Waits until a screen's background load or action has landed. */
    protected static void awaitIdle(Activity activity) {
        // MainActivity keeps its swipe layout under a different id from the other screens.
        int refreshId = activity instanceof MainActivity ? R.id.screen_refresh : R.id.screen_refresh_layout;
        await(() -> {
            View content = activity.findViewById(R.id.content_panel);
            // Idle means the content panel is shown, or absent, and the swipe layout has stopped
            // refreshing.
            return (content == null || content.getVisibility() == View.VISIBLE)
                    && !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) activity.findViewById(refreshId)).isRefreshing();
        }, "idle " + activity.getClass().getSimpleName());
    }

    /** Opens the screen that the last tap started, asserting its class. */
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // followed only once; building from that same intent keeps its extras.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    protected static void await(BooleanSupplier condition, String what) {
        // Measured in wall-clock time, since background work runs on real threads rather than on
        // the paused looper.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // Advances the main looper's clock too, so delayed posts come due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                // A short real sleep gives background threads time to post their results before
                // the next looper pass.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void await(Activity activity, String text) {
        await(() -> find(root(activity), text) != null, "\"" + text + "\" on " + activity.getClass().getSimpleName());
    }

    protected static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()), "toast \"" + text + "\"");
    }

    protected static boolean shows(Activity activity, String text) {
        return find(root(activity), text) != null;
    }

    /** Taps the view showing this text, or the clickable row around it. */
    protected static void click(Activity activity, String text) {
        clickIn(root(activity), text);
    }

    protected static void clickIn(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows \"" + text + "\"", view);
        // Climbs to the first ancestor with a click listener; if none has one, the topmost view
        // reached is clicked.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    protected static void longClick(Activity activity, String text) {
        View view = find(root(activity), text);
        assertNotNull("no view shows \"" + text + "\"", view);
        while (!view.isLongClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performLongClick();
    }

    protected static Dialog dialog() {
        // Idling first lets a dialog posted to the main looper appear before the latest one is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        return dialog;
    }

    /** Types into the nth text field of the latest dialog. */
    protected static void typeInDialog(int index, String text) {
        // The index counts EditTexts in depth-first order, hidden ones included, unlike find.
        edits(dialog().getWindow().getDecorView(), new java.util.ArrayList<>()).get(index).setText(text);
    }

    /** Picks a list item of the latest dialog, or taps the view showing the text. */
    protected static void chooseInDialog(String text) {
        Dialog dialog = dialog();
        ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : null;
        if (list != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Items are matched by their string value, so an adapter of plain strings matches
                // the shown label.
                if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        // Without a matching list item, falls back to tapping the view in the dialog that shows
        // the text.
        clickIn(dialog.getWindow().getDecorView(), text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the positive button of the latest dialog. */
    protected static void confirmDialog() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in, then opens a conversation from its row as a person would. */
    protected ProjectDetailActivity openChat(String title) {
        MainActivity main = signIn();
        click(main, title);
        ProjectDetailActivity chat = follow(main, ProjectDetailActivity.class);
        awaitIdle(chat);
        return chat;
    }

    protected JSONObject lastMessage(String projectId) throws Exception {
        // The project must exist and hold at least one message; otherwise stored returns null or
        // the index becomes -1 and the call throws.
        org.json.JSONArray messages = stored("projects", projectId).getJSONArray("messages");
        return messages.getJSONObject(messages.length() - 1);
    }

    protected static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The first shown view whose text equals the given text. */
    protected static View find(View view, String text) {
        // A hidden view hides its whole subtree, so text under a GONE panel is never matched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The whole text must match, line breaks included, so multi-line labels are passed in
        // full.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static java.util.List<EditText> edits(View view, java.util.List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                edits(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
