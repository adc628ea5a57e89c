package com.lannotra.suara.anjing.mp3.offline;

import android.widget.Toast;

final class TrackInfoErrorToast
    implements Runnable
{

    final Audio496775 audio;

    TrackInfoErrorToast(Audio496775 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio496775.DIALOG_ID_GET_TRACK_INFO);
        // Closes the progress dialog and shows a long toast in place of the info dialog.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
