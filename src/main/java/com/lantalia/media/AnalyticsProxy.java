/*
 * Adapts the playback library's event listener to AnalyticsListener: each callback converts its
 * arguments and forwards exactly one call to the public listener field. Event times, load info and
 * load data are copied into AnalyticsListener value objects. Int codes pass through the to*
 * helpers, which keep known codes, remap a few, and log and substitute a default for anything
 * unknown. Error callbacks also add an error code from ExceptionParser. listener is dereferenced
 * without a check, so it must be assigned before the first event arrives.
 */
package com.lantalia.media;

import app.abr.ExceptionParser;
import app.abr.FormatInfo;
import app.abr.LoadDataSpec;
import app.abr.LoadEventInfo;
import app.abr.PlaybackEventListener;
import app.abr.RendererException;
import app.abr.Player;

import java.io.IOException;

public class AnalyticsProxy implements PlaybackEventListener {
  /**
   * Codes 1 to 4 keep their value; any other code is logged and reported as 4, so an unexpected 7
   * becomes 4.
   */
  private static int toPlaybackState(int exo) {
    switch (exo) {
      case 1:
        return 1;
      case 2:
        return 2;
      case 3:
        return 3;
      case 4:
        return 4;
      default:
        MediaLog.w(TAG, "unknown exo playback state=" + exo);
        return 4;
    }
  }

  /**
   * Codes 1 to 5 keep their value; any other reason is logged and reported as 1.
   */
  private static int toPlayWhenReadyReason(int exo) {
    switch (exo) {
      case 1:
        return 1;
      case 2:
        return 2;
      case 3:
        return 3;
      case 4:
        return 4;
      case 5:
        return 5;
      default:
        MediaLog.w(TAG, "unknown exo play when change reason=" + exo);
        return 1;
    }
  }

  /**
   * Codes -1 to 3 keep their value, 5 becomes 4 and 7 becomes 5; 4 and 6 are not listed, so they
   * fall to the default branch.
   */
  private static int toTrackType(int exo) {
    switch (exo) {
      case -1: return -1;
      case 0: return 0;
      case 1: return 1;
      case 2: return 2;
      case 3: return 3;
      case 5: return 4;
      case 7: return 5;
      default:
        // values from 10000 up are custom types and pass through unchanged
        if (exo >= 10000) {
          return exo;
        }
        // Below 10000, an unlisted code such as 6 is logged and reported as 5, the same value that
        // 7 maps to.
        MediaLog.w(TAG, "unknown exo track type " + exo);
        return 5;
    }
  }

  /**
   * Reasons 0 to 5 keep their value; anything else is logged and reported as 0.
   */
  private static int toDiscontinuityReason(int exo) {
    switch (exo) {
      case 0:
        return 0;
      case 1:
        return 1;
      case 2:
        return 2;
      case 3:
        return 3;
      case 4:
        return 4;
      case 5:
        return 5;
      default:
        MediaLog.w(TAG, "unknown exo discontinuity reason=" + exo);
        return 0;
    }
  }

  /**
   * Codes 0 to 6 keep their value; other codes go to the default branch.
   */
  private static int toDataType(int exo) {
    switch (exo) {
      case 0:
        return 0;
      case 1:
        return 1;
      case 2:
        return 2;
      case 3:
        return 3;
      case 4:
        return 4;
      case 5:
        return 5;
      case 6:
        return 6;
      default:
        // values from 10000 up are custom types and pass through unchanged
        if (exo >= 10000) {
          return exo;
        }
        // An unlisted code below 10000, for example 9, is logged and reported as 0.
        MediaLog.w(TAG, "unknown exo data type " + exo);
        return 0;
    }
  }

  /**
   * Only the data type and track type are converted; format, selection reason, data and extra, and
   * the media start and end times are copied unchanged.
   */
  private static AnalyticsListener.MediaLoadData toMediaLoadData(LoadDataSpec spec) {
    return new AnalyticsListener.MediaLoadData(toDataType(spec.dataType),
        toTrackType(spec.trackType), spec.trackFormat, spec.trackSelectionReason,
        spec.trackSelectionData, spec.trackSelectionExtra,
        spec.mediaStartTimeMs, spec.mediaEndTimeMs);
  }

  /**
   * Copies the five timing fields one for one, with no unit conversion.
   */
  private static AnalyticsListener.EventTime toEventTime(PlaybackEventListener.EventTime exo) {
    return new AnalyticsListener.EventTime(exo.realtimeMs, exo.windowIndex, exo.eventPlaybackPositionMs,
        exo.currentPlaybackPositionMs, exo.totalBufferedDurationMs);
  }

