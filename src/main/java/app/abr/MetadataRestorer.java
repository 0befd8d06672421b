/*
 * Reads four text fields from a Bundle by key and builds MediaMetadata from them; a missing key
 * leaves that field null, since Bundle.getCharSequence returns null for an absent key.
 */
package app.abr;

import android.os.Bundle;

/** Rebuilds MediaMetadata from a Bundle holding its texts under the field names. */
final class MetadataRestorer {

    static MediaMetadata restore(Bundle bundle) {
        return new MediaMetadata.MediaMetadataBuilder()
                .setTitle(bundle.getCharSequence("title"))
                .setArtist(bundle.getCharSequence("artist"))
                .setAlbumTitle(bundle.getCharSequence("albumTitle"))
                .setAlbumArtist(bundle.getCharSequence("albumArtist"))
                .build();
    }
}
