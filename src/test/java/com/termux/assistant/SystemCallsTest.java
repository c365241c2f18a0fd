package com.termux.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The mentor frame service, the permission checklist and the update notice, as Android calls them. */
@RunWith(RobolectricTestRunner.class)
public class SystemCallsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    // ── MentorOverlay ─────────────────────────────────────────────
    private ServiceController<MentorOverlay> start(Intent i) {
        return Robolectric.buildService(MentorOverlay.class, i).create().startCommand(0, 1);
    }

    @Test
    public void mentorFrameShowsAtTheRectangleAndHides() {
        ResolveInfo ri = app.getPackageManager().resolveService(
            new Intent(MentorOverlay.ACTION_SHOW).setPackage(app.getPackageName()), 0);
        assertEquals(MentorOverlay.class.getName(), ri.serviceInfo.name);
        assertTrue(ri.serviceInfo.exported);

        ShadowSettings.setCanDrawOverlays(true);
        Intent show = new Intent(app, MentorOverlay.class).setAction(MentorOverlay.ACTION_SHOW)
            .putExtra("l", 100).putExtra("t", 200).putExtra("r", 120).putExtra("b", 400).putExtra("label", "Кнопка");
        ServiceController<MentorOverlay> c = start(show);
        assertNotNull(shadowOf(c.get()).getLastForegroundNotification());
        View frame = windows().get(windows().size() - 1);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) frame.getLayoutParams();
        assertEquals(40, lp.width);
        assertEquals(200, lp.height);
        assertEquals(100, lp.x);
        assertEquals(200, lp.y);
        assertNotNull(Ui.find(frame, TextView.class, "Кнопка"));

        c.withIntent(new Intent(app, MentorOverlay.class).setAction(MentorOverlay.ACTION_HIDE)).startCommand(0, 2);
        assertFalse(windows().contains(frame));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void mentorWithoutOverlayPermissionDrawsNothingAndStops() {
        ShadowSettings.setCanDrawOverlays(false);
        ServiceController<MentorOverlay> c = start(new Intent(app, MentorOverlay.class)
            .setAction(MentorOverlay.ACTION_SHOW).putExtra("r", 50).putExtra("b", 50));
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        // show() used startForegroundService, so the service must still go foreground before it stops.
        assertEquals(9201, shadowOf(c.get()).getLastForegroundNotificationId());
        assertTrue(shadowOf(c.get()).isForegroundStopped());
    }

    // ── PermissionsActivity ───────────────────────────────────────
    private static Button rowButton(PermissionsActivity a, String title) {
        TextView t = Ui.find(a.getWindow().getDecorView(), TextView.class, title);
        ViewGroup row = (ViewGroup) t.getParent();
        return (Button) row.getChildAt(2);
    }

    @Test
    public void checklistRowsFollowPermissionsAndOpenTheirScreens() {
        PermissionsActivity a = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        ViewGroup list = (ViewGroup) rowButton(a, "Батарея").getParent().getParent();
        assertEquals(8, list.getChildCount());
        assertEquals("Снять ограничение", rowButton(a, "Микрофон").getText().toString());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        assertEquals("Открыть настройки", rowButton(a, "Микрофон").getText().toString());

        rowButton(a, "Оверлей").performClick();
        Intent overlay = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.termux.assistant", overlay.getDataString());

        rowButton(a, "Автозапуск").performClick();
        assertEquals("com.coloros.safecenter.permission.startup.StartupAppListActivity",
            shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // ── UpdateNotifier ────────────────────────────────────────────
    private Notification notice() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(10001);
    }

    @Test
    public void updateNoticeOpensTheUrl() {
        UpdateNotifier.notifyUpdate(app, "2.0", "https://example.org/app.apk", false);
        Notification n = notice();
        assertEquals("Доступно обновление", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("2.0"));
        Intent it = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("https://example.org/app.apk", it.getDataString());
    }

    @Test
    public void forcedLocalUpdateOpensTheHubWhichClearsTheNotice() {
        UpdateNotifier.notifyUpdate(app, "2.1", "/sdcard/app.apk", true);
        Notification n = notice();
        assertEquals("Требуется обновление", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent it = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("check_updates", it.getStringExtra("hub_action"));

        Robolectric.buildActivity(MainActivity.class, it).setup();
        assertNull(notice());
        assertNotNull(Ui.find(ShadowToast.getLatestToast().getView(), TextView.class, "Установлена версия 1.0"));
    }

    @Test
    public void noticeIsShownOncePerVersion() {
        UpdateNotifier.markShown(app, "2.0");
        assertFalse(UpdateNotifier.shouldShow(app, "2.0"));
        assertTrue(UpdateNotifier.shouldShow(app, "2.1"));
    }
}
