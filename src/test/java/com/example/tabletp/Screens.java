package com.example.tabletp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.Spinner;

import org.robolectric.Robolectric;

/**
 * Opens a screen as a person does: MainActivity first, then the screen's button.
 */
class Screens {
    /**
     * Going through MainActivity hands the screen the Intent a tap gives. The cast is unchecked,
     * so a T that doesn't match the button fails only at the caller.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(int button) throws ClassNotFoundException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        Class<T> screen = (Class<T>) Class.forName(started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** The colour that a view's background is painted with. */
    static int colour(Activity screen, int id) {
        // Throws ClassCastException when the background is not a ColorDrawable.
        return ((ColorDrawable) screen.findViewById(id).getBackground()).getColor();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    /** Picks a spinner's item, and lets the screen hear of it after layout. */
    static void pick(Activity screen, int id, int position) {
        ((Spinner) screen.findViewById(id)).setSelection(position);
        // Without idling, the selection listener hasn't run and colours read next are stale.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int picked(Activity screen, int id) {
        return ((Spinner) screen.findViewById(id)).getSelectedItemPosition();
    }
}
