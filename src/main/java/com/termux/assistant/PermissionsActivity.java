/*
 * Builds, entirely in code, a scrollable checklist of the system permissions and settings the app
 * needs to keep running in the background. onCreate builds the fixed header and an empty listBox.
 * onResume calls refresh, which clears listBox and rebuilds every row from fresh checks, so the
 * marks update when the user comes back from a settings screen or permission dialog. Each row gets
 * a granted flag and a Runnable from addItem, and its button runs an action that opens a system
 * screen or requests a runtime permission. Most checks report granted on Android versions older
 * than the permission, and not granted when the check throws.
 */
package com.termux.assistant;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Чек-лист разрешений, необходимых для работы 24/7 в фоне.
 * Статус показывается иконкой ✓ / ✗; кнопка открывает системный экран настроек.
 */
public class PermissionsActivity extends Activity {

    /**
     * Holds the checklist rows. It is created in onCreate, which runs before the first onResume,
     * so refresh can always clear and refill it.
     */
    private LinearLayout listBox;

    /**
     * Converts dp to pixels by screen density, truncating any fraction; for example, 16 dp at
     * density 2.75 gives 44 px.
     */
    private int dp(float v) { return (int)(v * getResources().getDisplayMetrics().density); }

    /**
     * With resolveRefs set to true, references are followed, so tv.data ends up holding the final
     * colour int. An attribute the theme lacks leaves data at its default of 0.
     */
    private int color(int attr) {
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(attr, tv, true);
        return tv.data;
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /**
     * Only the static frame is built here; the rows are filled in later by refresh from onResume.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(color(R.attr.appBg));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(20), dp(16), dp(28));
        scroll.addView(root);

        // header
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this);
        title.setText("Снятие ограничений");
        title.setTextSize(22); title.setTextColor(color(R.attr.appTextPrimary));
        // Zero width with weight 1 makes the title take all the remaining width, which pushes the
        // close label to the right edge.
        title.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        head.addView(title);
        TextView close = new TextView(this);
        close.setText("X"); close.setTextSize(22); close.setTextColor(color(R.attr.appTextPrimary));
        close.setPadding(dp(16), dp(8), dp(8), dp(8));
        close.setClickable(true);
        close.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        head.addView(close);
        root.addView(head);

        TextView hint = new TextView(this);
        hint.setText("Приложение должно работать 24/7 в фоне. Пройди по пунктам и сними ограничения — иначе Android будет убивать сервисы.");
        hint.setTextSize(13); hint.setTextColor(color(R.attr.appTextSecondary));
        hint.setPadding(0, dp(12), 0, dp(16));
        root.addView(hint);

        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(listBox);

        setContentView(scroll);
    }

    /**
     * Rechecking on every resume matters because the user leaves for settings screens or
     * permission dialogs and returns with changed state.
     */
    @Override protected void onResume() { super.onResume(); refresh(); }

    private void refresh() {
        // Clearing first stops each resume from adding a second copy of every row.
        listBox.removeAllViews();
        addItem("Батарея", "Не оптимизировать энергопотребление", isBatteryOk(),
                "android.os.Build.VERSION.SDK_INT >= 23 && ((PowerManager)getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName())",
                new Runnable() { public void run() { openBattery(); } });

        addItem("Оверлей", "Поверх других приложений (для WebView)", Settings.canDrawOverlays(this),
                "Settings.canDrawOverlays(this)",
                new Runnable() { public void run() { openOverlay(); } });

        addItem("Установка APK", "Из неизвестных источников", canInstall(),
                "getPackageManager().canRequestPackageInstalls()",
                new Runnable() { public void run() { openInstall(); } });

        addItem("Файлы", "Доступ ко всем файлам (Android 11+)", hasFiles(),
                "Environment.isExternalStorageManager()",
                new Runnable() { public void run() { openFiles(); } });

        addItem("Уведомления", "Показывать уведомления (Android 13+)", hasNotif(),
                "POST_NOTIFICATIONS granted",
                new Runnable() { public void run() { openNotif(); } });

        addItem("Микрофон", "Для голосового ввода", hasAudio(),
                "RECORD_AUDIO granted",
                new Runnable() { public void run() { openAudio(); } });

        // Realme-specific
        addItem("Автозапуск (ColorOS)", "Разрешить автозапуск в настройках Realme", false,
                "специфично для вендора",
                new Runnable() { public void run() { openAutostart(); } });

        // Both this row and the one above pass a fixed false, so they always show the cross and
        // the "remove restriction" label, whatever the device state. This row's action only shows
        // a toast with manual steps.
        addItem("Блокировка в недавних", "Зафиксировать приложение (Realme)", false,
                "специфично для вендора",
                new Runnable() { public void run() { toast("Открой недавние задачи, найди Termux Assistant AI, тапни ⋮ → Заблокировать"); } });
    }

    /**
     * granted picks the icon, the title colour and the button label, while the tap always runs the
     * same onTap. The status argument is not used anywhere in the body.
     */
    private void addItem(String title, String hint, boolean granted, String status, final Runnable onTap) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(16), dp(12), dp(16), dp(12));
        row.setBackgroundColor(color(R.attr.appBgCard));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving full-width rows of natural height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(10);
        row.setLayoutParams(lp);

