package com.termux.assistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The four screens that work through the task server, against python3 stubs/task_server.py. */
@RunWith(RobolectricTestRunner.class)
public class TaskScreensTest {

    private static Process server;
    private static File home;

    @BeforeClass
    public static void startServer() throws Exception {
        home = Files.createTempDirectory("termux-home").toFile();
        ProcessBuilder pb = new ProcessBuilder("python3", "stubs/task_server.py", "--home", home.getPath());
        pb.environment().put("TZ", TimeZone.getDefault().getID());
        pb.redirectErrorStream(true).redirectOutput(new File("target/task_server.log"));
        server = pb.start();
        for (int i = 0; i < 200; i++) {
            try (Socket s = new Socket("127.0.0.1", 8767)) { return; } catch (IOException e) { Thread.sleep(50); }
        }
        throw new AssertionError("the task server did not start");
    }

    @AfterClass
    public static void stopServer() throws Exception { server.destroy(); server.waitFor(); }

    private static View root(Activity a) { return a.getWindow().getDecorView(); }

    private static TextView firstChat(View root) {
        for (TextView t : Ui.all(root, TextView.class, "")) if (t.getText().toString().endsWith(".md")) return t;
        return null;
    }

    // ── Export and the content provider ───────────────────────────
    @Test
    public void exportedChatIsListedFirstAndOpensAndSharesThroughTheProvider() throws Exception {
        ExportChatActivity a = Ui.fromHub(0, ExportChatActivity.class);
        String id = "t" + System.nanoTime();
        Ui.find(root(a), EditText.class, "").setText("chat.deepseek.com/share/" + id);
        Ui.click(root(a), "Экспортировать");
        Ui.idleUntil(() -> Ui.find(root(a), TextView.class, "✅ Готово") != null);
        TextView top = firstChat(root(a));
        assertEquals("chat-" + id + ".md", top.getText().toString());
        File md = new File("/sdcard/ai-tasker/chats/chat-" + id + ".md");
        try {
            ViewGroup tile = (ViewGroup) top.getParent().getParent();
            tile.performClick();
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            Uri uri = view.getData();
            assertEquals("content://com.termux.assistant.apk/apk/%2Fsdcard%2Fai-tasker%2Fchats%2Fchat-" + id + ".md", uri.toString());
            assertEquals("text/markdown", a.getContentResolver().getType(uri));
            try (InputStream in = a.getContentResolver().openInputStream(uri)) {
                assertArrayEquals(Files.readAllBytes(md.toPath()), in.readAllBytes());
            }

            tile.getChildAt(tile.getChildCount() - 1).performClick();
            Intent chooser = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        } finally { md.delete(); }
    }

    @Test(expected = FileNotFoundException.class)
    public void providerFailsForAFileThatIsNotThere() throws Exception {
        ExportChatActivity a = Ui.fromHub(0, ExportChatActivity.class);
        a.getContentResolver().openInputStream(Uri.parse("content://com.termux.assistant.apk/apk/%2Fnowhere%2Fchat.md"));
    }

    @Test
    public void exportOfAnEmptyOrRejectedLink() {
        ExportChatActivity a = Ui.fromHub(0, ExportChatActivity.class);
        Ui.click(root(a), "Экспортировать");
        assertEquals("Вставь ссылку", ShadowToast.getTextOfLatestToast());
        assertNull(Ui.find(root(a), TextView.class, "⏳"));

        Ui.find(root(a), EditText.class, "").setText("https://example.com/share/x");
        Ui.click(root(a), "Экспортировать");
        Ui.idleUntil(() -> Ui.find(root(a), TextView.class, "❌ Ошибка (rc=2)") != null);
    }

    // ── Habr ──────────────────────────────────────────────────────
    @Test
    public void habrFillsTitleAndBodyFromTheArticle() throws Exception {
        File article = new File(home, ".cache/articles/habr.md");
        article.getParentFile().mkdirs();
        Files.write(article.toPath(), "# T\n\nBody".getBytes(StandardCharsets.UTF_8));
        HabrActivity a = Ui.fromHub(1, HabrActivity.class);
        ViewGroup content = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) content.getChildAt(content.getChildCount() - 1);

        Ui.click(root(a), "Заголовок");
        Ui.idleUntil(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("setter.call(ta,\"T\")"));
        Ui.click(root(a), "Тело");
        Ui.idleUntil(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("setter.call(ce,\"Body\")"));
    }

    // ── Post queues ───────────────────────────────────────────────
    /** Opens the add dialog, types the text and picks 17.05.2031 14:30 in both pickers. */
    private static AlertDialog addPost(View root, String addLabel, String pickLabel, String text) {
        Ui.click(root, addLabel);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        View form = shadowOf(add).getView();
        Ui.find(form, EditText.class, "").setText(text);
        Ui.click(form, pickLabel);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof DatePickerDialog) ((DatePickerDialog) d).updateDate(2031, 4, 17);
            if (d instanceof TimePickerDialog) ((TimePickerDialog) d).updateTime(14, 30);
            if (d instanceof DatePickerDialog || d instanceof TimePickerDialog)
                ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        Ui.idle();
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        return add;
    }

    private static ViewGroup card(View root, String text) {
        TextView body = Ui.find(root, TextView.class, text);
        return body == null ? null : (ViewGroup) body.getParent();
    }

    private static String head(View root, String text) {
        ViewGroup card = card(root, text);
        return card == null ? "" : ((TextView) card.getChildAt(0)).getText().toString();
    }

    private static void confirm(View card, String button) {
        Ui.click(card, button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
    }

    /** Add at a chosen time, publish, delete: the list follows each step. */
    private static void queueRoundTrip(Activity a, String add, String pick, String pendingAt, String published) {
        View root = root(a);
        String text = "Пост " + System.nanoTime();
        addPost(root, add, pick, text);
        Ui.idleUntil(() -> head(root, text).contains("pending"));
        if (pendingAt != null) assertTrue(head(root, text), head(root, text).contains(pendingAt));
        else assertTrue(Ui.find(card(root, text), TextView.class, "⏰ 2031-05-17T14:30") != null);
        confirm(card(root, text), "▶ Опубликовать");
        Ui.idleUntil(() -> head(root, text).contains(published));
        confirm(card(root, text), "Удалить");
        Ui.idleUntil(() -> card(root, text) == null && Ui.find(root, TextView.class, "Загрузка") == null);
    }

    @Test
    public void telegramQueueAddPublishDelete() {
        queueRoundTrip(Ui.fromHub(2, TgQueueActivity.class),
            "➕ Добавить", "📅 Выбрать дату/время", "pending  ·  2031-05-17 14:30", "published");
    }

    @Test
    public void vkQueueAddPublishDelete() {
        queueRoundTrip(Ui.fromHub(3, VkQueueActivity.class),
            "Добавить", "📅", null, "[published]");
    }

    @Test
    public void emptyPostTextIsNotSent() {
        for (Class<? extends Activity> screen : java.util.Arrays.asList(TgQueueActivity.class, VkQueueActivity.class)) {
            Activity a = Robolectric.buildActivity(screen).setup().get();
            Ui.idleUntil(() -> Ui.find(root(a), TextView.class, "Загрузка") == null);
            addPost(root(a), screen == TgQueueActivity.class ? "➕ Добавить" : "Добавить", "📅", "   ");
            assertEquals("Пустой текст", ShadowToast.getTextOfLatestToast());
            assertNull(Ui.find(root(a), TextView.class, "Загрузка"));
        }
    }
}
