/*
 * Builds the root screen and checks that its list has one row per entry of activity_000_classes,
 * that row 2 shows Audio134722's title, and that tapping that row starts Audio134722.
 */
package com.synelin.masterkicau;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void listsTheScreensAndOpensTheOneChosen()
    {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView)activity.findViewById(R.id.list);
        final String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(classes.length, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.Audio134722_activity_title), list.getAdapter().getItem(2));

        shadowOf(list).performItemClick(2);
        // The tap's started intent is recorded, not run, so its component names the screen that
        // would open.
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Audio134722.class.getName(), started.getComponent().getClassName());
    }
}
