/*
 * Shows a Telegram post queue kept by a local HTTP task server, and lets the user refresh it,
 * publish or delete an entry, or add a new post with a chosen publish time. Every server call goes
 * through runTask, which runs postTask on a background thread and hands the output and exit code
 * back to a TaskCallback on the main thread. loadList parses the text output line by line into
 * cards via buildCard, and each card's buttons lead to confirmation dialogs whose callbacks reload
 * the list. statusView and listBox are created in onCreate and must exist before loadList runs.
 */
package com.termux.assistant;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Экран «Очередь постов Telegram».
 * Список отложенных постов (`tg_queue_list`), опубликовать (`tg_queue_publish`),
 * удалить (`tg_queue_del`), постановка в очередь (`tg_queue_add`) с выбором
 * даты и времени публикации (DatePicker + TimePicker).
 *
 * Все команды идут на локальный HTTP-сервер 127.0.0.1:8767 через
 * POST /task с JSON { "task": "..." }.
 */
public class TgQueueActivity extends Activity {

    /**
     * Loopback endpoint, so the server has to run on the same device; each task is sent as a
     * "name:argument" string in the JSON field "task".
     */
    private static final String SERVER = "http://127.0.0.1:8767/task";
    /**
     * Bound to the main looper so background results can touch views safely.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private LinearLayout listBox;
    private TextView statusView;

    /**
     * Converts dp to pixels by multiplying by screen density and truncating, e.g. density 2.75
     * turns dp(14) into 38 px.
     */
    private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density); }
    /**
     * Resolves a theme attribute; with reference resolving on, tv.data holds the final colour
     * value, so attr must point at a colour.
     */
    private int color(int attr) {
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(attr, tv, true);
        return tv.data;
    }

    /**
     * Always invoked on the main thread by runTask, with exit code 0 meaning success.
     */
    interface TaskCallback { void onResult(String output, int exitCode); }

    /**
     * Layout params use -1 for MATCH_PARENT and -2 for WRAP_CONTENT; width 0 with weight 1 splits
     * a row evenly between its children.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(color(R.attr.appBg));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(14), dp(20), dp(14), dp(28));
        sv.addView(root);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        TextView title = new TextView(this);
        title.setText("Очередь постов Telegram");
        title.setTextSize(22);
        title.setTextColor(color(R.attr.appTextPrimary));
        title.setTypeface(Typeface.create("syne", Typeface.BOLD));
        title.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(title);
        TextView close = new TextView(this);
        close.setText("✕");
        close.setTextSize(22);
        close.setTextColor(color(R.attr.appTextPrimary));
        close.setGravity(Gravity.CENTER);
        close.setLayoutParams(new LinearLayout.LayoutParams(dp(40), dp(40)));
        close.setClickable(true);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        header.addView(close);
        root.addView(header);

        statusView = new TextView(this);
        statusView.setText("Загрузка...");
        statusView.setTextSize(12);
        statusView.setTextColor(color(R.attr.appTextSecondary));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.topMargin = dp(6);
        statusView.setLayoutParams(sp);
        root.addView(statusView);

        LinearLayout btns = new LinearLayout(this);
        btns.setOrientation(LinearLayout.HORIZONTAL);
        btns.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        
        Button btnRef = new Button(this);
        btnRef.setText("🔄 Обновить");
        btnRef.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        btnRef.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { loadList(); }
        });
        btns.addView(btnRef);
        
        Button btnAdd = new Button(this);
        btnAdd.setText("➕ Добавить");
        btnAdd.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        btnAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showAddDialog(); }
        });
        btns.addView(btnAdd);
        root.addView(btns);

        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(12);
        listBox.setLayoutParams(lp);
        root.addView(listBox);

        setContentView(sv);
        // Fetches the queue as soon as the views exist.
        loadList();
    }

    /**
     * Each call starts a new thread, so several tasks may be in flight at once and their callbacks
     * arrive in completion order.
     */
    private void runTask(final String task, final TaskCallback cb) {
        new Thread(new Runnable() { public void run() {
            try {
                JSONObject resp = postTask(task);
                final String output = resp.optString("output", "");
                // A missing exit_code defaults to 1, so a reply without it counts as a failure.
                final int code = resp.optInt("exit_code", 1);
                ui.post(new Runnable() { public void run() { cb.onResult(output, code); } });
            } catch (final Exception e) {
                // Network or JSON errors are reported through the same callback as exit code 1, so
                // callers need only one failure path.
                ui.post(new Runnable() { public void run() { cb.onResult("Ошибка: " + e.getMessage(), 1); } });
            }
        } }).start();
    }

    /**
     * Blocks for up to 5 s to connect and 60 s to read, which is why it runs only off the main
     * thread.
     */
    private JSONObject postTask(String task) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(SERVER).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(60000);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        JSONObject body = new JSONObject();
        body.put("task", task);
        OutputStream os = conn.getOutputStream();
        os.write(body.toString().getBytes("UTF-8"));
        os.close();
        int code = conn.getResponseCode();
        // For HTTP 400 and above the body is read from the error stream, so a server error reply
        // is still parsed as JSON.
        InputStream is = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) sb.append(line);
        br.close();
        return new JSONObject(sb.toString());
    }

    private void loadList() {
        statusView.setText("Загрузка...");
        runTask("tg_queue_list:", new TaskCallback() { public void onResult(String out, int code) {
            // Old cards are cleared before the exit code is checked, so a failed reload leaves an
            // empty list with the error in the status line.
            listBox.removeAllViews();
            if (code != 0) { statusView.setText("Ошибка: " + out); return; }
            // The server's literal empty-queue text is matched exactly, besides blank output.
            if (out == null || out.trim().isEmpty() || out.equals("очередь пуста")) {
                statusView.setText("Очередь пуста");
                return;
            }
            String[] lines = out.split("\n");
            int count = 0;
            for (String ln : lines) {
                if (ln.trim().isEmpty()) continue;
                // Формат: ID статус дата время текст (через пробел)
                View card = buildCard(ln);
                // Lines buildCard rejects are skipped and not counted, so the record count can be
                // lower than the number of non-empty lines.
                if (card != null) { listBox.addView(card); count++; }
            }
            statusView.setText("Записей: " + count);
        } });
    }

    private View buildCard(String line) {
        // Парсим строку: id, статус, дата и время публикации, текст
        String[] parts = line.split(" ", 5);
        // Fewer than four fields means no date and time, and the line is dropped; exactly four
        // gives an empty text.
        if (parts.length < 4) return null;
        String id = parts[0];
        String state = parts[1];
        String ts = parts[2] + " " + parts[3];
        String text = parts.length >= 5 ? parts[4] : "";
        
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(12), dp(12), dp(12), dp(12));
        card.setBackgroundColor(color(R.attr.appBgCard));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(8);
        card.setLayoutParams(lp);
        
        TextView meta = new TextView(this);
        meta.setText(id + "  ·  " + state + "  ·  " + ts);
        meta.setTextSize(11);
        meta.setTextColor(color(R.attr.appTextSecondary));
        card.addView(meta);
        
        TextView body = new TextView(this);
        // A 250-character text shows its first 200 characters plus an ellipsis.
        String preview = text.length() > 200 ? text.substring(0, 200) + "…" : text;
        body.setText(preview);
        body.setTextSize(12);
        body.setTextColor(color(R.attr.appTextPrimary));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.topMargin = dp(4);
        body.setLayoutParams(bp);
        card.addView(body);
        
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-1, -2);
        alp.topMargin = dp(6);
        actions.setLayoutParams(alp);
        // Only pending entries get a publish button; delete is offered for every state.
        if (state.equals("pending")) {
            Button pub = new Button(this);
            pub.setText("▶ Опубликовать");
            pub.setTextSize(11);
            pub.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
            pub.setOnClickListener(new View.OnClickListener() {
                // id is captured per card, so each button acts on its own entry.
                public void onClick(View v) { doPublish(id); }
            });
            actions.addView(pub);
        }
        Button del = new Button(this);
        del.setText("Удалить");
        del.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_trash, 0, 0, 0);
        del.setCompoundDrawablePadding(dp(6));
        del.setTextSize(11);
        del.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        del.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { doDelete(id); }
        });
        actions.addView(del);
        card.addView(actions);
        
        return card;
    }

    /**
     * Asks for confirmation, then sends tg_queue_publish with the id and reloads the list whatever
     * the result.
     */
    private void doPublish(final String id) {
        new android.app.AlertDialog.Builder(this)
            .setTitle("Опубликовать сейчас?")
            .setMessage("ID: " + id)
            .setPositiveButton("Да", new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface d, int w) {
                    statusView.setText("Публикую " + id + "...");
                    runTask("tg_queue_publish:" + id, new TaskCallback() { public void onResult(String out, int code) {
                        toast(code == 0 ? "Опубликовано" : "Ошибка: " + out);
                        loadList();
                    } });
                }
            })
            .setNegativeButton("Отмена", null)
            .show();
    }

    /**
     * Same flow as doPublish, using tg_queue_del.
     */
    private void doDelete(final String id) {
        new android.app.AlertDialog.Builder(this)
            .setTitle("Удалить из очереди?")
            .setMessage("ID: " + id)
            .setPositiveButton("Удалить", new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface d, int w) {
                    runTask("tg_queue_del:" + id, new TaskCallback() { public void onResult(String out, int code) {
                        toast(code == 0 ? "Удалено" : "Ошибка: " + out);
                        loadList();
                    } });
                }
            })
            .setNegativeButton("Отмена", null)
            .show();
    }

    /**
     * Builds the add-post dialog; the chosen time is kept in Unix seconds and sent as publish_at
     * together with the trimmed text.
     */
    private void showAddDialog() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(8), dp(16), dp(8));
        
        final EditText textEt = new EditText(this);
        textEt.setHint("Текст поста");
        textEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        textEt.setMinLines(4);
        textEt.setGravity(Gravity.TOP);
        box.addView(textEt);
        
        // A one-element array lets the anonymous listeners change the value while the variable
        // itself stays final; it starts 3600 seconds (one hour) from now.
        final long[] whenHolder = { System.currentTimeMillis() / 1000 + 3600 };
        final TextView whenTv = new TextView(this);
        whenTv.setTextSize(12);
        whenTv.setTextColor(color(R.attr.appTextSecondary));
        // Formats in the device's default time zone, so the shown time is local while the stored
        // value stays epoch seconds.
        final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        // Called after every change so the label always matches whenHolder.
        final Runnable render = new Runnable() {
            public void run() {
                whenTv.setText("Когда: " + fmt.format(new Date(whenHolder[0] * 1000L)));
            }
        };
        render.run();
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(-1, -2);
        wp.topMargin = dp(8);
        whenTv.setLayoutParams(wp);
        box.addView(whenTv);
        
        Button pick = new Button(this);
        pick.setText("📅 Выбрать дату/время");
        pick.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                c.setTimeInMillis(whenHolder[0] * 1000L);
                // DatePicker months are zero-based like Calendar's, so they pass straight through.
                DatePickerDialog dpd = new DatePickerDialog(TgQueueActivity.this,
                    new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker picker, int y, int m, int d) {
                            Calendar c2 = Calendar.getInstance();
                            c2.setTimeInMillis(whenHolder[0] * 1000L);
                            // Changes only year, month and day, keeping the time of day already
                            // stored.
                            c2.set(y, m, d);
                            whenHolder[0] = c2.getTimeInMillis() / 1000;
                            render.run();
                        } }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                // Both pickers open from one click; each listener re-reads whenHolder, so
                // confirming one never undoes what the other set.
                dpd.show();
                TimePickerDialog tpd = new TimePickerDialog(TgQueueActivity.this,
                    new TimePickerDialog.OnTimeSetListener() {
                        public void onTimeSet(TimePicker picker, int h, int min) {
                            Calendar c2 = Calendar.getInstance();
                            c2.setTimeInMillis(whenHolder[0] * 1000L);
                            c2.set(Calendar.HOUR_OF_DAY, h);
                            c2.set(Calendar.MINUTE, min);
                            // Seconds are zeroed only here; choosing just a date keeps the seconds
                            // left from the default one-hour offset.
                            c2.set(Calendar.SECOND, 0);
                            whenHolder[0] = c2.getTimeInMillis() / 1000;
                            render.run();
                        } }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
                tpd.show();
            }
        });
        box.addView(pick);
        
        new android.app.AlertDialog.Builder(this)
            .setTitle("Новый отложенный пост")
            .setView(box)
            .setPositiveButton("В очередь", new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface d, int w) {
                    String text = textEt.getText().toString().trim();
                    // Empty text shows a toast and sends nothing; the dialog still closes, so the
                    // typed state is lost.
                    if (text.isEmpty()) { toast("Пустой текст"); return; }
                    long when = whenHolder[0];
                    JSONObject meta = new JSONObject();
                    // The JSON is appended after the colon, so the server gets "tg_queue_add:"
                    // followed by an object with text and publish_at.
                    try { meta.put("text", text); meta.put("publish_at", when); }
                    catch (Exception e) { toast("Ошибка JSON"); return; }
                    String payload = meta.toString();
                    runTask("tg_queue_add:" + payload, new TaskCallback() { public void onResult(String out, int code) {
                        // On success the toast shows the server's output as is rather than a fixed
                        // message.
                        toast(code == 0 ? out : "Ошибка: " + out);
                        loadList();
                    } });
                }
            })
            .setNegativeButton("Отмена", null)
            .show();
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
