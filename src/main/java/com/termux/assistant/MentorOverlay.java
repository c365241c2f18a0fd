/*
 * Draws a translucent, pulsing highlight window over other apps at a screen rectangle sent in by
 * intent, from a foreground service. Callers use the static show and hide helpers, whose intents
 * reach onStartCommand. That method goes foreground and calls showFrame, which replaces any
 * existing window, adds a new one through WindowManager and starts the pulse loop on the
 * main-thread Handler. The frame, params and pulse fields hold the single current window and its
 * animation; hideFrame clears them before every new show, on hide and in onDestroy.
 */
package com.termux.assistant;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Режим «Настав» как отдельный оверлей.
 *
 * Отдельный нативный FGS. Принимает прямоугольник найденного
 * элемента и рисует на нём пульсирующую рамку поверх приложений,
 * тач проходит сквозь неё.
 *
 *   ACTION_SHOW (l,t,r,b,label) — показать/обновить рамку в зоне.
 *   ACTION_HIDE                 — убрать рамку.
 */
public class MentorOverlay extends Service {
  public static final String ACTION_SHOW = "com.termux.assistant.MENTOR_SHOW";
  public static final String ACTION_HIDE = "com.termux.assistant.MENTOR_HIDE";
  /**
   * Edges are pixels used directly as the window's x, y and size; a missing int reads as 0.
   */
  public static final String EXTRA_L = "l", EXTRA_T = "t", EXTRA_R = "r", EXTRA_B = "b", EXTRA_LABEL = "label";
  private static final String CHANNEL_ID = "mentor-overlay";
  private static final int NOTIF_ID = 9201;

  private WindowManager wm;
  private View frame;
  private WindowManager.LayoutParams params;
  /**
   * View work and pulse ticks run on the main looper, the same thread as the service callbacks, so
   * these fields need no locking.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  private Runnable pulse;
  private boolean pulsing = false;
  /**
   * Angle in radians fed to Math.sin; it grows by 0.08 per 50 ms tick, so one full pulse takes
   * about 79 ticks, near 3.9 seconds.
   */
  private float phase = 0f;

