/*
 * Builds a screen that lists a queue of scheduled posts kept by a local task server and lets the
 * user add, publish or delete entries. Every action goes through runTask, which sends a task
 * string such as "vk_queue_list:" or "vk_queue_del:<id>" through postTask on a background thread
 * and hands the output text and exit code back on the main thread. onCreate builds the layout once
 * and calls loadList, which rebuilds the cards in listBox from the lines of the listing. Each
 * action's callback calls loadList again, so the cards reflect what the server reports after the
 * change.
 */
package com.termux.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Экран очереди ОТЛОЖЕННЫХ постов ВКонтакте.
 * Показывает очередь, позволяет удалить пост из очереди или опубликовать
 * его немедленно прямо из приложения. Общается с Termux через http://127.0.0.1:8767.
 */
public class VkQueueActivity extends Activity {

    /**
     * Every task is posted to this one endpoint; the loopback host means only a server on the same
     * device can answer.
     */
    private static final String SERVER = "http://127.0.0.1:8767/task";

    /**
     * Holds one card per queue entry and is emptied and refilled on each load; it is only touched
     * from callbacks that runTask delivers on the main thread.
     */
    private LinearLayout listBox;
    private TextView statusView;
    /**
     * Handler bound to the main looper; worker threads post their results through it because views
     * may only be changed on the main thread.
     */
    private Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Converts density-independent pixels to pixels, truncating the result; for example, 14 dp at
     * density 2.75 gives 38.5, which is cast to 38.
     */
    private int dp(float d) {
        return (int) (d * getResources().getDisplayMetrics().density);
    }

    /**
     * Resolves a theme attribute, following references to the final value, and returns its raw
     * data, which every caller here uses as a color int.
     */
    private int color(int attr) {
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(attr, tv, true);
        return tv.data;
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends {"task": task} as a UTF-8 JSON body and parses the whole reply as one JSON object. It
     * does blocking network I/O, so it must run off the main thread, which runTask provides.
     * Connecting may take up to 5 s and each read may wait up to 60 s for a long task; a timeout,
     * a refused connection or a reply that is not JSON throws.
     */
    private JSONObject postTask(String task) throws Exception {
        URL url = new URL(SERVER);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setConnectTimeout(5000);
        c.setReadTimeout(60000);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        String payload = new JSONObject().put("task", task).toString();
        OutputStream os = c.getOutputStream();
        os.write(payload.getBytes("UTF-8"));
        os.close();

        // For status 400 or above, getInputStream throws, so the error stream is read instead and
        // a JSON error reply from the server still reaches the caller.
        InputStream is = (c.getResponseCode() >= 400) ? c.getErrorStream() : c.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) sb.append(line);
        br.close();
        return new JSONObject(sb.toString());
    }

    /**
     * Receives the task's output text and exit code on the main thread; 0 means success.
     */
    interface TaskCallback {
        void onResult(String output, int exitCode);
    }

