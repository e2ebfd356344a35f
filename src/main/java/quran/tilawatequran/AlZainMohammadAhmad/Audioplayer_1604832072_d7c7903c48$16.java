package quran.tilawatequran.AlZainMohammadAhmad;

/**
 * Keeps the reported address for status codes -3 and -1 and passes loaded track info on to the player.
 */
final class TrackInfoLoadListener implements TrackInfoLoaderTask.Listener {
	final Audioplayer_1604832072_d7c7903c48 outer;
	final AudioItem item;

	/**
	 * item is the track the info was requested for; it is passed back unchanged with the loaded
	 * data.
	 */
	TrackInfoLoadListener(Audioplayer_1604832072_d7c7903c48 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onStatusChanged(String url, int code) {
		if (code == -3 || code == -1) {
			outer.trackInfoUrl = url;
		}
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfoData trackInfoData) {
		outer.handleTrackInfo(item, trackInfoData);
	}
}
