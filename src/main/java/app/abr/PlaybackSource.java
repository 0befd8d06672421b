/*
 * Declares two getters: the current Timeline and an opaque tag object.
 */
package app.abr;

interface PlaybackSource {

    Timeline getTimeline();

    Object getTag();
}
