/*
 * Interface that takes timestamped float arrays through setValues, plus a reset call.
 */
package app.abr;

public interface FloatSink {
    void setValues(final long sensorTimestamp, float[] values);

    void reset();
}
