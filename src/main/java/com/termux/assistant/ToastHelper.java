/*
 * Shows a short message as a custom toast: a dark rounded pill with a coloured border and a
 * matching tinted icon chosen by message type. Callers pass one of the TYPE constants to show or
 * use the info, ok, err and warn shortcuts; if building the custom view fails, a standard Toast is
 * shown instead.
 */
package com.termux.assistant;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Unified Toast helper.
 *
 * Стандартный Toast в Android имеет фиксированный полупрозрачный фон и обычную иконку.
 * Здесь — кастомный Toast с рамкой цвета статуса и иконкой из наших drawable.
 *
 * Use:
 *   ToastHelper.show(ctx, "Скопировано", ToastHelper.TYPE_OK);
 *   ToastHelper.show(ctx, "Текст ошибки", ToastHelper.TYPE_ERR);
 */
public class ToastHelper {

    /**
     * Values accepted by show; any other number is rendered as info.
     */
    public static final int TYPE_INFO = 0;
    public static final int TYPE_OK   = 1;
    public static final int TYPE_ERR  = 2;
    public static final int TYPE_WARN = 3;

    /**
     * Border colours per type; each also tints the icon.
     */
    private static final int BORDER_INFO = 0xFF3B82F6;
    private static final int BORDER_OK   = 0xFF22C55E;
    private static final int BORDER_ERR  = 0xFFEF4444;
    private static final int BORDER_WARN = 0xFFF59E0B;
    private static final int BG_FILL     = 0xF01A1A1D;  // тёмный
    private static final int TEXT        = 0xFFE8E5DF;

    /**
     * Converts dp to pixels by density, truncating the fraction.
     */
    private static int dp(Context c, float v) {
        return (int)(v * c.getResources().getDisplayMetrics().density);
    }

    public static void show(Context ctx, String msg, int type) {
        // A null context or message silently shows nothing.
        if (ctx == null || msg == null) return;
        int border = BORDER_INFO;
        int iconRes = R.drawable.ic_info;
        switch (type) {
            case TYPE_OK:   border = BORDER_OK;   iconRes = R.drawable.ic_check;   break;
            case TYPE_ERR:  border = BORDER_ERR;  iconRes = R.drawable.ic_x;       break;
            // Warn reuses the info icon and differs only by border colour.
            case TYPE_WARN: border = BORDER_WARN; iconRes = R.drawable.ic_info;    break;
            default: break;
        }
        try {
            LinearLayout pill = new LinearLayout(ctx);
            pill.setOrientation(LinearLayout.HORIZONTAL);
            pill.setGravity(Gravity.CENTER_VERTICAL);
            pill.setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 16), dp(ctx, 10));

            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setCornerRadius(dp(ctx, 12));
            bg.setColor(BG_FILL);
            bg.setStroke(dp(ctx, 2), border);
            pill.setBackground(bg);

            ImageView icon = new ImageView(ctx);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(ctx, 20), dp(ctx, 20));
            ip.rightMargin = dp(ctx, 10);
            icon.setLayoutParams(ip);
            icon.setImageResource(iconRes);
            // Tints the icon with the border colour so both match the message type.
            icon.setColorFilter(border);
            pill.addView(icon);

            TextView txt = new TextView(ctx);
            txt.setText(msg);
            txt.setTextSize(13);
            txt.setTextColor(TEXT);
            txt.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            // Ограничим по длине — для длинных сообщений свернём
            txt.setMaxLines(4);
            pill.addView(txt);

            Toast t = new Toast(ctx);
            t.setView(pill);
            // Messages longer than 60 characters stay up for the long duration, e.g. a
            // 61-character error.
            t.setDuration(msg.length() > 60 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            // Placed at the top centre, 70 dp down, rather than the default position.
            t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, dp(ctx, 70));
            t.show();
        } catch (Throwable e) {
            // fallback на стандартный
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shortcuts that fix the type argument of show.
     */
    public static void info(Context ctx, String msg) { show(ctx, msg, TYPE_INFO); }
    public static void ok(Context ctx, String msg)   { show(ctx, msg, TYPE_OK); }
    public static void err(Context ctx, String msg)  { show(ctx, msg, TYPE_ERR); }
    public static void warn(Context ctx, String msg) { show(ctx, msg, TYPE_WARN); }
}
