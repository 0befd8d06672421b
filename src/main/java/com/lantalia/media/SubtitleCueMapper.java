/*
 * Builds a TimedTextCue from a TextCue's text, and copies its WebVTT settings and TTML region
 * across when they are non-null.
 */
package com.lantalia.media;

import app.abr.TextCue;

class SubtitleCueMapper implements TimedTextCue.TtmlCueFactory {
  @Override
  public TimedTextCue create(TextCue cue) {
    TimedTextCue.Builder builder = new TimedTextCue.Builder(cue.text);
    if (cue.vttCueSettings != null) {
      builder.setVttCueSettings(cue.vttCueSettings);
    }
    if (cue.ttmlRegion != null) {
      builder.setTtmlRegion(cue.ttmlRegion);
    }
    return builder.build();
  }
}
