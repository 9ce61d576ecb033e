package com.draderen.falloutboyofflinealbums;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * An album's playlist: its tracks and metadata. PlaylistLoader reads and writes it as an XML file
 * in the app's private storage; PlaylistExpander builds a new one from string arrays.
 */
public class Playlist
{
	/** The XML attribute of each metadata field, in the order of metadata(). */
	private static final String[] METADATA = { "author", "description", "image", "homepage", "genre",
			"year", "copyright", "version", "lastModified", "path" };

	public String id;
	public String title;
	public List<AudioItem> tracks = new ArrayList<AudioItem>();
	public String author;
	public String description;
	public String image;
	public String homepage;
	public String genre;
	public String year;
	public String copyright;
	public String version;
	public String lastModified;
	public String path;

	public Playlist(String id, String title)
	{
		this.id = id;
		this.title = title;
	}

	String[] metadata()
	{
		return new String[] { author, description, image, homepage, genre, year, copyright, version,
				lastModified, path };
	}

	void setMetadata(String[] values)
	{
		author = values[0];
		description = values[1];
		image = values[2];
		homepage = values[3];
		genre = values[4];
		year = values[5];
		copyright = values[6];
		version = values[7];
		lastModified = values[8];
		path = values[9];
	}

	/**
	 * Loads a playlist from, or saves one to, a private file. Load and save look at state between
	 * tracks, so setting it to CANCELLED from another thread stops them.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** The time of saving stored in the file. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		/** True when the file was there but held no playlist. */
		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		public Playlist getPlaylist(Context context)
		{
			return playlist;
		}

		private synchronized boolean begin()
		{
			if (state == LoaderState.CANCELLED)
				return false;
			state = LoaderState.RUNNING;
			return true;
		}

		private synchronized void finish(LoaderState end)
		{
			if (state != LoaderState.CANCELLED)
				state = end;
		}

		/**
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when the file cannot be read
		 */
		public void load(Context context, String filename) throws IOException
		{
			if (!begin())
				return;
			InputStream in = context.openFileInput(filename);
			try
			{
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				Playlist read = null;
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
				{
					if (isCancelled())
						return;
					if (event != XmlPullParser.START_TAG)
						continue;
					if (read == null)
					{
						if (!"playlist".equals(parser.getName()))
							break;
						read = new Playlist(parser.getAttributeValue(null, "id"),
								parser.getAttributeValue(null, "title"));
						String[] values = new String[METADATA.length];
						for (int i = 0; i < values.length; i++)
							values[i] = parser.getAttributeValue(null, METADATA[i]);
						read.setMetadata(values);
						timestamp = Long.parseLong(parser.getAttributeValue(null, "timestamp"));
					}
					else if ("track".equals(parser.getName()))
					{
						read.tracks.add(new AudioItem(parser.getAttributeValue(null, "title"),
								parser.getAttributeValue(null, "path"),
								parser.getAttributeValue(null, "description"),
								parser.getAttributeValue(null, "type")));
					}
				}
				playlist = read;
				finish(read != null ? LoaderState.FINISHED : LoaderState.FAILED);
			}
			catch (XmlPullParserException | NumberFormatException e)
			{
				finish(LoaderState.FAILED);
			}
			finally
			{
				in.close();
			}
		}

		/**
		 * Writes the playlist with the time of saving. A save that is cancelled writes nothing and
		 * ends in an IOException.
		 */
		public void save(Context context, String filename) throws IOException
		{
			if (!begin())
				throw new IOException("Saving " + filename + " was cancelled");
			long now = System.currentTimeMillis();
			StringWriter xml = new StringWriter();
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(xml);
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "playlist");
			attribute(serializer, "id", playlist.id);
			attribute(serializer, "title", playlist.title);
			String[] values = playlist.metadata();
			for (int i = 0; i < values.length; i++)
				attribute(serializer, METADATA[i], values[i]);
			attribute(serializer, "timestamp", Long.toString(now));
			for (AudioItem track : playlist.tracks)
			{
				if (isCancelled())
					throw new IOException("Saving " + filename + " was cancelled");
				serializer.startTag(null, "track");
				attribute(serializer, "title", track.title);
				attribute(serializer, "path", track.path);
				attribute(serializer, "description", track.description);
				attribute(serializer, "type", track.type);
				serializer.endTag(null, "track");
			}
			serializer.endTag(null, "playlist");
			serializer.endDocument();
			FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try
			{
				out.write(xml.toString().getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
			timestamp = now;
			finish(LoaderState.FINISHED);
		}

		private static void attribute(XmlSerializer serializer, String name, String value)
				throws IOException
		{
			if (value != null)
				serializer.attribute(null, name, value);
		}
	}

	/**
	 * Builds a new playlist from this one's id, title, metadata and tracks, with one more track for
	 * each index of the arrays given to expand.
	 */
	public static class PlaylistExpander extends Playlist
	{
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(String id, String title)
		{
			super(id, title);
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes)
		{
			synchronized (this)
			{
				if (isCancelled())
					return this;
				state = PlaylistLoader.LoaderState.RUNNING;
			}
			if (files.length != titles.length || files.length != descriptions.length ||
					files.length != trackTypes.length)
			{
				finish(PlaylistLoader.LoaderState.FAILED);
				return this;
			}
			List<AudioItem> expanded = new ArrayList<AudioItem>(tracks);
			for (int i = 0; i < files.length; i++)
			{
				if (isCancelled())
					return this;
				expanded.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
			}
			tracks = expanded;
			finish(PlaylistLoader.LoaderState.FINISHED);
			return this;
		}

		private synchronized void finish(PlaylistLoader.LoaderState end)
		{
			if (!isCancelled())
				state = end;
		}

		/** The new playlist, or null when cancelled or when the arrays' lengths differed. */
		public Playlist build()
		{
			if (isCancelled() || state == PlaylistLoader.LoaderState.FAILED)
				return null;
			Playlist built = new Playlist(id, title);
			built.setMetadata(metadata());
			built.tracks = new ArrayList<AudioItem>(tracks);
			return built;
		}

		public synchronized void cancel()
		{
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoaderState.PENDING;
		}
	}
}