        TextView dot = new TextView(this);
        dot.setText(title);
        // Puts the check or cross icon to the left of the title text.
        dot.setCompoundDrawablesWithIntrinsicBounds(granted ? R.drawable.ic_check : R.drawable.ic_x, 0, 0, 0);
        dot.setCompoundDrawablePadding(dp(8));
        dot.setTextSize(15);
        dot.setTextColor(granted ? 0xFF4CAF50 : 0xFFE5484D);
        row.addView(dot);

        TextView desc = new TextView(this);
        desc.setText(hint);
        desc.setTextSize(12); desc.setTextColor(color(R.attr.appTextSecondary));
        desc.setPadding(0, dp(4), 0, dp(10));
        row.addView(desc);

        Button b = new Button(this);
        b.setText(granted ? "Открыть настройки" : "Снять ограничение");
        b.setTextSize(13);
        // onTap is final so the anonymous listener can capture it; each row keeps its own action.
        b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onTap.run(); } });
        row.addView(b);

        listBox.addView(row);
    }

    // ── Checks ─────────────────────────────────────────────────────────────
    private boolean isBatteryOk() {
        // Has no version guard, so any Throwable, including one from a missing system service or
        // method, is reported as not granted.
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
        } catch (Throwable ignored) { return false; }
    }
    private boolean canInstall() {
        // The per-app install-unknown-apps permission arrived in API 26, so older versions count
        // as allowed.
        if (Build.VERSION.SDK_INT < 26) return true;
        try { return getPackageManager().canRequestPackageInstalls(); }
        catch (Throwable ignored) { return false; }
    }
    private boolean hasFiles() {
        // All-files access as a separate grant exists from API 30, so older versions count as
        // granted.
        if (Build.VERSION.SDK_INT < 30) return true;
        try { return Environment.isExternalStorageManager(); }
        catch (Throwable ignored) { return false; }
    }
    private boolean hasNotif() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; before that, notifications
        // need no grant here.
        if (Build.VERSION.SDK_INT < 33) return true;
        try { return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED; }
        catch (Throwable ignored) { return false; }
    }
    private boolean hasAudio() {
        // No version guard, unlike the checks above; a Throwable is treated as not granted.
        try { return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED; }
        catch (Throwable ignored) { return false; }
    }

    // ── Actions ────────────────────────────────────────────────────────────
    private void openBattery() {
        // Asks directly for this package to be exempted; if that screen cannot start, it falls
        // back to the general battery-optimisation list.
        try {
            Intent it = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            it.setData(Uri.parse("package:" + getPackageName()));
            startActivity(it);
        } catch (Throwable t) {
            // Only if the fallback also fails does the user see the error message in a toast.
            try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
            catch (Throwable t2) { toast("Не могу открыть: " + t2.getMessage()); }
        }
    }
    private void openOverlay() {
        // The package URI makes the overlay screen open for this app rather than the full list.
        try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))); }
        catch (Throwable t) { toast("Ошибка: " + t.getMessage()); }
    }
    private void openInstall() {
        // Opens this app's entry on the install-unknown-apps screen; a failure only produces a
        // toast.
        try { startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))); }
        catch (Throwable t) { toast("Ошибка: " + t.getMessage()); }
    }
    private void openFiles() {
        // Opens this app's entry on the all-files access screen; a failure only produces a toast.
        try { startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName()))); }
        catch (Throwable t) { toast("Ошибка: " + t.getMessage()); }
    }
    private void openNotif() {
        // On API 33 and later the runtime dialog is shown, and refresh in onResume picks up the
        // new state once it closes. Older versions open the app's notification settings instead.
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 4001);
        } else {
            try {
                Intent it = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                it.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(it);
            } catch (Throwable t) { toast("Ошибка: " + t.getMessage()); }
        }
    }
    private void openAudio() {
        // Shows the runtime microphone dialog; 4002 is only the request code tied to this request.
        requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, 4002);
    }

    /** Пробует экраны автозапуска разных вендоров; если ни один не открылся — настройки приложения. */
    private void openAutostart() {
        // Each pair is a package name and an activity class name, tried in order. The first one
        // that starts ends the search.
        String[][] tries = {
            {"com.coloros.safecenter",   "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.coloros.safecenter",   "com.coloros.safecenter.startupapp.StartupAppListActivity"},
            {"com.oppo.safe",            "com.oppo.safe.permission.startup.StartupAppListActivity"},
            {"com.iqoo.secure",          "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
            {"com.iqoo.secure",          "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"},
            {"com.vivo.permissionmanager","com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.samsung.android.lool", "com.samsung.android.lool.activity.SleepingAppsActivity"},
            {"com.miui.permcenter",      "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.transsion.phonemaster","com.transsion.phonemaster.activities.PowerBootActivity"}
        };
        for (String[] pair : tries) {
            try {
                Intent it = new Intent();
                it.setClassName(pair[0], pair[1]);
                // Marks the intent to launch in a new task.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A missing or non-exported component makes startActivity throw, which is caught
                // so the loop moves on to the next pair.
                startActivity(it);
                return;
            } catch (Throwable ignored) { /* try next */ }
        }
        // Reached only when no pair started. It opens this app's details page and tells the user
        // to find the autostart setting by hand.
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
            toast("Открой вручную раздел Автозапуск / Разрешения");
        } catch (Throwable t) { toast("Ошибка: " + t.getMessage()); }
    }

    private interface Check { boolean ok(); }
}
