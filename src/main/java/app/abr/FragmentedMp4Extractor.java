// Stand-in for the fragmented MP4 extractor: only sniff() is done, by finding moof or mvex boxes.
package app.abr;

import java.io.IOException;

public final class FragmentedMp4Extractor implements Extractor {

    /**
     * Each call of the factory makes a new extractor instance.
     */
    public static final ExtractorFactory FACTORY = () -> new Extractor[] {new FragmentedMp4Extractor()};

    @Override
    public boolean sniff(PeekableInput input) throws IOException {
        // Shares the box scan with Mp4Extractor; the true flag asks for its fragmented-file
        // variant of the check.
        return Mp4Extractor.sniffBoxes(input, true);
    }
}
