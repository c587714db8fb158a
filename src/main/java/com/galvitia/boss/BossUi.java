/*
 * Public builders put together a small set of private primitives. text and rounded make styled
 * views and backgrounds from colour resources, and every size in dp goes through dp. column, panel
 * and row arrange the pieces, and row gives each vertical child a weight so it takes the width
 * left beside avatars, badges and status marks. Message builders put a bubble or card under a
 * sender and time line and align both to one side by direction. Conversation rows also read their
 * activity-dot limits and animation modes from WechatSurfaceMapper.
 */
package com.galvitia.boss;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Static view builders shared by every screen. Views are built in code from the colours and
 * drawables in res/. A null or empty text leaves its line out, and a null listener leaves a row
 * not clickable.
 */
public final class BossUi {
    private BossUi() {
    }

    /**
     * Scales by display density and rounds to the nearest pixel; for example, 12 dp at density
     * 2.625 is 31.5, which rounds to 32.
     */
    public static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Green text on a pale green pill with 16 dp corners; it wraps its width and gets the shared 8
     * dp bottom margin.
     */
    public static TextView buildHintPill(Context context, String text) {
        TextView pill = text(context, text, 12, R.color.boss_green, false);
        pill.setBackground(rounded(context, R.color.boss_green_pale, 16));
        pill.setPadding(dp(context, 12), dp(context, 4), dp(context, 12), dp(context, 4));
        pill.setLayoutParams(spaced(context, LinearLayout.LayoutParams.WRAP_CONTENT));
        return pill;
    }

    /**
     * Full width with centred muted text. The text is always added, so null shows as an empty card
     * rather than being left out.
     */
    public static TextView buildEmptyCard(Context context, String text) {
        TextView card = text(context, text, 14, R.color.boss_text_muted, false);
        card.setGravity(Gravity.CENTER);
        card.setBackground(rounded(context, R.color.boss_surface, 8));
        card.setPadding(dp(context, 16), dp(context, 24), dp(context, 16), dp(context, 24));
        card.setLayoutParams(spaced(context, LinearLayout.LayoutParams.MATCH_PARENT));
        return card;
    }

    /**
     * Sets no layout params of its own, so the container it is added to decides its width.
     */
    public static TextView buildMessagePlaceholder(Context context, String text) {
        TextView placeholder = text(context, text, 13, R.color.boss_text_muted, false);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setPadding(0, dp(context, 24), 0, dp(context, 24));
        return placeholder;
    }

    /**
     * Same layout as buildSoftPanel; the two differ only in background colour.
     */
    public static LinearLayout buildCard(Context context, String title, String body, String meta) {
        return textPanel(context, R.color.boss_surface, title, body, meta);
    }

    public static LinearLayout buildSoftPanel(Context context, String title, String body, String footer) {
        return textPanel(context, R.color.boss_green_pale, title, body, footer);
    }

    public static LinearLayout buildConversationRow(Context context, WechatSurfaceMapper.ConversationRow row, View.OnClickListener listener) {
        LinearLayout avatars = new LinearLayout(context);
        if (row.isGroup) {
            // A group shows up to four member avatars in place of its own.
            for (int i = 0; i < Math.min(4, row.groupAvatarMembers.length); i++) {
                avatars.addView(avatar(context, row.groupAvatarMembers[i].avatarLabel, 20));
            }
        } else {
            // A single chat gets one 44 dp avatar labelled with both parts joined; group avatars
            // are 20 dp.
            avatars.addView(avatar(context, row.avatarPrimary + row.avatarSecondary, 44));
        }
        LinearLayout text = column(context);
        LinearLayout titleLine = new LinearLayout(context);
        // The title is weighted so the time label sits at the right end of the line.
        titleLine.addView(weighted(text(context, row.threadTitle, 16, R.color.boss_text_primary, true)));
        addLine(titleLine, row.timeLabel, 12, R.color.boss_text_muted, false);
        text.addView(titleLine);
        addLine(text, row.folderLabel, 12, R.color.boss_green, false);
        LinearLayout previewLine = new LinearLayout(context);
        // The preview takes the width left over, and the pinned label, unread badge and dots
        // follow it on the right.
        previewLine.addView(weighted(text(context, row.lastMessagePreview, 13, R.color.boss_text_muted, false)));
        addLine(previewLine, row.topPinnedLabel, 11, R.color.boss_green, false);
        // Only a positive count shows a badge; zero hides it.
        if (row.unreadCount > 0) {
            TextView unread = text(context, String.valueOf(row.unreadCount), 11, R.color.boss_surface, true);
            unread.setBackground(rounded(context, R.color.boss_danger, 10));
            unread.setPadding(dp(context, 6), 0, dp(context, 6), 0);
            previewLine.addView(unread);
        }
        previewLine.addView(activityDots(context, row.activityIconCount));
        text.addView(previewLine);
        return row(context, listener, avatars, text);
    }

