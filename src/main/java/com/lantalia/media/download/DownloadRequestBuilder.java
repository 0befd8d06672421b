/*
 * Holds one media item with its DownloadManifest and gathers what is needed to build a
 * DownloadRequest for it. DownloadContentParser calls loadManifest, calls setKeySetId for
 * protected content, and then hands the builder to its listener. Callers then add track selections
 * per period and renderer, and buildRequest names the request from the item's title and attaches
 * the key set id. DownloadSelectionOverride carries one selection as a track index plus
 * representation indices and can be written to a Parcel.
 */
package com.lantalia.media.download;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.abr.Assertions;
import app.abr.Util;
import app.abr.DownloadManifest;
import app.abr.DownloadRequest;
import app.abr.MediaItem;
import app.abr.TrackSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DownloadRequestBuilder {
	private final MediaItem mediaItem;
	private final TrackSelector.Factory trackSelectorFactory;
	private final DownloadManifest manifestLoader;
	/**
	 * Null until the parser stores a fetched license; buildRequest attaches the value whether or
	 * not it is null.
	 */
	private byte[] keySetId;

	public DownloadRequestBuilder(MediaItem item, DownloadManifest manifestLoader, TrackSelector.Factory selectorFactory) {
		this.mediaItem = item;
		this.manifestLoader = manifestLoader;
		trackSelectorFactory = selectorFactory;
		keySetId = null;
	}

	void loadManifest(DownloadManifest.ManifestLoadCallback callback) {
		manifestLoader.loadManifest(callback);
	}

	/**
	 * Add downloading track for single renderer in order.
	 *
	 * @param periodIndex      index of period
	 * @param rendererType     type of renderer. See MediaPlayer
	 * @param selectedOverride List of track overrides
	 */
	public void addTrackSelectionForSingleRenderer(int periodIndex, int rendererType, List<DownloadSelectionOverride> selectedOverride) {
		// Each override becomes a SelectionOverride with its track index and representation
		// indices plus the fixed 0 and true arguments; an empty list passes no overrides.
		List<TrackSelector.SelectionOverride> overrides = new ArrayList<>();
		for (DownloadSelectionOverride override : selectedOverride) {
			overrides.add(
					new TrackSelector.SelectionOverride(
							override.trackIndex,
							override.getRepresentations(),
							0,
							true)
			);
		}
		// Looks up the adaptation set index of the given renderer type within the requested
		// period, and the selection is applied to that set.
		int trackIndex = TrackIndexResolver.indexOfTrackType(rendererType, manifestLoader.getPeriod(periodIndex));
		manifestLoader.selectTracks(periodIndex, trackIndex, trackSelectorFactory, overrides);
	}

	public MediaItem.DrmConfiguration getDrmConfiguration() {
		return mediaItem.localConfiguration.drmConfiguration;
	}

	public Uri getMediaUri() {
		return Assertions.checkNotNull(mediaItem.localConfiguration).uri;
	}

	public int getPeriodCount() {
		return manifestLoader.getPeriodCount();
	}

	void setKeySetId(byte[] keySetId) {
		this.keySetId = keySetId;
	}

	/**
	 * Names the request from the item title, falling back to the URI's last path segment when the
	 * title is empty. For example, a URI ending in /video/master.m3u8 gives master.m3u8, which
	 * Util.toSafeId then turns into the request id.
	 */
	DownloadRequest buildRequest() {
		CharSequence title = mediaItem.metadata.title;
		if (TextUtils.isEmpty(title))
			title = mediaItem.localConfiguration.uri.getLastPathSegment();

		return manifestLoader.createRequest(Util.toSafeId(title.toString())).setKeySetId(keySetId);
	}

	public static final class DownloadSelectionOverride implements Parcelable {

		public static final Creator<DownloadSelectionOverride> CREATOR =
				new Creator<DownloadSelectionOverride>() {
					public DownloadSelectionOverride createFromParcel(Parcel source) {
						return new DownloadSelectionOverride(source);
					}

					public DownloadSelectionOverride[] newArray(int size) {
						return new DownloadSelectionOverride[size];
					}
				};

		private final int trackIndex;
		private final int[] representationIndices;

		/**
		 * Reads fields in the order writeToParcel writes them: track index, then count, then each
		 * representation index.
		 */
		protected DownloadSelectionOverride(Parcel in) {
			this.trackIndex = in.readInt();
			int numRepresentations = in.readInt();
			this.representationIndices = new int[numRepresentations];

			for (int i = 0; i < numRepresentations; ++i) {
				this.representationIndices[i] = in.readInt();
			}

		}

		/**
		 * Returns the stored array itself, so changes to it affect this override.
		 */
		public int[] getRepresentations() {
			return representationIndices;
		}

		public int describeContents() {
			return 0;
		}

		/**
		 * Writes the length before the indices so the Parcel constructor knows how many to read;
		 * both methods must keep this order.
		 */
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(this.trackIndex);
			dest.writeInt(this.representationIndices.length);

			for (int i = 0; i < this.representationIndices.length; ++i) {
				dest.writeInt(this.representationIndices[i]);
			}

		}

		/**
		 * Copies the given array, so later changes by the caller do not reach this override.
		 */
		public DownloadSelectionOverride(int trackIndex, int[] representationIndices) {
			this.trackIndex = trackIndex;
			this.representationIndices = Arrays.copyOf(representationIndices, representationIndices.length);
		}
	}
}
