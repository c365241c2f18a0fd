/*
 * Shows a screen where the user pastes a shared chat link, sends a task that runs
 * $HOME/bin/export-chat to a local HTTP task server, and lists the resulting Markdown files.
 * onCreate picks a theme and builds the whole view tree in code. refreshList then fills listBox
 * from the chats directory, and onResume repeats this so new files appear. startExport builds a
 * shell-quoted task string and hands it to runTask, which posts it through postTask on a
 * background thread and returns the output and exit code to the main thread via TaskCallback. Each
 * file tile opens or shares its file through a content URI built from the URL-encoded absolute
 * path.
 */
package com.termux.assistant;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ExportChatActivity extends Activity {

    /**
     * Tasks are POSTed as JSON to this loopback endpoint, and the reply is parsed as a JSON object
     * with output and exit_code.
     */
    private static final String SERVER     = "http://127.0.0.1:8767/task";
    /**
     * Primary location of exported .md files; chatsDir uses the fallback only when this path is
     * missing or is not a directory.
     */
    private static final String CHATS_DIR  = "/sdcard/ai-tasker/chats";
    // Используется, если CHATS_DIR не существует
    private static final String FALLBACK_DIR = "/data/data/com.termux/files/home/.cache/chats";

    /**
     * Bound to the main looper so background threads can hand results back to code that touches
     * views.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private EditText  urlInput;
    private TextView  statusView;
    private Button    exportBtn;
    private LinearLayout listBox;

    /**
     * Receives the server output and exit code; runTask always invokes it on the main thread, with
     * exit code 1 for any failure.
     */
    interface TaskCallback { void onResult(String output, int exitCode); }

    // ── Helpers ───────────────────────────────────────────────────
    private int dp(float dp) { return (int)(dp * getResources().getDisplayMetrics().density); }
    /**
     * Reads a colour from the current theme attribute, so it yields the right values only after
     * setTheme has run in onCreate.
     */
    private int color(int attr) { TypedValue tv=new TypedValue(); getTheme().resolveAttribute(attr,tv,true); return tv.data; }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /**
     * Bold labels request the "syne" family; plain labels keep the default typeface.
     */
    private TextView label(String txt, int sp, boolean bold) {
        TextView t = new TextView(this); t.setText(txt); t.setTextSize(sp);
        t.setTextColor(color(R.attr.appTextPrimary));
        if (bold) t.setTypeface(Typeface.create("syne", Typeface.BOLD));
        return t;
    }

    /**
     * Returns a vertical rounded panel that fills the width with a 12dp top margin; fileTile
     * reuses it and switches it to horizontal.
     */
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(14),dp(14),dp(14),dp(14));
        GradientDrawable bg = new GradientDrawable(); bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(12)); bg.setColor(color(R.attr.appBgCard));
        bg.setStroke(dp(1), color(R.attr.appDivider)); c.setBackground(bg);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1,-2); p.topMargin=dp(12);
        c.setLayoutParams(p); return c;
    }

    private Button primaryButton(String txt) {
        Button b = new Button(this); b.setText(txt); b.setAllCaps(false);
        b.setTextColor(color(R.attr.appTextPrimary)); b.setTextSize(15);
        b.setTypeface(Typeface.create("syne", Typeface.BOLD));
        GradientDrawable bg = new GradientDrawable(); bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(10)); bg.setColor(color(R.attr.appBgCard));
        bg.setStroke(dp(2), color(R.attr.appAccent)); b.setBackground(bg);
        b.setPadding(dp(16),dp(12),dp(16),dp(12)); return b;
    }

    // ── onCreate ──────────────────────────────────────────────────
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the stored value "light" selects the light theme; "system", a missing value or
        // anything else gives the dark theme.
        String t = getSharedPreferences("app_prefs",MODE_PRIVATE).getString("theme","system");
        if ("light".equals(t)) setTheme(R.style.AppTheme_Light); else setTheme(R.style.AppTheme_Dark);
        // setTheme must come before super.onCreate and before the color lookups below, otherwise
        // views would resolve attributes from the default theme.
        super.onCreate(savedInstanceState);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(color(R.attr.appBg)); scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16),dp(20),dp(16),dp(28)); scroll.addView(root);

        // Header
        LinearLayout hdr = new LinearLayout(this); hdr.setOrientation(LinearLayout.HORIZONTAL);
        hdr.setGravity(Gravity.CENTER_VERTICAL);

        ImageView back = new ImageView(this);
        int s=dp(28); back.setLayoutParams(new LinearLayout.LayoutParams(s,s));
        back.setImageResource(R.drawable.ic_arrow_left); back.setColorFilter(color(R.attr.appTextPrimary));
        back.setClickable(true); back.setOnClickListener(new View.OnClickListener(){public void onClick(View v){finish();}});
        hdr.addView(back);

        TextView title = label("Экспорт чата", 22, true);
        // Width 0 with weight 1 lets the title take all the space left after the back arrow.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0,-2,1f); tp.leftMargin=dp(12);
        title.setLayoutParams(tp); hdr.addView(title);
        root.addView(hdr);

        // Подзаголовок
        TextView sub = label("DeepSeek → Markdown → папка чатов", 13, false);
        sub.setTextColor(color(R.attr.appTextSecondary));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1,-2); sp.topMargin=dp(6); sp.bottomMargin=dp(4);
        sub.setLayoutParams(sp); root.addView(sub);

        // ── Карточка ввода ссылки ─────────────────────────────────
        LinearLayout inputCard = card();
        inputCard.addView(label("Ссылка на публичный чат", 14, true));

        TextView hint = label("chat.deepseek.com/share/...", 12, false);
        hint.setTextColor(color(R.attr.appTextSecondary));
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1,-2); hp.topMargin=dp(4);
        hint.setLayoutParams(hp); inputCard.addView(hint);

        urlInput = new EditText(this);
        urlInput.setHint("https://chat.deepseek.com/share/XXXXXXXX");
        urlInput.setTextColor(color(R.attr.appTextPrimary));
        urlInput.setHintTextColor(color(R.attr.appTextSecondary));
        urlInput.setTextSize(14);
        urlInput.setSingleLine(false); urlInput.setMaxLines(3);
        // The URI variation gives a keyboard suited to typing links, while up to three wrapped
        // lines still fit long addresses.
        urlInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(-1,-2); up.topMargin=dp(8);
        urlInput.setLayoutParams(up); inputCard.addView(urlInput);

        exportBtn = primaryButton("Экспортировать");
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(-1,-2); ep.topMargin=dp(12);
        exportBtn.setLayoutParams(ep);
        exportBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){startExport();}});
        inputCard.addView(exportBtn);

        statusView = label("", 13, false);
        statusView.setTextColor(color(R.attr.appTextSecondary));
        LinearLayout.LayoutParams stp = new LinearLayout.LayoutParams(-1,-2); stp.topMargin=dp(10);
        statusView.setLayoutParams(stp); inputCard.addView(statusView);
        root.addView(inputCard);

        // ── Кнопка "Открыть папку" ────────────────────────────────
        Button openFolder = primaryButton("Открыть папку чатов");
        LinearLayout.LayoutParams ofp = new LinearLayout.LayoutParams(-1,-2); ofp.topMargin=dp(12);
        openFolder.setLayoutParams(ofp);
        openFolder.setOnClickListener(new View.OnClickListener(){public void onClick(View v){openChatsFolder();}});
        root.addView(openFolder);

        // ── Список сохранённых чатов ──────────────────────────────
        TextView listTitle = label("Сохранённые чаты", 16, true);
        LinearLayout.LayoutParams ltp = new LinearLayout.LayoutParams(-1,-2);
        ltp.topMargin=dp(22); ltp.bottomMargin=dp(4); listTitle.setLayoutParams(ltp);
        root.addView(listTitle);

        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(listBox);

        // The list is filled once here, and onResume fills it again whenever the screen returns to
        // the foreground.
        setContentView(scroll);
        refreshList();
    }

    /**
     * Rebuilds the list so files written while the screen was hidden show up.
     */
    @Override protected void onResume() { super.onResume(); refreshList(); }

    // ── Список файлов ─────────────────────────────────────────────
    private File chatsDir() {
        // If /sdcard/ai-tasker/chats exists as a folder it is used; otherwise the fallback path is
        // returned without a check, and refreshList handles its absence.
        File d = new File(CHATS_DIR);
        if (d.exists() && d.isDirectory()) return d;
        // Попробуем fallback
        return new File(FALLBACK_DIR);
    }

    private void refreshList() {
        // Old tiles are removed first so that repeated calls never duplicate entries.
        listBox.removeAllViews();
        File dir = chatsDir();
        if (dir == null || !dir.exists()) {
            TextView empty = label("Пока нет сохранённых чатов", 13, false);
            empty.setTextColor(color(R.attr.appTextSecondary));
            listBox.addView(empty);
            return;
        }
        // Only names ending in ".md" are listed, and the match is case-sensitive, so "chat.MD" is
        // skipped.
        File[] files = dir.listFiles(new FilenameFilter() {
            public boolean accept(File d, String n) { return n.endsWith(".md"); }
        });
        // listFiles returns null when the directory cannot be read; that case and an empty result
        // both show the same placeholder.
        if (files == null || files.length == 0) {
            TextView empty = label("Пока нет сохранённых чатов", 13, false);
            empty.setTextColor(color(R.attr.appTextSecondary));
            listBox.addView(empty); return;
        }
        // Сортировка — новые сверху
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File a, File b) {
                // The arguments are swapped so larger timestamps come first; a file modified at
                // 2000 ms is placed before one at 1000 ms.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File f : files) listBox.addView(fileTile(f));
    }

    /**
     * A click on the tile opens the file, but the share icon is clickable itself, so taps on it
     * share the file instead.
     */
    private LinearLayout fileTile(final File f) {
        LinearLayout tile = card();
        tile.setOrientation(LinearLayout.HORIZONTAL);
        tile.setGravity(Gravity.CENTER_VERTICAL);

        // Иконка файла
        ImageView ico = new ImageView(this);
        int s=dp(22); ico.setLayoutParams(new LinearLayout.LayoutParams(s,s));
        ico.setImageResource(R.drawable.ic_file_text); ico.setColorFilter(color(R.attr.appAccent));
        tile.addView(ico);

        // Инфо
        LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0,-2,1f); ip.leftMargin=dp(12);
        info.setLayoutParams(ip);

        info.addView(label(f.getName(), 14, true));
        // Locale.US keeps the digits ASCII regardless of the device language.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
        String date = sdf.format(new Date(f.lastModified()));
        // Integer division truncates: a 1500-byte file shows 1 KB, and anything under 1024 bytes
        // shows 0 KB.
        long kb = f.length() / 1024;
        TextView meta = label(date + "  ·  " + kb + " КБ", 12, false);
        meta.setTextColor(color(R.attr.appTextSecondary));
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-1,-2); mp.topMargin=dp(2);
        meta.setLayoutParams(mp); info.addView(meta);
        tile.addView(info);

        // Иконка "поделиться"
        ImageView share = new ImageView(this);
        int ss=dp(22); share.setLayoutParams(new LinearLayout.LayoutParams(ss,ss));
        share.setImageResource(R.drawable.ic_share); share.setColorFilter(color(R.attr.appTextSecondary));
        share.setClickable(true);
        share.setOnClickListener(new View.OnClickListener(){public void onClick(View v){shareFile(f);}});
        tile.addView(share);

        tile.setClickable(true);
        tile.setOnClickListener(new View.OnClickListener(){public void onClick(View v){openFile(f);}});
        return tile;
    }

    // ── Экспорт ───────────────────────────────────────────────────
    private void startExport() {
        // Whitespace left around the link by pasting is dropped before the empty check.
        String url = urlInput.getText().toString().trim();
        if (url.isEmpty()) { toast("Вставь ссылку"); return; }
        // Добавить https если забыли
        if (!url.startsWith("http")) url = "https://" + url;
        // The button stays disabled until the callback runs, and both branches re-enable it, so
        // only one export from this screen is in flight at a time.
        exportBtn.setEnabled(false);
        statusView.setText("⏳ Запускаю Chromium и экспорт...");

        // Ссылка в одинарных кавычках, чтобы оболочка не интерпретировала её содержимое
        String task = "auto:$HOME/bin/export-chat '" + url.replace("'", "'\\''") + "'";
        runTask(task, new TaskCallback() {
            public void onResult(String output, int rc) {
                exportBtn.setEnabled(true);
                // Only exit code 0 counts as success, and the output text is never shown, only the
                // code on failure.
                if (rc == 0) {
                    statusView.setText("✅ Готово");
                    toast("Чат экспортирован");
                    // Reloads the list so the newly written file appears at the top.
                    refreshList();
                } else {
                    statusView.setText("❌ Ошибка (rc=" + rc + ")");
                    toast("Не удалось экспортировать");
                }
            }
        });
    }

    // ── HTTP ──────────────────────────────────────────────────────
    private JSONObject postTask(String task) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER).openConnection();
        c.setRequestMethod("POST"); c.setDoOutput(true);
        // Connecting must succeed within 5 seconds, but reading may wait up to 5 minutes, since
        // the reply carries the task's output and exit code.
        c.setConnectTimeout(5000); c.setReadTimeout(300000);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        JSONObject body = new JSONObject(); body.put("task", task);
        OutputStream os = c.getOutputStream(); os.write(body.toString().getBytes("UTF-8")); os.close();
        // For HTTP 400 and above the error body is read instead, so a JSON error reply is still
        // parsed rather than thrown at getInputStream.
        InputStream in = (c.getResponseCode() >= 400) ? c.getErrorStream() : c.getInputStream();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder(); String l;
        while ((l = r.readLine()) != null) sb.append(l); r.close();
        // A non-JSON body throws here, and runTask reports that as a failure with exit code 1.
        return new JSONObject(sb.toString());
    }

    /**
     * Each call starts a new plain thread, since Android does not allow network access on the main
     * thread.
     */
    private void runTask(final String task, final TaskCallback cb) {
        new Thread(new Runnable(){public void run(){
            try {
                final JSONObject resp = postTask(task);
                final String out = resp.optString("output", "");
                // A response without exit_code defaults to 1 and is therefore treated as a
                // failure.
                final int rc = resp.optInt("exit_code", 1);
                // Posting to ui moves the callback onto the main thread, where it updates views.
                ui.post(new Runnable(){public void run(){cb.onResult(out,rc);}});
            } catch (final Exception e) {
                ui.post(new Runnable(){public void run(){
                    // Any exception, including timeouts and refused connections, becomes exit code
                    // 1 with its message as the output.
                    cb.onResult("Ошибка: " + e.getMessage(), 1);
                }});
            }
        }}).start();
    }

    // ── Открытие папки ────────────────────────────────────────────
    private void openChatsFolder() {
        try {
            // Попытка через ACTION_VIEW с directory MIME
            Intent i = new Intent(Intent.ACTION_VIEW);
            // The folder is the one the list is read from. URLEncoder turns the whole path into one
            // segment, so "/sdcard/ai-tasker/chats" becomes "%2Fsdcard%2Fai-tasker%2Fchats".
            Uri uri = Uri.parse("content://com.termux.assistant.apk/apk/" +
                URLEncoder.encode(chatsDir().getAbsolutePath(), "UTF-8"));
            i.setDataAndType(uri, "resource/folder");
            // If no app handles this data and type, startActivity throws and the catch shows the
            // path instead.
            startActivity(i);
        } catch (Exception e) {
            // Fallback: просто показать путь
            toast("Папка: " + chatsDir().getAbsolutePath());
        }
    }

    /**
     * Uses the same URI scheme as the folder, and the read grant lets the receiving app open the
     * content URI.
     */
    private void openFile(File f) {
        try {
            Uri u = Uri.parse("content://com.termux.assistant.apk/apk/" +
                URLEncoder.encode(f.getAbsolutePath(), "UTF-8"));
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(u, "text/markdown");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
        } catch (Exception e) {
            // Any failure here, such as no viewer for text/markdown, falls back to the share
            // chooser for the same file.
            shareFile(f);
        }
    }

    private void shareFile(File f) {
        try {
            Uri u = Uri.parse("content://com.termux.assistant.apk/apk/" +
                URLEncoder.encode(f.getAbsolutePath(), "UTF-8"));
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/markdown");
            i.putExtra(Intent.EXTRA_STREAM, u);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser makes the user pick a target each time, and any failure is reported with
            // the exception message.
            startActivity(Intent.createChooser(i, "Поделиться чатом"));
        } catch (Exception e) { toast("Ошибка: " + e.getMessage()); }
    }
}
