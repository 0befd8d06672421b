/*
 * Runs small checks of the player's media helpers under Robolectric. The helpers are the avcC
 * parser, the HEVC frame classifier, the renderer base class, the wrapper that turns a
 * SimpleAudioFilter into an audio processor, a Parcelable color description, the decoder and
 * encoding lookups and a byte-array input. Byte fixtures are written as space-separated hex and
 * turned into arrays by hex(). Each helper is driven through its public calls, with results
 * checked after each step.
 */
package app.abr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;

import com.lantalia.media.filter.Filter;
import com.lantalia.media.filter.SimpleAudioFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.EOFException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

/** Codec and stream helpers. */
@RunWith(RobolectricTestRunner.class)
public class CodecHelpersTest {

  /**
   * Parses space-separated two-digit hex; the cast to byte keeps the low 8 bits, so "FF" becomes
   * -1.
   */
  private static byte[] hex(String s) {
    String[] parts = s.split(" ");
    byte[] bytes = new byte[parts.length];
    for (int i = 0; i < parts.length; i++) {
      bytes[i] = (byte) Integer.parseInt(parts[i], 16);
    }
    return bytes;
  }

  // avcC: High@4.0, 4-byte lengths, one SPS (1920x1088 cropped to 1080, SAR 4:3), one PPS.
  private static final String AVCC = "01 64 00 28 FF E1 00 0E 67 64 00 28 AC D9 40 78 02 27 E5 C3 80 20"
      + " 01 00 03 68 EE 01";

  @Test
  public void avcConfigGivesNalUnitsSizeAndCodecs() throws Exception {
    byte[] record = hex(AVCC);
    AvcConfig config = AvcConfig.parse(new ByteReader(record, record.length));
    assertEquals(4, config.nalLengthSize);
    assertEquals(2, config.nalUnits.size());
    // Each stored parameter set is prefixed with a four-byte start code, which is what the
    // expected array begins with.
    assertArrayEquals(hex("00 00 00 01 68 EE 01"), config.nalUnits.get(1));
    assertEquals(1920, config.width);
    assertEquals(1080, config.height);
    assertEquals(4f / 3, config.pixelAspectRatio, 1e-6);
    assertEquals("avc1.640028", config.codecs);

    // Two-byte NAL lengths: the SPS is still read past its start code.
    record[4] = (byte) 0xFD;
    config = AvcConfig.parse(new ByteReader(record, record.length));
    // Only record[4] changed, so the drop from 4 to 2 comes from that byte alone, while the width
    // read from the SPS is unaffected.
    assertEquals(2, config.nalLengthSize);
    assertEquals(1920, config.width);

    // Cut to fifteen bytes, the record is shorter than its own contents, and parsing must throw
    // ParsingError rather than return a partial config.
    byte[] truncated = Arrays.copyOf(record, 15);
    assertThrows(ParsingError.class, () -> AvcConfig.parse(new ByteReader(truncated, truncated.length)));
  }

