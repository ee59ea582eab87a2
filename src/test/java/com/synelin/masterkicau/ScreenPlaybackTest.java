/*
 * Runs every playback test once for each of the ten screens in the root screen's class array,
 * opening each screen through a Host from its position in the root list. The helpers keep one open
 * screen at a time in controller and screen: open always leaves the previous screen first. Every
 * tap, click, menu action or idle ends with host.run, so the service's and the screen's callbacks
 * settle before the next assertion. Playlist files are named after the screen's simple class name
 * plus "_playlist.json", and save and load read and write them with the app's own Playlist loader.
 * Only rows and current read the list, and only through its attached children.
 */
package com.synelin.masterkicau;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback on every playlist screen, opened from the root screen: the list, the control bar, the
 * shuffle and repeat menu, the saved playlist, the refresh and go-to-current-track items, and the
 * playback notification.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest
{
    /**
     * Each expected row reads "title / description", the form rows() builds; the saved-playlist
     * tests compare against it to tell a rebuild from the arrays apart from a loaded file.
     */
    private static final List<String> TRACKS = Arrays.asList("Track 1 / A short tone with tags",
            "Track 2 / A short tone without tags", "Live stream / The station on this machine");
    /**
     * One day in milliseconds: a file stamped DAY plus one minute ago is rebuilt as stale, while
     * one stamped now is loaded as it is.
     */
    private static final long DAY = 86400000L;

    /**
     * Yields positions 0 to 9, so every test runs once per entry of activity_000_classes, each run
     * labelled "screen N".
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "screen {0}")
    public static Collection<Object[]> screens()
    {
        final List<Object[]> screens = new ArrayList<Object[]>();
        for (int position = 0; position < 10; position++) {
            screens.add(new Object[] { position });
        }
        return screens;
    }

    /**
     * Both the index into activity_000_classes and the row tapped on the root screen.
     */
    private final int position;
    /**
     * A test replaces this with a new Host to stand for a fresh start of the app, whose service
     * holds no playlist.
     */
    private Host host;
    private String className;
    private String name;
    /**
     * Null while no screen is open, which lets leave() be called any number of times.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ScreenPlaybackTest(final int position)
    {
        this.position = position;
    }

    @Before
    public void setUp() throws Exception
    {
        this.host = new Host();
        // The fully qualified class at this position; name keeps only what follows the last dot,
        // for example "com.synelin.masterkicau.Audio134722" gives "Audio134722", the prefix of the
        // playlist file.
        this.className = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes)[this.position];
        this.name = this.className.substring(this.className.lastIndexOf('.') + 1);
    }

    @Test
    public void opensAndListsItsTracks() throws Exception
    {
        this.open();

        assertEquals(this.className, this.screen.getClass().getName());
        assertEquals(TRACKS, this.rows());
        assertEquals("No track", this.text(R.id.track_title));
        // -1 means no row is activated yet.
        assertEquals(-1, this.current());
    }

    /**
     * An unreadable file is built again from the arrays, except on Audio134722: its manager ends a
     * failed read as a cancelled load, so the screen keeps no playlist.
     */
    @Test
    public void anEmptyOrUnreadablePlaylistShowsTheCodesOwnMessage() throws Exception
    {
        // An empty playlist stamped now counts as fresh, so the screen loads it rather than
        // rebuilding three tracks.
        this.save(this.playlist(new String[0]), System.currentTimeMillis());
        this.open();
        assertEquals(new ArrayList<String>(), this.rows());
        // With nothing in the list, play and next start nothing: the service stays stopped and the
        // title keeps "No track".
        this.click(R.id.play);
        this.click(R.id.next);
        assertEquals("No track", this.text(R.id.track_title));
        assertTrue(this.service().isStopped());

        // The screen is left before the file is written, so it cannot save its playlist over the
        // broken bytes.
        this.leave();
        // Mode 0 is Context.MODE_PRIVATE, which replaces the file's whole contents.
        final FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(this.name + "_playlist.json", 0);
        out.write("{ not a playlist".getBytes("UTF-8"));
        out.close();
        this.open();
        if (this.screen instanceof Audio134722) {
            assertEquals(new ArrayList<String>(), this.rows());
            this.click(R.id.next);
            assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        }
        else {
            assertEquals(TRACKS, this.rows());
        }
    }

    @Test
    public void tappingATrackPlaysItAndTheBarControlsIt() throws Exception
    {
        this.open();
        this.tap(1);
        final AudioService service = this.service();
        assertTrue(service.isPlaying());
        assertEquals("Track 2", service.getCurrentItem().title);
        assertEquals(1, this.current());
        assertEquals("Track 2", this.text(R.id.track_title));
        assertEquals("0:30", this.text(R.id.time_total));
        final SeekBar bar = (SeekBar)this.screen.findViewById(R.id.seekbar);
        // The bar's range is the track's length in milliseconds, the same unit as its progress
        // below.
        assertEquals(Host.DURATION, bar.getMax());
        this.assertShowsPause(true);

        // Advancing the main looper 5000 ms moves the progress to 5000 and the elapsed time to
        // "0:05".
        this.idle(5000);
        assertEquals("0:05", this.text(R.id.time_current));
        assertEquals(5000, bar.getProgress());
        // A drag on the bar.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
        // host.run lets the seek reach the service; comparing whole seconds accepts any position
        // from 20000 to 20999 ms.
        this.host.run();
        assertEquals(20, service.getPosition() / 1000);
        assertEquals("0:20", this.text(R.id.time_current));

        this.click(R.id.pause);
        assertTrue(service.isPaused());
        this.assertShowsPause(false);
        // Half a second into the pause the elapsed time is hidden, one step of a blink that play
        // ends by showing it again.
        this.idle(500);
        assertEquals(View.INVISIBLE, this.screen.findViewById(R.id.time_current).getVisibility());
        this.click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(20, service.getPosition() / 1000);
        this.assertShowsPause(true);
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.time_current).getVisibility());

        // From row 1, next moves to row 2 (the stream) and prev back to row 1, in the service and
        // the screen alike.
        this.click(R.id.next);
        assertEquals("Live stream", service.getCurrentItem().title);
        assertEquals("Live stream", this.text(R.id.track_title));
        assertEquals(2, this.current());
        this.click(R.id.prev);
        assertEquals("Track 2", service.getCurrentItem().title);
        assertEquals("Track 2", this.text(R.id.track_title));

        // Stop is a toolbar menu item, not a bar button; it resets the elapsed time to "0:00" and
        // the bar to 0.
        this.menu(R.id.stop);
        assertTrue(service.isStopped());
        this.assertShowsPause(false);
        assertEquals("0:00", this.text(R.id.time_current));
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void whileAnotherListPlaysNextAndPreviousOnlyMoveTheSelectionThatPlayPlays() throws Exception
    {
        // Opens the next screen in the ring (position 9 wraps to 0) and plays its first row, so
        // this screen opens while another playlist plays.
        final String other = this.open((this.position + 1) % 10);
        this.tap(0);
        this.open();
        assertEquals("No track", this.text(R.id.track_title));
        this.assertShowsPause(false);

        // From no selection the presses step through rows and end on row 1, for example none, 0,
        // 1, 2, then back to 1; the service keeps the other playlist at index 0 and keeps playing.
        this.click(R.id.next);
        this.click(R.id.next);
        this.click(R.id.next);
        this.click(R.id.prev);
        assertEquals(1, this.current());
        assertEquals(other, this.service().getPlaylist().id);
        assertEquals(0, this.service().getPlaylist().getCurrentIndex());
        assertTrue(this.service().isPlaying());

        // Play hands this screen's playlist to the service, starting at the selected row 1.
        this.click(R.id.play);
        assertEquals(this.className, this.service().getPlaylist().id);
        assertEquals("Track 2", this.service().getCurrentItem().title);
        assertEquals("Track 2", this.text(R.id.track_title));
        this.assertShowsPause(true);
    }

    @Test
    public void theBarFollowsTheServiceToTheNextTrackAndShowsItsErrors() throws Exception
    {
        // Loading the stream's address fails, so when playback reaches the third track it ends in
        // an error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication().getString(R.string.stream_url)),
                new IOException("no station"));
        this.open();
        this.tap(0);
        // One full track length ends Track 1; the service moves on to Track 2 and the bar follows
        // it.
        this.idle(Host.DURATION);
        assertEquals("Track 2", this.service().getCurrentItem().title);
        assertEquals("Track 2", this.text(R.id.track_title));
        assertEquals(1, this.current());

        // A second full length ends Track 2; the stream then fails to load, which stops the
        // service and puts the error in the title.
        this.idle(Host.DURATION);
        assertTrue(this.service().isStopped());
        assertEquals("Unable to play Live stream", this.text(R.id.track_title));
        this.assertShowsPause(false);
    }

    @Test
    public void shuffleAndRepeatChosenFromTheMenuAreKept() throws Exception
    {
        this.open();
        this.tap(0);
        // Modes chosen while a track plays go straight to the service.
        this.menu(R.id.shuffle_mode_on);
        this.menu(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, this.service().getRepeatMode());

        this.leave();
        // A fresh Host stands for a restarted app: the checked items come from what the screen
        // kept, and the service takes the modes again when a track is tapped.
        this.host = new Host();
        this.open();
        assertTrue(this.menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(this.menuItem(R.id.repeat_mode_single).isChecked());
        this.tap(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, this.service().getRepeatMode());

        this.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.service().getRepeatMode());
        this.menu(R.id.repeat_mode_off);
        this.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, this.service().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, this.service().getShuffleMode());
        // Reopening in the same Host shows the modes turned off in the menu as well.
        this.open();
        assertTrue(this.menuItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(this.menuItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void savesThePlaylistAndLoadsItBackWhenOpenedAgain() throws Exception
    {
        this.open();
        this.tap(1);
        // Leaving saves the playlist with its current index, here row 1.
        this.leave();
        final Playlist saved = this.load();
        assertEquals(this.className, saved.id);
        assertEquals(3, saved.size());
        assertEquals(1, saved.getCurrentIndex());

        // The app starts again, in a new process whose service holds no playlist.
        this.host = new Host();
        this.open();
        assertEquals(TRACKS, this.rows());
        assertEquals(1, this.current());
    }

    @Test
    public void loadsAFreshFileAndRebuildsAStaleOneFromTheArrays() throws Exception
    {
        // One title stamped now is fresh, so the list shows that file's single row.
        this.save(this.playlist(new String[] { "Saved" }), System.currentTimeMillis());
        this.open();
        assertEquals(Arrays.asList("Saved / Kept"), this.rows());

        // The same file stamped a day and a minute ago is stale; the screen rebuilds three tracks
        // and saves them over it.
        this.save(this.playlist(new String[] { "Saved" }), System.currentTimeMillis() - DAY - 60000L);
        this.open();
        assertEquals(TRACKS, this.rows());
        assertEquals(3, this.load().size());
    }

    @Test
    public void returningToTheScreenLoadsTheSavedFileAgain() throws Exception
    {
        this.open();
        // The stopped controller is kept so the same screen instance can come back after its file
        // changes underneath it.
        final ActivityController<? extends Activity> left = this.controller;
        this.save(this.playlist(new String[] { "Saved" }), System.currentTimeMillis());

        // Restarting and resuming loads the file again rather than keeping the list it had.
        this.controller = left.restart().resume();
        this.host.run();
        assertEquals(Arrays.asList("Saved / Kept"), this.rows());
    }

    @Test
    public void refreshRebuildsTheListAndGoToCurrentTrackAnswers() throws Exception
    {
        this.save(this.playlist(new String[] { "Saved" }), System.currentTimeMillis());
        this.open();
        assertEquals(Arrays.asList("Saved / Kept"), this.rows());

        // Refresh ignores the fresh one-track file, rebuilds from the arrays and saves three
        // tracks.
        this.menu(R.id.refresh);
        assertEquals(TRACKS, this.rows());
        assertEquals(3, this.load().size());

        // With nothing playing, the item only answers with a toast.
        this.menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingTrack() throws Exception
    {
        this.open();
        this.tap(1);
        // Refreshing while Track 2 plays keeps row 1 marked and playing, and next still carries on
        // from it.
        this.menu(R.id.refresh);
        assertEquals(1, this.current());
        assertTrue(this.service().isPlaying());
        assertEquals("Track 2", this.text(R.id.track_title));

        this.click(R.id.next);
        assertEquals("Live stream", this.service().getCurrentItem().title);
        assertEquals(2, this.current());
    }

    @Test
    public void theNotificationReopensTheScreenOnThePlayingTrack() throws Exception
    {
        this.open();
        this.tap(1);
        // The service's last foreground notification is the one a tap would open; its content
        // intent is replayed below.
        final Notification notification = shadowOf(this.service()).getLastForegroundNotification();
        assertEquals("Track 2", notification.extras.getString(Notification.EXTRA_TITLE));
        final Intent intent = shadowOf(notification.contentIntent).getSavedIntent();

        this.leave();
        // Starting the notification's saved intent opens the same screen class, showing the
        // playing track with the pause button.
        this.controller = this.host.start(intent);
        this.screen = this.controller.get();
        assertEquals(this.className, this.screen.getClass().getName());
        assertEquals("Track 2", this.text(R.id.track_title));
        assertEquals(1, this.current());
        this.assertShowsPause(true);
    }

    @Test
    public void theAutoPlayTrackPlaysOnLaunchButNotAgainOnATurn() throws Exception
    {
        // The "AutoPlayTrack" extra of 1 plays row 1 at launch; recreate stands for a turn of the
        // device, and the service staying stopped shows the extra is not acted on a second time.
        this.controller = this.host.start(this.host.chosen(this.position).putExtra("AutoPlayTrack", 1));
        this.screen = this.controller.get();
        assertEquals("Track 2", this.service().getCurrentItem().title);
        this.menu(R.id.stop);
        this.controller.recreate();
        this.host.run();
        assertTrue(this.service().isStopped());
    }

    @Test
    public void reopenedWhilePausedShowsThePausedTrack() throws Exception
    {
        this.open();
        this.tap(0);
        this.click(R.id.pause);
        // open leaves the paused screen and opens it anew.
        this.open();
        assertEquals("Track 1", this.text(R.id.track_title));
        assertEquals(0, this.current());
        this.assertShowsPause(false);
        final View time = this.screen.findViewById(R.id.time_current);
        // The elapsed time blinks while paused: hidden after 500 ms, shown again after 1000 ms.
        this.idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        this.idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void aPausedTrackStopsBlinkingWhileTheScreenIsLeftAndBlinksAgainOnReturn() throws Exception
    {
        this.open();
        this.tap(0);
        this.click(R.id.pause);
        final ActivityController<? extends Activity> left = this.controller;
        final View time = this.screen.findViewById(R.id.time_current);
        this.leave();
        // With the screen stopped the time stays visible after 500 ms, so no blink runs.
        this.idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        // Restarting and resuming starts the blink again, hiding the time 500 ms later.
        this.controller = left.restart().resume();
        this.host.run();
        this.idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
    }

    private void open() throws Exception
    {
        this.open(this.position);
    }

    /**
     * Opens the screen at a position of the root screen's list, as a person does; the screen open
     * before is left (stopped). Returns the screen's class name.
     */
    private String open(final int position) throws Exception
    {
        this.leave();
        // host.chosen builds the intent for that position of the root screen's list.
        this.controller = this.host.start(this.host.chosen(position));
        this.screen = this.controller.get();
        return this.screen.getClass().getName();
    }

    private void leave() throws Exception
    {
        if (this.controller != null) {
            // pause comes before stop as in a real lifecycle; host.run then handles the work these
            // post, such as saving the playlist.
            this.controller.pause().stop();
            this.host.run();
            this.controller = null;
        }
    }

    /**
     * Every entry plays the asset track_1.wav with description "Kept", so its row reads "<title> /
     * Kept".
     */
    private Playlist playlist(final String[] titles)
    {
        final String[] files = new String[titles.length];
        final String[] descriptions = new String[titles.length];
        final String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = "track_1.wav";
            descriptions[i] = "Kept";
            types[i] = "asset";
        }
        // The simple name without its "Audio" prefix, for example "Audio134722" gives "134722",
        // which ends the playlist's name.
        final String number = this.name.substring("Audio".length());
        return new Playlist.PlaylistBuilder(this.className, this.name + "/playlist_595786_591227_" + number)
                .addTracks(files, titles, descriptions, types).build();
    }

    /** Writes the screen's playlist file, while no screen is open to save over it. */
    private void save(final Playlist playlist, final long timestamp) throws Exception
    {
        this.leave();
        // The timestamp is what decides whether a screen loads the file or rebuilds it.
        playlist.timestamp = timestamp;
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), this.name + "_playlist.json");
    }

    private Playlist load() throws IOException
    {
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(RuntimeEnvironment.getApplication(), this.name + "_playlist.json");
        return loader.getPlaylist(RuntimeEnvironment.getApplication());
    }

    private AudioService service()
    {
        // The running service instance kept by the host.
        return this.host.service(AudioService.class);
    }

    private RecyclerView list()
    {
        return (RecyclerView)this.screen.findViewById(R.id.recycler);
    }

    private List<String> rows()
    {
        // Only the list's attached children are read; three rows all fit, so every track appears.
        final RecyclerView list = this.list();
        final List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            rows.add(((TextView)row.findViewById(R.id.title)).getText() + " / " + ((TextView)row.findViewById(R.id.description)).getText());
        }
        return rows;
    }

    /** The row marked as the current track, -1 for none. */
    private int current()
    {
        final RecyclerView list = this.list();
        int current = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isActivated()) {
                // At most one row may be activated; a second fails the test.
                assertEquals(-1, current);
                // The adapter position is used rather than the child index, so the result is the
                // track's row.
                current = list.getChildAdapterPosition(list.getChildAt(i));
            }
        }
        return current;
    }

    private String text(final int id)
    {
        return ((TextView)this.screen.findViewById(id)).getText().toString();
    }

    private void assertShowsPause(final boolean pause)
    {
        // Exactly one of pause and play shows at a time.
        assertEquals(pause, this.screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(!pause, this.screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
    }

    private void tap(final int row) throws Exception
    {
        final RecyclerView list = this.list();
        // findViewHolderForAdapterPosition gives null for a row not laid out, which ends the test
        // with a NullPointerException.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        this.host.run();
    }

    private void click(final int id) throws Exception
    {
        this.screen.findViewById(id).performClick();
        this.host.run();
    }

    private Menu menu()
    {
        return ((Toolbar)this.screen.findViewById(R.id.toolbar)).getMenu();
    }

    private MenuItem menuItem(final int id)
    {
        return this.menu().findItem(id);
    }

    private void menu(final int id) throws Exception
    {
        // Flags 0 run the item's action as if it were chosen from the menu.
        this.menu().performIdentifierAction(id, 0);
        this.host.run();
    }

    private void idle(final long millis) throws Exception
    {
        // idleFor advances the clock and runs every main-looper task due within it; host.run then
        // handles what those tasks started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        this.host.run();
    }
}