    /**
     * The status mark is green online, amber abnormal and grey offline. A non-null long-click
     * listener is attached as well; the callers pass null.
     */
    public static LinearLayout buildDeviceCard(Context context, WechatSurfaceMapper.DeviceRow device, View.OnClickListener listener, View.OnLongClickListener longClickListener) {
        LinearLayout text = column(context);
        addLine(text, device.title, 16, R.color.boss_text_primary, true);
        addLine(text, device.subtitle, 13, R.color.boss_text_muted, false);
        addLine(text, device.meta, 12, R.color.boss_text_muted, false);
        View status = new View(context);
        // The key is compared as the constant's equals argument, so a null or unknown statusKey
        // falls through to the muted grey.
        int statusColor = "online".equals(device.statusKey) ? R.color.boss_green
                : "abnormal".equals(device.statusKey) ? R.color.boss_warning : R.color.boss_text_muted;
        status.setBackground(rounded(context, statusColor, 6));
        status.setLayoutParams(new LinearLayout.LayoutParams(dp(context, 12), dp(context, 12)));
        // Avatar, weighted text column, then the 12 dp status dot at the right edge.
        LinearLayout card = row(context, listener, avatar(context, device.avatarLabel, 44), text, status);
        if (longClickListener != null) {
            card.setOnLongClickListener(longClickListener);
        }
        return card;
    }

    public static LinearLayout buildSimpleProfileHeader(Context context, String name, String subtitle, String meta) {
        LinearLayout text = column(context);
        addLine(text, name, 20, R.color.boss_text_primary, true);
        addLine(text, subtitle, 13, R.color.boss_text_muted, false);
        addLine(text, meta, 12, R.color.boss_green, false);
        // The avatar shows the first character of the name, for example B for Boss; a null or
        // empty name gives an empty avatar.
        return row(context, null, avatar(context, name == null || name.isEmpty() ? "" : name.substring(0, 1), 56), text);
    }

    public static LinearLayout buildWechatMenuRow(Context context, String title, String description, String meta, String badge, View.OnClickListener listener) {
        LinearLayout text = column(context);
        addLine(text, title, 16, R.color.boss_text_primary, false);
        addLine(text, description, 13, R.color.boss_text_muted, false);
        addLine(text, meta, 12, R.color.boss_text_muted, false);
        // The badge view is always added but set to GONE when empty, so it takes no space.
        return row(context, listener, text, badge(context, badge));
    }

    /**
     * Same as the menu row without the meta line.
     */
    public static LinearLayout buildMenuRow(Context context, String title, String description, String badge, View.OnClickListener listener) {
        return buildWechatMenuRow(context, title, description, null, badge, listener);
    }

    /**
     * Bold title with a green folder line under it; empty lines are left out.
     */
    public static LinearLayout buildListRow(Context context, String title, String folder, String meta, String badge, View.OnClickListener listener) {
        LinearLayout text = column(context);
        addLine(text, title, 15, R.color.boss_text_primary, true);
        addLine(text, folder, 12, R.color.boss_green, false);
        addLine(text, meta, 12, R.color.boss_text_muted, false);
        return row(context, listener, text, badge(context, badge));
    }

