/*
 * Declares the contract a DRM backend implements, plus the value types passed across it. The host
 * sets a PluginCallback, and the plugin reports key and request results through it by request id.
 * The other methods let the plugin pick chunks, tracks, scheme data and bandwidth estimates. They
 * also let it edit manifest, fragment, key and provisioning requests, and observe loads and
 * errors. Several value types have public mutable fields, which a plugin can edit in place and
 * return.
 */
package app.abr;

import android.net.Uri;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Hooks a DRM backend provides for session setup, chunk and track selection, key and provisioning
 * requests, and request lifecycle events. Most calls may throw DrmException, while handleException
 * receives one instead.
 */
public interface DrmPlugin {
   /**
    * Interface fields are implicitly public, static and final, so this UUID is one shared
    * constant.
    */
   UUID uuid = new UUID(2015893051790610270L, -5987955828952932951L);

   UUID[] getSupportedUuids();

   void setCallback(PluginCallback callback);

   void prepareSession() throws DrmException;

   void release() throws DrmException;

   void stop() throws DrmException;

   ResourceLookup getAttributes();

   /**
    * EmptyMarker has no members, so the returned marker carries only its identity, or null.
    */
   EmptyMarker getMarker();

   /**
    * selectMediaChunks and selectTrack both receive one TrackFlags per track together with the
    * playback speed, and both return an int.
    */
   int selectMediaChunks(StreamId streamId, TrackFlags[] trackFlags, long position, List<MediaChunk> chunks, float speed) throws DrmException;

   int selectTrack(StreamId streamId, TrackFlags[] trackFlags, int currentIndex, int bitrateEstimate, float speed, long bufferedDurationMs, long availableDurationMs, int chunkCount, long chunkDurationMs) throws DrmException;

   /**
    * Receives the collected DownloadSample array together with a position.
    */
   int estimateBandwidth(DownloadSample[] samples, long position) throws DrmException;

   SchemeData selectSchemeData(SchemeData[] schemeDatas) throws DrmException;

   KeyRequest prepareKeyRequest(int requestId, KeyRequest request) throws DrmException;

   ProvisionRequest prepareKeyResponse(int requestId, ProvisionRequest request) throws DrmException;

   RequestSpec prepareManifestRequest(RequestSpec spec) throws DrmException;

   RequestSpec prepareFragmentRequest(RequestSpec spec, int contentType, StreamId streamId, SampleMetadata metadata) throws DrmException;

   SeekResult onFragmentError(DataRequest request, StreamId streamId, SegmentBounds bounds, SampleMetadata metadata, SessionId sessionId, Throwable error) throws DrmException;

   void onManifestLoaded(DataRequest request, SegmentBounds bounds, SeekRange range) throws DrmException;

   /**
    * The plugin receives defaultResult along with the error and returns its own boolean.
    */
   boolean onManifestError(DataRequest request, SegmentBounds bounds, SeekRange range, Throwable error, boolean defaultResult) throws DrmException;

   void onFragmentLoaded(DataRequest request, StreamId streamId, SegmentBounds bounds, SampleMetadata metadata, SessionId sessionId) throws DrmException;

   /**
    * RetryConfig is mutable, so the plugin may change the instance it is given.
    */
   void applyAttributes(RetryConfig config) throws DrmException;

   void reportError(int requestId, ResponseCode code) throws DrmException;

   void requestLicense(int requestId, UUID schemeUuid, KeyRequest request, SchemeData schemeData) throws DrmException;

   void handleException(DrmException error);

   /**
    * Immutable wrapper around a numeric session value.
    */
   public class SessionId {
      public final long value;

      public SessionId(long value) {
         this.value = value;
      }
   }

   public interface ResourceLookup {
      boolean contains(String name);

      String get(String name);
   }

   /**
    * Immutable description of one media chunk: its URI, start and end times, and its format's
    * bitrate and size.
    */
   public static class MediaChunk {
      public final Uri uri;
      public final long startTimeMs;
      public final long endTimeMs;
      public final int bitrate;
      public final int width;
      public final int height;

      public MediaChunk(Uri uri, long startTimeMs, long endTimeMs, int bitrate, int width, int height) {
         this.uri = uri;
         this.startTimeMs = startTimeMs;
         this.endTimeMs = endTimeMs;
         this.bitrate = bitrate;
         this.width = width;
         this.height = height;
      }
   }

   /**
    * Defaults to a 10 s interval with retrying disabled. The fields are mutable, so copy gives a caller
    * its own instance.
    */
   public static final class RetryConfig {
      public int intervalSeconds;
      public boolean enabled;

