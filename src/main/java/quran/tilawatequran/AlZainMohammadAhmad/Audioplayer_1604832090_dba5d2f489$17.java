package quran.tilawatequran.AlZainMohammadAhmad;

/**
 * Fills the info fields for one item from the fetched details and then swaps dialog 3 for dialog
 * 2.
 */
final class Audioplayer_1604832090_dba5d2f489$17
    implements TrackDetailsListener
{
    final Audioplayer_1604832090_dba5d2f489 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        this$0.removeDialog(3);
        Audioplayer_1604832090_dba5d2f489.access$5400(this$0);
        this$0.infoTitle = val$item.title;
        // With null details, artist, album and year are blanked so values from an earlier track do
        // not show.
        if(details != null)
        {
            this$0.infoArtist = details.artist;
            this$0.infoAlbum = details.album;
            this$0.infoYear = details.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1604832090_dba5d2f489.access$5100(this$0);
        // Set before showDialog so the dialog is built from data that is already complete.
        this$0.trackInfoReady = true;
        Audioplayer_1604832090_dba5d2f489.access$5600(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_1604832090_dba5d2f489$17(Audioplayer_1604832090_dba5d2f489 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
