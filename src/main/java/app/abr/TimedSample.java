/*
 * Exposes only the two times, in whatever unit the implementation uses.
 */
package app.abr;

/** A sample with a start and an end time. */
public interface TimedSample {

    long getStartTime();

    long getEndTime();
}
