/*
 * Decides whether an HEVC video sample is a sync frame by classifying it as I, P or B. The
 * constructor parses the SPS and PPS found in the format's first initialization buffer; these give
 * the slice-header layout and the picture size in coding tree blocks. isSyncFrame calls
 * classifyWithFallback. With both parameter sets parsed and subsample crypto data present, it
 * reads each subsample's NAL header in place. Otherwise it copies the sample into a scratch array
 * and either parses a slice header or, while a parameter set is still missing, tries to parse one
 * from that sample. Whatever cannot be classified counts as a sync frame.
 */
package app.abr;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

class HevcFrameClassifier implements SampleClassifier {
    /**
     * From the PPS: the number of reserved slice-header bits that come before slice_type.
     */
    private int numExtraSliceHeaderBits;
    /**
     * From the PPS: whether a non-first slice segment carries a dependent_slice_segment_flag.
     */
    private boolean dependentSliceSegmentsEnabled;
    /**
     * Set from the SPS, together with the height below, and used to size slice_segment_address.
     */
    private int picWidthInCtbs;
    private int picHeightInCtbs;
    /**
     * Together with ppsParsed, this chooses between slice-header parsing and the parameter-set
     * retry path in classifyWithFallback.
     */
    private boolean spsParsed = false;
    private boolean ppsParsed = false;
    /**
     * Grows to the largest sample copied so far and is reused, never shrunk.
     */
    private byte[] scratchBuffer = new byte[16]; // Initially arbitrary size

    /**
     * Only the first initialization buffer is scanned. With an empty list nothing is parsed here,
     * so later samples are used to find the parameter sets.
     */
    public HevcFrameClassifier(Format format) {
        List<byte[]> csd = format.initializationData;
        if (csd.size() > 0) {
            byte[] buffer = csd.get(0);
            parseParameterSets(buffer, 0, buffer.length);
        }
    }

    /**
     * Every early exit returns I. The start code length, three or four bytes, is taken from byte 2
     * of each NAL unit's own start code.
     */
    private FrameType classifyFrame(byte[] data, int offset, int size) {
        FrameType result = FrameType.I;
        int startCodeLength = 3;
        if (data[offset + 2] != 1) {
            startCodeLength = 4;
        }
        if (offset < 0 || offset + startCodeLength >= Math.min(size, data.length)) {
            return result;
        }
        // nal_unit_type sits in bits 1 to 6 of the first header byte: the mask drops the forbidden
        // bit and the shift drops the top bit of nuh_layer_id. Example: 0x26 gives 19
        // (IDR_W_RADL), and 0x40 gives 32 (VPS).
        int nalHeader = (0x7F & data[offset + startCodeLength]) >> 1;
        NalUnitType nalType = NalUnitType.fromCode(nalHeader);
        switch (nalType) {
            case HEVC_NAL_SPS:
            case HEVC_NAL_PPS:
            case HEVC_NAL_VPS:
            case HEVC_NAL_AUD:
            case HEVC_NAL_SEI_PREFIX:
                // Not a slice: continue with the next NAL unit.
                int newOffset = findStartCode(data, offset + 1, size - 1);
                // The search limit passed in was size - 1, so its not-found value, limit + 1,
                // equals size.
                if (newOffset == size)
                    return result;
                // Recurses once for each skipped non-slice unit, such as an access unit delimiter
                // or a parameter set placed before the first slice.
                return classifyFrame(data, newOffset, size);
            case HEVC_NAL_TRAIL_N:
            case HEVC_NAL_TRAIL_R:
            case HEVC_NAL_TSA_N:
            case HEVC_NAL_TSA_R:
            case HEVC_NAL_STSA_N:
            case HEVC_NAL_STSA_R:
            case HEVC_NAL_RADL_N:
            case HEVC_NAL_RADL_R:
            case HEVC_NAL_RASL_N:
            case HEVC_NAL_RASL_R:
            case HEVC_NAL_BLA_W_LP:
            case HEVC_NAL_BLA_W_RADL:
            case HEVC_NAL_BLA_N_LP:
            case HEVC_NAL_IDR_W_RADL:
            case HEVC_NAL_IDR_N_LP:
            case HEVC_NAL_CRA_NUT: {
                int sliceHeaderDataOffset = data[offset + 2] == 1 ? 3 : 4;
                // Starts after the start code and the two-byte NAL header, so the first bit read
                // is first_slice_segment_in_pic_flag. Example: with a four-byte start code at
                // offset 0, reading begins at byte 6.
                BitReader br = new BitReader(data, offset + sliceHeaderDataOffset + 2, size);
                boolean firstSliceSegmentInPicFlag = br.readFlag();
                // IRAP slices carry no_output_of_prior_pics_flag here; it is read only to move
                // past it.
                if (nalType.isIrapType()) {
                    br.readFlag();
                }
                if (!br.hasMoreRbspData()) {
                    return result;
                }
                br.readUnsignedExpGolomb(); // slice_pic_parameter_set_id
                boolean dependentSliceSegment = false;
                // For a segment that is not the first in its picture, the address takes
                // floor(log2((CTBs - 1) * 2)) bits. Example: for 30 by 17 CTBs that is
                // floor(log2(1018)) = 9 bits.
                if (!firstSliceSegmentInPicFlag) {
                    dependentSliceSegment = dependentSliceSegmentsEnabled && br.readFlag();
                    // slice_segment_address
                    br.skipBits(log2Int((picWidthInCtbs * picHeightInCtbs - 1) * 2.0F));
                }
                // Holds this slice's dependent_slice_segment_flag: a dependent slice segment
                // carries no slice type of its own.
                if (dependentSliceSegment) {
                    return result;
                }
                // The reserved slice_reserved_flag bits counted in the PPS come before slice_type.
                br.skipBits(numExtraSliceHeaderBits);
                if (!br.hasMoreRbspData()) {
                    return result;
                }
                // slice_type is Exp-Golomb coded: 0 gives B, 1 gives P, and 2 or any other value
                // keeps I.
                int type = br.readUnsignedExpGolomb();
                switch (type) {
                    case 0:
                        result = FrameType.B;
                        break;
                    case 1:
                        result = FrameType.P;
                        break;
                    default:
                }
            }
            // The slice group above has no break, so control falls through to here and leaves the
            // switch with the result set there.
            case HEVC_NAL_EOS_NUT:
            case HEVC_NAL_EOB_NUT:
            case HEVC_NAL_FD_NU:
            case HEVC_NAL_SEI_SUFFIX:
            case HEVC_NAL_UNKNOWN:
            default:
                break;
        }
        return result;
    }

