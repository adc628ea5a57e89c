package com.lannotra.suara.anjing.mp3.offline;

final class TrackTagsDisplay
    implements TrackTagsListener
{

    final Audio496775 audio;
    final AudioItem item;

    TrackTagsDisplay(Audio496775 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTagsRead(TrackTags tags)
    {
        // The progress dialog is removed before the info dialog is shown.
        audio.removeDialog(Audio496775.DIALOG_ID_GET_TRACK_INFO);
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
        // The flag is set before the info dialog is shown so that it is already true when that
        // dialog is built.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio496775.DIALOG_ID_TRACK_INFO);
    }
}