    public static LinearLayout buildMessageBubble(Context context, String sender, String body, String time, boolean outgoing, String kindLabel) {
        LinearLayout bubble = bubble(context, outgoing);
        // Only null drops the kind line; image becomes [image]. Outgoing text uses the surface
        // colour so it reads on the green bubble.
        addLine(bubble, kindLabel == null ? null : "[" + kindLabel + "]", 11, outgoing ? R.color.boss_surface : R.color.boss_green, true);
        addLine(bubble, body, 15, outgoing ? R.color.boss_surface : R.color.boss_text_primary, false);
        return message(context, sender, time, outgoing, bubble);
    }

    public static LinearLayout buildForwardSingleBubble(Context context, String sender, String body, String time, String sourceLabel, boolean outgoing) {
        LinearLayout bubble = bubble(context, outgoing);
        // A null or empty source shows the bare forward label; otherwise the source name follows
        // it.
        addLine(bubble, sourceLabel == null || sourceLabel.isEmpty() ? "转发" : "转发自 " + sourceLabel, 11, outgoing ? R.color.boss_surface : R.color.boss_green, true);
        addLine(bubble, body, 15, outgoing ? R.color.boss_surface : R.color.boss_text_primary, false);
        return message(context, sender, time, outgoing, bubble);
    }

    public static LinearLayout buildForwardBundleCard(Context context, String sender, String title, String summary, String time, boolean outgoing) {
        LinearLayout card = buildCard(context, title, summary, "聊天记录");
        // The fixed 260 dp width replaces the card's full-width params, and message leaves it
        // alone because it is not MATCH_PARENT.
        card.setLayoutParams(new LinearLayout.LayoutParams(dp(context, 260), LinearLayout.LayoutParams.WRAP_CONTENT));
        return message(context, sender, time, outgoing, card);
    }

    public static LinearLayout buildPendingOutgoingMessageBubble(Context context, String sender, String text) {
        // An outgoing bubble with the sending text in place of a time and no kind line.
        return buildMessageBubble(context, sender, text, "发送中...", true, null);
    }

    public static void applyMessageSelectionState(Context context, View view, boolean selected) {
        view.setSelected(selected);
        // Deselecting sets colour 0, which is fully transparent and replaces whatever background
        // the view had.
        view.setBackgroundColor(selected ? context.getColor(R.color.boss_green_pale) : 0);
    }

    public static EditText buildInput(Context context, String hint, boolean multiline) {
        EditText input = new EditText(context);
        input.setHint(hint);
        input.setTextColor(context.getColor(R.color.boss_text_primary));
        // Multiline adds the multi-line flag and a minimum of three lines. No layout params are
        // set, so the parent's defaults apply.
        input.setInputType(multiline ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_CLASS_TEXT);
        input.setMinLines(multiline ? 3 : 1);
        return input;
    }

    /**
     * A surface panel holding a bold label and an optional hint, with the caller's field appended
     * last.
     */
    public static LinearLayout buildFormCell(Context context, String label, String hint, View field) {
        LinearLayout cell = panel(context, R.color.boss_surface);
        addLine(cell, label, 14, R.color.boss_text_primary, true);
        addLine(cell, hint, 12, R.color.boss_text_muted, false);
        cell.addView(field);
        return cell;
    }

