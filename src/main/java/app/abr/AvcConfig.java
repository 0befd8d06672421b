/*
 * Parses an AVC decoder configuration record from a ByteReader into an immutable AvcConfig. parse
 * reads the NAL length-prefix size and then the sequence and picture parameter sets, each through
 * readNalUnit. The first sequence parameter set, when there is one, supplies the width, height,
 * pixel aspect ratio and codec string. A record cut short surfaces as a ParsingError.
 */
package app.abr;

import java.util.ArrayList;
import java.util.List;

public final class AvcConfig {
   public final List<byte[]> nalUnits;
   public final int nalLengthSize;
   public final int width;
   public final int height;
   public final float pixelAspectRatio;
   public final String codecs;

   private AvcConfig(List<byte[]> nalUnits, int nalLengthSize, int width, int height, float pixelAspectRatio, String codecs) {
      this.nalUnits = nalUnits;
      this.nalLengthSize = nalLengthSize;
      this.width = width;
      this.height = height;
      this.pixelAspectRatio = pixelAspectRatio;
      this.codecs = codecs;
   }

   /**
    * Reads a 16-bit length, notes where the unit's bytes start, and advances the reader past them
    * so the next unit can be read.
    */
   private static byte[] readNalUnit(ByteReader data) {
      int length = data.readUnsignedShort();
      int offset = data.getPosition();
      data.skipBytes(length);
      return CodecDataUtil.buildNalUnit(data.getData(), offset, length);
   }

   public static AvcConfig parse(ByteReader data) throws ParsingError {
      try {
         // The four bytes before the length-size byte are not needed here.
         data.skipBytes(4);
         // Only the low two bits count, so a byte of 0xFF gives 3 + 1 = 4.
         int nalLengthSize = (data.readUnsignedByte() & 3) + 1;
         // a three-byte NAL length prefix is not supported
         if (nalLengthSize == 3) {
            // This is thrown unwrapped, because only ArrayIndexOutOfBoundsException is turned into
            // ParsingError below.
            throw new IllegalStateException();
         } else {
            List<byte[]> initializationData = new ArrayList<>();
            // Only the low five bits hold the count.
            int numSequenceParameterSets = data.readUnsignedByte() & 31;

            for(int i = 0; i < numSequenceParameterSets; ++i) {
               initializationData.add(readNalUnit(data));
            }

            int numPictureParameterSets = data.readUnsignedByte();

            for(int i = 0; i < numPictureParameterSets; ++i) {
               initializationData.add(readNalUnit(data));
            }

            int width;
            int height;
            float pixelWidthHeightRatio;
            String codecs;
            if (numSequenceParameterSets > 0) {
               byte[] spsData = initializationData.get(0);
               NalParser.SpsInfo spsInfo = NalParser.parseSps(spsData, 4, spsData.length); // past the 4-byte start code
               width = spsInfo.width;
               height = spsInfo.height;
               pixelWidthHeightRatio = spsInfo.pixelWidthHeightRatio;
               codecs = CodecDataUtil.buildAvcCodecString(spsInfo.profileIdc, spsInfo.constraintFlags, spsInfo.levelIdc);
            } else {
               // With no sequence parameter set, the size is reported as -1 by -1, the aspect
               // ratio as 1 and the codec string as null.
               width = -1;
               height = -1;
               pixelWidthHeightRatio = 1.0F;
               codecs = null;
            }

            return new AvcConfig(initializationData, nalLengthSize, width, height, pixelWidthHeightRatio, codecs);
         }
      } catch (ArrayIndexOutOfBoundsException e) {
         throw new ParsingError("Error parsing AVC config", e);
      }
   }
}