  @Test
  public void hevcClassifierTellsIPAndBSlicesFromTheFormatsParameterSets() {
    // SPS (1920x1080, 64-sample CTBs, with emulation prevention bytes) and PPS.
    String sps = "00 00 00 01 42 01 01 01 60 00 00 03 00 90 00 00 03 00 00 03 00 5D A0 03 C0 80 10 E5 96 57 90 02";
    Format format = new Format.Builder().setInitializationData(Collections.singletonList(hex(
        sps + " 00 00 00 01 44 01 C0 01"))).build();
    // The classifier takes its SPS and PPS from the format's initialization data once, then judges
    // each sample against them.
    HevcFrameClassifier classifier = new HevcFrameClassifier(format);
    assertEquals(FrameType.I, classify(classifier, "00 00 00 01 26 01 AE AF 36"));
    assertEquals(FrameType.P, classify(classifier, "00 00 00 01 02 01 D5 5E 6C"));
    // An access unit delimiter ahead of the slice is passed over.
    assertEquals(FrameType.B, classify(classifier, "00 00 00 01 46 01 50 00 00 00 01 00 01 F5 79 B0"));
    // A B slice not first in its picture: its slice_segment_address (128) precedes the type.
    assertEquals(FrameType.B, classify(classifier, "00 00 00 01 00 01 50 18"));
    // A three-byte start code first: the next unit's four-byte code still puts its header after it.
    assertEquals(FrameType.P, classify(classifier, "00 00 01 46 01 50 00 00 00 01 02 01 D5 5E 6C"));

    ByteBuffer idr = ByteBuffer.allocate(32).put(hex("00 00 00 01 26 01 AE AF 36"));
    assertTrue(classifier.isSyncFrame(idr, null, 0));

    // With dependent slice segments enabled, a dependent slice segment leaves the next P slice a P.
    classifier = new HevcFrameClassifier(new Format.Builder().setInitializationData(Collections.singletonList(hex(
        sps + " 00 00 00 01 44 01 E0 01"))).build());
    // The result is ignored; this call only feeds a dependent slice segment, so its effect must
    // carry into the next call.
    classify(classifier, "00 00 00 01 02 01 60 18");
    assertEquals(FrameType.P, classify(classifier, "00 00 00 01 02 01 D5 5E 6C"));

    // An encrypted sample is walked by its subsamples: a TRAIL_R slice then a TRAIL_N slice is P.
    CryptoSampleHolder crypto = new CryptoSampleHolder();
    crypto.setSample(2, new int[] {6, 6}, new int[] {3, 3}, null, null, 1, 0, 0);
    ByteBuffer sample = ByteBuffer.allocate(32).put(hex("00 00 00 01 02 01 D5 5E 6C 00 00 00 01 00 01 F5 79 B0"));
    assertEquals(FrameType.P, classifier.classifyWithFallback(sample, crypto, 0));
    // The two subsample entries, 6 and 3 bytes each, add up to the 18-byte sample, and
    // classification leaves the buffer positioned at its end.
    assertEquals(18, sample.position());
  }

  private static FrameType classify(HevcFrameClassifier classifier, String sample) {
    // The sample has just been written: it runs from position 0 to the buffer's position.
    ByteBuffer buffer = ByteBuffer.allocate(32).put(hex(sample));
    return classifier.classifyWithFallback(buffer, null, 0);
  }

  @Test
  public void baseRendererMovesThroughItsStatesAndOffsetsReadTimes() throws Exception {
    // The format's own subsample offset is zero, so any offset seen after a read comes from the
    // renderer.
    Format format = new Format.Builder().setSubsampleOffsetUs(0).build();
    // Read results in order: the first fills the holder's format, and the next two fill the
    // buffer; the third read also flags end of stream.
    final int[] results = {-5, -4, -4};
    final long[] skipped = new long[1];
    SampleStream stream = new SampleStream() {
      int reads;

      @Override public boolean isReady() { return true; }
      @Override public void maybeThrowError() { }
      @Override public int skipData(long positionUs) { skipped[0] = positionUs; return 0; }
      @Override public int readData(FormatHolder holder, DecoderInputBuffer buffer, int flags) {
        int result = results[reads++];
        if (result == -5) holder.format = format;
        buffer.timeUs = 500_000;
        buffer.endOfStream = reads == 3;
        return result;
      }
    };
    TestRenderer renderer = new TestRenderer();
    // Offset 1000000 µs and start position 0; the calls string checks that the hooks ran in the
    // order enable, stream change, position reset.
    renderer.enable(new RendererConfiguration(), new Format[] {format}, stream, 0, false, true, 0, 1_000_000);
    assertEquals(1, renderer.getState());
    assertEquals("enable stream 1000000 reset 0", renderer.calls);
    renderer.start();
    assertEquals(2, renderer.getState());

    FormatHolder holder = renderer.buffer();
    DecoderInputBuffer buffer = new DecoderInputBuffer();
    assertEquals(-5, renderer.read(holder, buffer));
    // The renderer adds its offset to a copy of the format, 0 + 1000000, and the shared original
    // stays at 0.
    assertEquals(1_000_000, holder.format.subsampleOffsetUs);
    assertEquals(0, format.subsampleOffsetUs);
    assertEquals(-4, renderer.read(holder, buffer));
    // The stream gives 500000 µs; adding the 1000000 offset gives 1500000, which also becomes the
    // reading position.
    assertEquals(1_500_000, buffer.timeUs);
    assertEquals(1_500_000, renderer.getReadingPositionUs());
    // The end of the stream reads as nothing until the stream is marked ended.
    assertEquals(-3, renderer.read(holder, buffer));
    assertTrue(renderer.hasReadStreamToEnd());
    renderer.skipTo(12_000_000);
    // Skipping to 12000000 in renderer time asks the stream for 12000000 − 1000000 = 11000000.
    assertEquals(11_000_000, skipped[0]);

    // Reset is refused while the renderer is started; after stop(false), reset brings the state to
    // 0 and drops the stream.
    assertThrows(IllegalStateException.class, renderer::reset);
    renderer.stop(false);
    renderer.reset();
    assertEquals(0, renderer.getState());
    assertNull(renderer.getStream());
  }

