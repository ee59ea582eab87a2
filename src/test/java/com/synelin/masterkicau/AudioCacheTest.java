/*
 * Runs AudioCacheService end to end under Robolectric against a local HTTP server. Service starts
 * that the code asks for are not run automatically. Each test pulls the queued intent with
 * started, runs FileDownloader, AudioCacheSaver or AudioCacheLoader by hand, then idles the main
 * looper so work posted back to the main thread takes effect. Each test gets a fresh server and a
 * service switched to audio_cache.dat.
 */
package com.synelin.masterkicau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  private HttpServer server;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;
  private volatile String accept;

  @Before public void setUp() throws Exception {
    // Downloads need mounted external storage; one test switches it to unmounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Port 0 lets the system pick a free port; serve builds its URLs from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.start();
    AudioCacheService.putCacheMap("audio_cache.dat", null);
    controller = Robolectric.buildService(AudioCacheService.class).create();
    service = controller.get();
    service.switchFile("audio_cache.dat");
    // Drops the starts made during setup, so started only sees starts caused by the test itself.
    shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
  }

  @After public void tearDown() {
    server.stop(0);
  }

  /**
   * Registers a handler for path that always answers with code, Content-Type and body, and records
   * the Accept header the client sent; returns the full URL.
   */
  private String serve(final String path, final int code, final String type, final byte[] body) {
    server.createContext(path, exchange -> {
      // accept is volatile because the handler runs on a server thread and the test reads the
      // value afterwards.
      accept = exchange.getRequestHeaders().getFirst("Accept");
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(code, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** The next start of cls that the code under test asked for. */
  private static Intent started(final Class<?> cls) {
    Intent intent;

    // Each call consumes queued starts, skipping those of other classes, so a start taken by an
    // earlier call cannot be found again.
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      if (cls.getName().equals(intent.getComponent().getClassName())) {
        return intent;
      }
    }

    throw new AssertionError(cls.getSimpleName() + " was not started");
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void runDownloader(final Intent intent) {
    // onHandleIntent runs on the test thread, so the download has finished when this returns.
    Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(intent);
    idle();
  }

  @Test public void downloadWritesFileAndMarksItCached() {
    // 20000 zero bytes, checked later against the file's length.
    final String url = serve("/a.mp3", 200, "audio/mpeg", new byte[20000]);
    assertTrue(service.downloadSimple(url));
    runDownloader(started(FileDownloader.class));
    // The downloader must ask for audio in its Accept header.
    assertEquals("audio/*", accept);
    assertTrue(service.isCached(url));
    assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
    assertEquals(20000, new File(service.getFilePath(url)).length());
  }

  @Test public void errorStatusOrHtmlEndsInErrorWithNoFile() {
    // Two kinds of failure: a 404, and a 200 whose Content-Type is HTML.
    final String missing = serve("/missing.mp3", 404, "audio/mpeg", "gone".getBytes());
    final String page = serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());

    for (final String url : new String[] {missing, page}) {
      service.downloadSimple(url);
      runDownloader(started(FileDownloader.class));
      // The url is the assertion message, so a failure names the case that broke.
      assertEquals(url, CacheItem.CacheState.ERROR, service.getItem(url).state);
      assertFalse(url, service.isCached(url));
      assertFalse(url, new File(service.getFilePath(url)).exists());
    }
  }

  @Test public void cancelStopsTheRunningDownload() throws Exception {
    final CountDownLatch firstChunkSent = new CountDownLatch(1);
    final CountDownLatch gate = new CountDownLatch(1);
    // Declares 100000 bytes, sends 8192, then holds back the rest until the gate opens or 5
    // seconds pass, which leaves the download mid-stream.
    server.createContext("/slow.mp3", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      exchange.sendResponseHeaders(200, 100000);
      final OutputStream body = exchange.getResponseBody();
      body.write(new byte[8192]);
      body.flush();
      firstChunkSent.countDown();

      try {
        gate.await(5, TimeUnit.SECONDS);
        body.write(new byte[100000 - 8192]);
      } catch (final Exception exception) {
        // The client went away.
      }

      exchange.close();
    });
    final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
    service.downloadSimple(url);
    final Intent download = started(FileDownloader.class);
    final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
    // Runs on its own thread so the test can cancel while the read is blocked.
    final Thread thread = new Thread(() -> downloader.onHandleIntent(download));
    thread.start();
    assertTrue(firstChunkSent.await(5, TimeUnit.SECONDS));

    // Cancelling queues another FileDownloader start, which is delivered to the running instance
    // through onStartCommand while its download is still in progress.
    service.cancelDownload(url);
    downloader.onStartCommand(started(FileDownloader.class), 0, 2);
    // Opening the gate lets the server finish, so no thread is left blocked; join waits at most 10
    // seconds.
    gate.countDown();
    thread.join(10000);
    idle();

    assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
    assertFalse(new File(service.getFilePath(url)).exists());
  }

  @Test public void deleteRemovesTheFile() throws Exception {
    final String url = serve("/b.mp3", 200, "audio/mpeg", new byte[100]);
    service.downloadSimple(url);
    runDownloader(started(FileDownloader.class));
    final String path = service.getFilePath(url);
    assertTrue(new File(path).exists());

    assertTrue(service.deleteFile(url));

    // Deletion completes asynchronously, so this polls up to 500 × 10 ms = 5 s, idling the looper
    // each round.
    for (int i = 0; i < 500 && service.isCached(url); i++) {
      Thread.sleep(10);
      idle();
    }

    assertFalse(service.isCached(url));
    assertFalse(new File(path).exists());
    // After deletion the entry stays tracked but goes back to READY.
    assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
  }

  @Test public void downloadThatStartsNothingLeavesNoNotification() {
    final String url = serve("/d.mp3", 200, "audio/mpeg", new byte[100]);
    service.downloadSimple(url);
    runDownloader(started(FileDownloader.class));

    // The track is already downloaded: the call returns true without starting foreground work.
    assertTrue(service.downloadSimple(url));
    assertTrue(shadowOf(service).isForegroundStopped());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    // With storage unmounted the call fails early and also leaves no foreground notification.
    assertFalse(service.downloadSimple("http://example.invalid/e.mp3"));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test public void indexIsSavedAndReloaded() {
    service.setStatus("http://example.invalid/c.mp3", CacheItem.CacheState.QUEUED);
    service.setProgress("http://example.invalid/c.mp3", 42);
    // SAVE_CACHE makes the service queue an AudioCacheSaver start, which is run by hand on the
    // next line.
    service.onStartCommand(new Intent("com.synelin.masterkicau.AudioCache.action.SAVE_CACHE"), 0, 1);
    Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(started(AudioCacheSaver.class));
    idle();
    controller.destroy();
    // Putting the null map again after destroy means the reloaded service starts empty, as the
    // isTracked check confirms, so the entry can only come back from the saved file.
    AudioCacheService.putCacheMap("audio_cache.dat", null);

    final AudioCacheService reloaded = Robolectric.buildService(AudioCacheService.class).create().get();
    reloaded.switchFile("audio_cache.dat");
    assertFalse(reloaded.isTracked("http://example.invalid/c.mp3"));
    // The saved state and progress reappear only after the loader has run.
    Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(started(AudioCacheLoader.class));
    idle();

    final CacheItem item = reloaded.getItem("http://example.invalid/c.mp3");
    assertEquals(CacheItem.CacheState.QUEUED, item.state);
    assertEquals(42, item.progress);
  }

  @Test public void changeMadeDuringASaveIsSavedNext() throws Exception {
    service.setStatus("http://example.invalid/g.mp3", CacheItem.CacheState.QUEUED);
    service.onStartCommand(new Intent("com.synelin.masterkicau.AudioCache.action.SAVE_CACHE"), 0, 1);
    final Intent save = started(AudioCacheSaver.class);
    // A short pause so the next change comes later than the save request.
    Thread.sleep(5);
    // Changed after the save was requested but before the saver runs.
    service.setStatus("http://example.invalid/g.mp3", CacheItem.CacheState.DOWNLOADING);
    Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(save);
    idle();

    // Even with ONLY_IF_CHANGED a saver must start, otherwise started throws: the later change
    // still counts as unsaved.
    service.onStartCommand(new Intent("com.synelin.masterkicau.AudioCache.action.SAVE_CACHE")
      .putExtra("com.synelin.masterkicau.extra.ONLY_IF_CHANGED", true), 0, 2);
    started(AudioCacheSaver.class);
  }

  @Test public void firstSwitchKeepsEntriesMadeBeforeIt() {
    AudioCacheService.putCacheMap("first.dat", null);
    final AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
    // An entry made before any file is chosen.
    fresh.setStatus("http://example.invalid/h.mp3", CacheItem.CacheState.QUEUED);
    // The first switch must keep the entries already in memory rather than replace them.
    fresh.switchFile("first.dat");
    assertTrue(fresh.isTracked("http://example.invalid/h.mp3"));
  }
}
