/*
 * Holds an immutable set of descriptive fields for a media item, built through the nested builder.
 * The builder's setters return the builder for chaining, build hands it to the private constructor
 * that copies each field, and buildUpon goes the other way, seeding a new builder from an existing
 * instance so a copy can be changed. populateFrom and populateFromList let each metadata entry
 * write into the builder. A field that is never set stays null, and equality and hashing use the
 * field values.
 */
package app.abr;

import android.net.Uri;

import com.google.common.base.Objects;

import java.util.List;

/** Metadata describing a media item. */
public final class MediaMetadata {

  /** A builder for {@link MediaMetadata} instances. */
  public static final class MediaMetadataBuilder {

    /**
     * Each field starts null and is copied as-is by build; null means not set.
     */
    private CharSequence title;
    private CharSequence artist;
    private CharSequence albumTitle;
    private CharSequence albumArtist;
    private CharSequence displayTitle;
    private CharSequence subtitle;
    private CharSequence description;
    private Uri artworkUri;

    public MediaMetadataBuilder() {}

    /** Sets the album artist. */
    public MediaMetadataBuilder setAlbumArtist(CharSequence albumArtist) {
      this.albumArtist = albumArtist;
      return this;
    }

    /** Sets the album title. */
    public MediaMetadataBuilder setAlbumTitle(CharSequence albumTitle) {
      this.albumTitle = albumTitle;
      return this;
    }

    /** Sets the artist name. */
    public MediaMetadataBuilder setArtist(CharSequence artist) {
      this.artist = artist;
      return this;
    }

    /** Sets the title. */
    public MediaMetadataBuilder setTitle(CharSequence title) {
      this.title = title;
      return this;
    }

    /**
     * Copy constructor behind buildUpon; it takes over the field references, so the new builder
     * starts out equal to the source.
     */
    private MediaMetadataBuilder(MediaMetadata mediaMetadata) {
      this.title = mediaMetadata.title;
      this.artist = mediaMetadata.artist;
      this.albumTitle = mediaMetadata.albumTitle;
      this.albumArtist = mediaMetadata.albumArtist;
      this.displayTitle = mediaMetadata.displayTitle;
      this.subtitle = mediaMetadata.subtitle;
      this.description = mediaMetadata.description;
      this.artworkUri = mediaMetadata.artworkUri;
    }

    /** Populates the metadata with entries in the {@code metadata}. */
    public MediaMetadataBuilder populateFrom(Metadata metadata) {
      // Entries are visited in index order and each receives this builder, so a field written by a
      // later entry is applied after any earlier one. An empty metadata leaves the builder
      // unchanged.
      for (int i = 0; i < metadata.length(); i++) {
        metadata.get(i).populateMediaMetadata(/* builder= */ this);
      }
      return this;
    }

    /** Populates the metadata from a list of {@link Metadata} objects. */
    public MediaMetadataBuilder populateFromList(List<Metadata> metadataList) {
      // Flattens the list: each Metadata in list order, then each of its entries in index order,
      // all writing into this same builder.
      for (int i = 0; i < metadataList.size(); i++) {
        Metadata metadata = metadataList.get(i);
        for (int j = 0; j < metadata.length(); j++) {
          metadata.get(j).populateMediaMetadata(/* builder= */ this);
        }
      }
      return this;
    }

    /**
     * Fields are read at build time, so changing the builder afterwards does not affect instances
     * already built.
     */
    public MediaMetadata build() {
      return new MediaMetadata(/* builder= */ this);
    }
  }

  /** An empty media metadata. */
  public static final MediaMetadata EMPTY = new MediaMetadataBuilder().build();

  /**
   * Restoring is delegated to MetadataRestorer.restore.
   */
  public static final Restorable.Creator<MediaMetadata> CREATOR = MetadataRestorer::restore;

  public final CharSequence title;
  public final CharSequence artist;
  public final CharSequence albumTitle;
  public final CharSequence albumArtist;
  public final CharSequence displayTitle;
  public final CharSequence subtitle;
  public final CharSequence description;
  public final Uri artworkUri;

  public MediaMetadataBuilder buildUpon() {
    return new MediaMetadataBuilder(/* mediaMetadata= */ this);
  }

  /**
   * Compares field by field through Util.areEqual; hashCode combines the same fields, so equal
   * instances hash alike.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || MediaMetadata.class != obj.getClass()) {
      return false;
    }
    MediaMetadata other = (MediaMetadata) obj;
    return Util.areEqual(title, other.title)
        && Util.areEqual(artist, other.artist)
        && Util.areEqual(albumTitle, other.albumTitle)
        && Util.areEqual(albumArtist, other.albumArtist)
        && Util.areEqual(displayTitle, other.displayTitle)
        && Util.areEqual(subtitle, other.subtitle)
        && Util.areEqual(description, other.description)
        && Util.areEqual(artworkUri, other.artworkUri)
        && Util.areEqual(null, null)
        && Util.areEqual(null, null);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(
        title,
        artist,
        albumTitle,
        albumArtist,
        displayTitle,
        subtitle,
        description,
        artworkUri,
        null,
        null);
  }

  /**
   * Reachable only through build; copies each builder field.
   */
  private MediaMetadata(MediaMetadataBuilder builder) {
    this.title = builder.title;
    this.artist = builder.artist;
    this.albumTitle = builder.albumTitle;
    this.albumArtist = builder.albumArtist;
    this.displayTitle = builder.displayTitle;
    this.subtitle = builder.subtitle;
    this.description = builder.description;
    this.artworkUri = builder.artworkUri;
  }
}
