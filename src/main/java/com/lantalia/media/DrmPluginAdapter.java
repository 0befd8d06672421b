package com.lantalia.media;

import android.media.MediaDrm;

import app.abr.DrmPlugin.DrmException;
import app.abr.DrmPlugin.EmptyMarker;
import app.abr.DrmPlugin.KeyRequest;
import app.abr.DrmPlugin.PluginCallback;
import app.abr.DrmPlugin.ProvisionRequest;
import app.abr.DrmPlugin.ResourceLookup;
import app.abr.DrmPlugin.ResponseCode;
import app.abr.DrmPlugin.SchemeData;
import app.abr.DrmSchemes;
import app.abr.DefaultHttpDataSource;
import app.abr.KeyRequestExecutor;
import app.abr.LoaderOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Base DRM plugin that picks a scheme, runs key requests over HTTP and reports results to the
 * callback set by setCallback.
 */
public abstract class DrmPluginAdapter extends NoOpDataSource {
  DrmPluginAdapter() {
    sessionOptions = new LoaderOptions();
    propertyStore = new PropertyStore();
  }

  /**
   * Read-only property lookup. Unknown names return null, and contains reports whether a name
   * exists.
   */
  public static class PropertyStore implements ResourceLookup {
    @Override
    public String get(String name) {
      if (properties.containsKey(name)) {
        return properties.get(name);
      }
      return null;
    }

    @Override
    public boolean contains(String name) {
      return properties.containsKey(name);
    }

    private final Map<String, String> properties;

    public PropertyStore() {
      properties = new HashMap<>();
    }
  }

  /**
   * selectSchemeData reads drmSchemesPriority from these options.
   */
  public final void setSessionOptions(LoaderOptions sessionOptions) {
    this.sessionOptions = sessionOptions;
  }

  /**
   * A non-zero errorCode goes to onRequestResult; zero goes to onKeyResponse with the data.
   * setCallback must have been called first.
   */
  public final void provideKeyResponse(int requestId, ProvisionRequest response) throws DrmException {
    if (response.errorCode != 0) {
      callback.onRequestResult(requestId, response.errorCode, response.message, response.data, response.headers);
    } else {
      callback.onKeyResponse(requestId, response.data, response.headers);
    }
  }

  @Override
  public final UUID[] getSupportedUuids() {
    return super.getSupportedUuids();
  }

  @Override
  public final ResourceLookup getAttributes() {
    return propertyStore;
  }

  private LoaderOptions sessionOptions;
  private final PropertyStore propertyStore;
  private PluginCallback callback;

  @Override
  public final void setCallback(PluginCallback callback) {
    this.callback = callback;
  }

  /**
   * Walks drmSchemesPriority in order and returns the first offered scheme whose UUID matches a
   * supported one. Names other than "playready" and "widevine" are skipped, as are schemes the
   * device's MediaDrm rejects.
   */
  @Override
  public SchemeData selectSchemeData(SchemeData schemes[]) {
    for (String scheme : sessionOptions.drmSchemesPriority) {
      UUID uuid = null;
      if (scheme.equals("playready")) {
        uuid = DrmSchemes.PLAYREADY_UUID;
      } else if (scheme.equals("widevine")) {
        uuid = DrmSchemes.WIDEVINE_UUID;
      } else {
        continue;
      }
      if (!MediaDrm.isCryptoSchemeSupported(uuid)) {
        continue;
      }
      for (SchemeData schemeData : schemes) {
        try {
          // An offered UUID string that cannot be parsed is logged and skipped, and the search
          // continues.
          if (UUID.fromString(schemeData.uuid).equals(uuid)) {
            return schemeData;
          }
        } catch (IllegalArgumentException e) {
          MediaLog.w("DefaultPluginAdapter", "Invalid UUID " + schemeData.uuid);
        }
      }
    }
    // Returns null when no preferred scheme is both supported and offered.
    return null;
  }

  @Override
  public void requestLicense(int requestId, UUID uuid, KeyRequest request, SchemeData schemeData)
      throws DrmException {
    KeyRequest keyRequest = prepareKeyRequest(requestId, request);
    DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
    try {
      KeyRequestExecutor.Result result = new KeyRequestExecutor().execute(dataSourceFactory, keyRequest.uri.toString(),
          keyRequest.data, keyRequest.headers);
      ProvisionRequest response = ProvisionRequest.create(uuid, keyRequest.uri, result.code, result.body);
      provideKeyResponse(requestId, prepareKeyResponse(requestId, response));
    } catch (IOException e) {
      // An I/O failure becomes a response with code -1004 and the exception text, so the callback
      // sees it through onRequestResult instead of an exception.
      provideKeyResponse(requestId, ProvisionRequest.createWithResponse(uuid, keyRequest.uri, -1004, e.toString()));
    }
  }

  @Override
  public void reportError(int requestId, ResponseCode result) throws DrmException {
    MediaLog.i("DefaultPluginAdapter", "Key result (" + requestId + "): " + "error=" + result.code);
  }

  @Override
  public final void prepareSession() throws DrmException {}

  @Override
  public final void stop() throws DrmException {}

  @Override
  public final EmptyMarker getMarker() {
    return null;
  }

  @Override
  public void release() {}
}