    /**
     * Primary and secondary buttons differ only in drawable and text colour; both are full width
     * and 44 dp high.
     */
    public static Button buildPrimaryButton(Context context, String text) {
        return button(context, text, true, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    public static Button buildSecondaryButton(Context context, String text) {
        return button(context, text, false, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    public static Button buildMiniActionButton(Context context, String text, boolean primary) {
        // Wraps its text width instead of filling the row, with 12 sp text.
        Button button = button(context, text, primary, LinearLayout.LayoutParams.WRAP_CONTENT);
        button.setTextSize(12f);
        return button;
    }

    public static LinearLayout buildInlineActionRow(Context context, Button... buttons) {
        LinearLayout row = new LinearLayout(context);
        row.setLayoutParams(spaced(context, LinearLayout.LayoutParams.MATCH_PARENT));
        for (Button button : buttons) {
            // Width 0 with weight 1 gives every button an equal share. The new params replace the
            // button's own, so the 36 dp height and 8 dp right margin apply, and the earlier top
            // margin is dropped.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(context, 36), 1f);
            params.rightMargin = dp(context, 8);
            button.setLayoutParams(params);
            row.addView(button);
        }
        return row;
    }

    /**
     * Up to maxConversationActivityIcons dots. In animated_dots mode they pulse while attached,
     * and the animation is cancelled on detach.
     */
    private static LinearLayout activityDots(Context context, int count) {
        LinearLayout dots = new LinearLayout(context);
        dots.setGravity(Gravity.CENTER_VERTICAL);
        // The dot count is capped by the mapper's limit; with 5 activities and a limit of 3, three
        // dots are drawn. A zero or negative count gives no dots and no animator.
        for (int i = 0; i < Math.min(count, WechatSurfaceMapper.maxConversationActivityIcons()); i++) {
            View dot = new View(context);
            dot.setBackground(rounded(context, R.color.boss_green, 3));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(context, 6), dp(context, 6));
            params.leftMargin = dp(context, 3);
            dots.addView(dot, params);
        }
        if (dots.getChildCount() > 0 && "animated_dots".equals(WechatSurfaceMapper.conversationActivityIconMode())) {
            // The whole dot group fades between full and 30 percent opacity over 800 ms, then
            // back, repeating until cancelled.
            ObjectAnimator pulse = ObjectAnimator.ofFloat(dots, View.ALPHA, 1f, 0.3f);
            pulse.setDuration(800L);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.setRepeatMode(ValueAnimator.REVERSE);
            dots.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    // The pulse starts only once the row is attached, so a row that is built but
                    // never shown never animates; each reattach starts it again.
                    pulse.start();
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    // With any other cleanup mode the animator is left as it is on detach.
                    if ("cancel_on_detach".equals(WechatSurfaceMapper.conversationActivityAnimationCleanup())) {
                        pulse.cancel();
                    }
                }
            });
        }
        return dots;
    }