      public RetryConfig() {
         this(10, false);
      }

      public RetryConfig copy() {
         return new RetryConfig(this.intervalSeconds, this.enabled);
      }

      public RetryConfig(int intervalSeconds, boolean enabled) {
         this.intervalSeconds = intervalSeconds;
         this.enabled = enabled;
      }
   }

   /**
    * Results are keyed by request ID. onRequestResult also carries a status code and message.
    */
   public interface PluginCallback {
      void onKeyResponse(int requestId, byte[] data, Map<String, List<String>> headers);

      void onRequestResult(int requestId, int code, String message, byte[] data, Map<String, List<String>> headers);
   }

   public static final class ResponseCode {
      public final int code;

      /**
       * The no-argument form means success with code 0. The two-argument form marks a failure.
       */
      public ResponseCode() {
         this(true, 0, null, null);
      }

      public ResponseCode(int code, String reason) {
         this(false, code, reason);
      }

      public ResponseCode(boolean success, int code, String reason) {
         this(success, code, reason, null);
      }

      private ResponseCode(boolean success, int code, String reason, DrmException exception) {
         this.code = code;
      }
   }

   /**
    * Holds a request body, a response code and message, or an exception. The data and errorCode
    * fields stay writable after construction.
    */
   public static final class ProvisionRequest {
      /**
       * prepareKeyResponse takes one of these and returns one.
       */
      public final UUID uuid;
      public final Uri uri;
      public final Map<String, List<String>> headers;
      public final String message;
      public final Exception exception;
      public byte[] data;
      public int errorCode;

      /**
       * responseCode is stored as errorCode, which stays writable; message and exception are fixed
       * once built.
       */
      public ProvisionRequest(UUID uuid, Uri uri, Map<String, List<String>> headers, byte[] data, int responseCode, String message, Exception exception) {
         this.uuid = uuid;
         this.uri = uri;
         this.headers = UriUtil.copyHeaders(headers);
         this.data = data;
         this.errorCode = responseCode;
         this.message = message;
         this.exception = exception;
      }

      /**
       * The request form: code 0, no message and no exception. The headers pass through
       * copyHeaders here and again in the constructor.
       */
      public static ProvisionRequest create(UUID uuid, Uri uri, Map<String, List<String>> headers, byte[] data) {
         return new ProvisionRequest(uuid, uri, UriUtil.copyHeaders(headers), data, 0, null, null);
      }

      /**
       * A response as received: its code and body, with empty headers.
       */
      public static ProvisionRequest create(UUID uuid, Uri uri, int responseCode, byte[] data) {
         return new ProvisionRequest(uuid, uri, Collections.emptyMap(), data, responseCode, null, null);
      }

      /**
       * This form has no body and empty headers.
       */
      public static ProvisionRequest createWithResponse(UUID uuid, Uri uri, int responseCode, String message) {
         // Sets a code and message; the body is null.
         return new ProvisionRequest(uuid, uri, Collections.emptyMap(), null, responseCode, message, null);
      }

      /**
       * A responseCode of -1 marks the exception form.
       */
      public static ProvisionRequest createWithException(UUID uuid, Uri uri, Exception exception) {
         return new ProvisionRequest(uuid, uri, Collections.emptyMap(), null, -1, null, exception);
      }
   }

   /**
    * The uuid is fixed, but uri, headers and data can be replaced after construction.
    */
   public static final class KeyRequest {
      /**
       * prepareKeyRequest takes and returns one of these, and requestLicense receives one.
       */
      public final UUID uuid;
      public Uri uri;
      public Map<String, String> headers;
      public byte[] data;

      public KeyRequest(UUID uuid, Uri uri, Map<String, String> headers, byte[] data) {
         this.uuid = uuid;
         this.uri = uri;
         // These headers map each name to a single String, so they go through copyParams rather
         // than copyHeaders.
         this.headers = UriUtil.copyParams(headers);
         this.data = data;
      }
   }

   public static final class SchemeData {
      public final String uuid;

      public SchemeData(String uuid, byte[] data, String name) {
         this.uuid = uuid;
      }
   }

   public static final class SampleMetadata {
      public final int bitrate;
      public final int flags;
      public final long timeUs;
      public final int contentType;

      public SampleMetadata(int bitrate, int flags, long timeUs, long durationUs, int contentType) {
         this.bitrate = bitrate;
         this.flags = flags;
         this.timeUs = timeUs;
         this.contentType = contentType;
      }
   }

   public static final class SegmentBounds {
      public final long elapsedRealtimeMs;
      public final long loadDurationMs;
      public final long contentLength;
      public final long bytesLoaded;

