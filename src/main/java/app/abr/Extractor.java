package app.abr;

import java.io.IOException;

/** Reads a container format. */
public interface Extractor {

    /**
     * Returns whether the input starts like this extractor's format. Only peeks, so the input can be
     * handed to the next extractor after {@link PeekableInput#resetPeekPosition()}.
     */
    boolean sniff(PeekableInput input) throws IOException;
}
