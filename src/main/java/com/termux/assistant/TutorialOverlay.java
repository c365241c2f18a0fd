/*
 * Runs a step-by-step tour over an Activity, where each step is a string triple of a view id name,
 * a title and a body. start resets the step index and calls showStep. showStep removes the
 * previous layer, finds the target view by its id name, and adds a full-screen layer with a
 * dimming OverlayView and a card holding the texts and buttons. Next increments the shared index
 * and calls showStep again. Skip, or moving past the last step, removes the layer and runs the
 * onFinish callback.
 */
package com.termux.assistant;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Простой тур по экрану: тексты шагов передаются из вызывающего кода. */
public class TutorialOverlay {
    /**
     * Appends one timestamped line per call to a fixed log file, opening and closing the writer
     * each time; any error, such as a missing folder, is swallowed so the tour keeps going.
     */
    private static void flog(String s) {
        try {
            FileWriter fw = new FileWriter("/sdcard/ai-tasker/logs/tutorial.log", true);
            String ts = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
            fw.write("[" + ts + "] " + s + "\n"); fw.close();
        } catch (Exception ignored) {}
    }

    private final Activity activity;
    /**
     * Each row is read as view id name, title and body, so every row needs at least three entries.
     */
    private final String[][] steps;
    /**
     * Zero-based index of the step on screen; the card header shows it plus one.
     */
    private int current = 0;
    private Runnable onFinish;
    /**
     * The layer currently added to the activity, or null when nothing is shown; finish uses it to
     * take the layer down.
     */
    private FrameLayout root;

    public TutorialOverlay(Activity activity, String[][] steps) {
        this.activity = activity;
        this.steps = steps;
    }

    public void setOnFinish(Runnable r) { this.onFinish = r; }

    public void start() {
        current = 0; showStep();
    }

    /**
     * Converts density-independent units to pixels, rounding to the nearest int; with density
     * 2.75, dp(16) = 44.
     */
    private int dp(float v) {
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }

    private void showStep() {
        flog("showStep START current=" + current + " total=" + (steps == null ? -1 : steps.length));
        // With no steps, or once Next has pushed current past the last row, the layer is removed
        // and onFinish runs here.
        if (steps == null || current >= steps.length) { flog("showStep END current=" + current); finish(); if (onFinish != null) { flog("onFinish run"); onFinish.run(); } return; }
        // Removes the previous step's layer so layers do not pile up over the activity.
        finish();
        String[] step = steps[current];
        // The voice key is numbered from one, so step 0 uses tour_1.
        Speak.say(activity, "tour_" + (current + 1)); // озвучка шага
        View target = null;
        // getIdentifier returns 0 for an unknown name; when no view is found, target stays null
        // and the overlay dims the whole screen with no highlight.
        try { target = activity.findViewById(getId(step[0])); } catch (Throwable ignored) {}

        root = new FrameLayout(activity);
        root.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // A clickable full-screen root consumes touches, so the screen underneath can't be tapped
        // during the tour; only the card buttons react.
        root.setClickable(true);

        // Overlay
        OverlayView ov = new OverlayView(activity, target);
        root.addView(ov, new FrameLayout.LayoutParams(-1, -1));

        // Card
        LinearLayout card = buildCard(step[1], step[2]);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(-1, -2);
        boolean atBottom = true;
        if (target != null) {
            int[] loc = new int[2]; target.getLocationInWindow(loc);
            int screenH = activity.getResources().getDisplayMetrics().heightPixels;
            // The card goes to the half away from the target. Example: screen 2000 px high, target
            // top 300 and height 100 gives centre 350 < 1000, so the card sits at the bottom.
            atBottom = (loc[1] + target.getHeight() / 2) < screenH / 2;
        }
        // With no target the card stays at the bottom.
        if (atBottom) {
            cp.gravity = Gravity.BOTTOM;
            cp.setMargins(dp(16), dp(16), dp(16), dp(40));
        } else {
            cp.gravity = Gravity.TOP;
            cp.setMargins(dp(16), dp(60), dp(16), dp(16));
        }
        root.addView(card, cp);
        // addContentView layers root above the activity's existing content, so the overlay covers
        // its own views.
        activity.addContentView(root, new FrameLayout.LayoutParams(-1, -1));
    }

    private void finish() {
        // Detaches the layer from its parent; a failed removal is ignored and root is cleared
        // anyway, so a second call does nothing.
        if (root != null) { try { ((ViewGroup) root.getParent()).removeView(root); } catch (Throwable ignored) {} root = null; }
    }

