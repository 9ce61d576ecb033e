/*
 * Tests the playlist expander and loader directly, without any service. The expander adds tracks
 * built from matching arrays to a copy of its tracks. Arrays of unequal length, or a cancel before
 * expanding, make build return null. The loader must keep every field through a save and a load.
 * Bad content marks it failed, a missing file throws, and a cancelled save leaves no file.
 */
package com.draderen.falloutboyofflinealbums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules of the playlist loader and expander that all six managers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * One-element and two-element arrays, mixed to give arrays of unequal length.
	 */
	private final String[] one = { "a" };
	private final String[] two = { "a", "b" };

	@Test
	public void expanderAppendsTracksOrRefusesArraysThatDoNotMatch()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
		List<AudioItem> given = new ArrayList<>();
		given.add(new AudioItem("Old", "old.mp3", "", "audio/mpeg"));
		expander.tracks = given;
		expander.genre = "Rock";
		// One old track plus two new ones gives three; the new third track takes its title from
		// the second array and its path from the first.
		Playlist built = expander.expand(two, new String[] { "A", "B" }, two, two).build();
		assertEquals(3, built.tracks.size());
		assertEquals("B", built.tracks.get(2).title);
		assertEquals("b", built.tracks.get(2).path);
		assertEquals("Rock", built.genre);
		// The list handed in still holds one track, so expand added to a copy.
		assertEquals(1, given.size());

		// Titles of length 1 against files of length 2 give null.
		assertNull(new Playlist.PlaylistExpander("id", "Title").expand(two, one, two, two).build());
		Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "Title");
		cancelled.cancel();
		assertNull(cancelled.expand(one, one, one, one).build());
		assertTrue(cancelled.isCancelled());
	}

	@Test
	public void loaderKeepsEveryFieldAndRejectsFilesThatHoldNoPlaylist() throws IOException
	{
		Playlist playlist = new Playlist("id", "Title");
		// Ten metadata strings, which metadata() must return in the same order after the round
		// trip.
		String[] metadata = { "author", "description", "image", "homepage", "genre", "1999", "copyright",
				"2", "yesterday", "path" };
		playlist.setMetadata(metadata);
		// An ampersand, quotes and angle brackets check that they are escaped on save and read
		// back unchanged.
		playlist.tracks.add(new AudioItem("T & \"Q\"", "http://host/t.mp3", "<d>", "audio/mpeg"));
		// Taken before the save, so the loaded timestamp must be at least this value.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(playlist).save(context, "p.xml");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "p.xml");
		Playlist loaded = loader.getPlaylist(context);
		assertTrue(loader.timestamp >= before);
		assertEquals("Title", loaded.title);
		assertArrayEquals(metadata, loaded.metadata());
		assertEquals("T & \"Q\"", loaded.tracks.get(0).title);
		assertEquals("<d>", loaded.tracks.get(0).description);

		// The contents are not XML, XML with another root, and an empty file; each load returns
		// without throwing but marks the loader failed.
		for (String content : new String[] { "not xml", "<other/>", "" })
		{
			FileOutputStream out = context.openFileOutput("bad.xml", Context.MODE_PRIVATE);
			out.write(content.getBytes("UTF-8"));
			out.close();
			Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
			bad.load(context, "bad.xml");
			assertTrue(content, bad.hasFailed());
		}
		try
		{
			// A missing file throws instead of marking the loader failed.
			new Playlist.PlaylistLoader().load(context, "none.xml");
			fail();
		}
		catch (FileNotFoundException expected)
		{
		}

		Playlist.PlaylistLoader stopped = new Playlist.PlaylistLoader(playlist);
		// Setting the state directly makes the loader cancelled before the save starts.
		stopped.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		try
		{
			stopped.save(context, "stopped.xml");
			fail();
		}
		catch (IOException expected)
		{
			// The failed save must leave no partial file behind.
			assertFalse(context.getFileStreamPath("stopped.xml").exists());
		}
	}
}