  @Override public void onCreate() {
    super.onCreate();
    wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent arrives when the system restarts this sticky service, so nothing is drawn
    // until the next SHOW.
    if (intent == null) return START_STICKY;
    String act = intent.getAction();
    if (ACTION_HIDE.equals(act)) {
      hideFrame();
      // The window is removed before stopping, and START_NOT_STICKY keeps the system from
      // restarting the service.
      stopForeground(true);
      stopSelf();
      return START_NOT_STICKY;
    }
    // Without overlay permission, wm.addView would fail, so the service stops at once. It still
    // goes foreground first, because on O and later show() started it with startForegroundService.
    if (!Settings.canDrawOverlays(this)) { ensureForeground(); stopForeground(true); stopSelf(); return START_NOT_STICKY; }
    ensureForeground();
    if (ACTION_SHOW.equals(act)) {
      int l = intent.getIntExtra(EXTRA_L, 0), t = intent.getIntExtra(EXTRA_T, 0);
      int r = intent.getIntExtra(EXTRA_R, 0), b = intent.getIntExtra(EXTRA_B, 0);
      String label = intent.getStringExtra(EXTRA_LABEL);
      showFrame(l, t, r, b, label);
    }
    return START_STICKY;
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public void onDestroy() {
    hideFrame();
    super.onDestroy();
  }

  private void ensureForeground() {
    // Below O there is no channel and no startForeground, so the service runs as a plain started
    // service.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Наставник", NotificationManager.IMPORTANCE_MIN));
      Notification n = new Notification.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_menu_compass)
        .setContentTitle("Наставник активен")
        .setContentText("Подсветка элемента")
        .setOngoing(true)
        .build();
      // The fixed NOTIF_ID means repeated shows update one notification instead of adding more.
      startForeground(NOTIF_ID, n);
    }
  }

  private void showFrame(int l, int t, int r, int b, String label) {
    // Clearing first keeps at most one frame on screen; new coordinates rebuild the whole view
    // rather than moving it.
    hideFrame();
    // Each side is at least 40 px: l=100, r=120 gives 20, so the width becomes 40 while x stays
    // 100.
    int w = Math.max(40, r - l), h = Math.max(40, b - t);

    FrameLayout fl = new FrameLayout(this);

    // Рамка: скруглённый прямоугольник с яркой обводкой
    View ring = new View(this);
    GradientDrawable ringBg = new GradientDrawable();
    ringBg.setShape(GradientDrawable.RECTANGLE);
    ringBg.setCornerRadius(dp(12));
    ringBg.setColor(Color.TRANSPARENT);
    ringBg.setStroke(dp(4), 0xFFFFC107); // янтарный
    ring.setBackground(ringBg);
    ring.setLayoutParams(new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    fl.addView(ring);

    // Подпись поверх рамки (что нашли)
    if (label != null && !label.isEmpty()) {
      TextView tag = new TextView(this);
      tag.setText(label);
      tag.setTextSize(12f);
      tag.setTextColor(0xFF1A1A1D);
      GradientDrawable tagBg = new GradientDrawable();
      tagBg.setShape(GradientDrawable.RECTANGLE);
      tagBg.setCornerRadius(dp(8));
      tagBg.setColor(0xFFFFC107);
      tag.setBackground(tagBg);
      tag.setPadding(dp(10), dp(4), dp(10), dp(4));
      FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      tp.gravity = Gravity.TOP | Gravity.START;
      tp.topMargin = dp(4); tp.leftMargin = dp(4);
      tag.setLayoutParams(tp);
      fl.addView(tag);
    }

    frame = fl;

    int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
      : WindowManager.LayoutParams.TYPE_PHONE;
    // FLAG_NOT_TOUCHABLE — рамка НЕ перехватывает касания,
    // тапы проходят на приложение под рамкой.
    params = new WindowManager.LayoutParams(w, h, type,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
      PixelFormat.TRANSLUCENT);
    params.gravity = Gravity.TOP | Gravity.START;
    params.x = l; params.y = t;

    // On failure frame is cleared, so startPulse returns at once and hideFrame skips removeView.
    try { wm.addView(frame, params); } catch (Exception e) { frame = null; return; }

    startPulse();
  }

  private void startPulse() {
    if (frame == null) return;
    pulsing = true;
    phase = 0f;
    // A fresh runnable per show: hideFrame removes it by reference, and the pulsing flag stops a
    // tick already running.
    pulse = new Runnable() {
      @Override public void run() {
        if (!pulsing || frame == null) return;
        phase += 0.08f;
        // k swings between 0 and 1: at phase π/2 it is 1, giving scale 1.06 and alpha 1.0; at 3π/2
        // it is 0, giving 1.0 and 0.6.
        float k = 0.5f + 0.5f * (float) Math.sin(phase);
        float s = 1f + 0.06f * k;   // лёгкое «дыхание» 1.0..1.06
        float a = 0.6f + 0.4f * k;
        frame.setScaleX(s); frame.setScaleY(s); frame.setAlpha(a);
        ui.postDelayed(this, 50);
      }
    };
    ui.postDelayed(pulse, 50);
  }

  private void hideFrame() {
    pulsing = false;
    // Safe to call repeatedly: with no frame or pulse it only resets the flag.
    if (pulse != null) { ui.removeCallbacks(pulse); pulse = null; }
    if (frame != null) {
      try { wm.removeView(frame); } catch (Exception ignored) {}
      frame = null;
    }
  }

  /**
   * Converts dp to pixels by screen density and truncates: 4 dp at density 2.75 gives 11 px.
   */
  private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density); }

  // Удобные хелперы для запуска сервиса.
  public static void show(Context ctx, int l, int t, int r, int b, String label) {
    Intent i = new Intent(ctx, MentorOverlay.class);
    i.setAction(ACTION_SHOW);
    i.putExtra(EXTRA_L, l); i.putExtra(EXTRA_T, t);
    i.putExtra(EXTRA_R, r); i.putExtra(EXTRA_B, b);
    i.putExtra(EXTRA_LABEL, label);
    // On O and later this is a foreground-service start, which is why onStartCommand calls
    // ensureForeground on every path except hide and a null intent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
    else ctx.startService(i);
  }
  public static void hide(Context ctx) {
    Intent i = new Intent(ctx, MentorOverlay.class);
    i.setAction(ACTION_HIDE);
    // A plain start; the HIDE branch removes the window and stops the service without going
    // foreground.
    ctx.startService(i);
  }
}
