package com.lantalia.media;

import app.abr.SeekPoint;
import app.abr.TextCue;

/**
 * Immutable cue: text plus optional WebVTT settings or a TTML region, where null means not set.
 */
public class TimedTextCue {
	/**
	 * Text contained in this cue, in Spannable form (for styling).
	 */
	private final CharSequence text;
	/**
	 * WebVTT cue settings
	 */
	private final String vttCueSettings;
	/**
	 * Ttml region id
	 */
	private final String ttmlRegion;

	static final TtmlCueFactory ttmlCueFactory = new SubtitleCueMapper();
	static final CueFactory cueFactory = new CueDocumentMapper();

	/**
	 * Returns the text of the cue.
	 */
	public CharSequence getText() {
		return text;
	}

	/**
	 * Returns the TTML region id for the cue.
	 */
	public String getTtmlRegion() {
		return ttmlRegion;
	}

	/**
	 * Returns the WebVTT cue settings for the cue.
	 */
	public String getVttCueSettings() {
		return vttCueSettings;
	}

	/**
	 * Empty cue with text "" and neither settings nor region.
	 */
	public TimedTextCue() {
		this("", null, null);
	}

	private TimedTextCue(CharSequence text, String vttCueSettings, String ttmlRegion) {
		this.text = text;
		this.vttCueSettings = vttCueSettings;
		this.ttmlRegion = ttmlRegion;
	}


	static class Builder {
		private final CharSequence text;

		private String vttCueSettings;
		private String ttmlRegion;

		Builder(CharSequence text) {
			// Null text becomes "", so built cues never carry null text.
			this.text = (text == null) ? "" : text;
		}

		public Builder setTtmlRegion(String region) {
			ttmlRegion = region;
			return this;
		}

		public Builder setVttCueSettings(String settings) {
			vttCueSettings = settings;
			return this;
		}

		TimedTextCue build() {
			return new TimedTextCue(text, vttCueSettings, ttmlRegion);
		}
	}

	/**
	 * Turns one SeekPoint into a cue; the shared instance is cueFactory.
	 */
	interface CueFactory {
		TimedTextCue create(SeekPoint seekPoint);
	}

	/**
	 * Turns one TextCue into a cue; the shared instance is ttmlCueFactory.
	 */
	interface TtmlCueFactory {
		TimedTextCue create(TextCue cue);
	}
}
