/*
 * Parses an H.264 sequence parameter set bit by bit with BitReader, consuming the fields it does
 * not keep so that the kept ones are read at the right bit position. It returns profile,
 * constraint flags, level, the cropped picture size and the pixel aspect ratio; two helpers decode
 * signed Exp-Golomb values and step over scaling lists.
 */
package app.abr;

/**
 * Reads H.264 NAL units.
 */
public final class NalParser {

    /** Sample aspect ratios for aspect_ratio_idc 1 to 16 (H.264 table E-1), width then height. */
    private static final int[][] ASPECT_RATIOS = {
            {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11},
            {80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}};
    /**
     * The aspect_ratio_idc value after which an explicit 16-bit SAR width and height follow.
     */
    private static final int EXTENDED_SAR = 255;

    /** What the decoder setup needs from a sequence parameter set. */
    public static final class SpsInfo {
        public final int profileIdc;
        public final int constraintFlags;
        public final int levelIdc;
        public final int width;
        public final int height;
        public final float pixelWidthHeightRatio;

        SpsInfo(int profileIdc, int constraintFlags, int levelIdc, int width, int height,
                float pixelWidthHeightRatio) {
            this.profileIdc = profileIdc;
            this.constraintFlags = constraintFlags;
            this.levelIdc = levelIdc;
            this.width = width;
            this.height = height;
            this.pixelWidthHeightRatio = pixelWidthHeightRatio;
        }
    }

    /**
     * Parses the SPS NAL unit in data from offset (its NAL header byte) to limit.
     */
    public static SpsInfo parseSps(byte[] data, int offset, int limit) {
        BitReader br = new BitReader(data, offset, limit);
        br.skipBits(8); // NAL header
        int profileIdc = br.readBits(8);
        int constraintFlags = br.readBits(8);
        int levelIdc = br.readBits(8);
        br.readUnsignedExpGolomb(); // seq_parameter_set_id

        int chromaFormatIdc = 1;
        boolean separateColourPlane = false;
        // Only these profiles carry chroma format, bit depths and scaling matrices; for the others
        // the chroma format stays 1.
        if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244
                || profileIdc == 44 || profileIdc == 83 || profileIdc == 86 || profileIdc == 118
                || profileIdc == 128 || profileIdc == 138 || profileIdc == 139
                || profileIdc == 134 || profileIdc == 135) {
            chromaFormatIdc = br.readUnsignedExpGolomb();
            if (chromaFormatIdc == 3) {
                separateColourPlane = br.readFlag();
            }
            br.readUnsignedExpGolomb(); // bit_depth_luma_minus8
            br.readUnsignedExpGolomb(); // bit_depth_chroma_minus8
            br.skipBits(1); // qpprime_y_zero_transform_bypass_flag
            if (br.readFlag()) { // seq_scaling_matrix_present_flag
                // Eight lists, or twelve with chroma format 3; the first six hold 16 coefficients
                // and the rest 64.
                int lists = chromaFormatIdc != 3 ? 8 : 12;
                for (int i = 0; i < lists; i++) {
                    if (br.readFlag()) { // seq_scaling_list_present_flag
                        skipScalingList(br, i < 6 ? 16 : 64);
                    }
                }
            }
        }

        br.readUnsignedExpGolomb(); // log2_max_frame_num_minus4
        int picOrderCntType = br.readUnsignedExpGolomb();
        // Each picture order count type has different fields, which must be consumed to keep the
        // bit position; any other type reads none here.
        if (picOrderCntType == 0) {
            br.readUnsignedExpGolomb(); // log2_max_pic_order_cnt_lsb_minus4
        } else if (picOrderCntType == 1) {
            br.skipBits(1); // delta_pic_order_always_zero_flag
            readSignedExpGolomb(br); // offset_for_non_ref_pic
            readSignedExpGolomb(br); // offset_for_top_to_bottom_field
            int cycle = br.readUnsignedExpGolomb();
            for (int i = 0; i < cycle; i++) {
                readSignedExpGolomb(br); // offset_for_ref_frame
            }
        }
        br.readUnsignedExpGolomb(); // max_num_ref_frames
        br.skipBits(1); // gaps_in_frame_num_value_allowed_flag

