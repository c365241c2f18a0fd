package com.termux.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HubTest {

    private static final Class<?>[] SCREENS = {
        ExportChatActivity.class, HabrActivity.class, TgQueueActivity.class,
        VkQueueActivity.class, PermissionsActivity.class
    };

    private static int appBg(Activity a) {
        TypedValue tv = new TypedValue();
        a.getTheme().resolveAttribute(R.attr.appBg, tv, true);
        return tv.data;
    }

    @Test
    public void eachMenuEntryOpensItsScreen() {
        MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < SCREENS.length; i++) {
            hub.findViewById(R.id.btn_menu).performClick();
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(menu).clickOnItem(i);
            Intent started = shadowOf(hub).getNextStartedActivity();
            assertEquals(SCREENS[i].getName(), started.getComponent().getClassName());
            // The screen's onCreate builds its views from the theme and the drawables.
            Activity screen = Robolectric.buildActivity(SCREENS[i].asSubclass(Activity.class), started).setup().get();
            assertNotEquals(0, appBg(screen));
        }
    }

    @Test
    public void hubActionRunsTheEntryWithThatKey() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("hub_action", "vk_queue");
        MainActivity hub = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        assertEquals(VkQueueActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exportScreenTakesTheLightThemeOnlyWhenChosen() {
        int dark = appBg(Robolectric.buildActivity(ExportChatActivity.class).setup().get());
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .edit().putString("theme", "light").commit();
        int light = appBg(Robolectric.buildActivity(ExportChatActivity.class).setup().get());
        assertEquals(0xFF121214, dark);
        assertEquals(0xFFF7F7F5, light);
    }

    @Test
    public void screenWithoutTaskServerSaysItCannotLoad() {
        HabrActivity habr = Robolectric.buildActivity(HabrActivity.class).setup().get();
        Ui.click(habr.getWindow().getDecorView(), "Заголовок");
        Ui.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Не могу загрузить: "));
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }
}
