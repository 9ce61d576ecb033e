/*
 * Each test starts AudioCacheService through Host, switches it to a cache file and drives it with
 * service calls or action intents, then waits on the broadcasts it collected. setUp serves the
 * same 150000-byte body for every path from a local HttpServer, counting requests per path and
 * keeping the last Accept header. Paths under /page are labelled text/html and all others
 * audio/mpeg; paths under /slow stop after the first half until release is counted down. tearDown
 * releases any blocked handler before stopping the server.
 */
package com.draderen.falloutboyofflinealbums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AudioCacheService as Android starts and binds it, with its loader, saver, updater and
 * downloader, against a local HTTP server that stands in for the tracks' server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String P = "com.example.falloutboyofflinealbums.";
	private static final String CACHE = P + "AudioCache.broadcast.";

	private Host host;
	private AudioCacheService service;
	private HttpServer server;
	private String base;
	private final byte[] song = new byte[150000];
	private final Map<String, Integer> requests = new ConcurrentHashMap<>();
	private volatile String accept;
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		service = host.service(AudioCacheService.class);
		// Byte i holds i mod 256, so a wrong order or a lost chunk fails the byte comparison.
		for (int i = 0; i < song.length; i++)
			song[i] = (byte) i;
		// Port 0 takes a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.merge(path, 1, Integer::sum);
			accept = exchange.getRequestHeaders().getFirst("Accept");
			exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
			// The declared length gives the downloader a known total, so half the body is 75000
			// bytes of progress.
			exchange.sendResponseHeaders(200, song.length);
			try (OutputStream body = exchange.getResponseBody())
			{
				body.write(song, 0, song.length / 2);
				body.flush();
				// Holds a /slow download in mid-body after its first 75000 bytes.
				if (path.startsWith("/slow"))
					release.await();
				body.write(song, song.length / 2, song.length - song.length / 2);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void tearDown()
	{
		release.countDown();
		server.stop(0);
	}

	private Intent command(String action)
	{
		// An explicit intent to AudioCacheService that carries one of its actions.
		return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
	}

	/** Makes the file current and waits until its loader has answered. */
	private void switchTo(String filename, List<Intent> errors)
	{
		// Counted first so only an answer after this switch ends the wait. A file not yet written
		// answers ERROR, which is why callers pass a list that collects ERROR.
		int before = errors.size();
		service.switchTo(filename);
		host.until(() -> errors.size() > before);
	}

	@Test
	public void downloadsATrackOnceAndSendsItsAutoplayIntent() throws Exception
	{
		List<Intent> events = host.listen(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE");
		switchTo("a.cache", host.listen(CACHE + "ERROR"));
		String uri = base + "/song.mp3";
		PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		// AUTOPLAY with its PendingIntent is expected to make the service fire that intent once
		// the file is stored.
		host.app.startService(command("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)
				.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
		host.until(() -> events.size() == 2);
		assertEquals(CACHE + "DOWNLOADING", events.get(0).getAction());
		assertEquals(CACHE + "DOWNLOADED", events.get(1).getAction());
		String path = events.get(1).getStringExtra(P + "extra.TO_PATH");
		// The file is expected to be named after the URI's last path segment, inside the map's
		// directory.
		assertEquals(new File(service.cacheMap.getDirectory(), "song.mp3").getPath(), path);
		assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
		assertEquals("audio/*", accept);
		assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

		// A repeat request is accepted but answered with ALREADY_IN_CACHE, and the server still
		// counts only one request.
		assertTrue(service.queueDownload(uri));
		host.until(() -> events.size() == 3);
		assertEquals(CACHE + "ALREADY_IN_CACHE", events.get(2).getAction());
		assertEquals(1, (int) requests.get("/song.mp3"));
	}

	@Test
	public void showsProgressAndCancelsRunningAndQueuedDownloads()
	{
		List<Intent> cancelled = host.listen(P + "FileDownloader.broadcast.CANCELLED");
		switchTo("a.cache", host.listen(CACHE + "ERROR"));
		String slow = base + "/slow.mp3";
		String queued = base + "/song.mp3";
		service.queueDownload(slow);
		service.queueDownload(queued);
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits until the slow download reports exactly half the body, which means it is blocked
		// on release.
		host.until(() -> {
			Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
			return progress != null && progress.extras.getInt(Notification.EXTRA_PROGRESS) == song.length / 2;
		});
		Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
		assertEquals("slow.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(song.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

		// Both downloads are cancelled while the first is stalled and the second is still queued.
		service.cancelDownload(slow);
		service.cancelDownload(queued);
		host.pump();
		// Released only after the cancels, so the stalled read returns and the downloader sees the
		// cancel before it writes more.
		release.countDown();
		host.until(() -> cancelled.size() == 2);
		host.pump();
		assertEquals(CacheItem.Status.CANCELLED, service.getItem(slow).status);
		assertEquals(CacheItem.Status.CANCELLED, service.getItem(queued).status);
		assertFalse(new File(service.getCachePath(slow)).exists());
		assertFalse(new File(service.getCachePath(slow) + ".part").exists());
		// The queued download was cancelled before it ever connected.
		assertNull(requests.get("/song.mp3"));
	}

	@Test
	public void refusesAPageAndDownloadsNothingWithoutNetwork()
	{
		List<Intent> errors = host.listen(CACHE + "ERROR");
		switchTo("a.cache", errors);
		String page = base + "/page.mp3";
		assertTrue(service.queueDownload(page));
		// Two errors: the one from the switch, then the refused page.
		host.until(() -> errors.size() == 2);
		assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
		assertFalse(service.isCached(page));
		assertFalse(new File(service.getCachePath(page)).exists());
		host.pump();

		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the service refuses the download and starts no downloader.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(service.queueDownload(base + "/song.mp3"));
		assertNull(shadowOf(host.app).peekNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void savesAndLoadsItsMap() throws Exception
	{
		List<Intent> events = host.listen(CACHE + "SAVED", CACHE + "LOADED", CACHE + "ERROR");
		// A cache file that does not exist answers ERROR.
		host.app.startService(command("LOAD_CACHE").putExtra(P + "extra.FILENAME", "missing.cache"));
		host.until(() -> events.size() == 1);
		assertEquals(CACHE + "ERROR", events.get(0).getAction());

		switchTo("a.cache", events);
		String uri = "http://host/u.mp3";
		service.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
		service.setItemFlag(uri, true);
		host.app.startService(command("SAVE_CACHE"));
		host.until(() -> events.size() == 3);
		assertEquals(CACHE + "SAVED", events.get(2).getAction());
		// Loaded straight from disk to show that the save wrote the flag.
		assertTrue(AudioCacheMap.load(host.app, "a.cache", new AtomicBoolean()).isCached(uri));

		// Nothing changed since: no saver is started.
		service.onStartCommand(command("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
		// ONLY_IF_CHANGED with no change since the save starts no saver.
		assertNull(shadowOf(host.app).peekNextStartedService());

		// A change made after the saver has written, before its answer arrives, stays unsaved.
		service.setItemStatus(uri, CacheItem.Status.READY);
		service.onStartCommand(command("SAVE_CACHE"), 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		// Runs the saver by hand on the intent the service started, so the test controls when its
		// answer is delivered.
		host.service(AudioCacheSaver.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 3);
		// Spins for up to about ten seconds until the main looper has pending work, which is the
		// saver's answer. The status is then changed back before that answer is handled.
		for (int i = 0; i < 10000 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(1);
		Thread.sleep(2);
		service.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
		host.until(() -> events.size() == 4);
		service.onStartCommand(command("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 4);
		// The change made in that window still counts as unsaved, so a saver is started.
		assertNotNull(shadowOf(host.app).getNextStartedService());

		service.cacheMap.setCached(uri, false);
		// Drops the registered map for a.cache so LOAD_CACHE reads the file. The DOWNLOADED status
		// then comes from disk, not from memory.
		AudioCacheService.setCache("a.cache", null);
		host.app.startService(command("LOAD_CACHE"));
		host.until(() -> events.size() == 5);
		assertEquals(CACHE + "LOADED", events.get(4).getAction());
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
	}

	@Test
	public void switchingSavesTheFileAndTheUpdaterRecordsItsDownloads() throws Exception
	{
		List<Intent> errors = host.listen(CACHE + "ERROR");
		List<Intent> updated = host.listen(P + "AudioCacheUpdater.broadcast.SAVED");
		switchTo("a.cache", errors);
		String uri = base + "/song.mp3";
		service.queueDownload(uri);
		switchTo("b.cache", errors);
		// The switch happens while a download is queued. The updater records that download into
		// a.cache, not b.cache.
		host.until(() -> updated.size() == 1);
		assertFalse(service.isCached(uri));
		assertTrue(AudioCacheMap.load(host.app, "a.cache", new AtomicBoolean()).isCached(uri));

		service.switchTo("a.cache");
		// Checked right after the call, without waiting for any broadcast.
		assertTrue(service.isCached(uri));
		assertTrue(new File(service.getCachePath(uri)).exists());
	}

	@Test
	public void mergesAnOldFileOnce()
	{
		List<Intent> events = host.listen(CACHE + "LOADED", CACHE + "ERROR");
		// What the service held before its first file is kept in it.
		String early = "http://host/early.mp3";
		// Set before any file is current, and expected to survive the first switch.
		service.setItemFlag(early, true);
		switchTo("old.cache", events);
		assertTrue(service.isCached(early));
		String uri = "http://host/v.mp3";
		service.setItemFlag(uri, true);
		service.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
		switchTo("new.cache", events);
		File old = host.app.getFileStreamPath("old.cache");
		host.until(old::exists);

		service.mergeCache("old.cache");
		// Waits for the merge's LOADED answer and for the old file to be removed.
		host.until(() -> events.get(events.size() - 1).getAction().equals(CACHE + "LOADED") && !old.exists());
		assertTrue(service.isCached(uri));
		assertNull(AudioCacheService.getCache("old.cache"));
		// A second merge of a name already merged starts no service.
		service.mergeCache("old.cache");
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	@Test
	public void deletesAStoredTrackAndAnswersFromTheMap() throws Exception
	{
		List<Intent> events = host.listen(CACHE + "STATUS_CHANGE", CACHE + "DELETED");
		service.switchTo("a.cache");
		String uri = "http://host/t.mp3";
		File stored = new File(service.cacheMap.getDirectory(), "t.mp3");
		stored.getParentFile().mkdirs();
		new FileOutputStream(stored).close();
		service.cacheMap.setFilename(uri, "t.mp3");
		service.setItemFlag(uri, true);
		service.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
		// Setting the status broadcasts STATUS_CHANGE carrying the status's name.
		host.until(() -> events.size() == 1);
		assertEquals("DOWNLOADED", events.get(0).getStringExtra(P + "extra.STATUS"));
		assertTrue(service.isAvailable(uri));
		// isAvailable is false for a URI the map has never seen.
		assertFalse(service.isAvailable("http://host/other.mp3"));
		assertEquals(stored.getPath(), service.getCachePath(uri));
		assertEquals("t.mp3", service.getItem(uri).filename);

		// A stored track is deleted offline as well.
		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// Deleting works offline and is expected to end with DELETED as the third collected event.
		assertTrue(service.deleteCached(uri));
		host.until(() -> events.size() == 3);
		assertEquals(CACHE + "DELETED", events.get(2).getAction());
		assertFalse(stored.exists());
		assertFalse(service.isCached(uri));
	}
}
