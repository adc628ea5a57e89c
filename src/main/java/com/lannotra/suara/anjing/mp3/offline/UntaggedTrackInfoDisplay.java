/*
 * A Runnable that opens the track info dialog for an item without reading any tags. It clears the
 * pending task and item, takes the title and description from the item, blanks artist, album, year
 * and shoutcast, resets the scroll, and then replaces the progress dialog with the info dialog.
 */
package com.lannotra.suara.anjing.mp3.offline;

final class UntaggedTrackInfoDisplay
    implements Runnable
{

    final Audio496775 audio;
    final AudioItem item;

    UntaggedTrackInfoDisplay(Audio496775 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same steps as the tags path with no tags.
        audio.removeDialog(Audio496775.DIALOG_ID_GET_TRACK_INFO);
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
        audio.showDialog(Audio496775.DIALOG_ID_TRACK_INFO);
    }
}
