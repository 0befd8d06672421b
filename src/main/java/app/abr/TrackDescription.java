/*
 * Describes one track for JSON reports: the constructor turns the TrackType into its annotation
 * string, and toJson always writes id, name and type, adding language and the RepresentationJson
 * array only when they are set.
 */
package app.abr;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A descriptor for a track with its type, optional language and representations.
 */
public class TrackDescription implements JsonConvertible {
  public final int id;
  public final String name;
  public final String type;
  public final String language;
  /**
   * Held as passed, so changes the caller later makes to the array appear in toJson.
   */
  public final Representation[] representations;

  public TrackDescription(int id, String name, EnumAnnotations.TrackType type, String language,
      Representation[] representations) {
    this.id = id;
    this.name = name;
    // Stores the annotation string for the type rather than the enum, so toJson writes it as is.
    this.type = EnumAnnotations.readAnnotation(type);
    this.language = language;
    this.representations = representations;
  }

  @Override
  public JSONObject toJson() throws JSONException {
    // JSONObject.put with a null value removes the key, so a null name or type is also left out.
    JSONObject json = new JSONObject()
        .put("id", id)
        .put("name", name)
        .put("type", type);
    // Absent language and representations are left out of the JSON entirely rather than written as
    // null values.
    if (language != null) {
      json.put("language", language);
    }
    if (representations != null) {
      json.put("representations", RepresentationJson.toJsonArray(representations));
    }
    return json;
  }
}
