/*
 * init ignores dtx and exit does nothing, while the real binding starts and frees a native
 * encoder; encode never reads pcm.
 */
package io.kvh.media.amr;

/**
 * Stand-in for the AMR-NB encoder binding io.kvh.media.amr.AmrEncoder (a JNI wrapper whose native
 * library no served repository offers). It is not a codec: its output is not real AMR audio. encode
 * returns one frame laid out as in an .amr file (a header byte with the mode's frame type and the
 * quality bit, then as many bytes as the mode's bit rate takes for 20 ms), with every speech bit
 * zero, so AmrEncoderTask runs end to end and writes a file of well-formed frames carrying no sound.
 * AmrEncoderTask.isAvailable() is true with it, as with the real library: the call settings offer the
 * sources the app reads as PCM, which record to AAC unless the (premium) format setting asks for AMR.
 */
public class AmrEncoder {
    /** AMR-NB codec modes, 4.75 to 12.2 kbit/s. */
    public enum Mode {
        MR475, MR515, MR59, MR67, MR74, MR795, MR102, MR122
    }

    /** Frame length in bytes, header included, for each mode. */
    private static final int[] FRAME_BYTES = {13, 14, 16, 18, 20, 21, 27, 32};

    public static void init(int dtx) {
    }

    /** Takes 160 samples (20 ms at 8 kHz); writes a frame of the mode, all speech bits zero, to out and returns its length. */
    public static int encode(int mode, short[] pcm, byte[] out) {
        int length = FRAME_BYTES[mode];
        out[0] = (byte) (mode << 3 | 0x04);
        java.util.Arrays.fill(out, 1, length, (byte) 0);
        return length;
    }

    public static void exit() {
    }
}
