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
        // Same steps as the tags path with no tags, except access$4700 runs before the fields are
        // filled.
        audio.removeDialog(3);
        Audio496775.access$4500(audio);
        Audio496775.access$4700(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio496775.access$4300(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
