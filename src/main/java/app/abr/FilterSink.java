package app.abr;

/** The player side of an attached filter. */
public interface FilterSink {

    Object getFilter();

    /** Passes a configuration on to the filter. */
    void setConfiguration(Object configuration);
}
