package quran.tilawatequran.AlZainMohammadAhmad;

/**
 * Listener for a track info load on behalf of one item. It forwards the result together with that
 * item.
 */
final class Audioplayer_1604832090_dba5d2f489$16 implements TrackInfoLoaderTask.Listener
{
    final Audioplayer_1604832090_dba5d2f489 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfoLoaded(TrackInfoData trackinfodata)
    {
        Audioplayer_1604832090_dba5d2f489.access$3300(this$0, val$item, trackinfodata);
    }

    @Override
    public final void onStatusChanged(String s, int i)
    {
        // Only codes -3 and -1 store the message. Other codes are ignored.
        if(i == -3 || i == -1)
            this$0.trackInfoMessage = s;
    }

    Audioplayer_1604832090_dba5d2f489$16(Audioplayer_1604832090_dba5d2f489 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
