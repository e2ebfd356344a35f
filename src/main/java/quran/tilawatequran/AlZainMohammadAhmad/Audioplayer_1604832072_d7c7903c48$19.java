package quran.tilawatequran.AlZainMohammadAhmad;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of the track info dialog.
 */
final class TrackInfoErrorToast implements Runnable {
	final Audioplayer_1604832072_d7c7903c48 outer;

	TrackInfoErrorToast(Audioplayer_1604832072_d7c7903c48 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
