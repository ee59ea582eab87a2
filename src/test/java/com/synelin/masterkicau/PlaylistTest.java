/*
 * Checks Playlist's builder, its play order under shuffle and repeat, and a save and load round
 * trip through PlaylistLoader and Audio134718_PlaylistManager. build(count) makes count asset
 * tracks whose file, title and description carry their index, so a URI shows which track sits at
 * an index. The last test saves a playlist built a day and an hour ago, reloads it and saves it
 * again, then expects the manager to report it STALE. A load through createLoadIntent must then
 * give FRESH and set the manager's current playlist.
 */
package com.synelin.masterkicau;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String NAME = "Audio134718/playlist_595786_591227_134718";
    private static final String FILE = "Audio134718_playlist.json";
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;

    private static Playlist build(final int count) {
        final String[] files = new String[count];
        final String[] titles = new String[count];
        final String[] descriptions = new String[count];
        final String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            // Example: build(3) gives track_0.wav, track_1.wav and track_2.wav.
            files[i] = "track_" + i + ".wav";
            titles[i] = "Track " + i;
            descriptions[i] = "Description " + i;
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("com.synelin.masterkicau.Audio134718", NAME)
                .addTracks(files, titles, descriptions, types).build();
    }

    @Test
    public void builderAppendsArraysToBaseEntriesAndDerivesFolder() {
        // The base arrays are set as fields before addTracks, which appends to them.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", NAME);
        builder.files = new String[] {"track_1.wav"};
        builder.titles = new String[] {"Track 1"};
        builder.descriptions = new String[] {"One"};
        builder.trackTypes = new String[] {"asset"};
        // A builder with entries that has not yet built reports pending.
        assertTrue(builder.isPending());
        // The stream goes after the one base entry, so it sits at index 1 and the list has 2
        // tracks.
        final Playlist playlist = builder.addTracks(new String[] {"http://localhost:8000/"},
                new String[] {"Live"}, new String[] {"Station"}, new String[] {"stream"}).build();

        assertFalse(builder.isPending() || builder.isRunning());
        assertEquals(2, playlist.size());
        // The folder is the name up to its '/': "Audio134718/playlist_…" gives "Audio134718".
        assertEquals("Audio134718", playlist.folder);
        assertEquals("track_1.wav", playlist.getUri(0));
        assertEquals(AudioItem.Type.STREAM, playlist.getItem(1).type);
        assertEquals(1, playlist.indexOfUri("http://localhost:8000/"));
        // An index past the end gives null rather than throwing.
        assertNull(playlist.getItem(2));
        assertEquals(2, playlist.files.length);

        // Two files but one title: arrays of unequal length make build return null.
        final Playlist.PlaylistBuilder unequal = new Playlist.PlaylistBuilder("id", NAME)
                .addTracks(new String[] {"a", "b"}, new String[] {"A"}, new String[] {"x", "y"}, new String[] {"asset", "asset"});
        assertNull(unequal.build());

        final Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", NAME);
        // Cancelling before build makes build return null and leaves the builder cancelled.
        cancelled.cancel();
        assertNull(cancelled.build());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void shuffleKeepsIndicesAndAdvanceFollowsThePlayOrder() {
        final Playlist playlist = build(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The current index is set before shuffling; indices keep naming the same tracks
        // afterwards.
        playlist.setCurrentIndex(2);
        playlist.shuffle();

        final Set<Integer> visited = new HashSet<Integer>();
        int beforeLast = -1;
        for (int i = 0; i < 5; i++) {
            // Holds the index before the fifth advance, which previous must step back to.
            beforeLast = playlist.getCurrentIndex();
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            visited.add(playlist.getCurrentIndex());
        }
        // Every track once, and a manual move past the end wraps to the first of the order.
        assertEquals(5, visited.size());
        assertEquals(2, playlist.getCurrentIndex());
        for (int i = 0; i < 5; i++) {
            // Shuffling changes only the play order: getUri by index still returns each track's
            // own file.
            assertEquals("track_" + i + ".wav", playlist.getUri(i));
        }
        playlist.previous();
        assertEquals(beforeLast, playlist.getCurrentIndex());
        assertFalse(playlist.hasSameOrder(build(5)));
    }

    @Test
    public void completedTrackFollowsTheRepeatMode() {
        final Playlist playlist = build(3);
        playlist.setCurrentIndex(2);
        // With the repeat mode the builder leaves, completing the last of three tracks ends play
        // with index -1.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        // ALL_TRACKS wraps a completed last track, index 2, to index 0.
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        // ONE_TRACK keeps index 0 on completion, yet a manual advance still moves on to 1.
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void savedPlaylistKeepsItsBuildTimeSoTheManagerSeesItStale() throws Exception {
        final Playlist playlist = build(3);
        // Built 25 hours ago: one day plus 3600000 ms, an hour.
        playlist.timestamp = System.currentTimeMillis() - DAY - 3600000L;
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.playbackState = AudioService.PlaybackState.Paused;
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), FILE);

        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(RuntimeEnvironment.getApplication(), FILE);
        final Playlist loaded = loader.getPlaylist(RuntimeEnvironment.getApplication());
        // The loader reports the build time saved with the playlist, not the time of the save.
        assertEquals(playlist.timestamp, loader.timestamp);
        assertEquals(3, loaded.size());
        assertEquals("track_2.wav", loaded.getUri(2));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(AudioService.PlaybackState.Paused, loaded.playbackState);
        assertEquals("Audio134718", loaded.folder);
        assertTrue(loaded.matches(playlist));
        assertFalse(loaded.isIdenticalTo(playlist));

        // Saving the loaded copy again must not refresh the age.
        new Playlist.PlaylistLoader(loaded).save(RuntimeEnvironment.getApplication(), FILE);
        final Audio134718_PlaylistManager manager = Robolectric.setupService(Audio134718_PlaylistManager.class);
        // The LOAD intent is built by hand with only a file name, and onHandleIntent runs it
        // synchronously on the test thread.
        manager.onHandleIntent(new Intent(Audio134718_PlaylistManager.getActionPrefix() + "action.LOAD")
                .putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", FILE));
        // A file whose build time is 25 hours old is read as STALE.
        assertEquals(PlaylistStatus.STALE, Audio134718_PlaylistManager.readStatus(manager));

        // The same file loaded through createLoadIntent ends FRESH and leaves a current playlist.
        manager.onHandleIntent(Audio134718_PlaylistManager.createLoadIntent(manager, FILE));
        assertEquals(PlaylistStatus.FRESH, Audio134718_PlaylistManager.readStatus(manager));
        assertNotNull(Audio134718_PlaylistManager.getCurrentPlaylist());
    }
}
