/*
 * Exercises the metadata tasks under Robolectric, each started with execute and then waited on
 * through finish. The first test registers shadow retriever tags for one file descriptor range and
 * checks that the asset task reads them while the path-based task finds none. The second starts a
 * local HTTP server and checks the parsed fields of a status page, then the error report and empty
 * result that follow when the page is missing.
 */
package com.synelin.masterkicau;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Kept in a field so stopServer shuts it down even when an assertion fails partway through.
     */
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread changes it
     * between runs.
     */
    private volatile String page;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The timed get throws TimeoutException after 20 seconds. Idling the main looper afterwards
     * runs anything queued there, so listener calls delivered through it have happened before the
     * assertions.
     */
    private static void finish(MetadataTask<?> task) throws Exception {
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tagTasksReadRetrieverTagsOrGiveNull() throws Exception {
        final File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            // The 64 zero bytes only give the descriptor a real length. The shadow retriever
            // serves registered tags, not the file's content.
            out.write(new byte[64]);
        }
        final AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // Same descriptor, offset 0 and length 64 as afd. The shadow returns tags only for a
        // source equal to a registered one.
        final DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Kicau");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Murai");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        final List<TrackInfo> results = new ArrayList<>();

        AssetMetadataTask assetTask = new AssetMetadataTask(results::add);
        assetTask.execute(afd);
        finish(assetTask);
        FileTrackInfoTask fileTask = new FileTrackInfoTask(results::add);
        // A plain path is a different data source with nothing registered, which is why the second
        // result is null.
        fileTask.execute(file.getPath());
        finish(fileTask);

        assertEquals(2, results.size());
        assertEquals("Kicau", results.get(0).title);
        assertEquals("Murai", results.get(0).artist);
        // No album tag was registered, so the task reports null rather than an empty string.
        assertNull(results.get(0).album);
        assertEquals("2019", results.get(0).year);
        assertNull(results.get(1));
    }

    @Test
    public void remoteTaskParsesStatusPageAndReportsHttpErrors() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 leaves the queue length at its
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = page;
            // A SHOUTcast server answers a non-browser agent with the stream, not the page.
            boolean ok = body != null && "/7.html".equals(exchange.getRequestURI().getPath())
                    && exchange.getRequestHeaders().getFirst("User-Agent").contains("Mozilla");
            byte[] bytes = (ok ? body : "").getBytes("UTF-8");
            // With a length of -1, HttpServer sends no body. That applies both to the 404 and to
            // an empty page.
            exchange.sendResponseHeaders(ok ? 200 : 404, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The request reaches the handler only at /7.html with a Mozilla agent, so a 200 here
        // shows the task derived that path from this stream URL.
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        final List<Object> calls = new ArrayList<>();
        final RemoteMetadataTask.StreamInfoListener listener = new RemoteMetadataTask.StreamInfoListener() {
            @Override
            public void onLoaded(ShoutcastInfo info) {
                calls.add(info);
            }

            @Override
            public void onError(String errorUrl, int code) {
                calls.add(errorUrl + " " + code);
            }
        };

        // The six leading numbers map in order to current, online, peak, max, unique and bitrate,
        // and everything after the sixth comma stays in the title, commas included.
        page = "<html><body>3,1,9,100,7,128,Song, Part 1</body></html>";
        RemoteMetadataTask task = new RemoteMetadataTask(listener);
        task.execute(url);
        finish(task);
        assertEquals(1, calls.size());
        ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(9, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(7, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Song, Part 1", info.getTitle());

        calls.clear();
        // A null page makes the handler answer 404 with no body.
        page = null;
        task = new RemoteMetadataTask(listener);
        task.execute(url);
        finish(task);
        assertEquals(2, calls.size());
        // The error names the stream URL the task was given, not the status page. onLoaded is
        // still called afterwards, with the shared empty instance.
        assertEquals(url + " -3", calls.get(0));
        assertSame(ShoutcastInfo.empty(), calls.get(1));
    }
}
