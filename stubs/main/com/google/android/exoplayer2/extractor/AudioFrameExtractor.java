/*
 * Part of the stand-in for ExoPlayer r2.0 (the library is not served by any registry): the
 * extractor behind DefaultExtractorsFactory.
 */
package com.google.android.exoplayer2.extractor;

/**
 * Finds the frames of an MPEG audio (MP3) or ADTS (AAC) stream by their headers, passes over an
 * ID3v2 tag at the start, and adds up the frames' playing time (samples / sample rate). Bytes
 * before the first frame header are passed over one by one.
 */
final class AudioFrameExtractor implements Extractor {

    private static final int[] MPEG_SAMPLE_RATES = {44100, 48000, 32000};

    /** Bitrates in kbit/s by [MPEG-1 or not][layer I, II, III][bitrate index - 1]. */
    private static final int[][][] MPEG_BITRATES = {
            {
                    {32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
                    {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
                    {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
            },
            {
                    {32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
                    {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
                    {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}
            }
    };

    private static final int[] ADTS_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private static final int ID3_HEADER_LENGTH = 10;
    private static final int ADTS_HEADER_LENGTH = 7;
    private static final int MPEG_HEADER_LENGTH = 4;

    private final byte[] header = new byte[ID3_HEADER_LENGTH];
    private int headerLength;
    /** Bytes of the current frame or tag still to pass over. */
    private long skip;
    private long durationUs;
    private boolean hasFrames;

    @Override
    public long consume(byte[] data, int offset, int length) {
        int end = offset + length;
        int i = offset;
        while (i < end) {
            if (skip > 0) {
                int n = (int) Math.min(skip, end - i);
                skip -= n;
                i += n;
            } else {
                header[headerLength++] = data[i++];
                parseHeader();
            }
        }
        return durationUs;
    }

    @Override
    public boolean hasFrames() {
        return hasFrames;
    }

    private void parseHeader() {
        while (headerLength > 0) {
            int needed = neededLength();
            if (needed < 0) {
                drop();
                continue;
            }
            if (headerLength < needed) {
                return;
            }
            // One matching header is trusted here. The library's MP3 extractor wants several
            // frames in a row before it trusts a sync.
            long frameLength = frameLength();
            if (frameLength <= 0) {
                drop();
                continue;
            }
            skip = frameLength - headerLength;
            headerLength = 0;
        }
    }

    /** How many header bytes decide what starts here, or -1 when nothing can. */
    private int neededLength() {
        int first = header[0] & 0xFF;
        if (first == 'I' && !hasFrames) {
            return ID3_HEADER_LENGTH;
        }
        if (first != 0xFF) {
            return -1;
        }
        if (headerLength < 2) {
            return 2;
        }
        int second = header[1] & 0xFF;
        if ((second & 0xF6) == 0xF0) {
            return ADTS_HEADER_LENGTH;
        }
        if ((second & 0xE0) == 0xE0) {
            return MPEG_HEADER_LENGTH;
        }
        return -1;
    }

    /** The length of the frame or tag whose header is read, adding its playing time; 0 if invalid. */
    private long frameLength() {
        if ((header[0] & 0xFF) == 'I') {
            if (header[1] != 'D' || header[2] != '3') {
                return 0;
            }
            long size = ((header[6] & 0x7F) << 21) | ((header[7] & 0x7F) << 14) | ((header[8] & 0x7F) << 7) | (header[9] & 0x7F);
            boolean footer = (header[5] & 0x10) != 0;
            return ID3_HEADER_LENGTH + size + (footer ? ID3_HEADER_LENGTH : 0);
        }
        if (headerLength == ADTS_HEADER_LENGTH) {
            int rateIndex = (header[2] >> 2) & 0x0F;
            int frameLength = ((header[3] & 0x03) << 11) | ((header[4] & 0xFF) << 3) | ((header[5] & 0xE0) >> 5);
            if (rateIndex >= ADTS_SAMPLE_RATES.length || frameLength < ADTS_HEADER_LENGTH) {
                return 0;
            }
            int blocks = (header[6] & 0x03) + 1;
            addFrame(blocks * 1024, ADTS_SAMPLE_RATES[rateIndex]);
            return frameLength;
        }
        int version = (header[1] >> 3) & 0x03;   // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5
        int layer = (header[1] >> 1) & 0x03;     // 3: layer I, 2: layer II, 1: layer III
        int bitrateIndex = (header[2] >> 4) & 0x0F;
        int rateIndex = (header[2] >> 2) & 0x03;
        int padding = (header[2] >> 1) & 0x01;
        if (version == 1 || layer == 0 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            return 0;
        }
        int layerIndex = 3 - layer;
        int sampleRate = MPEG_SAMPLE_RATES[rateIndex] / (version == 3 ? 1 : version == 2 ? 2 : 4);
        int bitrate = MPEG_BITRATES[version == 3 ? 0 : 1][layerIndex][bitrateIndex - 1] * 1000;
        int samples = layerIndex == 0 ? 384 : (layerIndex == 2 && version != 3) ? 576 : 1152;
        long frameLength = layerIndex == 0
                ? (12L * bitrate / sampleRate + padding) * 4
                : (long) samples / 8 * bitrate / sampleRate + padding;
        addFrame(samples, sampleRate);
        return frameLength;
    }

    private void addFrame(int samples, int sampleRate) {
        durationUs += samples * 1000000L / sampleRate;
        hasFrames = true;
    }

    private void drop() {
        System.arraycopy(header, 1, header, 0, headerLength - 1);
        headerLength--;
    }
}
