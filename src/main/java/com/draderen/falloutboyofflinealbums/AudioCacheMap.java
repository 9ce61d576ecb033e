package com.draderen.falloutboyofflinealbums;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The tracks of one cache file: for each URI, the file it is stored in and its download state.
 * save and load keep it in a private file of the app.
 */
public class AudioCacheMap
{
    public interface MapListener
    {
        void onDeleted(String uri, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final String DIRECTORY = "OfflineAlbums";

    public volatile CacheCallbacks.CacheCallbacksListener statusListener;
    public volatile MapListener mapListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapListener mapListener)
    {
        this.mapListener = mapListener;
    }

    private CacheItem itemFor(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public boolean contains(String uri)
    {
        return uri != null && items.containsKey(uri);
    }

    public CacheItem getItem(String uri)
    {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String uri)
    {
        return getItem(uri).status;
    }

    public void setStatus(String uri, CacheItem.Status status)
    {
        itemFor(uri).status = status;
        CacheCallbacks.CacheCallbacksListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(uri, status);
        }
    }

    public boolean isCached(String uri)
    {
        return getItem(uri).cached;
    }

    public void setCached(String uri, boolean cached)
    {
        itemFor(uri).cached = cached;
    }

    public void setProgress(String uri, int progress)
    {
        itemFor(uri).progress = progress;
    }

    /** The app's folder under the public Music directory. */
    public String getDirectory()
    {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                DIRECTORY).getPath();
    }

    /**
     * A name from the URI's last path segment that no file in the directory has yet: "a.mp3",
     * then "a-1.mp3", "a-2.mp3" and so on.
     */
    public String createFilename(String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0)
        {
            name = "track";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int i = 1; new File(getDirectory(), candidate).exists(); i++)
        {
            candidate = base + "-" + i + extension;
        }
        return candidate;
    }

    /**
     * Where the new name replaces an earlier file of the item that exists, that file is deleted
     * and the map listener told.
     */
    public void setFilename(String uri, String filename)
    {
        CacheItem item = itemFor(uri);
        String previous = item.filename;
        item.filename = filename;
        if (previous.length() > 0 && !previous.equals(filename))
        {
            File file = new File(getDirectory(), previous);
            if (file.exists())
            {
                boolean deleted = file.delete();
                MapListener listener = mapListener;
                if (listener != null)
                {
                    listener.onDeleted(uri, file.getPath(), deleted);
                }
            }
        }
    }

    /** The item's file in the directory, or "" when it has none. */
    public String getPath(String uri)
    {
        String filename = getItem(uri).filename;
        return filename.length() > 0 ? new File(getDirectory(), filename).getPath() : "";
    }

    /** Adds the other map's items; where both hold a URI, the other's item wins. */
    public void merge(AudioCacheMap other)
    {
        items.putAll(other.items);
    }

    /**
     * Writes the map to the private file. Returns false, having written nothing, when stopped is
     * set before all items are written.
     */
    boolean save(Context context, String filename, AtomicBoolean stopped) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            if (stopped.get())
            {
                return false;
            }
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filename);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.cached);
            out.writeInt(item.progress);
        }
        FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try
        {
            bytes.writeTo(file);
        }
        finally
        {
            file.close();
        }
        return true;
    }

    /**
     * Reads a map that save wrote, or null when stopped is set while reading.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when the file holds no map
     */
    static AudioCacheMap load(Context context, String filename, AtomicBoolean stopped)
            throws IOException
    {
        DataInputStream in = new DataInputStream(context.openFileInput(filename));
        try
        {
            AudioCacheMap map = new AudioCacheMap(null);
            for (int count = in.readInt(); count > 0; count--)
            {
                if (stopped.get())
                {
                    return null;
                }
                CacheItem item = new CacheItem();
                String uri = in.readUTF();
                item.filename = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.progress = in.readInt();
                map.items.put(uri, item);
            }
            return map;
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException(filename + " holds no audio cache map", e);
        }
        finally
        {
            in.close();
        }
    }
}
