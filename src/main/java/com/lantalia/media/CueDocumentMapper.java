/*
 * Turns a SeekPoint into a TimedTextCue built from its text, and copies the WebVTT cue settings
 * and the TTML region only when the seek point has them.
 */
package com.lantalia.media;

import app.abr.SeekPoint;

class CueDocumentMapper implements TimedTextCue.CueFactory {
  @Override
  public TimedTextCue create(SeekPoint seekPoint) {
    TimedTextCue.Builder builder = new TimedTextCue.Builder(seekPoint.getText());
    if (seekPoint.getVttCueSettings() != null) {
      builder.setVttCueSettings(seekPoint.getVttCueSettings());
    }
    if (seekPoint.getTtmlRegion() != null) {
      builder.setTtmlRegion(seekPoint.getTtmlRegion());
    }
    return builder.build();
  }
}
