/*
 * Holds an adaptive manifest with its live flag and a fixed set of periods, each giving renderer
 * types and adaptation sets by renderer index.
 */
package app.abr;

/** What an adaptive content's manifest holds: the manifest itself, whether it is live, and its periods. */
public final class MediaTimeline {

    public final Object manifest;
    public final boolean isLive;
    private final Period[] periods;

    /**
     * The varargs array is cloned, so a caller that later changes its own array does not alter the
     * timeline; the Period objects themselves are shared.
     */
    public MediaTimeline(Object manifest, boolean isLive, Period... periods) {
        this.manifest = manifest;
        this.isLive = isLive;
        this.periods = periods.clone();
    }

    public int getPeriodCount() {
        return periods.length;
    }

    /**
     * An index outside 0 to getPeriodCount() - 1 throws ArrayIndexOutOfBoundsException.
     */
    public Period getPeriod(int index) {
        return periods[index];
    }

    /** A period's tracks by renderer: each renderer's type and the track groups it can play. */
    public static final class Period {
        private final int[] rendererTypes;
        private final AdaptationSet[] adaptationSets;

        public Period(int[] rendererTypes, AdaptationSet[] adaptationSets) {
            this.rendererTypes = rendererTypes.clone();
            this.adaptationSets = adaptationSets.clone();
        }

        public int getRendererCount() {
            return rendererTypes.length;
        }

        public int getRendererType(int rendererIndex) {
            return rendererTypes[rendererIndex];
        }

        public int getAdaptationSetCount() {
            return adaptationSets.length;
        }

        /**
         * Indexed by renderer, like getRendererType; the two arrays are cloned separately, and
         * their lengths are not compared.
         */
        public AdaptationSet getAdaptationSet(int rendererIndex) {
            return adaptationSets[rendererIndex];
        }
    }
}
