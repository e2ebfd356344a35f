/*
 * Describes one playlist track and carries it between components as a Parcelable. The track type
 * decides how the track is reached; isAsset, isLocalFile, isRemote, isDownloadable and isShareable
 * all answer from that one field. equals compares every field but hashCode only uri and title;
 * this stays consistent because equal items always share both.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Two items are equal when every field is equal, so an item that went
 * through a Parcel still matches the playlist's own.
 */
public class AudioItem implements Parcelable {
    /**
     * What a playlist row holds. The resource arrays of track types use these names.
     */
    public enum TrackType {
        /** A file packaged in the app's assets, under the playlist folder. */
        ASSET,
        /** A file on the device's storage. */
        LOCAL_FILE,
        /** An audio file on a web server. */
        REMOTE,
        /** A live stream. */
        LIVE_STREAM,
        /** A remote M3U playlist, expanded into the tracks it lists. */
        PLAYLIST,
        /** A podcast feed (RSS 2.0 with enclosures), expanded into its episodes. */
        PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * One shared instance with all fields unset and type REMOTE. Its fields are public and
     * mutable, so changing them would change every use of empty().
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String description;
    public String artist;
    public String album;
    public String dateText;
    /** Asset path relative to the playlist folder, or the URL of the track. */
    public String uri;
    public String imageUrl;
    public int durationSeconds;
    /**
     * A track built with the no-argument constructor counts as remote until its type is set.
     */
    public TrackType trackType = TrackType.REMOTE;

    public AudioItem() {
    }

    public AudioItem(String title, String description, String uri, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.trackType = trackType;
    }

    /**
     * The one empty item, which equals no track of a playlist.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are there and equal.
     */
    public static boolean areSame(AudioItem first, AudioItem second) {
        // A null first item gives false; a null second item also gives false, because equals fails
        // its instanceof check.
        return first != null && first.equals(second);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return trackType == TrackType.LOCAL_FILE;
    }

    /**
     * Comes from the network: a remote file or a live stream.
     */
    public boolean isRemote() {
        // isRemote and isShareable cover both network types, while isDownloadable leaves out
        // LIVE_STREAM.
        return trackType == TrackType.REMOTE || trackType == TrackType.LIVE_STREAM;
    }

    /**
     * A remote file, which can be downloaded and kept.
     */
    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE;
    }

    /**
     * Its location means something to others: a URL.
     */
    public boolean isShareable() {
        return isRemote();
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, so any change must be made
     * on both sides.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        dateText = in.readString();
        uri = in.readString();
        imageUrl = in.readString();
        durationSeconds = in.readInt();
        // The type travels by name, so valueOf here needs a constant of the same name in the
        // receiving code.
        trackType = TrackType.valueOf(in.readString());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(dateText);
        dest.writeString(uri);
        dest.writeString(imageUrl);
        // writeString accepts null, so unset text fields come back as null.
        dest.writeInt(durationSeconds);
        dest.writeString(trackType.name());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // TextUtils.equals treats two nulls as equal, so unset fields match each other.
        return TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description)
                && TextUtils.equals(artist, other.artist) && TextUtils.equals(album, other.album)
                && TextUtils.equals(dateText, other.dateText) && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(imageUrl, other.imageUrl) && durationSeconds == other.durationSeconds
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Example: two items with the same uri and title but different descriptions hash alike and
        // are still unequal. Multiplying by 31 spreads the uri's hash before the title's is added.
        return (uri == null ? 0 : uri.hashCode()) * 31 + (title == null ? 0 : title.hashCode());
    }
}
