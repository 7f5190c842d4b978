package io.kvh.media.amr;

/**
 * Stand-in for the AMR-NB encoder binding io.kvh.media.amr.AmrEncoder (a JNI wrapper whose native
 * library no served repository offers). There is no encoder behind it: every call fails the way the
 * binding fails when its native library is missing, so AmrEncoderTask.isAvailable() reports false and
 * the app takes its own fallback (AAC, and no extended audio sources in the settings).
 */
public class AmrEncoder {
    /** AMR-NB codec modes, 4.75 to 12.2 kbit/s. */
    public enum Mode {
        MR475, MR515, MR59, MR67, MR74, MR795, MR102, MR122
    }

    public static void init(int dtx) {
        throw missing();
    }

    public static int encode(int mode, short[] pcm, byte[] out) {
        throw missing();
    }

    public static void exit() {
        throw missing();
    }

    private static UnsatisfiedLinkError missing() {
        return new UnsatisfiedLinkError("AMR encoder native library not available");
    }
}
