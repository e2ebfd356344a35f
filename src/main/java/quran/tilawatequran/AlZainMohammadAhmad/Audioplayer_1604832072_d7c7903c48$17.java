package quran.tilawatequran.AlZainMohammadAhmad;

/**
 * Sets track info and shows track info dialog. If no band data was found, sets band info to empty strings.
 */
final class TrackInfoResultListener implements BandDataListener {
	final Audioplayer_1604832072_d7c7903c48 outer;
	final AudioItem item;

	TrackInfoResultListener(Audioplayer_1604832072_d7c7903c48 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onBandDataLoaded(BandData bandData) {
		outer.removeDialog(3);
		outer.dismissTrackInfoLoading();
		outer.infoTitle = item.title;
		// With null band data the fields become empty strings rather than null, so applyTrackInfo
		// always receives strings.
		if (bandData != null) {
			outer.infoBandName = bandData.name;
			outer.infoBandSummary = bandData.summary;
			outer.infoBandDetails = bandData.details;
		} else {
			outer.infoBandName = "";
			outer.infoBandSummary = "";
			outer.infoBandDetails = "";							
		}
		// The extra field is cleared on every result, so a value from an earlier track is not
		// shown.
		outer.infoExtra = "";
		outer.infoDescription = item.description;
		outer.applyTrackInfo();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfoState();
		outer.showDialog(2);
	}
}
