/*
 * Runs each test once for each album activity class, building the activity with Robolectric and
 * waiting with host.until on results the test can observe. The first test checks both ways a
 * screen fills its list: the first open builds the playlist from its arrays and saves it as
 * "<class name>.xml", and a later open loads that file. The second test puts tracks straight into
 * the bound service's cache map. It then drives the track dialog's Play button, its neutral button
 * that removes the stored track and its Download button, and finally taps a track whose tags
 * cannot be read.
 */
package com.draderen.falloutboyofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Each of the six album screens, opened as Android opens an activity.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest
{
	/**
	 * Each run is named after its screen class.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> screens()
	{
		return Arrays.asList(new Object[][] { { Audio471013.class }, { Audio472452.class }, { Audio472455.class },
				{ Audio472457.class }, { Audio472459.class }, { Audio472461.class } });
	}

	private final Class<? extends AlbumActivity> screen;
	private final Host host = new Host();

	public AlbumScreenTest(Class<? extends AlbumActivity> screen)
	{
		this.screen = screen;
	}

	/** The screen's playlist broadcasts since it was last opened. */
	private List<Intent> broadcasts;

	/** Opens the screen and waits until it lists its three tracks. */
	private AlbumActivity open()
	{
		ActivityController<? extends AlbumActivity> controller = Robolectric.buildActivity(screen);
		// Broadcast names come from the screen's own prefix. Listening starts before setup so the
		// first playlist broadcast is not missed.
		String prefix = controller.get().actionPrefix() + "broadcast.";
		// Each open gets a fresh list, so index 0 is the first broadcast of that open.
		broadcasts = host.listen(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_EXPANDED");
		controller.setup();
		ListView list = controller.get().findViewById(R.id.tracks);
		// Each album is expected to list three tracks.
		host.until(() -> list.getAdapter() != null && list.getCount() == 3);
		return controller.get();
	}

	@Test
	public void listsItsAlbumFromItsArraysThenFromItsSavedPlaylist()
	{
		AlbumActivity activity = open();
		assertTrue(broadcasts.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
		ListView list = activity.findViewById(R.id.tracks);
		assertEquals("Track 3", list.getItemAtPosition(2));
		// Waits for the saved playlist, e.g. Audio471013.xml, because the second open must find it
		// in order to load instead of expand.
		host.until(() -> activity.getFileStreamPath(screen.getSimpleName() + ".xml").exists());
		AudioCacheService service = host.service(AudioCacheService.class);
		assertSame(service, activity.audioCache);
		// The service's map is the one registered under the screen's class name plus ".cache".
		assertSame(service.cacheMap, AudioCacheService.getCache(screen.getSimpleName() + ".cache"));
		AspectRatioImageView cover = activity.findViewById(R.id.cover);
		assertTrue(cover.getWidth() > 0);
		// The cover is twice as wide as it is tall: a width of 480 gives a height of 240.
		assertEquals(cover.getWidth() / 2, cover.getHeight());

		open();
		assertTrue(broadcasts.get(0).getAction().endsWith("PLAYLIST_LOADED"));
	}

	private Dialog tap(AlbumActivity activity, int row)
	{
		ListView list = activity.findViewById(R.id.tracks);
		// Remembered so the wait ends only on a dialog this click opened.
		Dialog before = ShadowDialog.getLatestDialog();
		list.performItemClick(null, row, row);
		// Dialog 3, a ProgressDialog, is an AlertDialog too.
		host.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return ShadowDialog.getLatestDialog();
	}

	private static File store(AudioCacheService service, String uri, String name) throws Exception
	{
		// An empty file stands in for a finished download. It is placed in the map's directory,
		// its name is recorded and its cached flag is set, with no network involved.
		File file = new File(service.cacheMap.getDirectory(), name);
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		service.cacheMap.setFilename(uri, name);
		service.setItemFlag(uri, true);
		return file;
	}

	@Test
	public void showsATrackToPlayDownloadOrDelete() throws Exception
	{
		AlbumActivity activity = open();
		AudioCacheService service = activity.audioCache;
		String stored = activity.currentPlaylist().tracks.get(0).path;
		File file = store(service, stored, "stored.mp3");
		// The tags registered for this path are what the dialog is expected to show, joined by a
		// newline.
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");

		AlertDialog dialog = (AlertDialog) tap(activity, 0);
		assertEquals("Track 1", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Tag Artist\nTag Album"));
		Button play = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Play", play.getText().toString());
		play.performClick();
		host.pump();
		assertTrue(shadowOf(activity.soundPool).wasPathPlayed(file.getPath()));

		dialog = (AlertDialog) tap(activity, 0);
		// The neutral button removes the stored file and clears its cached state; the wait covers
		// the file disappearing.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		host.pump();
		host.until(() -> !file.exists());
		assertFalse(service.isCached(stored));

		String notStored = activity.currentPlaylist().tracks.get(1).path;
		dialog = (AlertDialog) tap(activity, 1);
		assertEquals("Track 2", shadowOf(dialog).getTitle().toString());
		// A track that is not stored shows no tags.
		assertEquals("", shadowOf(dialog).getMessage().toString());
		Button download = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Download", download.getText().toString());
		download.performClick();
		// Runs the click's posted work. peek leaves the started FileDownloader intent in place.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.Status.QUEUED, service.getItem(notStored).status);
		assertEquals(FileDownloader.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());

		File unreadable = store(service, activity.currentPlaylist().tracks.get(2).path, "unreadable.mp3");
		// Reading this file's tags throws, so tapping the track shows the unable_to_get_track_info
		// toast instead of a track dialog.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable.getPath()), new IllegalArgumentException());
		ListView list = activity.findViewById(R.id.tracks);
		list.performItemClick(null, 2, 2);
		host.until(() -> activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
		// Robolectric's removeDialog drops the dialog without dismissing it.
		assertNull(shadowOf(activity).getDialogById(3));
	}
}
