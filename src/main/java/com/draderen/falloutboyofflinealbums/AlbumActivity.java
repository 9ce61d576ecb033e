package com.draderen.falloutboyofflinealbums;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the six album screens do alike. A screen lists its album's tracks through its own playlist
 * manager (LOAD its saved playlist, else EXPAND the album's string arrays and save them), keeps
 * the album's stored tracks in AudioCacheService under its own cache file, and shows a tapped
 * track's info in dialog 2, from which the track is played, downloaded or deleted.
 */
abstract class AlbumActivity extends Activity implements ServiceConnection
{
	private final int titleRes;
	private final int filesRes;
	private final int titlesRes;
	private final int descriptionsRes;
	private final int trackTypesRes;

	private ListView trackList;
	private List<AudioItem> tracks = Collections.emptyList();
	AudioCacheService audioCache;
	/** Where the tapped track is stored, as its Selector found. */
	private ItemResult selected;
	private boolean trackStored;
	SoundPool soundPool;
	private int soundId;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED"))
				expandAlbum();
			else
				showTracks();
		}
	};

	AlbumActivity(int titleRes, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes)
	{
		this.titleRes = titleRes;
		this.filesRes = filesRes;
		this.titlesRes = titlesRes;
		this.descriptionsRes = descriptionsRes;
		this.trackTypesRes = trackTypesRes;
	}

	/** The screen's playlist manager's action prefix. */
	abstract String actionPrefix();

	/** The screen's playlist manager's LOAD intent for the file. */
	abstract Intent createLoadIntent(String filename);

	abstract Playlist currentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	/** The screen's helper that answers the Selector of a tapped track. */
	abstract Selector.ResultListener selectorListener(AudioItem item);

	/** Dialog 2's title, then its lines, from the screen's track fields. */
	abstract String[] trackInfo();

	/** The path of the track that the helpers last set. */
	abstract String trackUri();

	String playlistFilename()
	{
		return getClass().getSimpleName() + ".xml";
	}

	String cacheFilename()
	{
		return getClass().getSimpleName() + ".cache";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);
		setTitle(titleRes);
		trackList = findViewById(R.id.tracks);
		trackList.setOnItemClickListener((parent, view, position, id) -> {
			AudioItem item = tracks.get(position);
			new Selector(audioCache, item, selectorListener(item)).select();
		});
		IntentFilter filter = new IntentFilter();
		filter.addAction(actionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(createLoadIntent(playlistFilename()));
		bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(this);
		clearSoundPool();
		super.onDestroy();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		audioCache = ((LocalBinder<AudioCacheService>) binder).getService();
		audioCache.switchTo(cacheFilename());
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		audioCache = null;
	}

	/**
	 * Starts the album's playlist anew from its string arrays; the manager saves it, so that the
	 * next opening loads it.
	 */
	private void expandAlbum()
	{
		setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getString(titleRes)));
		Intent load = createLoadIntent(playlistFilename());
		// The managers' extras leave the screen's name out of the action prefix.
		String extra = actionPrefix().replace(getClass().getSimpleName() + ".", "") + "extra.";
		Intent expand = new Intent(actionPrefix() + "action.EXPAND").setComponent(load.getComponent());
		expand.putExtra(extra + "FILES_RES_ID", filesRes);
		expand.putExtra(extra + "TITLES_RES_ID", titlesRes);
		expand.putExtra(extra + "DESCRIPTIONS_RES_ID", descriptionsRes);
		expand.putExtra(extra + "TRACK_TYPES_RES_ID", trackTypesRes);
		expand.putExtra(extra + "FILENAME", playlistFilename());
		expand.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
		startService(expand);
	}

	private void showTracks()
	{
		Playlist playlist = currentPlaylist();
		tracks = playlist != null ? playlist.tracks : Collections.<AudioItem>emptyList();
		List<String> titles = new ArrayList<String>();
		for (AudioItem track : tracks)
			titles.add(track.title);
		trackList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	/**
	 * Shows dialog 3 while the tags of the stored track are read off the main thread, then runs
	 * found with them on the main thread; a track not stored runs notStored, a read that fails
	 * runs failed.
	 */
	void showTrackInfo(ItemResult result, MetadataCallback found, Runnable notStored, Runnable failed)
	{
		selected = result;
		showDialog(3);
		final String path = result.path;
		if (path == null)
		{
			notStored.run();
			return;
		}
		new Thread(() -> {
			try
			{
				TrackInfo info = TrackInfo.read(path);
				runOnUiThread(() -> found.onTrackInfo(info));
			}
			catch (RuntimeException e)
			{
				runOnUiThread(failed);
			}
		}).start();
	}

	void clearSoundPool()
	{
		if (soundPool != null)
		{
			soundPool.release();
			soundPool = null;
		}
		soundId = 0;
	}

	/** Loads the stored copy of the track whose path the helpers set into a new SoundPool. */
	void initSoundPool()
	{
		soundPool = new SoundPool.Builder().setMaxStreams(1).build();
		String uri = trackUri();
		if (audioCache != null && audioCache.isCached(uri))
			soundId = soundPool.load(audioCache.getCachePath(uri), 1);
	}

	/**
	 * Dialog 2 offers Play and Delete for a stored track, Download for one that is not; it is
	 * made anew with those buttons when next shown.
	 */
	void updateTrackOptions()
	{
		trackStored = selected != null && selected.path != null;
		removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 3)
		{
			ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			progress.setMessage(getString(R.string.reading_track_info));
			return progress;
		}
		if (id != 2)
			return super.onCreateDialog(id);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (trackStored)
		{
			builder.setPositiveButton(R.string.play, (dialog, which) -> {
				if (soundId != 0)
					soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
			});
			builder.setNeutralButton(R.string.delete, (dialog, which) -> audioCache.deleteCached(trackUri()));
		}
		else
		{
			builder.setPositiveButton(R.string.download, (dialog, which) -> audioCache.queueDownload(trackUri()));
		}
		builder.setNegativeButton(R.string.close, null);
		return builder.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		if (id != 2)
			return;
		String[] info = trackInfo();
		StringBuilder lines = new StringBuilder();
		for (int i = 1; i < info.length; i++)
		{
			if (info[i] != null && info[i].length() > 0)
				lines.append(lines.length() > 0 ? "\n" : "").append(info[i]);
		}
		dialog.setTitle(info[0]);
		((AlertDialog) dialog).setMessage(lines);
	}
}