    private int getId(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private LinearLayout buildCard(String title, String body) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF1E1E1E); bg.setCornerRadius(dp(12));
        bg.setStroke(dp(1), 0xFF22D3EE);
        card.setBackground(bg);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));

        TextView t1 = new TextView(activity);
        // Header reads like "2/5  Title", using the one-based step number and the total count.
        t1.setText((current + 1) + "/" + steps.length + "  " + title);
        t1.setTextColor(0xFFFFFFFF); t1.setTextSize(16);
        t1.setTypeface(null, android.graphics.Typeface.BOLD);
        card.addView(t1);

        TextView t2 = new TextView(activity);
        t2.setText(body); t2.setTextColor(0xFFDDDDDD); t2.setTextSize(14);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-1, -2);
        lp2.topMargin = dp(8); card.addView(t2, lp2);

        LinearLayout btns = new LinearLayout(activity);
        btns.setOrientation(LinearLayout.HORIZONTAL);
        btns.setGravity(Gravity.END);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(-1, -2);
        lp3.topMargin = dp(12);

        Button skip = makeBtn("Пропустить", 0xFF888888);
        // Skip ends the tour from any step without changing current.
        skip.setOnClickListener(v -> { finish(); if (onFinish != null) onFinish.run(); });
        // On the last step only the Next label differs; the handler is the same and ends the tour
        // through showStep's end branch.
        boolean last = (current == steps.length - 1);
        Button next = makeBtn(last ? "Открыть Меню ▸" : "Далее ▸", 0xFF22D3EE);
        next.setOnClickListener(v -> { flog("BTN CLICK next, current="+current+" last="+last); Toast.makeText(activity, "Клик: current="+current+" last="+last, Toast.LENGTH_SHORT).show(); current++; showStep(); });

        btns.addView(skip); btns.addView(next);
        card.addView(btns, lp3);
        return card;
    }

    /**
     * Builds a flat, text-only button in the given colour, with an 8 dp left margin that spaces
     * Skip and Next apart.
     */
    private Button makeBtn(String text, int color) {
        Button b = new Button(activity);
        b.setText(text); b.setTextColor(color);
        b.setBackgroundColor(Color.TRANSPARENT); b.setAllCaps(false);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.leftMargin = dp(8); b.setLayoutParams(p);
        return b;
    }

    /**
     * Full-screen view that dims everything except a rectangular hole over the target and draws a
     * pulsing rounded frame around that hole.
     */
    private class OverlayView extends View {
        private final View target;
        private final Paint dim = new Paint();
        private final Paint stroke = new Paint();
        /**
         * Extra space added around the target's bounds for the hole; at 0 the hole matches the
         * target exactly.
         */
        private final int pad = 0;
        /**
         * Animation phase in radians, advanced each frame and wrapped near pi.
         */
        private float pulseT = 0f;

        OverlayView(Context ctx, View t) {
            super(ctx);
            target = t;
            dim.setColor(0xB3000000);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(dp(3));
            stroke.setColor(0xFF22D3EE);
            stroke.setAntiAlias(true);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth(), h = getHeight();
            // A missing target, or one not laid out yet (zero width or height), gets a plain full
            // dim and no animation loop.
            if (target == null || target.getWidth() == 0 || target.getHeight() == 0) {
                canvas.drawRect(0, 0, w, h, dim); return;
            }
            int[] to = new int[2]; target.getLocationInWindow(to);
            int[] oo = new int[2]; getLocationInWindow(oo);
            // Target position relative to this view: the target's window coordinates minus the
            // overlay's.
            int l = to[0] - oo[0], t = to[1] - oo[1];
            // The hole is clamped to the overlay's bounds, so a target that is partly off screen
            // still gives a valid rectangle.
            int cl = Math.max(0, l - pad), ct = Math.max(0, t - pad);
            int cr = Math.min(w, l + target.getWidth() + pad);
            int cb = Math.min(h, t + target.getHeight() + pad);
            // Four dim rectangles (above, below, left and right) leave the hole undrawn instead of
            // painting over it.
            canvas.drawRect(0, 0, w, ct, dim);
            canvas.drawRect(0, cb, w, h, dim);
            canvas.drawRect(0, ct, cl, cb, dim);
            canvas.drawRect(cr, ct, w, cb, dim);
            // Пульсирующая обводка
            float k = (float) Math.abs(Math.sin(pulseT));
            stroke.setAlpha((int)(110 + 145 * k));
            stroke.setStrokeWidth(dp(3) + dp(2) * k);
            RectF rf = new RectF(cl, ct, cr, cb);
            canvas.drawRoundRect(rf, dp(8), dp(8), stroke);
            // Adding 0.08 per frame makes one cycle about 40 frames; at 30 ms each, that is
            // roughly 1.2 s.
            pulseT += 0.08f;
            if (pulseT > 3.15f) pulseT = 0f;
            // Schedules the next frame, so the pulse keeps repeating while the view is drawn.
            postInvalidateDelayed(30);
        }
    }
}