  /**
   * Keeps only the request URI from the data spec, plus the timing and byte count; the other
   * LoadEventInfo fields are not passed on.
   */
  private static AnalyticsListener.LoadEventInfo toLoadEventInfo(LoadEventInfo exo) {
    return new AnalyticsListener.LoadEventInfo(exo.dataSpec.uri, exo.elapsedRealtimeMs, exo.loadDurationMs,
        exo.bytesLoaded);
  }

  @Override
  public void onIsPlayingChanged(PlaybackEventListener.EventTime eventTime, boolean isPlaying) {
    listener.onIsPlayingChanged(toEventTime(eventTime), isPlaying);
  }

  private static final String TAG = "AnalyticsProxy";

  /**
   * Receives every forwarded event and must be non-null before the player delivers callbacks.
   */
  public AnalyticsListener listener;

  @Override
  public void onPlayWhenReadyChanged(
      PlaybackEventListener.EventTime eventTime, boolean playWhenReady,
      int reason) {
    listener.onPlayWhenReadyChanged(toEventTime(eventTime), playWhenReady,
        AnalyticsProxy.toPlayWhenReadyReason(reason));
  }

  @Override
  public void onPlaybackStateChanged(
      PlaybackEventListener.EventTime eventTime, int playbackState) {
    listener.onPlaybackStateChanged(toEventTime(eventTime),
        AnalyticsProxy.toPlaybackState(playbackState));
  }

  @Override
  public void onPositionDiscontinuity(
      PlaybackEventListener.EventTime eventTime, Player.PositionInfo oldPosition,
      Player.PositionInfo newPosition, int reason) {
    // Both position snapshots are wrapped in new AnalyticsListener.PositionInfo objects, and the
    // reason goes through toDiscontinuityReason.
    listener.onPositionDiscontinuity(toEventTime(eventTime),
        new AnalyticsListener.PositionInfo(oldPosition),
        new AnalyticsListener.PositionInfo(newPosition),
        AnalyticsProxy.toDiscontinuityReason(reason));
  }

  /**
   * The error code comes from ExceptionParser, and the original exception is forwarded
   * alongside it.
   */
  @Override
  public void onPlayerError(PlaybackEventListener.EventTime eventTime, RendererException error) {
    listener.onPlayerError(toEventTime(eventTime), ExceptionParser.parseException(error).errorCode, error);
  }

  @Override
  public void onLoadStarted(PlaybackEventListener.EventTime eventTime,
                            LoadEventInfo loadEventInfo, LoadDataSpec mediaLoadData) {
    listener.onLoadStarted(toEventTime(eventTime), toLoadEventInfo(loadEventInfo), toMediaLoadData(mediaLoadData));
  }

  @Override
  public void onLoadCompleted(PlaybackEventListener.EventTime eventTime,
                              LoadEventInfo loadEventInfo, LoadDataSpec mediaLoadData) {
    listener.onLoadCompleted(toEventTime(eventTime), toLoadEventInfo(loadEventInfo), toMediaLoadData(mediaLoadData));
  }

  @Override
  public void onLoadCanceled(PlaybackEventListener.EventTime eventTime,
                             LoadEventInfo loadEventInfo, LoadDataSpec mediaLoadData) {
    listener.onLoadCanceled(toEventTime(eventTime), toLoadEventInfo(loadEventInfo), toMediaLoadData(mediaLoadData));
  }

  @Override
  public void onLoadError(PlaybackEventListener.EventTime eventTime,
                          LoadEventInfo loadEventInfo, LoadDataSpec mediaLoadData, IOException error,
                          boolean wasCanceled) {
    // The error code is computed from the IOException by ExceptionParser and passed next to the
    // exception itself; wasCanceled is forwarded unchanged.
    listener.onLoadError(toEventTime(eventTime), toLoadEventInfo(loadEventInfo), toMediaLoadData(mediaLoadData),
        error, ExceptionParser.parseException(error).errorCode, wasCanceled);
  }

  @Override
  public void onDownstreamFormatChanged(
      PlaybackEventListener.EventTime eventTime, LoadDataSpec mediaLoadData) {
    listener.onDownstreamFormatChanged(toEventTime(eventTime), toMediaLoadData(mediaLoadData));
  }

  @Override
  public void onDroppedVideoFrames(
      PlaybackEventListener.EventTime eventTime, int droppedFrames, long elapsedMs) {
    listener.onDroppedVideoFrames(toEventTime(eventTime),droppedFrames, elapsedMs);
  }

  @Override
  public void onVideoSizeChanged(PlaybackEventListener.EventTime eventTime,
                                 FormatInfo format) {
    // The format is handed to AnalyticsListener.VideoSize as a whole rather than as separate
    // fields.
    listener.onVideoSizeChanged(toEventTime(eventTime), new AnalyticsListener.VideoSize(format));
  }
}
