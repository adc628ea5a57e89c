package com.lannotra.suara.anjing.mp3.offline;

/**
 * Forwards the track info result for one item back to the activity.
 */
final class Audio496775$16 implements TrackInfoLoader.Listener
{
    final Audio496775 audio;
    final AudioItem item;

    Audio496775$16(Audio496775 audio496775, AudioItem audioitem)
    {
        audio = audio496775;
        item = audioitem;
    }

    @Override
    public final void onLoaded(StreamMetadata info)
    {
        audio.loadTrackInfo(item, info);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep their message; any other code is dropped.
        if(i == -3 || i == -1)
            audio.lastBadHtml = s;
    }
}
