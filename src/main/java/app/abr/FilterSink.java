/*
 * Gets the filter object the player holds and takes a configuration object for it.
 */
package app.abr;

/**
 * The player's side of an attached filter: the filter it holds and the configuration it hands on.
 */
public interface FilterSink {
    Object getFilter();

    void setConfiguration(Object configuration);
}
