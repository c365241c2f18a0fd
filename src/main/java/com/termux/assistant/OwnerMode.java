/*
 * Keeps an admin token in the app's private shared preferences and treats a non-blank stored token
 * as owner status. isOwner and getToken read the same key with an empty default and trim the
 * value. activate and deactivate write or remove that key with apply(), which returns at once and
 * makes the change visible to later reads in the same process. promptForToken and
 * confirmDeactivate wrap those writes in dialogs and report the outcome through Cb.
 */
package com.termux.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Owner Mode — при активации видны admin-секции.
 * Token хранится в SharedPreferences.
 */
public class OwnerMode {

    private static final String PREFS = "backend_prefs";
    private static final String KEY_ADMIN_TOKEN = "admin_token";

    /**
     * A null context or a token made only of whitespace counts as not owner; for example "  "
     * trims to "" and gives false.
     */
    public static boolean isOwner(Context ctx) {
        if (ctx == null) return false;
        String token = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_ADMIN_TOKEN, "");
        return token != null && !token.trim().isEmpty();
    }

    /**
     * Never returns null, so callers can test the result with isEmpty() instead of a null check.
     */
    public static String getToken(Context ctx) {
        if (ctx == null) return "";
        String t = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_ADMIN_TOKEN, "");
        return t == null ? "" : t.trim();
    }

    /**
     * ctx and token must be non-null, or this throws; trimming on write matches the trim on read,
     * and an empty string written here makes isOwner report false.
     */
    public static void activate(Context ctx, String token) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_ADMIN_TOKEN, token.trim()).apply();
    }

    public static void deactivate(Context ctx) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().remove(KEY_ADMIN_TOKEN).apply();
    }

    /**
     * Receives true only when the stored token was actually changed by a dialog.
     */
    public interface Cb {
        void onDone(boolean success);
    }

    /**
     * Blank input shows a toast and reports false without saving anything. Cancel also reports
     * false. Closing the dialog with back or a tap outside fires neither button, so the callback
     * is not called at all.
     */
    public static void promptForToken(Activity act, final Cb callback) {
        final EditText input = new EditText(act);
        input.setHint("ADMIN_TOKEN");
        input.setTextSize(12);
        input.setSingleLine(true);
        input.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        input.setPadding(40, 30, 40, 30);

        new AlertDialog.Builder(act)
                .setTitle("Ключ владельца")
                .setMessage("Введи ADMIN_TOKEN из ~/.cache/author-credentials.txt.\n\nПосле активации появятся админ-секции: VPN, Astra, Релиз, Отладка.")
                .setView(input)
                .setPositiveButton("Активировать", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        String tok = input.getText().toString().trim();
                        if (tok.isEmpty()) {
                            Toast.makeText(act, "Пустой токен", Toast.LENGTH_SHORT).show();
                            if (callback != null) callback.onDone(false);
                            return;
                        }
                        activate(act, tok);
                        Toast.makeText(act, "Режим владельца включён", Toast.LENGTH_SHORT).show();
                        if (callback != null) callback.onDone(true);
                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        if (callback != null) callback.onDone(false);
                    }
                })
                .show();
    }

    /**
     * Cancel passes a null listener, so the callback runs only on the confirm path, always with
     * true after the token is removed.
     */
    public static void confirmDeactivate(Activity act, final Cb callback) {
        new AlertDialog.Builder(act)
                .setTitle("Выйти из режима владельца?")
                .setMessage("Админ-секции (VPN, Astra, Релиз, Отладка) скроются. Токен будет удалён из приложения.")
                .setPositiveButton("Выйти", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        deactivate(act);
                        Toast.makeText(act, "Режим владельца выключен", Toast.LENGTH_SHORT).show();
                        if (callback != null) callback.onDone(true);
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }
}
