/*
 * Shows a floating panel at the bottom of an activity's window during voice input, with a prompt,
 * live recognized text and a cancel control. show builds the views and adds them to the
 * WindowManager once, guarded by shown. setPartial updates the text on the main thread while the
 * panel is shown, and dismiss removes the view and drops its references so that a later show
 * builds a fresh panel. Tapping cancel calls the caller's Cb first and then dismiss.
 */
package com.termux.assistant;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Оверлей, показываемый во время записи голоса: подсказка, промежуточно
 * распознанный текст и кнопка «Отмена». Добавляется через WindowManager
 * как панель окна активности.
 */
public class VoiceOverlay {

    /**
     * Called when the user taps cancel, before the panel is removed.
     */
    public interface Cb {
        void onCancel();
    }

    private final Activity activity;
    private WindowManager wm;
    private LinearLayout root;
    private TextView hintTv;
    private TextView partialTv;
    /**
     * Becomes true only after addView succeeds; show, setPartial and dismiss all check it first.
     */
    private boolean shown = false;
    private Handler ui = new Handler(Looper.getMainLooper());

    public VoiceOverlay(Activity activity) {
        this.activity = activity;
    }

    private int dp(float d) {
        return (int) (d * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * A call made while the panel is shown does nothing, so the first call's Cb stays in effect.
     * Any failure while building or adding the view is caught and leaves shown false, which turns
     * later setPartial and dismiss calls into no-ops.
     */
    public void show(final Cb onCancel) {
        if (shown) return;
        try {
            wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

            root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(20), dp(16), dp(20), dp(16));
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setCornerRadius(dp(18));
            bg.setColor(0xF0111114);
            bg.setStroke(dp(2), 0xFF22C55E);
            root.setBackground(bg);

            hintTv = new TextView(activity);
            hintTv.setText("Говори...");
            hintTv.setTextSize(13f);
            hintTv.setTextColor(0xFF22C55E);
            hintTv.setGravity(Gravity.CENTER);
            hintTv.setPadding(0, 0, 0, dp(10));
            root.addView(hintTv);

            partialTv = new TextView(activity);
            partialTv.setText(" ");
            partialTv.setTextSize(16f);
            partialTv.setTextColor(0xFFE8E5DF);
            partialTv.setGravity(Gravity.CENTER);
            partialTv.setMinLines(2);
            partialTv.setMaxLines(6);
            partialTv.setPadding(dp(8), dp(8), dp(8), dp(8));
            root.addView(partialTv);

            TextView cancelBtn = new TextView(activity);
            cancelBtn.setText("✕ Отмена");
            cancelBtn.setTextSize(13f);
            cancelBtn.setTextColor(0xFFE5484D);
            cancelBtn.setGravity(Gravity.CENTER);
            cancelBtn.setPadding(0, dp(10), 0, 0);
            cancelBtn.setClickable(true);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (onCancel != null) onCancel.onCancel();
                    dismiss();
                }
            });
            root.addView(cancelBtn);

            // The panel window is attached to the activity's window. FLAG_NOT_TOUCH_MODAL passes
            // touches outside the panel to the windows behind it, so the activity stays usable
            // while the panel is up.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // With bottom gravity, y lifts the panel 100 dp above the bottom edge.
            lp.y = dp(100);

            wm.addView(root, lp);
            shown = true;
        } catch (Throwable t) {
            shown = false;
        }
    }

    /**
     * Posts to the main thread, so it may be called from any thread. Null or empty text becomes a
     * single space, as at creation, and the null check covers a dismiss that runs between the post
     * and the update.
     */
    public void setPartial(final String text) {
        if (!shown) return;
        ui.post(new Runnable() { public void run() {
            if (partialTv != null) {
                partialTv.setText((text != null && !text.isEmpty()) ? text : " ");
            }
        }});
    }

    /**
     * Errors from removeView are ignored, and the fields are cleared and shown reset in every
     * case, so show can build the panel again.
     */
    public void dismiss() {
        if (!shown) return;
        try {
            if (wm != null && root != null) wm.removeView(root);
        } catch (Throwable t) { /* ignore */ }
        root = null;
        partialTv = null;
        hintTv = null;
        shown = false;
    }
}
