/*
 * Returns a fresh array of new extractor instances on every call, so two loads never share
 * extractor state. Mp4Extractor and AdtsExtractor are built with 0 as their argument.
 */
package app.abr;

/** Creates one of each container extractor, in the order they are tried. */
public final class DefaultExtractorsFactory implements ExtractorFactory {

    @Override
    public Extractor[] createExtractors() {
        return new Extractor[] {
                new MatroskaExtractor(),
                new Mp4Extractor(0),
                new FragmentedMp4Extractor(),
                new Mp3Extractor(),
                new AdtsExtractor(0),
                new Ac3Extractor(),
                new TsExtractor(),
                new FlvExtractor(),
                new OggExtractor(),
                new PsExtractor(),
                new WavExtractor(),
                new AmrExtractor()
        };
    }
}
