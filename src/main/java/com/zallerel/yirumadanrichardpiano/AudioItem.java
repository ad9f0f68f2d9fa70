/*
 * Holds one playlist entry, and decides how it is played and cached from its uri alone: an http or
 * https uri is remote, anything else is an asset. It is Parcelable so it can travel in Intents and
 * Bundles. The field order in writeToParcel and createFromParcel must stay the same.
 */
package com.zallerel.yirumadanrichardpiano;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its texts, its uri (an asset file name or an http(s) URL) and its type.
 */
public class AudioItem implements Parcelable {

  /** The track types of the track_types arrays: codes file, url, stream and podcast. */
  public enum TrackType {
    /** A file bundled in the playlist's asset folder. */
    FILE,
    /** A remote file. */
    URL,
    /** A live SHOUTcast stream. */
    STREAM,
    /** An RSS feed, replaced by its episodes when the playlist is expanded. */
    PODCAST;

    public boolean isLiveStream() {
      return this == STREAM;
    }
  }

  /**
   * A single shared instance whose fields are public and mutable, so writing to it changes the
   * empty item for every caller.
   */
  private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

  /**
   * The constructor leaves album, artist and year null until tags fill them.
   */
  public String title, description, uri, album, artist, year;
  public TrackType type;

  public AudioItem(String title, String description, String uri, TrackType type) {
    this.title = title;
    this.description = description;
    this.uri = uri;
    this.type = type;
  }

  /** The shared item that matches no track. */
  public static AudioItem empty() {
    return EMPTY;
  }

  /** Null-safe {@link #isSameItem}. */
  public static boolean areSame(AudioItem a, AudioItem b) {
    // Returns false when a is null, even if b is also null.
    return a != null && a.isSameItem(b);
  }

  /** Same uri; never true for {@link #empty()}. */
  public boolean isSameItem(AudioItem other) {
    return uri != null && other != null && uri.equals(other.uri);
  }

  /** True for an http or https uri. */
  public boolean isShareable() {
    return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
  }

  public boolean isAsset() {
    return !isShareable();
  }

  /** A remote file that can be downloaded: not a live stream. */
  public boolean isCacheable() {
    // For an http or https uri, type must be set, or this throws NullPointerException.
    return isShareable() && !type.isLiveStream();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(title);
    out.writeString(description);
    out.writeString(uri);
    out.writeString(album);
    out.writeString(artist);
    out.writeString(year);
    // type.name() throws when type is null, so only items with a type can be parcelled.
    out.writeString(type.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      // Java evaluates arguments from left to right, so these three reads take title, description
      // and uri in the order they were written.
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
      item.album = in.readString();
      item.artist = in.readString();
      item.year = in.readString();
      // valueOf needs an exact constant name, which name() above supplies.
      item.type = TrackType.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
