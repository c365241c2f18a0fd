package com.termux.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helpers: finding code-built views by their text, and waiting for the main looper. */
final class Ui {

    /** Every view of the type under root whose text starts with the prefix, in layout order. */
    static <T extends TextView> List<T> all(View root, Class<T> type, String prefix) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root) && ((TextView) root).getText().toString().startsWith(prefix)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(all(g.getChildAt(i), type, prefix));
        }
        return out;
    }

    static <T extends TextView> T find(View root, Class<T> type, String prefix) {
        List<T> found = all(root, type, prefix);
        return found.isEmpty() ? null : found.get(0);
    }

    static void click(View root, String prefix) {
        TextView v = find(root, TextView.class, prefix);
        if (v == null) throw new AssertionError("no view reads " + prefix);
        v.performClick();
        idle();
    }

    /** Starts the hub, picks the menu entry and builds the screen it starts, as a user gets there. */
    static <T extends Activity> T fromHub(int entry, Class<T> screen) {
        MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        hub.findViewById(R.id.btn_menu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        return Robolectric.buildActivity(screen, shadowOf(hub).getNextStartedActivity()).setup().get();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds, for callbacks that come from a worker thread. */
    static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private Ui() {}
}
