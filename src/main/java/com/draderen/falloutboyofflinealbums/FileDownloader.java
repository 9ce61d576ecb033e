/*
 * An IntentService: onStartCommand runs on the main thread for every intent, records CANCEL times
 * in cancelledBefore and then queues the intent, while onHandleIntent takes queued download
 * requests one at a time on a worker thread. The worker reads that shared ConcurrentHashMap before
 * connecting, after every read and once more after the loop, so a cancel reaches a download
 * already under way. Each broadcast is built by reply from the request, so a listener gets back
 * every extra it sent. The .part file is removed in finally whatever the outcome.
 */
package com.draderen.falloutboyofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches a URI over HTTP into a file, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, ERROR or CANCELLED. The body is written beside the target and moved
 * there only once it is whole.
 */
public class FileDownloader extends IntentService
{
    /**
     * Action, extra and broadcast names all start with this prefix, so senders and listeners must
     * use the same strings.
     */
    private static final String PREFIX = "com.example.falloutboyofflinealbums.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";

    /** For each cancelled URI, the time of the cancel: requests made up to then are cancelled. */
    private final Map<String, Long> cancelledBefore = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here, on the main thread, as it arrives: it reaches the running download
     * as well as the queued ones.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null)
            {
                // A cancel without a timestamp is stamped now. A request counts as cancelled when
                // its own timestamp is at or before this: a cancel at 1000 stops requests stamped
                // 900 or 1000, but not one stamped 1100.
                cancelledBefore.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel intent is queued as well, and onHandleIntent drops it because it has an
        // action.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request)
    {
        Long cancelTime = cancelledBefore.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request without a timestamp reads as 0, so any recorded cancel for its URI covers it.
        return cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime;
    }

    private Intent reply(String what, Intent request)
    {
        Intent broadcast = new Intent(PREFIX + "FileDownloader.broadcast." + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets listeners match a reply by FROM_URI, TO_PATH or
        // TIMESTAMP.
        broadcast.putExtras(request);
        return broadcast;
    }

    private void send(Intent broadcast)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        // Requests carry no action; CANCEL was handled in onStartCommand.
        if (request == null || request.getAction() != null)
        {
            return;
        }
        if (isCancelled(request))
        {
            send(reply("CANCELLED", request));
            return;
        }
        send(reply("DOWNLOADING", request));
        File target = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try
        {
            // Checked before connecting, so an existing file costs no request.
            if (!request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && target.exists())
            {
                throw new IOException("A file is already at " + target);
            }
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Any code but 200, e.g. 404, ends as ERROR with a
            // message such as "HTTP 404 Not Found".
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lowercased: "Text/HTML; charset=UTF-8" becomes
            // "text/html", so list entries must be lowercase to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
            {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength gives -1 when the size is unknown; the clamp makes PROGRESS carry
            // TOTAL_BYTES 0 in that case.
            long total = Math.max(0, connection.getContentLength());
            long received = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try
            {
                byte[] buffer = new byte[64 * 1024];
                for (int count = in.read(buffer); count != -1; count = in.read(buffer))
                {
                    // Checked after each read and before writing, so a read blocked on a stalled
                    // server notices the cancel only when bytes or the end of the stream arrive.
                    if (isCancelled(request))
                    {
                        break;
                    }
                    out.write(buffer, 0, count);
                    received += count;
                    send(reply("PROGRESS", request)
                            .putExtra(PREFIX + "extra.PROGRESS_BYTES", received)
                            .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                }
            }
            finally
            {
                in.close();
                out.close();
            }
            // Checked again so a cancel that came after the last read still keeps the body from
            // being moved to the target.
            if (isCancelled(request))
            {
                send(reply("CANCELLED", request));
            }
            else if (part.renameTo(target))
            {
                send(reply("DOWNLOADED", request));
            }
            else
            {
                throw new IOException("Unable to move the download to " + target);
            }
        }
        catch (IOException e)
        {
            send(reply("ERROR", request).putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
        }
        finally
        {
            // Runs on every path. After a successful rename the part file is gone and this does
            // nothing; after a cancel or an error it removes the partial body.
            part.delete();
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