      public SegmentBounds(long elapsedRealtimeMs, long loadDurationMs, long contentLength, long bytesLoaded) {
         this.elapsedRealtimeMs = elapsedRealtimeMs;
         this.loadDurationMs = loadDurationMs;
         this.contentLength = contentLength;
         this.bytesLoaded = bytesLoaded;
      }
   }

   /**
    * The two constructors fill different fields. The count form sets startUs and index to -1 and
    * limit to Long.MIN_VALUE + 1. The position form sets count to -1.
    */
   public static final class SeekRange {
      public final long startUs;
      public final int index;
      public final long limit;
      public final int count;

      public SeekRange(int count) {
         this.startUs = -1L;
         this.index = -1;
         this.limit = -9223372036854775807L;
         this.count = count;
      }

      public SeekRange(long position, int selectedIndex, long duration) {
         this.startUs = position;
         this.index = selectedIndex;
         this.limit = duration;
         this.count = -1;
      }
   }

   public static final class SeekResult {
      /**
       * Shared instance with code and offset both -1.
       */
      public static final SeekResult NONE = new SeekResult(-1, -1L);
      public final int code;
      public final long offset;

      public SeekResult(int code, long offset) {
         this.code = code;
         this.offset = offset;
      }
   }

   public static final class DataRequest {
      public final Uri uri;
      public final Map<String, List<String>> headers;

      public DataRequest(Uri finalUri, Uri originalUri, Map<String, List<String>> headers, String source) {
         this.uri = originalUri;
         this.headers = UriUtil.copyHeaders(headers);
      }
   }

   /**
    * The uri, headers and timing fields are mutable, while position and length are fixed.
    */
   public static final class RequestSpec {
      /**
       * prepareManifestRequest and prepareFragmentRequest take one of these and return one.
       */
      public Uri uri;
      public final long position;
      public final long length;
      public Map<String, String> headers;
      public long connectTimeoutMs;
      public long readTimeoutMs;
      public long downloadTimeoutMs;

      public RequestSpec(Uri uri, Map<String, String> headers, long position, long length, long connectTimeoutMs, long readTimeoutMs, long downloadTimeoutMs) {
         this.uri = uri;
         this.position = position;
         this.length = length == -1L ? -1L : length;
         this.headers = UriUtil.copyParams(headers);
         this.connectTimeoutMs = connectTimeoutMs;
         this.readTimeoutMs = readTimeoutMs;
         this.downloadTimeoutMs = downloadTimeoutMs;
      }
   }

   public static final class TrackFlags {
      public final int bitrate;
      public final boolean preferred;
      public final boolean excluded;

      public TrackFlags(int bitrate, boolean preferred, boolean excluded) {
         this.bitrate = bitrate;
         this.preferred = preferred;
         this.excluded = excluded;
      }
   }

   public static final class StreamId {
      /**
       * Shared fallback instance with id -1.
       */
      public static final StreamId DEFAULT = new StreamId(-1, "default");
      public final int id;
      public final String name;

      public StreamId(int id, String name) {
         this.id = id;
         this.name = name;
      }

      @Override
      public String toString() {
         // The name field is printed under the label "type".
         return "Stream(id=" + this.id + ", type=" + this.name + ")";
      }
   }

   public static final class DownloadSample {
      public final long bytes;
      public final long durationMs;
      public final long timeMs;

      /**
       * estimateBandwidth receives an array of these, each pairing a byte count with its load
       * duration and time.
       */
      public DownloadSample(long bytes, long durationMs, long timeMs) {
         this.bytes = bytes;
         this.durationMs = durationMs;
         this.timeMs = timeMs;
      }
   }

   public static final class EmptyMarker {
   }

   /**
    * Checked exception, so every throwing method above forces callers to handle it.
    */
   public static class DrmException extends Exception {
      /**
       * Takes a message, with or without a cause.
       */
      public DrmException(String message, Throwable cause) {
         super(message, cause);
      }

      public DrmException(String message) {
         super(message);
      }
   }

   /**
    * Extends DrmException, so it fits every throws DrmException clause above and can be passed to
    * handleException.
    */
   public static class DrmErrorException extends DrmException {
      public DrmErrorException(String message, Throwable cause) {
         // The forms without an error code pass -1 to the matching errorCode constructor.
         this(-1, message, cause);
      }

      public DrmErrorException(String message) {
         this(-1, message);
      }

      public DrmErrorException(int errorCode, String message) {
         super(message);
      }

      public DrmErrorException(int errorCode, String message, Throwable cause) {
         super(message, cause);
      }
   }
}
