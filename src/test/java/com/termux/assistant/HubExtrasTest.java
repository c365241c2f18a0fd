package com.termux.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/** Voice input, owner mode and the screen tour, as the hub starts them. */
@RunWith(RobolectricTestRunner.class)
public class HubExtrasTest {

    private static List<View> windows(MainActivity hub) {
        ShadowWindowManagerImpl wm = Shadow.extract(hub.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private static Bundle results(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return b;
    }

    private static AlertDialog openMenu(MainActivity hub) {
        hub.findViewById(R.id.btn_menu).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void voiceShowsPartialTextThenCopiesTheResult() {
        MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(hub.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        int before = windows(hub).size();
        hub.findViewById(R.id.btn_voice_float).performClick();
        SpeechRecognizer sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(sr).triggerOnPartialResults(results("привет"));
        Ui.idle();
        View panel = windows(hub).get(windows(hub).size() - 1);
        assertNotNull(Ui.find(panel, TextView.class, "привет"));

        shadowOf(sr).triggerOnResults(results("привет мир"));
        Ui.idle();
        assertEquals(before, windows(hub).size());
        ClipboardManager cm = (ClipboardManager) hub.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("привет мир", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void voiceWithoutPermissionAsksForIt() {
        MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        int before = windows(hub).size();
        hub.findViewById(R.id.btn_voice_float).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(hub).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(before, windows(hub).size());
    }

    @Test
    public void ownerModeTurnsOnWithATokenAndOffOnConfirm() {
        MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Режим владельца: выключен", openMenu(hub).getListView().getAdapter().getItem(5));

        shadowOf(openMenu(hub)).clickOnItem(5);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("   ");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals("Пустой токен", ShadowToast.getTextOfLatestToast());
        assertFalse(OwnerMode.isOwner(hub));

        shadowOf(openMenu(hub)).clickOnItem(5);
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("secret");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertTrue(OwnerMode.isOwner(hub));
        assertEquals("Режим владельца: включён", openMenu(hub).getListView().getAdapter().getItem(5));

        shadowOf(openMenu(hub)).clickOnItem(5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertFalse(OwnerMode.isOwner(hub));
    }

    @Test
    public void tourWalksThreeVoicedStepsThenOpensTheMenu() {
        List<ShadowMediaPlayer> voiced = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> voiced.add(shadow));
        MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = hub.getWindow().getDecorView();
        assertEquals(R.id.top_bar, hub.getResources().getIdentifier("top_bar", "id", hub.getPackageName()));

        shadowOf(openMenu(hub)).clickOnItem(6);
        assertNotNull(Ui.find(root, TextView.class, "1/3  Шапка"));
        Ui.click(root, "Далее ▸");
        Ui.click(root, "Далее ▸");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Ui.click(root, "Открыть Меню ▸");
        assertNull(Ui.find(root, TextView.class, "3/3"));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu != before && menu.isShowing());
        assertEquals(Arrays.asList(R.raw.voice_tour_1, R.raw.voice_tour_2, R.raw.voice_tour_3),
            voiced.stream().map(ShadowMediaPlayer::getSourceResId).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void skipEndsTheTourAtOnce() {
        MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = hub.getWindow().getDecorView();
        shadowOf(openMenu(hub)).clickOnItem(6);
        Ui.click(root, "Пропустить");
        assertNull(Ui.find(root, TextView.class, "1/3"));
    }
}
