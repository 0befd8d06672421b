package app.abr;

/**
 * Parameters for playback: the playback speed and pitch.
 */
public final class PlaybackParameters {

    /** The default playback speed. */
    public static final PlaybackParameters DEFAULT = new PlaybackParameters(/* speed= */ 1f);

    /** The factor by which playback will be sped up. */
    public final float speed;

    /** The pitch factor to apply. */
    public final float pitch;

    /**
     * Speed times 1000, rounded. For example, 1.5 gives 1500 and 1/3 gives 333.
     */
    private final int speedThousandths;

    /**
     * Creates new playback parameters with a pitch of 1.
     *
     * @param speed The factor by which playback will be sped up.
     */
    public PlaybackParameters(float speed) {
        this(speed, 1f);
    }

    /**
     * Multiplies the given duration by the playback speed times 1000.
     */
    public long scaleDuration(long duration) {
        // The result is 1000 times the scaled duration. For example, 2000 at speed 1.5 gives
        // 3,000,000.
        return duration * speedThousandths;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass is compared, so only exact PlaybackParameters instances are ever equal.
        if (obj == null || PlaybackParameters.class != obj.getClass()) {
            return false;
        }
        PlaybackParameters other = (PlaybackParameters) obj;
        return speed == other.speed && pitch == other.pitch;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + Float.floatToRawIntBits(speed);
        result = 31 * result + Float.floatToRawIntBits(pitch);
        return result;
    }

    @Override
    public String toString() {
        return Util.format("PlaybackParameters(speed=%.2f, pitch=%.2f)", new Object[]{speed, pitch});
    }

    /**
     * Creates new playback parameters
     *
     * @param speed The factor by which playback will be sped up.
     * @param pitch The pitch factor to apply.
     */
    public PlaybackParameters(float speed, float pitch) {
        // Zero, negative values and NaN all fail these checks. That keeps == in equals consistent
        // with the raw bits used in hashCode.
        Assertions.checkArgument(speed > 0f);
        Assertions.checkArgument(pitch > 0f);
        this.speed = speed;
        this.pitch = pitch;
        speedThousandths = Math.round(speed * 1000f);
    }

    /**
     * Create a new instance with given speed
     */
    public PlaybackParameters withSpeed(float speed) {
        return new PlaybackParameters(speed, pitch);
    }
}