  /**
   * Minimal renderer: package-level wrappers reach the protected read, skip and format-holder
   * calls, and the hooks only log their order into calls.
   */
  private static final class TestRenderer extends BaseRenderer {
    String calls = "";

    TestRenderer() {
      super(2);
    }

    FormatHolder buffer() { return getFormatHolder(); }
    int read(FormatHolder holder, DecoderInputBuffer buffer) { return readSource(holder, buffer, 0); }
    void skipTo(long positionUs) { skipSource(positionUs); }

    @Override public String getName() { return "TestRenderer"; }
    @Override public int supportsFormat(Format format) { return 4; }
    @Override protected void onEnable(boolean joining, boolean mayRenderStartOfStream) { calls += "enable"; }
    @Override protected void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs) {
      calls += " stream " + offsetUs;
    }
    @Override protected void onPositionReset(long positionUs, boolean joining) { calls += " reset " + positionUs; }
    @Override protected void onReset() { }
  }

  @Test
  public void audioFilterWrapperRunsACustomerFilterAsAnAudioProcessor() throws Exception {
    // Captures whatever the wrapper passes to attach, so the test can check that the wrapper
    // registers itself as the sink.
    final Object[] sink = new Object[1];
    SimpleAudioFilter downmix = new SimpleAudioFilter() {
      @Override public void attach(FilterSink filterSink) { sink[0] = filterSink; }
      @Override public Filter.AudioFormat configure(Filter.AudioFormat in) {
        return new Filter.AudioFormat(in.getSampleRate(), 1);
      }
      // Claims half of what is offered, so an 8-byte buffer should come back advanced by 4.
      @Override public int queueInputBuffer(ByteBuffer buffer) { return buffer.remaining() / 2; }
      @Override public void queueEndOfStream() { }
      @Override public void flush() { throw new IllegalStateException("flush"); }
      @Override public void reset() { }
      @Override public void applyFilterConfiguration(Object configuration) { }
    };
    AudioFilterWrapper wrapper = new AudioFilterWrapper(downmix);
    assertSame(wrapper, sink[0]);
    // Stereo 16-bit in; the filter's mono answer sets the channel count, while the encoding passes
    // through unchanged.
    AudioProcessor.AudioFormat out = wrapper.configure(
        new AudioProcessor.AudioFormat(44100, 2, AudioFormat.ENCODING_PCM_16BIT));
    assertEquals(1, out.channelCount);
    assertEquals(AudioFormat.ENCODING_PCM_16BIT, out.encoding);
    assertTrue(wrapper.isActive());
    ByteBuffer input = ByteBuffer.allocate(8);
    wrapper.queueInput(input);
    assertEquals(4, input.position());

    // The exception parser is used only after this initialization, to map the wrapped flush
    // failure to its error code.
    com.lantalia.media.MediaLibraryInitializer.initialize();
    // The filter's own IllegalStateException reaches the caller wrapped as AudioFilterException.
    AudioFilterWrapper.AudioFilterException error =
        assertThrows(AudioFilterWrapper.AudioFilterException.class, wrapper::flush);
    assertEquals(-100804, ExceptionParser.parseException(error).errorCode);
  }

  @Test
  public void colorInfoComesBackFromAParcel() {
    // Runs once with no HDR bytes and once with two, covering the null and non-null cases.
    for (byte[] hdr : new byte[][] {null, {1, 2}}) {
      android.os.Parcel parcel = android.os.Parcel.obtain();
      new ColorInfo(6, 1, 7, hdr).writeToParcel(parcel, 0);
      // Rewinds before reading, since writing leaves the parcel positioned at its end.
      parcel.setDataPosition(0);
      // equals compares the HDR bytes, so a null array must come back null, not empty.
      assertEquals(new ColorInfo(6, 1, 7, hdr), ColorInfo.CREATOR.createFromParcel(parcel));
      parcel.recycle();
    }
  }

  @Test
  public void decoderFactoryPicksByMimeType() {
    // Each of the two video MIME types maps to its own decoder class; any other type, and a null
    // one, gets NullDecoder.
    assertTrue(DecoderFactory.create(new MediaFormat("video/avc")) instanceof AvcDecoder);
    assertTrue(DecoderFactory.create(new MediaFormat("video/hevc")) instanceof HevcDecoder);
    assertTrue(DecoderFactory.create(new MediaFormat("audio/mp4a-latm")) instanceof NullDecoder);
    assertTrue(DecoderFactory.create(new MediaFormat(null)) instanceof NullDecoder);
  }

  @Test
  public void audioEncodingMapperMapsTypeAndBitDepth() {
    // Arguments are a type code and bits per sample: type 3 gives PCM_FLOAT at 32 bits but
    // ENCODING_INVALID at 16, and type 2 at 16 bits is invalid too.
    assertEquals(AudioFormat.ENCODING_PCM_16BIT, AudioEncodingMapper.toEncoding(1, 16));
    assertEquals(AudioFormat.ENCODING_PCM_24BIT_PACKED, AudioEncodingMapper.toEncoding(65534, 24));
    assertEquals(AudioFormat.ENCODING_PCM_FLOAT, AudioEncodingMapper.toEncoding(3, 32));
    assertEquals(AudioFormat.ENCODING_INVALID, AudioEncodingMapper.toEncoding(3, 16));
    assertEquals(AudioFormat.ENCODING_INVALID, AudioEncodingMapper.toEncoding(2, 16));
  }

  @Test
  public void byteArrayInputKeepsSeparateReadAndPeekCursors() throws Exception {
    ByteArrayInput input = new ByteArrayInput.ByteArrayInputBuilder().setData(hex("01 02 03 04 05")).build();
    byte[] target = new byte[5];
    input.peekFully(target, 0, 4);
    assertEquals(4, input.getPeekPosition());
    assertEquals(0, input.getPosition());
    // Reading two bytes moves the read cursor to 2 and pulls the peek cursor back to it, so bytes
    // already peeked are read, not skipped.
    assertEquals(2, input.read(target, 0, 2));
    assertArrayEquals(hex("01 02"), Arrays.copyOf(target, 2));
    assertEquals(2, input.getPeekPosition());
    // A short read near the end returns what is left; at the end, -1 or false.
    assertEquals(3, input.read(target, 0, 5));
    assertEquals(-1, input.read(target, 0, 1));
    assertFalse(input.peekFullyOrEnd(target, 0, 1, true));
    assertEquals(5, input.getLength());
    ByteArrayInput input2 = new ByteArrayInput.ByteArrayInputBuilder().setData(hex("01 02")).build();
    // readFully, unlike read, throws EOFException when fewer bytes remain than requested: here 3
    // from a 2-byte input.
    assertThrows(EOFException.class, () -> input2.readFully(target, 0, 3));
  }
}
