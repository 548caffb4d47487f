package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.brilano.GameStart;

import org.robolectric.Robolectric;

/** What the debug screen tests share: reading what a screen shows, and opening what it started. */
public final class DebugScreens {
    private DebugScreens() {
    }

    /** All the text a view shows, its TextViews' texts joined by " | ". */
    public static String text(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        if (view instanceof TextView) return ((TextView) view).getText() + " | ";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getVisibility() == View.VISIBLE) text.append(text(group.getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** The direct child of a list (a row) that shows the text. */
    public static View row(ViewGroup list, String shown) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).contains(shown)) return list.getChildAt(i);
        }
        throw new AssertionError("no row showing " + shown + " in: " + text(list));
    }

    /** Waits until `from` has started an activity, then creates, starts and resumes it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Activity from) throws ClassNotFoundException {
        GameStart.waitFor(from.getClass().getSimpleName() + " starting an activity", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
