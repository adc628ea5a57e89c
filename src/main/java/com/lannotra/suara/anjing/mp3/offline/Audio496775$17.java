package com.lannotra.suara.anjing.mp3.offline;

final class Audio496775$17
    implements TrackTagsListener
{

    final Audio496775 audio;
    final AudioItem item;

    Audio496775$17(Audio496775 audio496775, AudioItem audioitem)
    {
        audio = audio496775;
        item = audioitem;
    }

    @Override
    public final void onTagsRead(TrackTags tags)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        if(tags != null)
        {
            audio.trackInfoArtist = tags.artist;
            audio.trackInfoAlbum = tags.album;
            audio.trackInfoYear = tags.year;
        } else
        {
            // Null tags blank the fields, so values from an earlier track never show.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) so that it is already true when the dialog is
        // built.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
