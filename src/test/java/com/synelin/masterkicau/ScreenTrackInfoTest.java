/*
 * Checks, on each of the ten screens, the track context menu's info, sound and share entries.
 * Before each test a local HTTP server answers the status page, and a three-track playlist whose
 * third track points at that server is saved. Asset descriptors are mapped to keys so that only
 * the first asset has tags, a fake media store takes inserts, and then the screen opens. A test
 * long-clicks a row to get the menu dialog, picks an entry by its group id, and reads this
 * screen's dialog or the toast, intent or default sound that follows. ManagedDialogs sends the
 * screen's managed-dialog calls to the real Activity code.
 */
package com.synelin.masterkicau;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Track info (issue 4) and setting a track as a sound or sharing it (issue 5) on every screen, through the
 * track's context menu. Each screen gets a saved playlist: a tagged asset, an untagged asset and a live stream
 * whose server (status page /7.html) runs on this machine.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
// The extra package (none has that name) gives this class a sandbox of its own: Robolectric keeps the shadows
// of Activity subclasses cached between the test classes of one sandbox, so other classes would mix up theirs.
@Config(shadows = ScreenTrackInfoTest.ManagedDialogs.class, instrumentedPackages = "com.synelin.masterkicau.managed_dialogs")
public class ScreenTrackInfoTest
{
    /**
     * The system's managed dialogs: Robolectric's ShadowActivity keeps its own simple dialog map, whose
     * removeDialog does not dismiss and which a recreated screen does not restore.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity
    {
        /**
         * The Activity this shadow stands for; each override calls the real method on it.
         */
        @RealObject
        private Activity real;

        @ForType(Activity.class)
        interface Real
        {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        @Override
        protected void showDialog(int id)
        {
            // The one-argument form passes null arguments on to the two-argument one.
            reflector(Real.class, this.real).showDialog(id, null);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args)
        {
            return reflector(Real.class, this.real).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id)
        {
            reflector(Real.class, this.real).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id)
        {
            reflector(Real.class, this.real).removeDialog(id);
        }
    }

    /**
     * Rows of the saved playlist, in the order setUp adds the tracks.
     */
    private static final int TAGGED = 0, UNTAGGED = 1, STREAM = 2;
    /**
     * Group ids of the menu entries; entry() looks them up by group, so the order of the menu does
     * not matter.
     */
    private static final int INFO = 6, RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4;

    @ParameterizedRobolectricTestRunner.Parameters(name = "screen {0}")
    public static List<Object[]> screens()
    {
        final List<Object[]> screens = new ArrayList<Object[]>();
        for (int position = 0; position < 10; position++) {
            screens.add(new Object[] { position });
        }
        return screens;
    }

