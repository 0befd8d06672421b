/*
 * Gives enum constants string values through a runtime field annotation that is read back by
 * reflection, and maps integer track types to names for log text. readAnnotation looks up the
 * public field named after the constant on the constant's class. It returns that field's
 * StringValue or null, logging the outcome either way.
 */
package app.abr;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class EnumAnnotations {
    /**
     * RUNTIME retention keeps the annotation visible to getAnnotation. FIELD targets it at enum
     * constants, which are fields of their enum class.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    @interface StringValue {
        String value();
    }

    public enum TrackType {
        @StringValue("video") video,
        @StringValue("audio") audio,
        @StringValue("text") text,
        @StringValue("unknown") unknown;
    }

    public enum PlaybackCommand {
        @StringValue("seek") seek,
        @StringValue("pause") pause,
        @StringValue("resume") resume,
        @StringValue("quality") quality,
        /**
         * The constant unknown reads back as "unused", not as its own name.
         */
        @StringValue("unused") unknown;
    }

    public enum ConnectionType {
        @StringValue("WiFi") WiFi,
        @StringValue("2G") _2G,
        @StringValue("3G") _3G,
        @StringValue("LTE") LTE,
        @StringValue("ethernet") ethernet,
        @StringValue("unknown") unknown;
    }

    public enum PreparedStatus {
        @StringValue("prepared") prepared,
        @StringValue("error") error;
        ;
    }


    /**
     * Track type name for log text: 1 "audio", 2 "video", 3 "text", else "unknown".
     */
    public static String getName(int trackType) {
        switch (trackType) {
            case 1:
                return "audio";
            case 2:
                return "video";
            case 3:
                return "text";
            default:
                return "unknown";
        }
    }

    /**
     * Returns the StringValue of a constant, e.g. ConnectionType._2G gives "2G"; returns null when
     * the constant has no annotation.
     */
    public static < T extends Enum > String readAnnotation(final T enumConstant) {
        // Each enum constant is a public static field named by name(), so getField finds the
        // constant's own declaration and its annotation.
        final StringValue stringValue = classFieldAnnotation(enumConstant.getClass(), enumConstant.name(), StringValue.class);
        if (stringValue != null) {
            Logger.debug("Types", "annotation " +  enumConstant.name() +  "  result " + stringValue.value());
            return stringValue.value();
        }
        Logger.debug("Types", "annotation " +  enumConstant.name() +  "  result null!");
        return null;
    }

    /**
     * getField sees only public fields. Any exception, such as NoSuchFieldException for an unknown
     * name, becomes null, just like a field without the annotation.
     */
    public static <T extends Annotation> T classFieldAnnotation(Class<?> dataType,String fieldName, Class<T> annotation)  {
        try {
            return dataType.getField(fieldName).getAnnotation(annotation);
        } catch (Exception e) {
            return null;
        }
    }
}
