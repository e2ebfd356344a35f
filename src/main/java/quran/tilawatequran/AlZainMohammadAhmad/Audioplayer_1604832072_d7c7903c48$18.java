package quran.tilawatequran.AlZainMohammadAhmad;

/**
 * Shows the track info dialog with only title and description. This matches a null band result,
 * except that refreshTrackInfoState runs before showingTrackInfo is set.
 */
final class TrackInfoFallbackTask implements Runnable {
	final Audioplayer_1604832072_d7c7903c48 outer;
	final AudioItem item;

	TrackInfoFallbackTask(Audioplayer_1604832072_d7c7903c48 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.dismissTrackInfoLoading();
		outer.refreshTrackInfoState();
		outer.infoTitle = item.title;
		outer.infoBandName = "";
		outer.infoBandSummary = "";
		outer.infoBandDetails = "";
		outer.infoExtra = "";
		outer.infoDescription = item.description;
		outer.applyTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