        int picWidthInMbs = br.readUnsignedExpGolomb() + 1;
        int picHeightInMapUnits = br.readUnsignedExpGolomb() + 1;
        boolean frameMbsOnly = br.readFlag();
        // Without frame_mbs_only the height is given in field-pair map units, so it is doubled: 34
        // map units become 68 macroblock rows.
        int frameHeightInMbs = (2 - (frameMbsOnly ? 1 : 0)) * picHeightInMapUnits;
        if (!frameMbsOnly) {
            br.skipBits(1); // mb_adaptive_frame_field_flag
        }
        br.skipBits(1); // direct_8x8_inference_flag

        int width = picWidthInMbs * 16;
        int height = frameHeightInMbs * 16;
        if (br.readFlag()) { // frame_cropping_flag
            int cropLeft = br.readUnsignedExpGolomb();
            int cropRight = br.readUnsignedExpGolomb();
            int cropTop = br.readUnsignedExpGolomb();
            int cropBottom = br.readUnsignedExpGolomb();
            int cropUnitX;
            int cropUnitY;
            if (chromaFormatIdc == 0 || separateColourPlane) {
                cropUnitX = 1;
                cropUnitY = 2 - (frameMbsOnly ? 1 : 0);
            } else {
                cropUnitX = chromaFormatIdc == 3 ? 1 : 2;
                cropUnitY = (chromaFormatIdc == 1 ? 2 : 1) * (2 - (frameMbsOnly ? 1 : 0));
            }
            // A 1920x1080 picture coded as 120 by 68 macroblocks is 1920x1088; with chroma format
            // 1 and frame_mbs_only the vertical crop unit is 2, so cropBottom 4 removes 8 rows,
            // giving 1080.
            width -= (cropLeft + cropRight) * cropUnitX;
            height -= (cropTop + cropBottom) * cropUnitY;
        }

        float pixelWidthHeightRatio = 1;
        // The && stops after the first flag when VUI is absent, so the second bit is read only
        // when it belongs to the VUI.
        if (br.readFlag() && br.readFlag()) { // vui_parameters_present, aspect_ratio_info_present
            int aspectRatioIdc = br.readBits(8);
            if (aspectRatioIdc == EXTENDED_SAR) {
                int sarWidth = br.readBits(16);
                int sarHeight = br.readBits(16);
                // A zero in either SAR part leaves the ratio at 1 instead of dividing by zero or
                // giving 0.
                if (sarWidth != 0 && sarHeight != 0) {
                    pixelWidthHeightRatio = (float) sarWidth / sarHeight;
                }
            } else if (aspectRatioIdc >= 1 && aspectRatioIdc <= ASPECT_RATIOS.length) {
                int[] ratio = ASPECT_RATIOS[aspectRatioIdc - 1];
                pixelWidthHeightRatio = (float) ratio[0] / ratio[1];
            }
        }
        return new SpsInfo(profileIdc, constraintFlags, levelIdc, width, height,
                pixelWidthHeightRatio);
    }

    /** se(v): ue(v) k read as (k + 1) / 2 for odd k and -k / 2 for even k. */
    private static int readSignedExpGolomb(BitReader br) {
        int codeNum = br.readUnsignedExpGolomb();
        // codeNum 0, 1, 2, 3 give 0, 1, -1, 2.
        return ((codeNum % 2) == 0 ? -1 : 1) * ((codeNum + 1) / 2);
    }

    /**
     * Reads a delta only while the running next scale is nonzero; once it reaches 0, the remaining
     * entries reuse the last scale and consume no bits. Adding 256 before the modulo keeps the
     * result within 0 to 255 for negative deltas.
     */
    private static void skipScalingList(BitReader br, int size) {
        int lastScale = 8;
        int nextScale = 8;
        for (int j = 0; j < size; j++) {
            if (nextScale != 0) {
                nextScale = (lastScale + readSignedExpGolomb(br) + 256) % 256;
            }
            lastScale = nextScale == 0 ? lastScale : nextScale;
        }
    }
}
