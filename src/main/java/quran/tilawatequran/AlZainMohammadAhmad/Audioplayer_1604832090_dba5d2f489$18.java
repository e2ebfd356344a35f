package quran.tilawatequran.AlZainMohammadAhmad;

/**
 * Shows the info dialog using only the item's title and description. Artist, album, year and
 * comment are blanked.
 */
final class Audioplayer_1604832090_dba5d2f489$18
    implements Runnable
{
    final Audioplayer_1604832090_dba5d2f489 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1604832090_dba5d2f489.access$5400(this$0);
        Audioplayer_1604832090_dba5d2f489.access$5600(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1604832090_dba5d2f489.access$5100(this$0);
        // Set before showDialog, as in the callback that has details.
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }

    Audioplayer_1604832090_dba5d2f489$18(Audioplayer_1604832090_dba5d2f489 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