    /**
     * Matches only the four-byte pattern 00 00 00 01, and stops before the last four positions
     * below size. It returns size + 1 when nothing is found. Example: for bytes 00 00 00 01 40 at
     * offset 0, it returns 0.
     */
    private int findStartCode(byte[] data, int offset, int size) {
        for (int pos = offset; pos < size - 4; pos++) {
            if (data[pos + 0] == 0
                    && data[pos + 1] == 0
                    && data[pos + 2] == 0
                    && data[pos + 3] == 1) {
                return pos;
            }
        }
        return size + 1;
    }

    /**
     * On each pass, newOffset is the start code at or after pos, and pos becomes the next start
     * code found from pos + 1. That next position bounds the unit being parsed. When no later
     * start code exists, the bound is size, so the last unit runs to the end. The loop ends once a
     * start code's header byte would lie at or past the end; this includes the not-found value
     * size + 1.
     */
    private void parseParameterSets(byte[] data, int offset, int size) {
        int pos = offset;
        while (pos < size) {
            int newOffset = findStartCode(data, pos, size);
            pos = findStartCode(data, pos + 1, size - 1);
            if (newOffset + 4 >= Math.min(size, data.length)) {
                break;
            }
            // The header byte is at offset 4 because findStartCode matches only four-byte start
            // codes.
            int nalHeader = (0x7F & data[newOffset + 4]) >> 1;
            NalUnitType nalType = NalUnitType.fromCode(nalHeader);
            switch (nalType) {
                case HEVC_NAL_SPS:
                    // A failed parse is printed and leaves spsParsed unchanged, so a later sample
                    // can retry it.
                    try {
                        spsParsed = parseSps(data, newOffset, pos);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case HEVC_NAL_PPS:
                    try {
                        ppsParsed = parsePps(data, newOffset, pos);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                default:
            }
        }
    }

    /**
     * Skips 48 bits, that is the four-byte start code plus the two-byte NAL header. It then reads,
     * in PPS order, the two ids, dependent_slice_segments_enabled_flag, output_flag_present_flag
     * and the three-bit num_extra_slice_header_bits. It returns false only if the data runs out
     * before an id.
     */
    private boolean parsePps(byte[] data, int offset, int size) {
        boolean result = true;
        BitReader br = new BitReader(data, offset, size);
        br.skipBits(48);
        if (!br.hasMoreRbspData()) {
            return false;
        }
        br.readUnsignedExpGolomb(); // pps_pic_parameter_set_id
        if (!br.hasMoreRbspData()) {
            return false;
        }
        br.readUnsignedExpGolomb(); // pps_seq_parameter_set_id
        dependentSliceSegmentsEnabled = br.readFlag();
        br.skipBits(1); // output_flag_present_flag
        numExtraSliceHeaderBits = br.readBits(3);
        return result;
    }

    private boolean parseSps(byte[] data, int offset, int size) {
        boolean result = true;
        BitReader br = new BitReader(data, offset, size);
        // 48 bits are the four-byte start code plus the two-byte NAL header.
        br.skipBits(48);
        // sps_video_parameter_set_id
        br.readBits(4);
        int spsMaxSubLayersMinus1 = br.readBits(3);
        br.skipBits(1); // sps_temporal_id_nesting_flag
        // profile_tier_level()
        br.skipBits(88);
        br.skipBits(8); // general_level_idc
        int toSkip = 0;
        for (int i = 0; i < spsMaxSubLayersMinus1; i++) {
            if (br.readFlag()) { // sub_layer_profile_present_flag
                toSkip += 89;
            }
            if (br.readFlag()) { // sub_layer_level_present_flag
                toSkip += 8;
            }
        }
        br.skipBits(toSkip);
        // When there are several sub-layers, two reserved bits are padded for each index from the
        // count up to 7. Example: spsMaxSubLayersMinus1 = 2 skips 12 bits.
        if (spsMaxSubLayersMinus1 > 0) {
            br.skipBits((8 - spsMaxSubLayersMinus1) * 2);
        }
        int spsSeqParameterSetId = br.readUnsignedExpGolomb();
        int chromaFormatIdc = br.readUnsignedExpGolomb();
        if (chromaFormatIdc == 3) {
            br.skipBits(1); // separate_colour_plane_flag
        }
        // Only single-layer 4:2:0 streams with SPS id 0 are accepted. Returning false leaves the
        // CTB counts as they were, and spsParsed becomes false.
        if (spsMaxSubLayersMinus1 != 0 || chromaFormatIdc != 1 || spsSeqParameterSetId != 0) {
            return false;
        }
        // pic_width_in_luma_samples
        int picWidthInLumaSamples = br.readUnsignedExpGolomb();
        // pic_height_in_luma_samples
        int picHeightInLumaSamples = br.readUnsignedExpGolomb();
        if (br.readFlag()) { // conformance_window_flag
            // conf_win_left_offset
            br.readUnsignedExpGolomb();
            // conf_win_right_offset
            br.readUnsignedExpGolomb();
            // conf_win_top_offset
            br.readUnsignedExpGolomb();
            // conf_win_bottom_offset
            br.readUnsignedExpGolomb();
        }
        // bit_depth_luma_minus8
        br.readUnsignedExpGolomb();
        // bit_depth_chroma_minus8
        br.readUnsignedExpGolomb();
        // log2_max_pic_order_cnt_lsb_minus4
        br.readUnsignedExpGolomb();
        boolean spsSubLayerOrderingInfoPresentFlag = br.readFlag();
        // Reads the ordering info for every sub-layer when the flag is set, otherwise only for the
        // highest one.
        for (int i = spsSubLayerOrderingInfoPresentFlag ? 0 : spsMaxSubLayersMinus1; i <= spsMaxSubLayersMinus1; i++) {
            // sps_max_dec_pic_buffering_minus1
            br.readUnsignedExpGolomb();
            // sps_max_num_reorder_pics
            br.readUnsignedExpGolomb();
            // sps_max_latency_increase_plus1
            br.readUnsignedExpGolomb();
        }
        // log2_min_luma_coding_block_size_minus3
        int log2MinLumaCodingBlockSizeMinus3 = br.readUnsignedExpGolomb();
        // log2_diff_max_min_luma_coding_block_size
        int log2DiffMaxMinLumaCodingBlockSize = br.readUnsignedExpGolomb();
        // Example: minus3 = 0 and diff = 3 give log2 6, so CTBs are 64 pixels wide. Then 1920 by
        // 1080 becomes (1920 + 63) >> 6 = 30 by (1080 + 63) >> 6 = 17 CTBs.
        int log2CtbSize = log2MinLumaCodingBlockSizeMinus3 + 3 + log2DiffMaxMinLumaCodingBlockSize;
        int ctbSize = 1 << log2CtbSize;
        picWidthInCtbs = (picWidthInLumaSamples + ctbSize - 1) >> log2CtbSize;
        picHeightInCtbs = (picHeightInLumaSamples + ctbSize - 1) >> log2CtbSize;
        return result;
    }

    /**
     * Walks the subsamples starting at position. For each, it reads the header byte four bytes in
     * and then advances by that subsample's clear plus encrypted sizes. It stops early when an
     * offset leaves the buffer or a size array is shorter than subSampleCount. The buffer position
     * is restored before returning.
     */
    public FrameType classifyBuffer(ByteBuffer data, CryptoSampleHolder cinfo, int position) {
        boolean hasTrailN = false;
        boolean hasTrailR = false;
        boolean hasNonRef = false;
        int originalPos = data.position();
        int currOffs = position;
        for (int i = 0; i < cinfo.subSampleCount; i++) {
            if (currOffs < 0 || currOffs + 4 >= data.limit()
                    || i >= cinfo.clearBytesPerSubSample.length
                    || i >= cinfo.encryptedBytesPerSubSample.length) {
                break;
            }
            ((Buffer) data).position(currOffs + 4);
            int nalHeader = (0x7F & data.get()) >> 1;
            NalUnitType.fromCode(nalHeader);
            // Any type up to 32 other than 0 and 1 forces I. Otherwise TRAIL_R gives P, and
            // TRAIL_N alone gives B. Example: headers of types 35 and 1 give P; types 35 and 19
            // give I.
            if (nalHeader == NalUnitType.HEVC_NAL_TRAIL_N.getCode()) {
                hasTrailN = true;
            } else if (nalHeader == NalUnitType.HEVC_NAL_TRAIL_R.getCode()) {
                hasTrailR = true;
            } else if (nalHeader <= NalUnitType.HEVC_NAL_VPS.getCode()) {
                hasNonRef = true;
            }
            currOffs += cinfo.clearBytesPerSubSample[i] + cinfo.encryptedBytesPerSubSample[i];
        }
        ((Buffer) data).position(originalPos);
        FrameType frameType = FrameType.I;
        if (!hasNonRef) {
            frameType = hasTrailR ? FrameType.P :
                    hasTrailN ? FrameType.B : FrameType.I;
        }
        return frameType;
    }

    /**
     * Bytes from position up to the buffer's current position are taken as the sample. A negative
     * start or span returns I.
     */
    public FrameType classifyWithFallback(ByteBuffer data, CryptoSampleHolder cinfo, int position) {
        if (!spsParsed || !ppsParsed || cinfo == null || cinfo.subSampleCount <= 0) {
            int originalPos = data.position();
            int size = originalPos - position;
            if (position < 0 || size < 0) {
                return FrameType.I;
            }
            ((Buffer) data).position(position);
            // The buffer grows to the sample size and is never shrunk.
            if(scratchBuffer.length < size)
                scratchBuffer  = new byte[size];
            data.get(scratchBuffer, 0, size);
            ((Buffer) data).position(originalPos);
            if (spsParsed && ppsParsed) {
                if (cinfo != null && cinfo.subSampleCount > 0) {
                    return classifyBytes(scratchBuffer, cinfo);
                } else {
                    try {
                        return classifyFrame(scratchBuffer, 0, size);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return FrameType.I;
            } else {
                // Tries to take the parameter sets from this sample and still reports I. Once both
                // flags are set, later samples get a real classification.
                parseParameterSets(scratchBuffer, 0, size);
            }
            return FrameType.I;
        }
        return classifyBuffer(data, cinfo, position);
    }

    /**
     * Truncates toward zero, so it gives the floor for values of 1 or more. Example: 20 gives
     * 4.32, which becomes 4.
     */
    private static int log2Int(float i) {
        return (int) (Math.log(i) / Math.log(2));
    }

    /**
     * Same rules as classifyBuffer, but on an array whose sample starts at index 0; used with the
     * scratch copy.
     */
    public FrameType classifyBytes(byte[] data, CryptoSampleHolder cinfo) {
        boolean hasTrailN = false;
        boolean hasTrailR = false;
        boolean hasNonRef = false;
        int currOffs = 0;
        for (int i = 0; i < cinfo.subSampleCount; i++) {
            if (currOffs < 0 || currOffs + 4 >= data.length
                    || i >= cinfo.clearBytesPerSubSample.length
                    || i >= cinfo.encryptedBytesPerSubSample.length) {
                break;
            }
            int nalHeader = (0x7F & data[currOffs + 4]) >> 1;
            NalUnitType.fromCode(nalHeader);
            if (nalHeader == NalUnitType.HEVC_NAL_TRAIL_N.getCode()) {
                hasTrailN = true;
            } else if (nalHeader == NalUnitType.HEVC_NAL_TRAIL_R.getCode()) {
                hasTrailR = true;
            } else if (nalHeader <= NalUnitType.HEVC_NAL_VPS.getCode()) {
                hasNonRef = true;
            }
            currOffs += cinfo.clearBytesPerSubSample[i] + cinfo.encryptedBytesPerSubSample[i];
        }
        FrameType frameType = FrameType.I;
        if (!hasNonRef) {
            frameType = hasTrailR ? FrameType.P :
                    hasTrailN ? FrameType.B : FrameType.I;
        }
        return frameType;
    }

    /**
     * Returns true only for I, SI or Unknown. An exception leaves Unknown, so it returns true, as
     * a sample that cannot be classified counts as I.
     */
    @Override
    public boolean isSyncFrame(ByteBuffer buffer, CryptoSampleHolder cinfo, int position) {
        FrameType frameType = FrameType.Unknown;
        try {
            frameType = classifyWithFallback(buffer, cinfo, position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return frameType == FrameType.I
                || frameType == FrameType.SI
                || frameType == FrameType.Unknown;
    }

    /**
     * Maps HEVC nal_unit_type codes. Codes not listed in fromCode, such as 10 to 15, 22 to 31 and
     * above 40, become HEVC_NAL_UNKNOWN, whose code is -1.
     */
    enum NalUnitType {
        HEVC_NAL_UNKNOWN(-1),
        HEVC_NAL_TRAIL_N(0),
        HEVC_NAL_TRAIL_R(1),
        HEVC_NAL_TSA_N(2),
        HEVC_NAL_TSA_R(3),
        HEVC_NAL_STSA_N(4),
        HEVC_NAL_STSA_R(5),
        HEVC_NAL_RADL_N(6),
        HEVC_NAL_RADL_R(7),
        HEVC_NAL_RASL_N(8),
        HEVC_NAL_RASL_R(9),
        HEVC_NAL_BLA_W_LP(16),
        HEVC_NAL_BLA_W_RADL(17),
        HEVC_NAL_BLA_N_LP(18),
        HEVC_NAL_IDR_W_RADL(19),
        HEVC_NAL_IDR_N_LP(20),
        HEVC_NAL_CRA_NUT(21),
        HEVC_NAL_VPS(32),
        HEVC_NAL_SPS(33),
        HEVC_NAL_PPS(34),
        HEVC_NAL_AUD(35),
        HEVC_NAL_EOS_NUT(36),
        HEVC_NAL_EOB_NUT(37),
        HEVC_NAL_FD_NU(38),
        HEVC_NAL_SEI_PREFIX(39),
        HEVC_NAL_SEI_SUFFIX(40);

        private int value;

        NalUnitType(int value) {
            this.value = value;
        }

        public int getCode() {
            return value;
        }

        public boolean isIrapType() {
            // IRAP range, including the reserved types 22 and 23
            return value >= 16 && value <= 23;
        }

        public static NalUnitType fromCode(int code) {
            switch (code) {
                case 0:
                    return HEVC_NAL_TRAIL_N;
                case 1:
                    return HEVC_NAL_TRAIL_R;
                case 2:
                    return HEVC_NAL_TSA_N;
                case 3:
                    return HEVC_NAL_TSA_R;
                case 4:
                    return HEVC_NAL_STSA_N;
                case 5:
                    return HEVC_NAL_STSA_R;
                case 6:
                    return HEVC_NAL_RADL_N;
                case 7:
                    return HEVC_NAL_RADL_R;
                case 8:
                    return HEVC_NAL_RASL_N;
                case 9:
                    return HEVC_NAL_RASL_R;
                case 16:
                    return HEVC_NAL_BLA_W_LP;
                case 17:
                    return HEVC_NAL_BLA_W_RADL;
                case 18:
                    return HEVC_NAL_BLA_N_LP;
                case 19:
                    return HEVC_NAL_IDR_W_RADL;
                case 20:
                    return HEVC_NAL_IDR_N_LP;
                case 21:
                    return HEVC_NAL_CRA_NUT;
                case 32:
                    return HEVC_NAL_VPS;
                case 33:
                    return HEVC_NAL_SPS;
                case 34:
                    return HEVC_NAL_PPS;
                case 35:
                    return HEVC_NAL_AUD;
                case 36:
                    return HEVC_NAL_EOS_NUT;
                case 37:
                    return HEVC_NAL_EOB_NUT;
                case 38:
                    return HEVC_NAL_FD_NU;
                case 39:
                    return HEVC_NAL_SEI_PREFIX;
                case 40:
                    return HEVC_NAL_SEI_SUFFIX;
                default:
                    return HEVC_NAL_UNKNOWN;
            }
        }
    }
}
