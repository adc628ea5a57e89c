/*
 * Passes TrackInfoLoader results to Audio496775: loaded metadata goes to loadTrackInfo for the
 * captured item, and error messages for codes -1 and -3 are stored in lastBadHtml.
 */
package com.lannotra.suara.anjing.mp3.offline;

final class TrackInfoForwarder implements TrackInfoLoader.Listener
{
    final Audio496775 audio;
    final AudioItem item;

    TrackInfoForwarder(Audio496775 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata info)
    {
        audio.loadTrackInfo(item, info);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Errors with any other code are dropped without further action.
        if(code == -3 || code == -1)
            audio.lastBadHtml = message;
    }
}
