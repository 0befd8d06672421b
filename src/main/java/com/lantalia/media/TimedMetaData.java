package com.lantalia.media;

/**
 * MetaData information for a timed event in a media stream.
 */
public final class TimedMetaData {
	/**
	 * The array is kept and returned as given, not copied.
	 */
	private byte[] metaData;

	public TimedMetaData(byte[] metaData) {
		this.metaData = metaData;
	}

	public byte[] getMetaData() {
		return metaData;
	}
}
