/*
 * Loads subtitle files from outside the stream and feeds their cues to a MediaPlayer as it plays.
 * prepare must run first: it supplies the data source factory, the loader options and the handler,
 * and without a handler scheduleUpdate does nothing. addTimedTextSource starts one Loader per file
 * and records it in pendingLoads. SubtitleLoadCallback turns a parsed file into TextTracks and
 * publishes their TrackInfos, or reports a load error as a player event. pollCues then runs on the
 * handler while running is set, reads the player position, sends each enabled track's due cue and
 * reschedules itself.
 */
package com.lantalia.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.abr.Util;
import app.abr.DataSource;
import app.abr.DefaultLoadErrorHandlingPolicy;
import app.abr.LoadDataSpec;
import app.abr.LoadErrorHandlingPolicy;
import app.abr.LoadEventInfo;
import app.abr.Loader;
import app.abr.LoaderOptions;
import app.abr.Logger;
import app.abr.ParsingError;
import app.abr.ParsingLoadable;
import app.abr.SeekPoint;
import app.abr.StreamPlayer;
import app.abr.SubtitleFile;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class ExternalTimedTextReader {
  /**
   * Starts idle: running is false and there is no handler until prepare.
   */
  public ExternalTimedTextReader(MediaPlayer player) {
    playerRef = new WeakReference<>(player);
    options = LoaderOptions.createDefault();
    textTracks = new ArrayList<>();
    trackInfos = new ArrayList<>();
    pendingLoads = new ArrayList<>();
    loadErrorPolicy = new DefaultLoadErrorHandlingPolicy();
    running = false;
  }

  private void pollCues() {
    // Returns without rescheduling when stopped, which ends the polling loop; stop only needs to
    // clear running.
    if (!running) {
      return;
    }
    Util.checkNotNull(handler).removeCallbacksAndMessages(updateTask);

    final MediaPlayer player = playerRef.get();
    // A collected player also ends polling, since nothing is rescheduled.
    if (player == null) {
      return;
    }

    // Upper bound on the delay to the next poll; each track can only shorten it.
    long interval = 250;  // millis

    int positionMs = 0;
    try {
      positionMs = player.getCurrentPosition();
    } catch (IllegalStateException e) {
      MediaLog.w(TAG, "getCurrentPosition throws " + e);
      scheduleUpdate(interval);
      return;
    } catch (Throwable t) {
      MediaLog.w(TAG, "getCurrentPosition throws unexpected " + t, t);
      scheduleUpdate(interval);
      return;
    }

    long currentInterval;
    for (TextTrack track : textTracks) {
      if (!track.enabled) {
        continue;
      }

      if (track.cue == null) {
        // A negative index, set by the constructor, resetCues or selectTrack, makes the file look
        // up the cue index for the current position.
        if (track.cueIndex < 0) {  // cue seeking request
          track.cueIndex = track.subtitleFile.getIndexForTime(track.trackName, positionMs);
        } else if (track.cueIndex >= track.subtitleFile.getEventCount(track.trackName)) {  // no more cues
          // Skips this track only, so the other tracks, and a track selected later, still get their
          // cues.
          continue;
        }
        // Loads the cue at cueIndex and advances the index, so cues are taken in order after the
        // first lookup.
        track.cue = track.subtitleFile.getSeekPoint(track.trackName, track.cueIndex);
        ++track.cueIndex;
      }

      if (track.cue.getStartTimeMs() <= positionMs) {
        // Each cue is sent twice: as a TimedText with event 99 and as a one-element list with
        // event 98. Clearing cue makes the next poll load the following index.
        sendPlayerEvent(99, 0, 0, new TimedText(track.cue.getText().toString(),
            track.cue.getStartTimeMs(), track.cue.getEndTimeMs(), track.subtitleFile.getMimeType()));
        ArrayList<SeekPoint> cues = new ArrayList<>();
        cues.add(track.cue);
        sendPlayerEvent(98, 0, 0, cues);
        track.cue = null;

        currentInterval = 25;
      } else {
        // Time until this cue starts; at position 1000 ms and a cue at 1180 ms this gives 180 ms.
        currentInterval = track.cue.getStartTimeMs() - positionMs;
      }

      if (currentInterval < interval) {
        interval = currentInterval;
      }
    }

    // Never polls sooner than 25 ms. In the 180 ms example with no other track, the next poll runs
    // in 180 ms; with no enabled track it runs in 250 ms.
    scheduleUpdate(interval < 25 ? 25 : interval);
  }

  /**
   * Drops all tracks and track infos, cancels loads still running and clears running.
   * selectedTrack returns to 0, so the next loaded file selects its first track again.
   */
  public void stop() {
    textTracks.clear();
    selectedTrack = 0;
    trackInfos.clear();

    for (PendingLoad pendingLoad : pendingLoads) {
      if (pendingLoad.loadTask.isLoading()) {
        pendingLoad.loadTask.cancelLoading();
      }
    }
    pendingLoads.clear();
    running = false;
  }

  public List<MediaPlayer.TrackInfo> getTrackInfos() {
    synchronized (lock) {
      // Returns a copy made under lock, so callers never see the list while addTracks rebuilds it.
      return new ArrayList<>(trackInfos);
    }
  }

  /**
   * Must come before addTimedTextSource, which uses the factory, options and handler set here.
   */
  public void prepare(Context context, Looper looper, LoaderOptions options, String userAgent) {
    dataSourceFactory = StreamPlayer.createDataSourceFactory(context, userAgent,
        null, options, null, null, false,
        true);
    this.options = options;
    handler = new Handler(looper);
  }

  /**
   * Loads a SubRip or WebVTT file; once parsed, its track is listed and its cues are polled. Call
   * this after prepare().
   */
  public void addTimedTextSource(Uri uri, String language, String title, String label) {
    PendingLoad pendingLoad = new PendingLoad();
    // The loadable type 1 also selects the minimum retry count asked of the error policy below.
    pendingLoad.loadRequest = new ParsingLoadable<>(dataSourceFactory.createDataSource(), uri, 1, SubtitleFile::parse);
    pendingLoad.loadTask = new Loader(TAG, options);
    pendingLoad.language = language;
    pendingLoad.title = title;
    pendingLoad.label = label;
    pendingLoads.add(pendingLoad);
    pendingLoad.loadTask.startLoading(pendingLoad.loadRequest, loadCallback,
        loadErrorPolicy.getMinimumLoadableRetryCount(pendingLoad.loadRequest.type));
    // Only the first source starts polling; later sources join the loop that is already running.
    if (!running) {
      running = true;
      scheduleUpdate(0);
    }
  }

  /**
   * Makes every track look up its cue again from the current position, on a poll scheduled at
   * once.
   */
  public void resetCues() {
    for (TextTrack track : textTracks) {
      track.cue = null;
      track.cueIndex = -1;
    }
    scheduleUpdate(0);
  }

  /**
   * Ties a loadable to its loader and the caller's metadata until the load completes, fails for
   * good or is cancelled.
   */
  private static final class PendingLoad {
    ParsingLoadable<SubtitleFile> loadRequest;
    Loader loadTask;
    String language;
    String title;
    String label;
  }

  /**
   * Returns the error the matching pending load's loader reports through maybeThrowError, or null
   * when there is none or no pending load matches.
   */
  private IOException loaderError(ParsingLoadable<SubtitleFile> loadRequest) {
    PendingLoad pendingLoad = findPendingLoad(loadRequest);
    if (pendingLoad != null) {
      try {
        pendingLoad.loadTask.maybeThrowError();
      } catch (IOException e) {
        return e;
      }
    }
    return null;
  }

  /**
   * With flush, every other track is disabled and reset; without it, the others keep their state
   * and the target is reset only when its enabled state changes. For example, with three tracks,
   * selectTrack(1, true, true) leaves only track 1 enabled, and all three seek again.
   */
  public void selectTrack(int index, boolean enable, boolean flush) {
    for (int i = 0; i < textTracks.size(); ++i) {
      TextTrack track = textTracks.get(i);
      if (i == index) {
        // Choosing index 0 stores 0, the same value as the never-chosen state, so a later
        // addTracks selects track 0 again with flush.
        selectedTrack = enable ? index : -1;
        if (flush || track.enabled != enable) {
          track.enabled = enable;
          track.cue = null;
          track.cueIndex = -1;
        }
      } else if (flush) {
        track.enabled = false;
        track.cue = null;
        track.cueIndex = -1;
      }
    }
  }

  /**
   * One named track inside a subtitle file, and several TextTracks can share a file. cue is the
   * next cue waiting to be shown; cueIndex is the next index to load, or -1 to seek by position.
   */
  private static class TextTrack {
    private final String trackName;
    private final MediaPlayer.TrackInfo info;
    private final SubtitleFile subtitleFile;

    private boolean enabled = false;
    private SeekPoint cue;
    private int cueIndex;

    TextTrack(MediaPlayer.TrackInfo info, SubtitleFile subtitleFile, int trackIndex) {
      this.info = info;
      this.subtitleFile = subtitleFile;
      trackName = subtitleFile.getTrackNames()[trackIndex];
      cueIndex = -1;
    }
  }

  /**
   * Rethrows the exception so the catch clauses pick the first matching type;
   * MalformedURLException and UnknownHostException must stay above IOException. A
   * SocketTimeoutException, being an IOException, maps to -1004, and any type not listed gives
   * Integer.MIN_VALUE.
   */
  private static int errorCodeOf(Exception ex) {
    int errorCode;
    try {
      throw ex;
    } catch (MalformedURLException e) {
      errorCode = -1007;
    } catch (UnknownHostException e) {
      errorCode = -1002;
    } catch (IOException e) {
      errorCode = -1004;
    } catch (IllegalArgumentException e) {
      errorCode = -1007;
    } catch (Exception e) {
      errorCode = Integer.MIN_VALUE;
    }
    return errorCode;
  }

  private void scheduleUpdate(long interval) {
    if (handler == null) {
      return;
    }
    // Zero or negative delays post for the next handler turn.
    if (interval > 0) {
      handler.postDelayed(updateTask, interval);
    } else {
      handler.post(updateTask);
    }
  }

  private PendingLoad findPendingLoad(ParsingLoadable<SubtitleFile> loadRequest) {
    for (PendingLoad pendingLoad : pendingLoads) {
      // Compares by identity, so only the exact loadable that was started matches.
      if (pendingLoad.loadRequest == loadRequest) {
        return pendingLoad;
      }
    }
    return null;
  }

  private void addTracks(SubtitleFile subtitleFile, Uri uri, String language, String title, String label) {
    String[] groups = subtitleFile.getTrackNames();
    for (int m = 0; m < groups.length; ++m) {
      String name = groups[m];
      // A file whose single track is named "default" is listed under the caller's title, or as
      // "und" when no title was given.
      if (groups.length == 1 && name.equals("default")) {
        if (title != null) {
          name = title;
        } else {
          name = "und";
        }
      }
      // The index passed is the track's position within this file, not within textTracks.
      MediaPlayer.TrackInfo info = MediaPlayer.TrackInfo.createExternalTextTrackInfo(m, language, name, label);
      textTracks.add(new TextTrack(info, subtitleFile, m));
      MediaLog.i(TAG, "add a text track: " + m + " " + language + " " + uri);
    }

    if (textTracks.size() > 0 && selectedTrack == 0) {
      // Until a track is chosen or turned off through selectTrack, enables the first track with
      // flush, which disables every other track.
      selectTrack(0, true, true);
    }

    // Notifies the player with event 200 and arg1 100001.
    postEvent(200, 100001);

    // Rebuilds the list from all tracks, those from earlier files included, so it keeps the order
    // of textTracks.
    synchronized (lock) {
      trackInfos.clear();
      for (int i = 0; i < textTracks.size(); ++i) {
        TextTrack track = textTracks.get(i);
        trackInfos.add(track.info);
      }
    }
  }

  /**
   * Each callback finds its PendingLoad by identity and removes it once the load has finished for
   * good.
   */
  private class SubtitleLoadCallback implements Loader.LoadCallback<ParsingLoadable<SubtitleFile>> {
    @Override
    public void onLoadCompleted(ParsingLoadable<SubtitleFile> loadable, long loadCompleteTime,
        long downloadTime) {
      Logger.debug(TAG, "subtitle load completed");
      SubtitleFile subtitleFile = Util.checkNotNull(loadable.getResult());
      PendingLoad pendingLoad = Util.checkNotNull(findPendingLoad(loadable));
      String language = pendingLoad.language;
      // When the caller gave no language, the file's MIME type is used in its place.
      if (language == null) {
        language = subtitleFile.getMimeType();
      }
      addTracks(subtitleFile,  pendingLoad.loadRequest.getUri(),
          language, pendingLoad.title, pendingLoad.label);
      // Removed only after its tracks have been added.
      pendingLoads.remove(pendingLoad);
    }

    @Override
    public void onLoadCanceled(ParsingLoadable<SubtitleFile> loadable, long loadCanceledTime,
        long downloadTime, boolean released) {
      Logger.debug(TAG, "subtitle load canceled");
      PendingLoad pendingLoad = findPendingLoad(loadable);
      if (pendingLoad != null) {
        pendingLoads.remove(pendingLoad);
      }
    }

    @Override
    public Loader.LoadAction onLoadError(
        ParsingLoadable<SubtitleFile> loadable, long loadCompleteTime,
        long downloadTime, IOException error, int errorCount) {
      Logger.error(TAG, "subtitle load error #" + errorCount + " " + error + ", " + loadable.getUri(), error);

      LoadEventInfo loadEventInfo = new LoadEventInfo(loadable.loadTaskId, loadable.dataSpec,
          loadable.getUri(), loadable.getResponseHeaders(), loadCompleteTime, downloadTime,
          loadable.getBytesRead());
      LoadDataSpec loadDataSpec = new LoadDataSpec(loadable.type);
      Loader.LoadAction action;
      // Parse failures and socket timeouts are reported at once and never retried; the timeout
      // event carries errorCodeOf's -1004 and the URI.
      if (error instanceof ParsingError) {
        sendPlayerEvent(200, 901, 0, null);
        action = Loader.DONT_RETRY_FATAL;  // dont retry by a case of parsing exception
      } else if (error instanceof SocketTimeoutException) {
        sendPlayerEvent(200, 902, errorCodeOf(error),
            loadable.getUri().toString());
        action = Loader.DONT_RETRY_FATAL;
      } else {
        LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo = new LoadErrorHandlingPolicy.LoadErrorInfo(loadEventInfo,
            loadDataSpec, error, errorCount);
        long retryDelay = loadErrorPolicy.getRetryDelayMsFor(loadErrorInfo);

        // If the loader itself already reports an error, the delay is forced to the unset value so
        // the load stops instead of retrying.
        IOException loaderError = loaderError(loadable);
        if (loaderError != null) {
          retryDelay = -9223372036854775807L;  // unset delay
        }

        // An unset delay, from the policy or from the line above, ends the load with event 200 and
        // 100201, the mapped code and the URI; any other delay retries after that many
        // milliseconds.
        if (retryDelay == -9223372036854775807L) {
          sendPlayerEvent(200, 100201, errorCodeOf(error),
              loadable.getUri().toString());
          action = Loader.DONT_RETRY_FATAL;
        } else {
          action = Loader.createRetryAction(false, retryDelay);
        }
      }

      // Only a final answer drops the pending load; a retry keeps it so later callbacks can still
      // find it.
      if (!action.isRetry()) {
        PendingLoad pendingLoad = findPendingLoad(loadable);
        if (pendingLoad != null) {
          pendingLoads.remove(pendingLoad);
        }
      }

      return action;
    }
  }

  private static final String TAG = "ExternalTimedTextReader";

  /**
   * Posted by scheduleUpdate; pollCues posts it again itself while running.
   */
  private final Runnable updateTask = this::pollCues;
  /**
   * Guards trackInfos between addTracks and getTrackInfos.
   */
  private final Object lock = new Object();
  private final WeakReference<MediaPlayer> playerRef;
  private final SubtitleLoadCallback loadCallback = new SubtitleLoadCallback();
  private final List<PendingLoad> pendingLoads;
  private final List<TextTrack> textTracks;
  private final List<MediaPlayer.TrackInfo> trackInfos;
  private final LoadErrorHandlingPolicy loadErrorPolicy;

  private Handler handler;
  private DataSource.Factory dataSourceFactory;
  private LoaderOptions options;
  private boolean running;
  /**
   * 0 until selectTrack chooses another index, and -1 after the chosen track is disabled;
   * addTracks selects a track on its own only while this is 0.
   */
  private int selectedTrack;

  private void postEvent(int what, int arg1) {
    sendPlayerEvent(what, arg1, 0, null);
  }

  /**
   * Events are dropped silently once the player has been collected.
   */
  private void sendPlayerEvent(int what, int arg1, int arg2, Object obj) {
    MediaPlayer player = playerRef.get();
    if (player != null) {
      player.dispatchEvent(what, arg1, arg2, obj);
    }
  }
}
