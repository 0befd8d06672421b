package app.abr;

/**
 * Estimates the bandwidth the player is getting.
 */
public interface BandwidthMeter {
    /**
     * Returns the estimate in bits per second.
     */
    long getBitrateEstimate();
}
