package com.draderen.falloutboyofflinealbums;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a toast.
 */
final class Audio472459$19 implements Runnable {
    final Audio472459 this$0;

    Audio472459$19(Audio472459 audio472459)
    {
        this$0 = audio472459;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
