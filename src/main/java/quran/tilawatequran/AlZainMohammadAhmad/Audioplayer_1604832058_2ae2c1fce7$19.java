package quran.tilawatequran.AlZainMohammadAhmad;

import android.widget.Toast;

final class Audioplayer_1604832058_2ae2c1fce7$19 implements Runnable
{
	final Audioplayer_1604832058_2ae2c1fce7 this$0;

	Audioplayer_1604832058_2ae2c1fce7$19(Audioplayer_1604832058_2ae2c1fce7 this$0)
	{
		this.this$0 = this$0;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
