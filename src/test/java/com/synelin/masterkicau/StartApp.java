/*
 * Builds MainActivity through Robolectric's full setup, then prints its class name, title and the
 * visible text of its view tree, walked depth-first from the decor view. When the property is
 * given, the launcher and that index go to Host.chosen, its result to Host.start, and the activity
 * returned by get() is printed the same way.
 */
package com.synelin.masterkicau;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the launcher in Robolectric, the host (Host does the system's part), and prints what the
 * screen shows. With -Dopen=N it then chooses entry N and prints the screen that opens. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        final Host host = new Host();
        final Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(launcher);
        final String open = System.getProperty("open");
        if (open != null) {
            // Integer.parseInt throws on a value that is not a whole number, so a malformed
            // property fails the run after the launcher has been printed.
            print(host.start(host.chosen(launcher, Integer.parseInt(open))).get());
        }
    }

    private static void print(Activity activity)
    {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view)
    {
        // Returning before the children means a hidden or gone group hides its whole subtree, even
        // where a child is itself visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextView subclasses, so their labels print too, while views
        // with empty text add no blank lines.
        if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
            System.out.println("  " + ((TextView)view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                print(((ViewGroup)view).getChildAt(i));
            }
        }
    }
}
