package quran.tilawatequran.AlZainMohammadAhmad;

/**
 * Track info listener bound to one AudioItem.
 */
final class Audioplayer_1604832058_2ae2c1fce7$16 implements TrackInfoLoaderTask.Listener
{
	final Audioplayer_1604832058_2ae2c1fce7 this$0;
	final AudioItem val$item;

	Audioplayer_1604832058_2ae2c1fce7$16(Audioplayer_1604832058_2ae2c1fce7 this$0, AudioItem paramAudioItem)
	{
		this.this$0 = this$0;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onStatusChanged(String errorMessage, int returnCode)
	{
		// Only return codes -3 and -1 store the message. Others are ignored.
		if ((returnCode == -3) || (returnCode == -1))
			this.this$0.errorMessage = errorMessage;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfoData trackData)
	{
		// Forwards the bound item with the data.
		Audioplayer_1604832058_2ae2c1fce7.access$3300(this.this$0, this.val$item, trackData);
	}
}
