package quran.tilawatequran.AlZainMohammadAhmad;

/**
 * Same steps as $17 with no details: every metadata field is blanked.
 */
final class Audioplayer_1604832058_2ae2c1fce7$18 implements Runnable
{
	final Audioplayer_1604832058_2ae2c1fce7 this$0;
	final AudioItem val$item;

	Audioplayer_1604832058_2ae2c1fce7$18(Audioplayer_1604832058_2ae2c1fce7 this$0, AudioItem paramAudioItem)
	{
		this.this$0 = this$0;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Audioplayer_1604832058_2ae2c1fce7.access$5400(this.this$0);
		// Runs before the fields are set and before ready is set.
		Audioplayer_1604832058_2ae2c1fce7.access$5600(this.this$0);
		this.this$0.audioUrl = this.val$item.uri;
		this.this$0.artist = "";
		this.this$0.album = "";
		this.this$0.genre = "";
		this.this$0.lyrics = "";
		this.this$0.imageUrl = this.val$item.imageUrl;
		Audioplayer_1604832058_2ae2c1fce7.access$5100(this.this$0);
		this.this$0.ready = true;
		this.this$0.showDialog(2);
	}
}