    /**
     * Starts a new thread for each call with no queueing, so overlapping tasks can finish in any
     * order. A reply without "output" yields an empty string, and one without "exit_code" counts
     * as failure with code 1. Any exception, including a malformed reply, is reported as code 1
     * with its message prefixed by "Ошибка: ".
     */
    private void runTask(final String task, final TaskCallback cb) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject obj = postTask(task);
                    final String output = obj.optString("output", "");
                    final int rc = obj.optInt("exit_code", 1);
                    ui.post(new Runnable() {
                        public void run() { cb.onResult(output, rc); }
                    });
                } catch (Exception e) {
                    ui.post(new Runnable() {
                        public void run() { cb.onResult("Ошибка: " + e.getMessage(), 1); }
                    });
                }
            }
        }).start();
    }

    /**
     * Builds the view tree once: a ScrollView around a vertical column holding the header, status
     * line, button row and listBox. statusView and listBox are assigned here, before loadList and
     * any callback use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(color(R.attr.appBg));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(14);
        root.setPadding(pad, dp(20), pad, dp(28));
        scroll.addView(root);

        // ---- шапка: заголовок + крестик ----
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(android.view.Gravity.CENTER_VERTICAL);
        header.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(this);
        title.setText("Очередь постов ВК");
        title.setTextSize(22f);
        title.setTextColor(color(R.attr.appTextPrimary));
        title.setTypeface(android.graphics.Typeface.create("syne", android.graphics.Typeface.BOLD));
        // Zero width with weight 1 lets the title take all the width left over by the fixed 40 dp
        // close button.
        title.setLayoutParams(new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        header.addView(title);

        TextView closeBtn = new TextView(this);
        closeBtn.setText("");
        closeBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_x, 0, 0, 0);
        closeBtn.setTextSize(22f);
        closeBtn.setTextColor(color(R.attr.appTextPrimary));
        closeBtn.setGravity(android.view.Gravity.CENTER);
        // The close control is a 40 dp square that shows only its icon; tapping it finishes the
        // activity.
        int ps = dp(40);
        closeBtn.setLayoutParams(new LinearLayout.LayoutParams(ps, ps));
        closeBtn.setClickable(true);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        header.addView(closeBtn);

        root.addView(header);

        // ---- строка статуса ----
        statusView = new TextView(this);
        statusView.setText("Загрузка...");
        statusView.setTextSize(12f);
        statusView.setTextColor(color(R.attr.appTextSecondary));
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        statusLp.topMargin = dp(6);
        statusView.setLayoutParams(statusLp);
        root.addView(statusView);

        // ---- кнопки обновить / добавить ----
        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

        Button btnRefresh = new Button(this);
        btnRefresh.setText("Обновить");
        btnRefresh.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refresh, 0, 0, 0);
        btnRefresh.setCompoundDrawablePadding(dp(6));
        // Both buttons use zero width and weight 1, so they split the row equally.
        btnRefresh.setLayoutParams(new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { loadList(); }
        });
        btnRow.addView(btnRefresh);

        Button btnAdd = new Button(this);
        btnAdd.setText("Добавить");
        btnAdd.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_plus, 0, 0, 0);
        btnAdd.setCompoundDrawablePadding(dp(6));
        btnAdd.setLayoutParams(new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        btnAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showAddDialog(); }
        });
        btnRow.addView(btnAdd);

        root.addView(btnRow);

        // ---- список ----
        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        listBox.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(listBox);

        setContentView(scroll);
        // The first load starts as soon as the content is set, so the status line reads
        // "Загрузка..." until the reply arrives.
        loadList();
    }

    /**
     * Asks the server for the queue and turns each non-empty line of its output into a card. For
     * example, output "a1 pending ...\n\nb2 published ..." gives two cards and "Всего: 2"; a
     * literal "очередь пуста" line is skipped like a blank one, and zero cards show "Очередь
     * пуста".
     */
    private void loadList() {
        statusView.setText("Загрузка...");
        runTask("vk_queue_list:", new TaskCallback() {
            public void onResult(String output, int exitCode) {
                // Cards are cleared when the answer comes, before the code check, so a failed load
                // leaves an empty list with the error in the status line, and overlapping loads
                // never add their cards twice.
                listBox.removeAllViews();
                if (exitCode != 0) {
                    statusView.setText("Ошибка: " + output);
                    return;
                }
                // Splitting on \n alone still handles \r\n endings, because each line is trimmed
                // before use.
                String[] lines = output.split("\\n");
                int count = 0;
                for (String line : lines) {
                    line = line.trim();
                    if (line.isEmpty() || line.equals("очередь пуста")) continue;
                    listBox.addView(itemView(line));
                    count++;
                }
                statusView.setText(count == 0 ? "Очередь пуста" : "Всего: " + count);
            }
        });
    }

    /** Вид одной записи очереди со своими кнопками. */
    private View itemView(String line) {
        // формат: id status when ... post_id=... text=...
        String[] parts = line.split(" ", 6);
        // The split limit of 6 keeps everything after the fifth space in parts[5], so post text
        // with spaces stays whole. For example, "7 pending 12:30 x post_id=None text=hi there"
        // gives id "7", status "pending", when "12:30", postId "None" and text "hi there";
        // parts[3] is not read. A short line falls back to "?" for id and status and to empty
        // strings for the rest.
        final String id = parts.length > 0 ? parts[0] : "?";
        String status = parts.length > 1 ? parts[1] : "?";
        String when = parts.length > 2 ? parts[2] : "";
        // Removes the "post_id=" prefix wherever it occurs in the field, leaving just the value.
        String postId = parts.length > 4 ? parts[4].replace("post_id=", "") : "";
        String text = parts.length > 5 ? parts[5] : "";
        // Strips the five-character "text=" prefix only when it is present.
        if (text.startsWith("text=")) text = text.substring(5);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(12), dp(10), dp(12), dp(10));
        card.setBackgroundResource(R.drawable.btn_secondary);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        cardLp.topMargin = dp(6);
        card.setLayoutParams(cardLp);

        TextView head = new TextView(this);
        String headText = "[" + status + "]  " + id;
        // The post number is appended only for published entries whose postId is not "None"; an
        // empty postId from a short line still passes this test.
        if (status.equals("published") && !postId.equals("None"))
            headText += "  → post " + postId;
        head.setText(headText);
        head.setTextSize(13f);
        head.setTypeface(android.graphics.Typeface.create("syne", android.graphics.Typeface.BOLD));
        head.setTextColor(color(R.attr.appTextPrimary));
        card.addView(head);

        // The scheduled time is shown only for entries that are still pending.
        if (status.equals("pending")) {
            TextView w = new TextView(this);
            w.setText("⏰ " + when);
            w.setTextSize(11f);
            w.setTextColor(color(R.attr.appTextSecondary));
            card.addView(w);
        }

        TextView t = new TextView(this);
        // Long texts are cut to their first 200 characters plus an ellipsis; a 250-character post
        // shows characters 0 to 199 followed by "…".
        String preview = text.length() > 200 ? text.substring(0, 200) + "…" : text;
        t.setText(preview);
        t.setTextSize(12f);
        t.setTextColor(color(R.attr.appTextPrimary));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        tp.topMargin = dp(4);
        t.setLayoutParams(tp);
        card.addView(t);

        // ---- кнопки действий на карточке ----
        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams brLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        brLp.topMargin = dp(6);
        btnRow.setLayoutParams(brLp);

        // Only pending entries get a publish button, while every entry gets a delete button, so
        // the row holds one or two equal-weight buttons.
        if (status.equals("pending")) {
            Button pub = new Button(this);
            pub.setText("▶ Опубликовать");
            pub.setTextSize(11f);
            pub.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            pub.setOnClickListener(new View.OnClickListener() {
                // id is captured as final, so each button acts on its own card's entry.
                public void onClick(View v) { doPublish(id); }
            });
            btnRow.addView(pub);
        }

        Button del = new Button(this);
        del.setText("Удалить");
        del.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_trash, 0, 0, 0);
        del.setCompoundDrawablePadding(dp(6));
        del.setTextSize(11f);
        del.setLayoutParams(new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        del.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { doDelete(id); }
        });
        btnRow.addView(del);

        card.addView(btnRow);
        return card;
    }

    /**
     * Asks for confirmation, then sends "vk_queue_publish:<id>". The status line shows progress
     * until the reload that follows replaces it, and the list reloads on success and on failure
     * alike, so the card's status is refreshed either way.
     */
    private void doPublish(final String id) {
        new AlertDialog.Builder(this)
            .setTitle("Опубликовать сейчас?")
            .setMessage("ID: " + id)
            .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    statusView.setText("Публикую " + id + "...");
                    runTask("vk_queue_publish:" + id, new TaskCallback() {
                        public void onResult(String output, int rc) {
                            toast(rc == 0 ? "Опубликовано" : "Ошибка: " + output);
                            loadList();
                        }
                    });
                }
            })
            .setNegativeButton("Отмена", null)
            .show();
    }

    /**
     * Same flow as doPublish with "vk_queue_del:<id>", but the status line is left unchanged until
     * the reload.
     */
    private void doDelete(final String id) {
        new AlertDialog.Builder(this)
            .setTitle("Удалить из очереди?")
            .setMessage("ID: " + id)
            .setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    runTask("vk_queue_del:" + id, new TaskCallback() {
                        public void onResult(String output, int rc) {
                            toast(rc == 0 ? "Удалено" : "Ошибка: " + output);
                            loadList();
                        }
                    });
                }
            })
            .setNegativeButton("Отмена", null)
            .show();
    }

    /** Диалог добавления нового поста — час и день выбираются через стандартные
     *  диалоги времени/даты Android.
     *  Текст → vk_queue_add:<json payload> → Termux. */
    private void showAddDialog() {
        // Builds the dialog content: a hint with the current Unix time in seconds, a multi-line
        // text field and a tappable date-and-time field. The schedule defaults to one hour from
        // now.
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(16), dp(8), dp(16), dp(8));

        final TextView hint = new TextView(this);
        long nowSec = System.currentTimeMillis() / 1000;
        hint.setText("Сейчас: " + nowSec + " (+3600 = через час)");
        hint.setTextSize(11f);
        hint.setTextColor(color(R.attr.appTextSecondary));
        col.addView(hint);

        final EditText etText = new EditText(this);
        etText.setHint("Текст поста");
        etText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        etText.setMinLines(4);
        col.addView(etText);

        // Значение времени храним в локальной переменной массива, чтобы
        // обновлять его из обоих диалогов (даты и времени) и отображать.
        final long[] chosenTs = {nowSec + 3600};

        // Кнопка-индикатор текущего выбора + открытие диалога даты.
        final TextView whenBtn = new TextView(this);
        whenBtn.setTextSize(15f);
        whenBtn.setTextColor(color(R.attr.appTextPrimary));
        whenBtn.setPadding(dp(12), dp(12), dp(12), dp(12));
        whenBtn.setBackgroundResource(R.drawable.btn_secondary);
        whenBtn.setClickable(true);
        whenBtn.setFocusable(true);
        LinearLayout.LayoutParams wbLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        wbLp.topMargin = dp(8);
        whenBtn.setLayoutParams(wbLp);

        // Обновление отображаемого значения
        final Runnable whenRender = new Runnable() {
            public void run() {
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
                    "dd.MM.yyyy HH:mm", java.util.Locale.getDefault());
                whenBtn.setText("📅 " + sdf.format(new java.util.Date(chosenTs[0] * 1000)));
            }
        };
        // Rendering once here makes the field show the default time before the user opens any
        // picker.
        whenRender.run();

        // Opens both the date and the time pickers at once, both seeded from the current choice.
        // Each listener re-reads chosenTs[0] rather than cal, so whichever is confirmed second
        // keeps the first one's change. For example, from Monday 10:00, choosing Wednesday gives
        // Wednesday 10:00, and then choosing 18:30 gives Wednesday 18:30.
        whenBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Открываются диалог даты и диалог времени от системы
                final java.util.Calendar cal = java.util.Calendar.getInstance();
                cal.setTimeInMillis(chosenTs[0] * 1000);
                DatePickerDialog dpd = new DatePickerDialog(VkQueueActivity.this,
                    new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int y, int m, int d) {
                            java.util.Calendar c = java.util.Calendar.getInstance();
                            c.setTimeInMillis(chosenTs[0] * 1000);
                            // set(y, m, d) keeps the time of day, and DatePicker's zero-based
                            // month matches Calendar's, so no conversion is needed.
                            c.set(y, m, d);
                            chosenTs[0] = c.getTimeInMillis() / 1000;
                            whenRender.run();
                        }
                    },
                    cal.get(java.util.Calendar.YEAR),
                    cal.get(java.util.Calendar.MONTH),
                    cal.get(java.util.Calendar.DAY_OF_MONTH));
                dpd.show();

                TimePickerDialog tpd = new TimePickerDialog(VkQueueActivity.this,
                    new TimePickerDialog.OnTimeSetListener() {
                        public void onTimeSet(android.widget.TimePicker tp,
                                              int h, int m) {
                            java.util.Calendar c = java.util.Calendar.getInstance();
                            c.setTimeInMillis(chosenTs[0] * 1000);
                            c.set(java.util.Calendar.HOUR_OF_DAY, h);
                            c.set(java.util.Calendar.MINUTE, m);
                            // Seconds are zeroed and the milliseconds are already zero, because
                            // the value was built from whole seconds.
                            c.set(java.util.Calendar.SECOND, 0);
                            chosenTs[0] = c.getTimeInMillis() / 1000;
                            whenRender.run();
                        }
                    },
                    cal.get(java.util.Calendar.HOUR_OF_DAY),
                    cal.get(java.util.Calendar.MINUTE),
                    true);
                tpd.show();
            }
        });
        col.addView(whenBtn);

        // On confirm, a blank trimmed text gives a toast and no request. Otherwise the payload
        // {"text": ..., "publish_at": seconds} follows "vk_queue_add:"; JSONObject escapes quotes
        // and line breaks, so the post text stays a single JSON value. On success, the server's
        // own output is shown as the toast.
        new AlertDialog.Builder(this)
            .setTitle("Новый отложенный пост")
            .setView(col)
            .setPositiveButton("В очередь", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    String text = etText.getText().toString().trim();
                    if (text.isEmpty()) { toast("Пустой текст"); return; }
                    long when = chosenTs[0];

                    // Кодируем как JSON в payload
                    JSONObject pl = new JSONObject();
                    // JSONObject.put declares the checked JSONException, so the calls need this
                    // try block; a failure cancels the add with a toast.
                    try {
                        pl.put("text", text);
                        pl.put("publish_at", when);
                    } catch (Exception e) {
                        toast("Ошибка JSON");
                        return;
                    }
                    final String payload = pl.toString();
                    runTask("vk_queue_add:" + payload, new TaskCallback() {
                        public void onResult(String output, int rc) {
                            toast(rc == 0 ? output : "Ошибка: " + output);
                            loadList();
                        }
                    });
                }
            })
            .setNegativeButton("Отмена", null)
            .show();
    }
}
