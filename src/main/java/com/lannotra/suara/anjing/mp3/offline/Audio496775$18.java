package com.lannotra.suara.anjing.mp3.offline;

final class Audio496775$18
    implements Runnable
{

    final Audio496775 audio;
    final AudioItem item;

    Audio496775$18(Audio496775 audio496775, AudioItem audioitem)
    {
        audio = audio496775;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same steps as the tags path with no tags.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
