package com.synelin.masterkicau;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The track menu's download and play actions (groups 11 to 19) on every screen, for a remote track served from
 * this machine and given to the screen through its saved playlist file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenCacheTest
{
    /**
     * Sent as the response length and expected as the cached file's length.
     */
    private static final int SIZE = 20000;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        final List<Object[]> screens = new ArrayList<Object[]>();
        for (int i = 0; i < 10; i++) {
            screens.add(new Object[] { i });
        }
        return screens;
    }

    private final int position;
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String url;
    /**
     * Defaults of 200 and audio/mpeg; the refusal test changes both before each request.
     */
    private volatile int status = 200;
    private volatile String type = "audio/mpeg";
    /** When set, the server sends the track slowly and counts this down after the first part. */
    private volatile CountDownLatch slow;
    private Host host;
    private Activity screen;

    public ScreenCacheTest(int position)
    {
        this.position = position;
    }

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system choose a free port, read back when the URL is built.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", this.type);
            // The length is announced as SIZE whatever the status or type.
            exchange.sendResponseHeaders(this.status, SIZE);
            final OutputStream body = exchange.getResponseBody();
            try {
                if (this.slow == null) {
                    body.write(new byte[SIZE]);
                }
                else {
                    // First 8192 bytes are flushed and the latch released; the rest follows in
                    // 100-byte writes 20 ms apart, taking over two seconds, so a cancel can arrive
                    // mid-download.
                    body.write(new byte[8192]);
                    body.flush();
                    this.slow.countDown();
                    for (int sent = 8192; sent < SIZE; sent += 100) {
                        Thread.sleep(20);
                        body.write(new byte[100]);
                        body.flush();
                    }
                }
            }
            catch (final Exception e) {
                // The client went away.
            }
            exchange.close();
        });
        this.server.start();
        this.url = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/track.mp3";
        final String cls = this.app.getResources().getStringArray(R.array.activity_000_classes)[this.position];
        // Example: "com.synelin.masterkicau.Audio134718" gives "Audio134718", and substring(5)
        // gives the playlist name "Audio134718/playlist_595786_591227_134718".
        final String name = cls.substring(cls.lastIndexOf('.') + 1);
        final Playlist playlist = new Playlist.PlaylistBuilder(cls, name + "/playlist_595786_591227_" + name.substring(5))
                .addTracks(new String[] { this.url }, new String[] { "Remote" }, new String[] { "A remote file" }, new String[] { "file" }).build();
        // Saved under "<name>_playlist.json", the file the screen reads its playlist from.
        new Playlist.PlaylistLoader(playlist).save(this.app, name + "_playlist.json");
        this.start();
    }

    /** Starts the app as a new process does (new services, no cache index in memory) and opens the screen. */
    private void start() throws Exception
    {
        // Clears the in-memory index for "audio_cache.dat", so the new cache service must read its
        // index from disk.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        this.host = new Host();
        this.screen = this.host.open(this.position);
    }

    @After
    public void tearDown()
    {
        // Stops at once, with no wait for exchanges still open.
        this.server.stop(0);
    }

    private AudioCacheService cache()
    {
        return this.host.service(AudioCacheService.class);
    }

    private AudioService player()
    {
        return this.host.service(AudioService.class);
    }

    private File file()
    {
        // The file path comes from the cache service for the track's URL.
        return new File(this.cache().getFilePath(this.url));
    }

    /** Long-presses the track's row, as a person does, and returns the menu's items by group. */
    private TreeMap<Integer, MenuItem> menu()
    {
        final RecyclerView list = (RecyclerView)this.screen.findViewById(R.id.recycler);
        // The playlist has one track, so position 0 is its row; performLongClick returns true only
        // when the press was handled.
        assertTrue(list.getLayoutManager().findViewByPosition(0).performLongClick());
        final AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        final ListAdapter items = dialog.getListView().getAdapter();
        final TreeMap<Integer, MenuItem> menu = new TreeMap<Integer, MenuItem>();
        for (int i = 0; i < items.getCount(); i++) {
            final MenuItem item = (MenuItem)items.getItem(i);
            // Keyed by group id, so a later item of the same group would replace an earlier one.
            menu.put(item.getGroupId(), item);
        }
        // Dismissed so the next menu call finds its own dialog as the latest.
        dialog.dismiss();
        return menu;
    }

    /** Chooses the item of the group from the track's menu. */
    private void select(int group)
    {
        final TreeMap<Integer, MenuItem> menu = this.menu();
        assertTrue("menu " + menu.keySet() + " lacks " + group, menu.containsKey(group));
        // The item goes straight to the screen's handler, as the dialog would deliver it.
        this.screen.onContextItemSelected(menu.get(group));
    }

    private void assertCached()
    {
        assertTrue(this.cache().isCached(this.url));
        assertEquals(SIZE, this.file().length());
        // A cached track is not offered for download or streaming, and can be deleted.
        final TreeMap<Integer, MenuItem> menu = this.menu();
        // Groups 11, 12 and 14 must be absent and group 19 present.
        assertFalse(menu.keySet().toString(), menu.containsKey(11) || menu.containsKey(12) || menu.containsKey(14));
        assertTrue(menu.keySet().toString(), menu.containsKey(19));
    }

    @Test
    public void downloadWritesTheFileAndTheCachedTrackPlaysFromIt() throws Exception
    {
        // Group 12 downloads only; group 15 then plays from the cached file, not as a stream.
        this.select(12);
        this.host.run();
        this.assertCached();

        this.select(15);
        this.host.run();
        assertTrue(this.player().isPlaying());
        assertEquals(this.url, this.player().getCurrentItem().uri);
        assertFalse(this.player().isStreaming());
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItIsDownloaded() throws Exception
    {
        // Group 11 downloads and then starts playing once the file is written.
        this.select(11);
        this.host.run();
        this.assertCached();
        assertTrue(this.player().isPlaying());
        assertEquals(this.url, this.player().getCurrentItem().uri);
        assertFalse(this.player().isStreaming());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception
    {
        // Set before the request, so the server sends slowly and releases the latch after the
        // first part.
        this.slow = new CountDownLatch(1);
        this.select(12);
        // The system starts the downloader, which runs on its own thread while the person opens the menu again.
        final Intent download = shadowOf(this.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        this.host.service(FileDownloader.class).onStartCommand(download, 0, 1);
        // Waits up to five seconds for the first 8192 bytes, so the cancel arrives mid-download.
        assertTrue(this.slow.await(5, TimeUnit.SECONDS));

        // Group 13 cancels; running the host delivers it while the download is still sending.
        this.select(13);
        this.host.run();
        assertEquals(CacheItem.CacheState.CANCELLED, this.cache().getItem(this.url).state);
        assertFalse(this.cache().isCached(this.url));
        assertFalse(this.file().exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception
    {
        this.select(12);
        this.host.run();
        final File file = this.file();
        assertTrue(file.exists());

        // Group 19 deletes the file, and the menu offers group 12 again.
        this.select(19);
        this.host.run();
        assertFalse(file.exists());
        assertFalse(this.cache().isCached(this.url));
        assertTrue(this.menu().containsKey(12));
    }

    @Test
    public void playPauseStopAndRestartActOnThePlayer() throws Exception
    {
        // Group 14 streams; with DURATION at 30000 ms the track is still playing after the clock
        // moves on 5 seconds.
        this.select(14);
        this.host.run();
        assertTrue(this.player().isPlaying());
        assertTrue(this.player().isStreaming());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(this.player().getPosition() >= 5000);

        // Group 18 restarts from near 0, 16 pauses and 17 stops.
        this.select(18);
        this.host.run();
        assertTrue(this.player().isPlaying());
        assertTrue(this.player().getPosition() < 1000);

        this.select(16);
        this.host.run();
        assertTrue(this.player().isPaused());

        this.select(17);
        this.host.run();
        assertTrue(this.player().isStopped());
    }

    @Test
    public void cacheIndexIsReadBackWhenTheAppStartsAgain() throws Exception
    {
        this.select(12);
        this.host.run();
        final File file = this.file();
        // A new Host and an empty in-memory index, so the cached state must come from the index on
        // disk.
        this.start();
        this.assertCached();

        // The index read back is checked against the files: one removed while the app was closed is not cached.
        assertTrue(file.delete());
        this.start();
        assertFalse(this.cache().isCached(this.url));
        assertTrue(this.menu().containsKey(12));
    }

    @Test
    public void refusedDownloadEndsInErrorWithNoFile() throws Exception
    {
        // Example: "404 audio/mpeg" gives status 404 and type "audio/mpeg"; "200 text/html;
        // charset=utf-8" gives 200 and everything after the fourth character as the type.
        for (final String refusal : new String[] { "404 audio/mpeg", "200 text/html; charset=utf-8" }) {
            this.status = Integer.parseInt(refusal.substring(0, 3));
            this.type = refusal.substring(4);
            this.select(12);
            this.host.run();
            // The refusal text is the assertion message, so a failure names its case.
            assertEquals(refusal, CacheItem.CacheState.ERROR, this.cache().getItem(this.url).state);
            assertFalse(refusal, this.cache().isCached(this.url));
            assertFalse(refusal, this.file().exists());
        }
    }
}
