package com.galrarel.achiever974;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the app's screens under Robolectric, where the server's answers arrive on Volley's own
 * threads and are delivered through the main looper.
 */
public final class Screens {

    private Screens() {
    }

    /**
     * Runs the main looper, frames included, until the condition holds, for at most 20 seconds.
     */
    public static void idleUntil(BooleanSupplier condition) {
        // Answers come from other threads, so the limit is wall-clock time. Idling the looper
        // alone does not move those threads.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Advances the paused main looper's clock by 20 ms, running due tasks and frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // A real sleep gives the network threads time to post their answers.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, long enough for a request to reach the server. */
    public static void settle() {
        // Half a second of real time, with the looper kept running throughout.
        long end = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** Waits until the view, or one inside it, shows the text. */
    public static void waitForText(View view, String text) {
        idleUntil(() -> texts(view).contains(text));
    }

    /** Waits for the screen that the given one starts, and returns its intent. */
    public static Intent nextIntent(Activity from) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the intent is kept in the
        // array. A lambda cannot assign a local.
        idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the screen that the given one starts, and starts it. */
    public static Activity next(Activity from) {
        return start(nextIntent(from));
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            // The class named in the intent's component. An unknown name fails the test.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The dialog shown last, once one is showing. */
    public static Dialog dialog() {
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The list's row at that position, scrolled into view. */
    public static View row(ListView list, int position) {
        list.setSelection(position);
        // setSelection only takes effect after layout, so this waits until the row is in view. The
        // child index is then relative to the first visible position.
        idleUntil(() -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The date that many days from today, as the app shows it (dd/MM/yyyy). */
    public static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls over into other months and years, in the default time zone.
        calendar.add(Calendar.DAY_OF_YEAR, offset);
        return new SimpleDateFormat("dd/MM/yyyy").format(calendar.getTime());
    }

    /** The texts of the visible text views under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Hidden and gone views are skipped along with everything inside them, so their text never
        // counts as shown.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
