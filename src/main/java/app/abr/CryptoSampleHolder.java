/*
 * Holds one sample's encryption parameters in public fields and mirrors them into a single reused
 * MediaCodec.CryptoInfo, which getCryptoInfo returns. setSample fills both in one step, and
 * addClearBytes later adds to the clear byte count of the first subsample. On API level N and
 * above, setSample also applies the encrypt and skip block pattern through a nested holder that
 * reuses one Pattern object.
 */
package app.abr;

import android.media.MediaCodec;
import android.os.Build;

/**
 * Holder for a sample that contains encryption information.
 */
public final class CryptoSampleHolder {

  public int subSampleCount;
  public int[] clearBytesPerSubSample;
  public int[] encryptedBytesPerSubSample;
  public byte[] key;
  public byte[] iv;
  public int mode;
  public int encryptBlocks;
  public int clearBlocks;

  /**
   * Created once and refilled by each setSample call, so every caller of getCryptoInfo gets this
   * same instance.
   */
  private final MediaCodec.CryptoInfo cryptoInfo;
  private final CryptoPatternHolder patternHolder;

  public CryptoSampleHolder() {
    cryptoInfo = new MediaCodec.CryptoInfo();
    // Null below API level N, because CryptoInfo.Pattern exists only from N. Each use of it is
    // guarded by the same SDK check.
    patternHolder =
        Util.SDK_INT >= Build.VERSION_CODES.N ? new CryptoPatternHolder(cryptoInfo) : null;
  }

  public void setSample(
      int subSampleCount,
      int[] clearDataSizes,
      int[] encryptedDataSizes,
      byte[] keyData,
      byte[] ivData,
      int mode,
      int encryptBlocks,
      int clearBlocks) {
    // The arrays are stored by reference, not copied, so the fields and cryptoInfo share them with
    // the caller.
    this.subSampleCount = subSampleCount;
    this.clearBytesPerSubSample = clearDataSizes;
    this.encryptedBytesPerSubSample = encryptedDataSizes;
    this.key = keyData;
    this.iv = ivData;
    this.mode = mode;
    this.encryptBlocks = encryptBlocks;
    this.clearBlocks = clearBlocks;

    cryptoInfo.numSubSamples = subSampleCount;
    cryptoInfo.numBytesOfClearData = clearDataSizes;
    cryptoInfo.numBytesOfEncryptedData = encryptedDataSizes;
    cryptoInfo.key = key;
    cryptoInfo.iv = iv;
    cryptoInfo.mode = mode;
    if (Util.SDK_INT >= Build.VERSION_CODES.N) {
      Assertions.checkNotNull(patternHolder).applyPattern(encryptBlocks, clearBlocks);
    }
  }

  /** Returns {@link MediaCodec.CryptoInfo} based on the encryption data in this holder.*/
  public MediaCodec.CryptoInfo getCryptoInfo() {
      return cryptoInfo;
  }

  /**
   * Zero does nothing. If no clear-size array exists yet, a one-element array is created and also
   * set on cryptoInfo, so both views see the same count. Example: with no array, addClearBytes(5)
   * leaves [5], and a further addClearBytes(3) leaves [8].
   */
  public void addClearBytes(int byteSize) {
    if (byteSize == 0) {
      return;
    }
    if (clearBytesPerSubSample == null) {
      clearBytesPerSubSample = new int[1];
      cryptoInfo.numBytesOfClearData = clearBytesPerSubSample;
    }
    clearBytesPerSubSample[0] += byteSize;
  }

  /** Wraps {@link android.media.MediaCodec.CryptoInfo.Pattern}. */
  private static final class CryptoPatternHolder {
    private final MediaCodec.CryptoInfo cryptoInfo;
    private final MediaCodec.CryptoInfo.Pattern pattern;

    private CryptoPatternHolder(MediaCodec.CryptoInfo cryptoInfo) {
      this.cryptoInfo = cryptoInfo;
      pattern = new MediaCodec.CryptoInfo.Pattern(0, 0);
    }

    private void applyPattern(int blocksToEncrypt, int blocksToSkip) {
      pattern.set(blocksToEncrypt, blocksToSkip);
      cryptoInfo.setPattern(pattern);
    }
  }
}