    private final int position;
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Counts every request to the status page, dropped ones included.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /** The status page the server sends; null refuses it (404), "" drops the connection. */
    private volatile String page;
    private HttpServer server;
    private String streamUrl;
    /** The system's media store: its rows are numbered 1, 2, 3... */
    private final AudioServiceTest.MediaProvider mediaStore = new AudioServiceTest.MediaProvider() {
        // Starts at 0, so the first insert returns row 1.
        private int rows;

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            super.insert(uri, values);
            // The returned id is appended to the inserted Uri; assertSoundSet expects rows 1, 2, 3
            // in the order the sounds are set.
            return ContentUris.withAppendedId(uri, ++this.rows);
        }
    };
    private Host host;
    private ActivityController<? extends Activity> screen;

    public ScreenTrackInfoTest(int position)
    {
        this.position = position;
    }

    @Before
    public void openScreen() throws Exception
    {
        // Port 0 lets the system choose a free port; the real one is read back for streamUrl.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/7.html", exchange -> {
            this.statusRequests.incrementAndGet();
            final String body = this.page;
            // An empty page closes the exchange without any response.
            if ("".equals(body)) {
                exchange.close();
                return;
            }
            // null gives a 404 with no body, since a length of -1 tells HttpExchange there is
            // none; any other page is wrapped in html and body tags.
            final byte[] bytes = body == null ? new byte[0] : ("<html><body>" + body + "</body></html>").getBytes("UTF-8");
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        this.server.start();
        // The live stream track's address; the share test expects it appended to the text.
        this.streamUrl = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/;stream.mp3";

        final String className = this.context.getResources().getStringArray(R.array.activity_000_classes)[this.position];
        final String name = className.substring(className.lastIndexOf('.') + 1);
        // substring(5) drops the first five characters of the simple name to end the playlist's
        // name.
        final Playlist playlist = new Playlist.PlaylistBuilder(className, name + "/playlist_595786_591227_" + name.substring(5))
                .addTracks(new String[] { "track_1.wav", "track_2.wav", this.streamUrl }, new String[] { "Track 1", "Track 2", "Live stream" },
                        new String[] { "A short tone with tags", "A short tone without tags", "The station on this machine" },
                        new String[] { "asset", "asset", "stream" })
                .build();
        // Written before the screen opens, so the screen finds this playlist.
        new Playlist.PlaylistLoader(playlist).save(this.context, name + "_playlist.json");

        // The retriever knows a file by its descriptor: name it by the file it reads and where it starts.
        DataSource.setFileDescriptorTransform((fd, offset) -> source(fd, offset));
        // Opens track_1.wav the way the retriever will, to compute the same key for its tags.
        final AssetFileDescriptor asset = this.context.getAssets().openFd(name + "/track_1.wav");
        final String tagged = source(asset.getFileDescriptor(), asset.getStartOffset());
        asset.close();
        // Only the first asset's key gets tags, so track_2.wav reads with artist, album and year
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Murai");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kicau");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        // Under the "media" authority, media store inserts from the screen reach this fake.
        ShadowContentResolver.registerProviderInternal("media", this.mediaStore);

        this.host = new Host();
        this.screen = this.host.start(this.host.chosen(this.position));
    }

    @After
    public void stopServer()
    {
        // stop(0) closes the server without waiting for open exchanges.
        this.server.stop(0);
    }

    /**
     * Resolves the descriptor's number through its /proc/self/fd link to the file's path, then
     * adds the offset, so assets packed in one file are told apart by where they start; any
     * failure ends the test with an AssertionError.
     */
    private static String source(FileDescriptor fd, long offset)
    {
        try {
            final Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))) + "@" + offset;
        }
        catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // ---- the screen

    private Activity activity()
    {
        return this.screen.get();
    }

    /** Long-clicks a track's row, as a person does; returns its context menu. */
    private ListView menu(int track) throws Exception
    {
        // 100 ms of idling lets the screen finish its posted work, so the row has a holder before
        // it is long-clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        final RecyclerView list = (RecyclerView)activity().findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(track).itemView.performLongClick();
        // The menu shows as the latest dialog, an AlertDialog whose list holds the entries.
        return ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
    }

    private static int entry(ListView menu, int group)
    {
        // Returns the first index whose item is in the group, or -1 when none is.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem)menu.getAdapter().getItem(i)).getGroupId() == group) {
                return i;
            }
        }
        return -1;
    }

    private void pick(ListView menu, int group) throws Exception
    {
        final int entry = entry(menu, group);
        if (entry < 0) {
            fail("no menu entry of group " + group);
        }
        // Clicks the entry by its position in the list.
        shadowOf(menu).performItemClick(entry);
        this.host.run();
    }

    private void choose(int track, int group) throws Exception
    {
        pick(menu(track), group);
    }

    private void rotate() throws Exception
    {
        // recreate stands for a turn of the device; host.run handles what the new instance starts.
        this.screen.recreate();
        this.host.run();
    }

    /** The dialog of this screen that shows now, or null. */
    private Dialog dialog()
    {
        // If several of this screen's dialogs show, the last one listed is returned.
        Dialog shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            // Unwraps the dialog's context until it reaches this screen, so dialogs of an instance
            // before a recreate do not count.
            while (owner instanceof ContextWrapper && owner != activity()) {
                owner = ((ContextWrapper)owner).getBaseContext();
            }
            if (dialog.isShowing() && owner == activity()) {
                shown = dialog;
            }
        }
        return shown;
    }

    private static String text(Dialog dialog, int id)
    {
        final TextView view = (TextView)dialog.findViewById(id);
        // A hidden field reads "-", so trackInfo shows which fields the dialog leaves out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    /** What the track info dialog shows: title | artist | album | year | station | description ("-" hidden). */
    private String trackInfo()
    {
        final Dialog dialog = dialog();
        return text(dialog, R.id.title_text) + " | " + text(dialog, R.id.artist_text) + " | " + text(dialog, R.id.album_text) + " | "
                + text(dialog, R.id.year_text) + " | " + text(dialog, R.id.shoutcast_text) + " | " + text(dialog, R.id.description_text);
    }

    /** Presses OK on the dialog that shows. */
    private void pressOk()
    {
        // button1 is the positive button; idling runs the work its click posts.
        dialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- issue 4: track info

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception
    {
        choose(TAGGED, INFO);
        // Entry 0 is the context menu and 1 the progress dialog, already closed because the lookup
        // has run to its end.
        final Dialog progress = ShadowDialog.getShownDialogs().get(1);
        assertEquals("Getting track info…", shadowOf((ProgressDialog)progress).getMessage());
        assertFalse(progress.isShowing());
        assertEquals("Track 1 | Murai | Kicau | 2019 | - | A short tone with tags", trackInfo());
        pressOk();

        choose(UNTAGGED, INFO);
        assertEquals("Track 2 | - | - | - | - | A short tone without tags", trackInfo());
    }

    @Test
    public void trackInfoShowsTheStatusPageOfALiveStream() throws Exception
    {
        // By the expected text: 3 listeners, 1 for online, 9 peak, 100 maximum, 7 unique, 128
        // kbps, and the rest, comma and all, is the song added to the title after a blank line.
        this.page = "3,1,9,100,7,128,Song, Part 1";
        choose(STREAM, INFO);
        assertEquals("Live stream\n\nSong, Part 1 | - | - | - | Status: online\nListeners: 3 (7 unique)\nPeak listeners: 9\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps | The station on this machine", trackInfo());
        pressOk();

        // A 0 status reads offline, and an empty song leaves the title alone.
        this.page = "0,0,4,100,5,0,";
        choose(STREAM, INFO);
        assertEquals("Live stream | - | - | - | Status: offline\nListeners: 0 (5 unique)\nPeak listeners: 4\n"
                + "Maximum listeners: 100\nBitrate: 0 kbps | The station on this machine", trackInfo());
    }

    @Test
    public void aRefusedStatusPageIsNotAskedForAgainButADroppedOneIs() throws Exception
    {
        // A dropped connection leaves the station field hidden but is counted as a request.
        this.page = "";
        choose(STREAM, INFO);
        assertEquals("Live stream | - | - | - | - | The station on this machine", trackInfo());
        pressOk();
        final int dropped = this.statusRequests.get();
        // A 404 is asked for, so the count grows past the dropped one.
        this.page = null;
        choose(STREAM, INFO);
        assertEquals("Live stream | - | - | - | - | The station on this machine", trackInfo());
        pressOk();
        final int refused = this.statusRequests.get();
        assertTrue(dropped > 0 && refused > dropped);

        // After the 404 the page is not fetched again: the count stays the same and no station
        // shows, though the page is now valid.
        this.page = "3,1,9,100,7,128,Song";
        choose(STREAM, INFO);
        assertEquals("Live stream | - | - | - | - | The station on this machine", trackInfo());
        assertEquals(refused, this.statusRequests.get());
    }

    @Test
    public void theOpenTrackInfoSurvivesRotation() throws Exception
    {
        // The lookup still runs when the screen turns. The turned screen asks again; its playlist is not
        // loaded yet, so it shows at least the title and description.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        // The no-op executor keeps the lookup from ever finishing, so the progress dialog stays
        // up.
        choose(TAGGED, INFO);
        assertTrue(dialog() instanceof ProgressDialog);
        // Lookups run at once again, so the turned screen's new lookup completes right away.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        rotate();
        assertEquals("Track 1", text(dialog(), R.id.title_text));
        assertEquals("A short tone with tags", text(dialog(), R.id.description_text));

        pressOk();
        // This time the lookup finishes before the turn, and the dialog brought back shows every
        // tag.
        choose(TAGGED, INFO);
        rotate();
        assertEquals("Track 1 | Murai | Kicau | 2019 | - | A short tone with tags", trackInfo());
    }

    @Test
    public void aLookupWhoseAnswerIsLostShowsUnableToGetTrackInfo() throws Exception
    {
        // The answer reaches the screen just before it turns, so the turned screen has no track to look up.
        final List<Runnable> lookups = new ArrayList<Runnable>();
        // Lookups are only collected, to be run by hand below.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        this.page = "3,1,9,100,7,128,Song";
        choose(STREAM, INFO);
        // Runs the lookup's background part, then runOneTask delivers its answer on the main
        // looper just before the turn.
        lookups.get(0).run();
        shadowOf(Looper.getMainLooper()).runOneTask();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        rotate();
        assertEquals(this.context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(dialog());
    }

    // ---- issue 5: sounds and sharing

    private void allowWriteSettings(boolean allowed)
    {
        // Sets the write-settings app-op for this app's uid and package to allowed or errored.
        shadowOf((AppOpsManager)this.context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), this.context.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the screen's request for the storage permission, as the person does in the system's dialog. */
    private void answerStorageRequest(boolean grant) throws Exception
    {
        // The screen's latest permission request, which must ask for WRITE_EXTERNAL_STORAGE first.
        final ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        if (grant) {
            // Granting before the result is delivered lets the screen's own permission check agree
            // with the answer.
            shadowOf(this.context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        this.host.run();
    }

    private void assertSoundSet(int type, int row, String directory, String file, String toast)
    {
        // The inserted row's DATA is the file's path in that public directory.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(directory), file).getPath(),
                this.mediaStore.inserted.getAsString(MediaStore.MediaColumns.DATA));
        // The default sound of that type must point to the inserted row under the external audio
        // Uri.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row),
                RingtoneManager.getActualDefaultRingtoneUri(this.context, type));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private void assertNoSoundSet()
    {
        for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.context, type));
        }
    }

    @Test
    public void setsTheTrackAsRingtoneNotificationAndAlarmSound() throws Exception
    {
        // The first time the screen asks for both permissions.
        allowWriteSettings(false);
        // With write settings refused, OK on the screen's dialog opens the system's write-settings
        // page.
        choose(TAGGED, RINGTONE);
        pressOk();
        final Intent settings = shadowOf(activity()).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        allowWriteSettings(true);
        // The page returns cancelled, but the app-op is now allowed, so the screen goes on to ask
        // for storage.
        shadowOf(activity()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        answerStorageRequest(true);
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, 1, Environment.DIRECTORY_RINGTONES, "track_1.wav", "Track 1 set as ringtone");

        // Both permissions now hold, so later entries set their sound at once, as rows 2 and 3.
        choose(UNTAGGED, NOTIFICATION);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, 2, Environment.DIRECTORY_NOTIFICATIONS, "track_2.wav",
                "Track 2 set as notification sound");
        choose(TAGGED, ALARM);
        assertSoundSet(RingtoneManager.TYPE_ALARM, 3, Environment.DIRECTORY_ALARMS, "track_1.wav", "Track 1 set as alarm sound");
    }

    @Test
    public void refusedPermissionsSetNoSound() throws Exception
    {
        allowWriteSettings(false);
        choose(TAGGED, NOTIFICATION);
        // button2, the negative button, starts no settings page.
        dialog().findViewById(android.R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity()).getNextStartedActivity());

        allowWriteSettings(true);
        choose(TAGGED, NOTIFICATION);
        // Write settings allowed but storage refused leaves every default sound unset.
        answerStorageRequest(false);
        assertNoSoundSet();
    }

    @Test
    public void refusesALiveStreamNoExternalStorageAndARingtoneWithoutAPhone() throws Exception
    {
        // Storage is granted so that only the checks under test can refuse.
        shadowOf(this.context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        choose(STREAM, NOTIFICATION);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(TAGGED, ALARM);
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The menu is taken while a phone is still present, so it holds the ringtone entry; once
        // no phone is present, picking it gives a toast and a new menu leaves it out.
        final ListView menu = menu(TAGGED);
        shadowOf((TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(menu, RINGTONE);
        assertEquals(this.context.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, entry(menu(TAGGED), RINGTONE));
        assertNoSoundSet();
    }

    @Test
    public void shareSendsTheTrackAndTheStreamAddress() throws Exception
    {
        choose(TAGGED, SHARE);
        // Sharing sends plain text naming the track.
        Intent sent = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Track 1", sent.getStringExtra(Intent.EXTRA_TEXT));

        choose(STREAM, SHARE);
        sent = shadowOf(activity()).getNextStartedActivity();
        // For the stream the text also carries its address.
        assertEquals("Listening to Live stream " + this.streamUrl, sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
