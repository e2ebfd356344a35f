package quran.tilawatequran.AlZainMohammadAhmad;

final class Audioplayer_1604832058_2ae2c1fce7$17 implements TrackDetailsListener
{
	final Audioplayer_1604832058_2ae2c1fce7 this$0;
	final AudioItem val$item;

	Audioplayer_1604832058_2ae2c1fce7$17(Audioplayer_1604832058_2ae2c1fce7 this$0, AudioItem paramAudioItem)
	{
		this.this$0 = this$0;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackDetails)
	{
		// Dialog 3 is removed before the fields are filled. A null result blanks artist, album and
		// genre instead of keeping older values.
		this.this$0.removeDialog(3);
		Audioplayer_1604832058_2ae2c1fce7.access$5400(this.this$0);
		this.this$0.audioUrl = this.val$item.uri;
		if (trackDetails != null)
		{
			this.this$0.artist = trackDetails.artist;
			this.this$0.album = trackDetails.album;
			this.this$0.genre = trackDetails.genre;
		}
		else
		{
			this.this$0.artist = "";
			this.this$0.album = "";
			this.this$0.genre = "";
		}
		this.this$0.lyrics = "";
		this.this$0.imageUrl = this.val$item.imageUrl;
		Audioplayer_1604832058_2ae2c1fce7.access$5100(this.this$0);
		// ready is set before access$5600 and dialog 2. In $18, access$5600 runs first.
		this.this$0.ready = true;
		Audioplayer_1604832058_2ae2c1fce7.access$5600(this.this$0);
		this.this$0.showDialog(2);
	}
}
