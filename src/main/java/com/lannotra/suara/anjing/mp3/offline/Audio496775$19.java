package com.lannotra.suara.anjing.mp3.offline;

import android.widget.Toast;

final class Audio496775$19
    implements Runnable
{

    final Audio496775 audio;

    Audio496775$19(Audio496775 audio496775)
    {
        audio = audio496775;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Closes dialog 3 and shows a long toast in place of the info dialog.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
