package cloud.torviria.mahmudshahatanwer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: where it is (url: an asset path relative to the playlist folder, a
 * remote http(s) URL, a local file or an android.resource URL), what it is called, and the tags
 * read for it. Parcelable, so it can travel in a Bundle or a broadcast.
 */
public class AudioItem implements Parcelable {

    /** What kind of source a track is; the names are the values of R.array.Podcast25766_track_types. */
    public enum Type {
        ASSET,
        URL,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /** Collects the values of a new item. */
    public static class Builder {
        public String url;
        public String title;
        public String description;
        public Type type;

        public AudioItem build() {
            return new AudioItem(url, title, description, type);
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.URL);

    public String url;
    public String title;
    public String description;
    public Type type;
    public String album;
    public String artist;
    public String year;
    public String author;
    public String pubDate;
    /** Length in seconds; 0 when unknown. */
    public int duration;

    private AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The one shared item that stands for "no item": empty url, title and description, type URL.
     * It matches no real track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** True for an http or https URL. */
    public boolean isRemote() {
        return startsWithIgnoreCase("http://") || startsWithIgnoreCase("https://");
    }

    /** True for a file on the device: an asset packaged with the app, a file: URL or an absolute path. */
    public boolean isLocalFile() {
        return isAsset() || startsWithIgnoreCase("file:") || (url != null && url.startsWith("/"));
    }

    /** True for an android.resource: URL. */
    public boolean isResource() {
        return startsWithIgnoreCase("android.resource:");
    }

    /** True when the track is on the device: an asset, a local file or a resource. */
    public boolean isLocal() {
        return isAsset() || isLocalFile() || isResource();
    }

    public boolean isLiveStream() {
        return type != null && type.isLiveStream();
    }

    /** True when other is the same track: same url and type. False for null. */
    public boolean isSame(AudioItem other) {
        return other != null && ObjectUtils.equal(url, other.url) && type == other.type;
    }

    private boolean startsWithIgnoreCase(String prefix) {
        return url != null && url.regionMatches(true, 0, prefix, 0, prefix.length());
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
        return duration == other.duration
                && type == other.type
                && ObjectUtils.equal(url, other.url)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(author, other.author)
                && ObjectUtils.equal(pubDate, other.pubDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, title, description, type, album, artist, year, author, pubDate,
                duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type == null ? null : type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(author);
        out.writeString(pubDate);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String url = in.readString();
            String title = in.readString();
            String description = in.readString();
            String typeName = in.readString();
            AudioItem item = new AudioItem(url, title, description,
                    typeName == null ? null : Type.valueOf(typeName));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.author = in.readString();
            item.pubDate = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