    private static LinearLayout message(Context context, String sender, String time, boolean outgoing, View content) {
        LinearLayout wrapper = column(context);
        wrapper.setGravity(outgoing ? Gravity.END : Gravity.START);
        wrapper.setPadding(dp(context, 4), dp(context, 4), dp(context, 4), dp(context, 4));
        // join leaves out an empty part, so a message with no time shows only the sender.
        addLine(wrapper, join(sender, time), 11, R.color.boss_text_muted, false);
        wrapper.addView(content);
        // The lines wrap their content, so the gravity puts them at the right or left edge; the
        // forward bundle card keeps its fixed width.
        for (int i = 0; i < wrapper.getChildCount(); i++) {
            // addView gives a child without params the vertical default of MATCH_PARENT width, so
            // both the header line and a plain bubble arrive here at full width.
            ViewGroup.LayoutParams params = wrapper.getChildAt(i).getLayoutParams();
            if (params.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }
        return wrapper;
    }

    private static LinearLayout bubble(Context context, boolean outgoing) {
        LinearLayout bubble = column(context);
        // Outgoing bubbles are green and incoming ones use the surface colour, both with 8 dp
        // corners.
        bubble.setBackground(rounded(context, outgoing ? R.color.boss_green : R.color.boss_surface, 8));
        bubble.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
        return bubble;
    }

    private static LinearLayout row(Context context, View.OnClickListener listener, View... children) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(rounded(context, R.color.boss_surface, 8));
        row.setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12));
        row.setLayoutParams(spaced(context, LinearLayout.LayoutParams.MATCH_PARENT));
        for (View child : children) {
            // Only vertical LinearLayouts are weighted; text views, badges and horizontal groups
            // keep their own size.
            if (child instanceof LinearLayout && ((LinearLayout) child).getOrientation() == LinearLayout.VERTICAL) {
                weighted(child);
            }
            row.addView(child);
        }
        // Without a listener no click handler is set, so the row is not clickable.
        if (listener != null) {
            row.setOnClickListener(listener);
        }
        return row;
    }

    private static LinearLayout panel(Context context, int colorRes) {
        LinearLayout panel = column(context);
        // The shared base for cards, soft panels and form cells: a full-width column with 16 by 12
        // dp padding and an 8 dp bottom gap.
        panel.setBackground(rounded(context, colorRes, 8));
        panel.setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12));
        panel.setLayoutParams(spaced(context, LinearLayout.LayoutParams.MATCH_PARENT));
        return panel;
    }

    private static LinearLayout textPanel(Context context, int colorRes, String title, String body, String footer) {
        LinearLayout panel = panel(context, colorRes);
        // Title, body and footer each drop out when null or empty, so a panel can end up with one
        // line.
        addLine(panel, title, 16, R.color.boss_text_primary, true);
        addLine(panel, body, 14, R.color.boss_text_primary, false);
        addLine(panel, footer, 12, R.color.boss_text_muted, false);
        return panel;
    }

    private static LinearLayout column(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    private static TextView avatar(Context context, String label, int sizeDp) {
        // Integer division sets the text size and corner radius from the side. For 44 dp that is
        // 14 sp text and a 22 dp radius, half the side, which makes it a circle; for 20 dp it is 6
        // sp text.
        TextView avatar = text(context, label, sizeDp / 3, R.color.boss_surface, true);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(rounded(context, R.color.boss_green, sizeDp / 2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(context, sizeDp), dp(context, sizeDp));
        params.rightMargin = dp(context, 4);
        avatar.setLayoutParams(params);
        return avatar;
    }

    private static View badge(Context context, String badge) {
        TextView view = text(context, badge, 11, R.color.boss_surface, true);
        view.setBackground(rounded(context, R.color.boss_danger, 10));
        view.setPadding(dp(context, 8), dp(context, 2), dp(context, 8), dp(context, 2));
        // A view is always returned; GONE keeps an empty badge out of the layout while the row's
        // child order stays fixed.
        view.setVisibility(badge == null || badge.isEmpty() ? View.GONE : View.VISIBLE);
        return view;
    }

    private static Button button(Context context, String text, boolean primary, int width) {
        Button button = new Button(context);
        button.setText(text);
        // With all-caps off, button text appears exactly as passed.
        button.setAllCaps(false);
        button.setBackgroundResource(primary ? R.drawable.bg_primary_button : R.drawable.bg_secondary_button);
        button.setTextColor(context.getColor(primary ? R.color.boss_surface : R.color.boss_green));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, dp(context, 44));
        params.topMargin = dp(context, 8);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * The parent's context is used, so callers pass only the layout.
     */
    private static void addLine(LinearLayout parent, String value, int sizeSp, int colorRes, boolean bold) {
        if (value != null && !value.isEmpty()) {
            parent.addView(text(parent.getContext(), value, sizeSp, colorRes, bold));
        }
    }

    private static TextView text(Context context, String value, int sizeSp, int colorRes, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value == null ? "" : value);
        // An int size given to setTextSize is read as sp.
        view.setTextSize(sizeSp);
        view.setTextColor(context.getColor(colorRes));
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    private static GradientDrawable rounded(Context context, int colorRes, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(context.getColor(colorRes));
        // The corner radius is given in dp and converted, so corners keep their look across
        // densities.
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    private static LinearLayout.LayoutParams spaced(Context context, int width) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        // This 8 dp bottom margin is what spaces stacked cards, rows and pills apart.
        params.bottomMargin = dp(context, 8);
        return params;
    }

    private static View weighted(View view) {
        // Zero width with weight 1 takes whatever width the siblings leave over; any earlier
        // params, margins included, are replaced.
        view.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return view;
    }

    /**
     * For (me, 10:00) the result is me · 10:00, and for (null, 10:00) it is 10:00. When both parts
     * are empty the second is returned as is, and addLine then leaves the line out.
     */
    private static String join(String first, String second) {
        if (first == null || first.isEmpty()) {
            return second;
        }
        return second == null || second.isEmpty() ? first : first + " · " + second;
    }
}
