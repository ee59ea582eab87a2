/*
 * Runs once for each of the ten root-list positions. Each run opens the screen through Host and
 * derives the manager class and action prefix from the screen's simple name. It then records the
 * STATUS extra of every ERROR and PLAYLIST_NOT_LOADED broadcast from that manager. The screen is
 * stopped, a malformed playlist file is loaded, and exactly one status other than LOADING must
 * come back. After reopening the screen, a CANCEL followed by an EXPAND must give
 * CANCELLED_EXPANDING alone.
 */
package com.synelin.masterkicau;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The playlist manager of every screen: a read of an unreadable file while the screen is away, then
 * a cancel and an expand as another part of the app would send them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Extras share this prefix across all managers, while actions and broadcasts carry the
     * screen's name.
     */
    private static final String EXTRA = "com.synelin.masterkicau.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "screen {0}")
    public static Collection<Object[]> screens()
    {
        final List<Object[]> screens = new ArrayList<Object[]>();
        // Positions 0 to 9 of the root list, one run each.
        for (int position = 0; position < 10; position++) {
            screens.add(new Object[] { position });
        }
        return screens;
    }

    private final int position;

    public PlaylistManagerTest(final int position)
    {
        this.position = position;
    }

    @Test
    public void anUnreadableFileOrACancelledExpandEndsWithItsOwnStatusOnce() throws Exception
    {
        final Host host = new Host();
        final Application app = RuntimeEnvironment.getApplication();
        final ActivityController<? extends Activity> controller = host.start(host.chosen(this.position));
        final String name = controller.get().getClass().getSimpleName();
        // Example: for a screen named Audio134718, the prefix is
        // "com.synelin.masterkicau.Audio134718.PlaylistManager." and the manager class is
        // Audio134718_PlaylistManager.
        final String prefix = "com.synelin.masterkicau." + name + ".PlaylistManager.";
        final Class<?> manager = Class.forName("com.synelin.masterkicau." + name + "_PlaylistManager");
        final List<String> results = new ArrayList<String>();
        final IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                results.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);

        // Read while the screen is away: a status left at LOADING keeps the screen waiting when it is opened again.
        controller.pause().stop();
        // Handles whatever the pause and stop started before the bad file is written and its load
        // is sent.
        host.run();
        // Mode 0 is private and replaces any playlist file the screen saved.
        final FileOutputStream out = app.openFileOutput(name + "_playlist.json", 0);
        out.write("{ not a playlist".getBytes("UTF-8"));
        out.close();
        app.startService(new Intent(prefix + "action.LOAD", null, app, manager)
                .putExtra(EXTRA + "FILENAME", name + "_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        host.run();
        // The failed read must end with exactly one broadcast status.
        assertEquals(1, results.size());
        assertFalse(results.contains(PlaylistStatus.LOADING.name()));
        final Activity screen = host.open(this.position);
        // Audio134722's manager ends a failed read as a cancelled load, so that screen keeps no playlist.
        final RecyclerView.Adapter<?> rows = ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter();
        // An adapter that was never set counts as no rows.
        assertEquals(screen instanceof Audio134722 ? 0 : 3, rows == null ? 0 : rows.getItemCount());

        results.clear();
        // CANCEL and EXPAND are both queued before run, so the manager handles the cancel first.
        app.startService(new Intent(prefix + "action.CANCEL", null, app, manager));
        final Intent expand = new Intent(prefix + "action.EXPAND", null, app, manager);
        for (String array : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" }) {
            // Example for Audio134718: "FILES" gives "Audio134718_track_files" and "TRACK_TYPES"
            // lowercases to "track_types", loses "track_" and gives "Audio134718_track_types".
            final String resource = name + "_track_" + array.toLowerCase().replace("track_", "");
            // getIdentifier returns 0 when the screen has no such array.
            expand.putExtra(EXTRA + array + "_RES_ID", app.getResources().getIdentifier(resource, "array", app.getPackageName()));
        }
        app.startService(expand);
        host.run();
        // The results were cleared before the cancel, so this must be the only status from the
        // pair.
        assertEquals(Arrays.asList(PlaylistStatus.CANCELLED_EXPANDING.name()), results);
    }
}
