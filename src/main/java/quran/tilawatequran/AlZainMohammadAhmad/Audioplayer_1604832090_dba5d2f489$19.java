package quran.tilawatequran.AlZainMohammadAhmad;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast. trackInfoReady is left unchanged.
 */
final class Audioplayer_1604832090_dba5d2f489$19
    implements Runnable
{
    final Audioplayer_1604832090_dba5d2f489 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1604832090_dba5d2f489$19(Audioplayer_1604832090_dba5d2f489 activity)
    {
        this$0 = activity;
    }
}
