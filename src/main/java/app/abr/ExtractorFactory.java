/*
 * A functional interface that gives an array of extractors for one container format each time it
 * is called.
 */
package app.abr;

/** Creates the extractors for a container format. */
@FunctionalInterface
public interface ExtractorFactory {
    Extractor[] createExtractors();
}
