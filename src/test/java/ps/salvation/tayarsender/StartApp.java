/*
 * Starts the app's first screen through Phone, takes the screen from Phone.next when the first one
 * is already finishing, then walks that screen's view tree depth-first in child order and prints
 * every visible text, so the console shows what a user would read.
 */
package ps.salvation.tayarsender;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts the app under Robolectric, its host here, as Android does (the launcher
 * activity that the manifest names), pointed at the portal in -Dtayar.api.url (by default the
 * stand-in on port 8765), and prints what the first screen shows. Run it by name (README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        if (System.getProperty("tayar.api.url") == null) {
            System.setProperty("tayar.api.url", "http://127.0.0.1:8765/sms_sim_api");
        }
        Activity screen = Phone.launch();
        if (screen.isFinishing()) screen = Phone.next();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden group ends the walk at that point, so none of its children are printed, even
        // ones marked visible.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text prints its hint instead, and when there is no hint either, nothing is
            // printed.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null) System.out.println("  " + shown);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
