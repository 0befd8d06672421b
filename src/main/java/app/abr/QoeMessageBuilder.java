/*
 * Turns a QoeReport into the JSON of three events. buildSessionJson makes a PlaybackPreparedEvent,
 * buildStatsReport makes a PlaybackUpdatedEvent for one stats period, and buildPlaybackReport
 * makes a PlaybackEndedEvent. Each method reads the report's fields directly. It turns null boxed
 * values into sentinels such as -1 or 0, maps network and track types through QoeUtils.instance,
 * and stamps the current time in seconds. JSONException always becomes IllegalStateException. The
 * builders change the report: buildPlaybackReport stops its timer, buildSessionJson finishes its
 * quality tracker, and buildStatsReport always recycles it. None of these methods lock the report.
 */
package app.abr;

import app.abr.EnumAnnotations.ConnectionType;
import app.abr.EnumAnnotations.PlaybackCommand;
import app.abr.EnumAnnotations.PreparedStatus;
import app.abr.QoeManager.QoeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and keeps no state of its own.
 */
public class QoeMessageBuilder {

    /**
     * Declared with IllegalStateException, but a null inside the report surfaces as
     * IllegalArgumentException.
     */
    public static JSONObject buildPlaybackReport(QoeReport report) throws IllegalStateException {
        // A missing playback time is sent as 0 here, while buildStatsReport sends -1.
        long duration = report.playbackTime != null ? report.playbackTime : 0;
        // Stops the timer before reading it, so the elapsed seconds sent are those at this call.
        // It runs before the try, so the timer is stopped even if building the event fails later.
        report.timer.stop();
        int playbackTime = report.timer.getElapsedSeconds();
        try {
            // A null report.deviceInfo fails here with NullPointerException, which the handler
            // below turns into IllegalArgumentException. buildSessionJson checks the same case up
            // front instead.
            DeviceInfo deviceInfo = new DeviceInfo(
                    report.deviceInfo.platform,
                    report.deviceInfo.osVersion,
                    report.deviceInfo.playerVersion,
                    report.deviceInfo.deviceKind,
                    report.deviceInfo.deviceId);
            // An error code of 0 means no error, so the error code and error string fields are
            // left out.
            if (report.errorCode == 0) {
                return new PlaybackEndedEvent(
                                report.sessionId,
                                QoeUtils.instance.currentTimeSeconds(),
                                duration,
                                deviceInfo,
                                report.contentUrl,
                                playbackTime)
                        .toJson();
            } else {
                // The report's error string is passed as it stands, null included.
                return new PlaybackEndedEvent(
                                report.sessionId,
                                QoeUtils.instance.currentTimeSeconds(),
                                duration,
                                deviceInfo,
                                report.contentUrl,
                                playbackTime,
                                report.errorCode,
                                report.errorString)
                        .toJson();
            }
        } catch (JSONException e) {
            // A failure while writing JSON is reported as IllegalStateException so that callers
            // need not catch the checked JSONException.
            throw new IllegalStateException(e);
        } catch (NullPointerException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Not read-only: finishing the quality tracker folds the time of the current bitrate into its
     * totals and clears that bitrate. Time played after this call is not counted until a new
     * bitrate is set. A second call therefore finds nothing to finish and sends the same totals.
     */
    public static JSONObject buildSessionJson(QoeReport report) throws IllegalStateException {
        // Checked up front so a missing device info gives a clear message instead of a
        // NullPointerException.
        if (report.deviceInfo == null) {
            throw new IllegalStateException("device information is not set");
        }

        // Copies the report's device fields into the DeviceInfo that is serialized.
        DeviceInfo deviceInfo =
                new DeviceInfo(
                        report.deviceInfo.platform,
                        report.deviceInfo.osVersion,
                        report.deviceInfo.playerVersion,
                        report.deviceInfo.deviceKind,
                        report.deviceInfo.deviceId);
        // For a state that is not a CarrierNetworkInfo, carrierInfo stays null, yet
        // carrierTypeJson may still be built with that null.
        CarrierInfo carrierInfo = null;
        CarrierTypeJson carrierTypeJson = null;
        // Carrier details exist only for carrier networks. Even so, an unknown or 2G connection
        // sends no carrier block at all, so carrierTypeJson stays null.
        if (report.networkState != null) {
            if (report.networkState instanceof QoeReport.CarrierNetworkInfo) {
                QoeReport.CarrierNetworkInfo networkInfo =
                        (QoeReport.CarrierNetworkInfo) report.networkState;
                carrierInfo =
                        new CarrierInfo(networkInfo.carrierName, networkInfo.countryCode, networkInfo.networkCode);
            }
            // The connection type is mapped for any network state, so the check below also applies
            // to states without carrier details.
            ConnectionType networkType = QoeUtils.instance.toConnectionType(report.networkState.type);
            if (networkType != ConnectionType.unknown && networkType != ConnectionType._2G) {
                carrierTypeJson = new CarrierTypeJson(carrierInfo, networkType);
            }
        }
        // Any non-zero error code marks the session as error; 0 marks it prepared.
        PreparedStatus status =
                report.errorCode == 0 ? PreparedStatus.prepared : PreparedStatus.error;
        // Header order follows the iteration order of the properties map.
        HeaderProperty[] headerProperties = new HeaderProperty[report.properties.size()];
        int i = 0;
        // QoeReport keeps properties in a LinkedHashMap, so the headers appear in the order they
        // were first put.
        for (Map.Entry<String, String> entry : report.properties.entrySet()) {
            headerProperties[i] = new HeaderProperty(entry.getKey(), entry.getValue());
            i += 1;
        }

        // ContentInfo
        ContentInfo contentInfo = null;
        // A license URI requires a license key and a DRM session. If there is no URI, contentInfo
        // stays null and neither is read.
        if (report.licenseUri != null) {
            Assertions.checkNotNull(report.licenseKey);
            // This method catches no NullPointerException. A null drmSession therefore fails here
            // as a plain NullPointerException, not as IllegalArgumentException.
            contentInfo =
                    new ContentInfo(
                            report.licenseUri.toString(),
                            report.licenseKey,
                            report.drmSession.getState());
        }

        // finish() is skipped on an empty tracker, so toSummary() below sees it in whichever state
        // that leaves it.
        if (!report.qualityTracker.isEmpty()) {
            // finish() folds the running bitrate into the totals, so toSummary includes the time
            // played up to now.
            report.qualityTracker.finish();
        }

        // -1 means the stream duration is unknown.
        long streamDuration = report.streamDuration != null ? report.streamDuration : -1;

        // TrackList
        TrackDescription[] trackDescriptions = null;
        // trackDescriptions stays null when no tracks are known, and is passed on as null.
        if (report.tracks != null) {
            // There is one description for each group, in group order, and one representation for
            // each track within it.
            trackDescriptions = new TrackDescription[report.tracks.groups.length];
            for (int groupIdx = 0; groupIdx < trackDescriptions.length; groupIdx++) {
                QoeReport.TrackGroupInfo groupInfo = report.tracks.groups[groupIdx];
                Representation[] representations = new Representation[groupInfo.tracks.length];
                for (int representationIdx = 0;
                     representationIdx < representations.length;
                     representationIdx++) {
                    QoeReport.TrackInfo info = groupInfo.tracks[representationIdx];
                    // A representation without a known bitrate is reported with bitrate 0.
                    int bitrate = info.bitrate != null ? info.bitrate : 0;
                    // Uses the track's id, not its representationId, as the representation id. For
                    // example, a track with id 3 and bitrate 800000 gives Representation(3,
                    // 800000).
                    representations[representationIdx] = new Representation(info.id, bitrate);
                }
                // The numeric group type is mapped through toTrackType; the language comes from
                // the group's first track.
                trackDescriptions[groupIdx] =
                        new TrackDescription(
                                groupInfo.id,
                                groupInfo.name,
                                QoeUtils.instance.toTrackType(groupInfo.type),
                                groupInfo.language,
                                representations);
            }
        }

        // Checked before building so that a missing content URL fails here, outside the
        // JSONException handler.
        Assertions.checkNotNull(report.contentUrl);
        try {
            return new PlaybackPreparedEvent(
                            report.sessionId,
                            QoeUtils.instance.currentTimeSeconds(),
                            status,
                            deviceInfo,
                            carrierTypeJson,
                            report.contentUrl,
                            report.streamType,
                            headerProperties,
                            contentInfo,
                            report.qualityTracker.toSummary(),
                            streamDuration,
                            trackDescriptions,
                            report.sourceType)
                    .toJson();
        } catch (JSONException e) {
            // A failure while writing JSON becomes IllegalStateException. Any NullPointerException
            // from building the event passes through unchanged.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The report is recycled on every exit, including thrown exceptions, so callers must not read
     * it after this call.
     */
    public static JSONObject buildStatsReport(QoeReport report) {
        // The finally clause clears the period's samples on every exit, so each stats report
        // covers only what was added since the previous one.
        try {
            // -1 marks values that were never measured.
            long estimatedBandwidth = report.estimatedBandwidth != null ? report.estimatedBandwidth : -1;
            // Whole seconds by integer division, so 2500 ms becomes 2 and 999 ms becomes 0; null
            // gives -1.
            int bufferedDuration =
                    (int) (report.bufferedDurationMs != null ? report.bufferedDurationMs / 1000 : -1);
            long playbackTime = report.playbackTime != null ? report.playbackTime : -1;
            // Integer average, with 0 when nothing was decoded. For example, 90 ms over 4 decodes
            // gives 22.
            long avgDecodingTime =
                    report.decodingCount > 0 ? report.totalDecodingTime / report.decodingCount : 0;

            // Sized by what passes the network filter, so it may hold fewer entries than
            // report.delays.
            List<DelayEvent> delayEvents = new ArrayList<>();
            for (int i = 0; i < report.delays.size(); i++) {
                QoeReport.DelayInfo info = report.delays.get(i);
                // The filter uses the current network state, which is the same on every pass. When
                // that state is unknown, 2G or null, every delay is dropped. Otherwise each kept
                // delay is labelled from its own telephony subtype through networkTypeFromSubtype
                // and then toConnectionType.
                ConnectionType networkType = report.networkState != null ? QoeUtils.instance.toConnectionType(report.networkState.type) : ConnectionType.unknown;
                if (networkType != ConnectionType.unknown && networkType != ConnectionType._2G) {
                    delayEvents.add(
                            new DelayEvent(info.timestamp, QoeUtils.instance.toConnectionType(QoeUtils.instance.networkTypeFromSubtype(info.type)), info.delay));
                }
            }

            // Copied one for one, in the order they were recorded.
            NetworkChangeEvent[] networkChangeEvents = new NetworkChangeEvent[report.networkChanges.size()];
            for (int i = 0; i < networkChangeEvents.length; i++) {
                QoeReport.NetworkChange networkChange = report.networkChanges.get(i);
                networkChangeEvents[i] =
                        new NetworkChangeEvent(networkChange.timestamp, networkChange.type, networkChange.carrier);
            }

            DownloadStatsEvent[] downloadStatsEvents = new DownloadStatsEvent[report.downloadStats.size()];
            for (int i = 0; i < downloadStatsEvents.length; i++) {
                QoeReport.DownloadStats downloadStats = report.downloadStats.get(i);
                long averageDownloadTime = 0;
                // Download times of 100, 150 and 200 average to 150. With no samples the average
                // is 0 and the count is 0.
                if (downloadStats.downloadTimes.length > 0) {
                    long totalDownloadTime = 0;
                    for (long downloadTime : downloadStats.downloadTimes) {
                        totalDownloadTime += downloadTime;
                    }
                    // Integer division truncates, so 100, 150 and 201 also average to 150.
                    averageDownloadTime = totalDownloadTime / downloadStats.downloadTimes.length;
                }
                downloadStatsEvents[i] =
                        new DownloadStatsEvent(
                                downloadStats.trackId,
                                downloadStats.representationId,
                                averageDownloadTime,
                                downloadStats.downloadTimes.length);
            }

            // Each buffering keeps its own timestamp and duration, in the order they were
            // recorded.
            BufferingEvent[] bufferingEvents = new BufferingEvent[report.bufferings.size()];
            for (int i = 0; i < bufferingEvents.length; i++) {
                QoeReport.BufferingInfo buffering = report.bufferings.get(i);
                bufferingEvents[i] = new BufferingEvent(buffering.timestamp, buffering.duration);
            }

            ArrayList<UserEventInfo> userEvents = new ArrayList<>(report.userEvents.size());
            for (QoeReport.UserEvent userEvent : report.userEvents) {
                PlaybackCommand command;
                // A null command makes this switch throw NullPointerException. That happens
                // outside the inner catch, so it propagates unchanged once recycle() has run.
                switch (userEvent.command) {
                    case seek:
                        command = PlaybackCommand.seek;
                        break;
                    case pause:
                        command = PlaybackCommand.pause;
                        break;
                    case resume:
                        command = PlaybackCommand.resume;
                        break;
                    case quality:
                        command = PlaybackCommand.quality;
                        break;
                    default:
                        command = PlaybackCommand.unknown;
                        break;
                }
                // Commands outside seek, pause, resume and quality are dropped rather than sent as
                // unknown.
                if (command != PlaybackCommand.unknown) {
                    userEvents.add(new UserEventInfo(userEvent.timestamp, command));
                }
            }

            QoeReport.TrackGroupInfo[] groups = null;
            if (report.tracks != null) {
                groups = report.tracks.groups;
            }
            // One record for each chunk, in the order the chunks were added.
            SegmentDownloadRecord[] chunkInfoList = new SegmentDownloadRecord[report.chunks.size()];
            for (int i = 0; i < chunkInfoList.length; i++) {
                QoeReport.ChunkInfo chunkInfo = report.chunks.get(i);
                // Stays -1 when no track list exists or no representation matches.
                int trackId = -1;
                int representationIdx = -1;
                if (groups != null) {
                    // The last group holding a matching representation wins
                    for (int j = 0; j < groups.length; j++) {
                        QoeReport.TrackGroupInfo groupInfo = groups[j];
                        for (int k = 0; k < groupInfo.tracks.length; k++) {
                            QoeReport.TrackInfo info = groupInfo.tracks[k];
                            // chunkInfo.representationId is never null because ChunkInfo boxes an
                            // int parameter. A track whose representationId is null never matches,
                            // since equals(null) is false.
                            if (chunkInfo.representationId.equals(info.representationId)) {
                                // These are the group index and the position within the group, not
                                // the group or track ids.
                                trackId = j;
                                representationIdx = k;
                                break;
                            }
                        }
                    }
                }
                // The timestamp is sent in whole seconds, so 12345 ms becomes 12. A chunk counts
                // as successful only when its result is 0.
                chunkInfoList[i] =
                        new SegmentDownloadRecord(
                                chunkInfo.index,
                                trackId,
                                representationIdx,
                                chunkInfo.uri,
                                chunkInfo.startTime,
                                chunkInfo.duration,
                                chunkInfo.size,
                                chunkInfo.bitrate,
                                (int) (chunkInfo.timestampMs / 1000),
                                chunkInfo.downloadTime,
                                chunkInfo.result == 0);
            }

            try {
                // Both arrays are built at their exact size from the filtered lists.
                return new PlaybackUpdatedEvent(
                                report.sessionId,
                                QoeUtils.instance.currentTimeSeconds(),
                                estimatedBandwidth,
                                bufferedDuration,
                                playbackTime,
                                report.maxDecodingTime,
                                avgDecodingTime,
                                delayEvents.toArray(new DelayEvent[delayEvents.size()]),
                                null,
                                networkChangeEvents,
                                downloadStatsEvents,
                                report.networkErrorCount,
                                bufferingEvents,
                                userEvents.toArray(new UserEventInfo[0]),
                                chunkInfoList)
                        .toJson();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            } catch (NullPointerException e) {
                // Only a NullPointerException thrown while building this event becomes
                // IllegalArgumentException. One thrown earlier in the method propagates as it is.
                throw new IllegalArgumentException(e);
            }
        } finally {
            // recycle() leaves estimatedBandwidth, bufferedDurationMs, playbackTime, the network
            // state and the track list in place, so the next report repeats those values unless
            // they are updated.
            report.recycle();
        }
    }
}
