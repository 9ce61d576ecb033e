/*
 * Tests each playlist manager as a started service, with Host delivering the intents the test
 * starts and running the main looper. The constructor finds the manager class from the screen
 * name, reads its action prefix by reflection and starts listening for its five broadcasts before
 * any request goes out. The single test runs these requests in order: a missing file, an empty
 * name, a file that is not a playlist, an expand-and-save, a fresh load, a stale load and a
 * cancel. Each step relies on the file and static state left by the steps before it.
 */
package com.draderen.falloutboyofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * Each of the six playlist managers, through the intents it handles as a started service.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Each row holds a screen name, the static status query of that manager and the suffix of its
	 * static get/set playlist accessors; "{0}" labels each run by its screen.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> managers()
	{
		return Arrays.asList(new Object[][] {
				{ "Audio471013", "readStatus", "CurrentPlaylist" },
				{ "Audio472452", "readStatus", "LoadedPlaylist" },
				{ "Audio472455", "readStatus", "LastLoadedPlaylist" },
				{ "Audio472457", "getStatus", "CurrentPlaylist" },
				{ "Audio472459", "readStatus", "CurrentPlaylist" },
				{ "Audio472461", "loadStatus", "CurrentPlaylist" } });
	}

	private final String screen;
	private final String statusQuery;
	private final String playlistAccessor;
	private final Class<?> manager;
	/**
	 * A new Host per run resets the static cache and broadcast state, so the six runs do not see
	 * each other's receivers.
	 */
	private final Host host = new Host();
	private final String prefix;
	private final String extra;
	private final List<Intent> broadcasts;

	public PlaylistManagerTest(String screen, String statusQuery, String playlistAccessor) throws Exception
	{
		this.screen = screen;
		this.statusQuery = statusQuery;
		this.playlistAccessor = playlistAccessor;
		manager = Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
		prefix = (String) call("getActionPrefix");
		// Every occurrence of the screen segment is dropped, so a prefix of a.Audio471013. would
		// give extras named a.extra.
		extra = prefix.replace(screen + ".", "") + "extra.";
		// Registered before any request, so no answer can arrive unheard; the list grows as
		// broadcasts arrive.
		broadcasts = host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
				prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
	}

	/**
	 * Picks the first declared method with that name, whatever its parameters, and calls it with
	 * no receiver, so it must be static and the arguments must fit it.
	 */
	private Object call(String name, Object... args) throws Exception
	{
		for (java.lang.reflect.Method method : manager.getDeclaredMethods())
			if (method.getName().equals(name))
				return method.invoke(null, args);
		throw new NoSuchMethodException(name);
	}

	private Intent request(String action, String filename)
	{
		// The explicit component is what Host uses to choose the service that gets the intent.
		return new Intent(prefix + "action." + action).setComponent(new ComponentName(host.app, manager))
				.putExtra(extra + "FILENAME", filename);
	}

	/** Starts the request and answers the broadcast it ends with, checking its action and status. */
	private Intent send(Intent request, String broadcast, String status)
	{
		// Only broadcasts after this count belong to this request, and the answer checked is the
		// first of them.
		int before = broadcasts.size();
		host.app.startService(request);
		host.until(() -> broadcasts.size() > before);
		Intent answer = broadcasts.get(before);
		assertEquals(prefix + "broadcast." + broadcast, answer.getAction());
		if (status != null)
			assertEquals(status, answer.getStringExtra(extra + "STATUS"));
		return answer;
	}

	@Test
	public void loadsExpandsSavesAndCancels() throws Exception
	{
		send(request("LOAD", "album.xml"), "PLAYLIST_NOT_LOADED", "NOT_FOUND");
		// An empty name ends in ERROR, not PLAYLIST_NOT_LOADED.
		send(request("LOAD", ""), "ERROR", "ERROR_LOADING");
		try (FileOutputStream out = host.app.openFileOutput("album.xml", 0))
		{
			out.write("<html/>".getBytes("UTF-8"));
		}
		send(request("LOAD", "album.xml"), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");

		Playlist current = new Playlist("album-id", "Album");
		current.author = "Someone";
		// Every manager is fed the Audio471013 arrays below, so the three expected tracks come
		// from them.
		call("set" + playlistAccessor, current);
		Intent expand = request("EXPAND", "album.xml").putExtra(extra + "SAVE_AFTER_EXPANDING", true)
				.putExtra(extra + "FILES_RES_ID", R.array.Audio471013_files)
				.putExtra(extra + "TITLES_RES_ID", R.array.Audio471013_titles)
				.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio471013_descriptions)
				.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio471013_track_types);
		send(expand, "PLAYLIST_EXPANDED", null);
		// Three answers came before this step and EXPANDED is the fourth, so SAVED arrives as the
		// fifth, at index 4.
		host.until(() -> broadcasts.size() == 5);
		assertEquals(prefix + "broadcast.PLAYLIST_SAVED", broadcasts.get(4).getAction());
		Field handedOn = AudioService.class.getDeclaredField("playlist");
		handedOn.setAccessible(true);
		assertEquals(3, ((Playlist) handedOn.get(null)).tracks.size());

		// Cleared so the next load has to read the file that the expand just saved.
		call("set" + playlistAccessor, (Playlist) null);
		Intent loaded = send(request("LOAD", "album.xml").putExtra(extra + "MAX_AGE_MILLISECS", 0L), "PLAYLIST_LOADED", null);
		assertEquals("album-id", loaded.getStringExtra(extra + "PLAYLIST_ID"));
		Playlist playlist = (Playlist) call("get" + playlistAccessor);
		assertEquals("Someone", playlist.author);
		assertEquals(3, playlist.tracks.size());
		assertEquals("Track 2", playlist.tracks.get(1).title);
		assertEquals("http://localhost:8080/471013-2.mp3", playlist.tracks.get(1).path);
		assertEquals(PlaylistStatus.FRESH, call(statusQuery, host.app));

		// The sleep makes the saved file more than 1 ms old, so a max age of 1 ms reports STALE.
		Thread.sleep(5);
		send(request("LOAD", "album.xml").putExtra(extra + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED", "STALE");

		// No answer is awaited here; Host hands over started intents in order, so this CANCEL
		// reaches the manager before the LOAD below, which then reports CANCELLED_LOADING.
		host.app.startService(request("CANCEL", null));
		send(request("LOAD", "album.xml"), "ERROR", "CANCELLED_LOADING");
		assertEquals(PlaylistStatus.CANCELLED_LOADING, call(statusQuery, host.app));
	}
}
