/*
 * Drives AudioService and SetRingtoneService under Robolectric with a two-track asset playlist.
 * setUp makes every MediaPlayer report a track of TRACK_MILLIS, registers a local receiver that
 * records each STATE_CHANGED state in arrival order, then creates the service and hands it the
 * playlist. play sends a PLAY start command and runs the main looper. finishTrack moves the looper
 * clock on by one track length so the player's completion fires. The ringtone test registers its
 * own content provider under the "media" authority, so the values the service inserts can be read
 * back and checked.
 */
package com.synelin.masterkicau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every shadow player reports this length, and finishTrack advances the clock by exactly this
     * much to reach the end of a track.
     */
    private static final int TRACK_MILLIS = 3000;

    /**
     * Filled by the receiver in arrival order, so a test can compare the whole sequence, e.g.
     * "[Preparing, Playing]" from its toString.
     */
    private final List<String> states = new ArrayList<>();
    private Playlist playlist;
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before public void setUp() {
        // The provider is asked for each data source; the second MediaInfo argument is the
        // preparation delay, so with 0 preparation finishes as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Two asset tracks with empty descriptions; index 1 is "Track 2", which the play test
        // expects as the title.
        playlist = new Playlist.PlaylistBuilder("com.synelin.masterkicau.Audio134718", "Audio134718/playlist_595786_591227_134718")
            .addTracks(new String[] { "track_1.wav", "track_2.wav" }, new String[] { "Track 1", "Track 2" },
                new String[] { "", "" }, new String[] { "asset", "asset" })
            .build();
        final IntentFilter filter = new IntentFilter("com.synelin.masterkicau.broadcast.STATE_CHANGED");
        // A filter must hold every category a broadcast carries, so adding the default category
        // lets broadcasts that carry it reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(final Context context, final Intent intent) {
                states.add(intent.getStringExtra("com.synelin.masterkicau.extra.STATE"));
            }
        }, filter);
        // create() runs only onCreate; nothing plays until a start command arrives.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // The test keeps the same Playlist object, so it can read currentIndex, repeatMode and
        // playbackState directly as the service changes them.
        service.setPlaylist(playlist);
    }

    private void play(final int index) {
        controller.withIntent(new Intent("com.synelin.masterkicau.audio.action.PLAY")
            .putExtra("com.synelin.masterkicau.extra.TRACK_INDEX", index)).startCommand(0, 1);
        // Idling runs the queued preparation and its callbacks, so both the Preparing and Playing
        // states have been broadcast when play returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS));
    }

    @Test public void playActionPreparesThenPlaysTheTrack() {
        play(1);

        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals("Track 2", service.getTitle());
        assertEquals(TRACK_MILLIS, service.getDuration());
    }

    /**
     * Starting at index 1 of two tracks, each completion is checked under a different repeat mode
     * set while playing.
     */
    @Test public void completionFollowsTheRepeatMode() {
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(1);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Switched while playing: the next completion wraps from the last index, 1, to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With OFF the first completion moves 0 to 1; the one after that, at the last track,
        // leaves index -1 and stops the service.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        finishTrack();
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
        assertEquals("Stopped", states.get(states.size() - 1));
    }

    /** Stands in for the MediaStore: it answers the MIME type RingtoneManager checks. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Values of the latest insert; null until the service inserts.
         */
        ContentValues inserted;

        @Override public boolean onCreate() {
            return true;
        }

        @Override public String getType(final Uri uri) {
            // Every URI answers a WAV MIME type.
            return "audio/x-wav";
        }

        @Override public Uri insert(final Uri uri, final ContentValues values) {
            inserted = values;
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
            return 0;
        }

        @Override public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
            return null;
        }

        @Override public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
            return 0;
        }
    }

    @Test public void setRingtoneServiceSetsTheDefaultRingtoneForAnAsset() {
        final Context context = RuntimeEnvironment.getApplication();
        final MediaProvider provider = new MediaProvider();
        // Registered under the "media" authority, so MediaStore URIs the service uses resolve to
        // this provider.
        ShadowContentResolver.registerProviderInternal("media", provider);
        final Intent intent = new Intent(context, SetRingtoneService.class)
            .putExtra("com.synelin.masterkicau.SetRingtoneService.AUDIO_ITEM", playlist.getItem(0))
            .putExtra("com.synelin.masterkicau.SetRingtoneService.AUDIO_FOLDER", playlist.folder)
            .putExtra("com.synelin.masterkicau.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // onHandleIntent is called directly on the test thread, so the copy and insert are done
        // when it returns; idling then runs what was posted to the main looper, including the
        // toast.
        Robolectric.setupService(SetRingtoneService.class).onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();

        // The copy keeps the track's file name inside the public ringtones directory.
        final File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track_1.wav");
        assertTrue(copy.length() > 0);
        // The "_data" column must hold the copy's absolute path and "is_ringtone" must be true.
        assertEquals(copy.getAbsolutePath(), provider.inserted.getAsString("_data"));
        assertEquals(Boolean.TRUE, provider.inserted.getAsBoolean("is_ringtone"));
        assertEquals(Uri.parse("content://media/external/audio/media/7"),
            RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Track 1 set as ringtone", ShadowToast.getTextOfLatestToast());
    }
}
