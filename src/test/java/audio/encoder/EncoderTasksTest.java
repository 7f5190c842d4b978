/*
 * Robolectric tests for the app's own encoders, for call sources the app reads as raw PCM.
 * recordCall sets the output format, feeds ShadowAudioRecord a source that fills ten reads with a
 * byte pattern and then gives silence, walks a call from ringing through off-hook to idle, and
 * returns the saved file's bytes. The test then checks the AAC output's length and content, and
 * the AMR output's header, frame count and frame header byte.
 */
package audio.encoder;

import static com.evrevia.acr.service.CallTestSupport.folder;
import static com.evrevia.acr.service.CallTestSupport.recording;
import static org.junit.Assert.assertEquals;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.service.CallTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** Calls read as PCM (the "processed in app" sources) and encoded by the app itself. */
@RunWith(RobolectricTestRunner.class)
public class EncoderTasksTest {
    private PrefStore prefs;
    /**
     * Counts the calls recorded so far in one test, so that waitSaved waits for the newest one: 1
     * for m4a, then 2 for amr.
     */
    private int calls;

    @Before
    public void setUp() throws Exception {
        prefs = new PrefStore(CallTestSupport.setUp());
        // Set before each test, so every call in it uses this capture source.
        prefs.putString("callsAudioSource", "263");
    }

    /** Records a call whose line gives ten reads of PCM, in the format, and returns the file's bytes. */
    private byte[] recordCall(String format) throws Exception {
        prefs.putString("recorderAudioFormat", format);
        // An array, so that the anonymous source can count reads that the lambda below checks.
        final int[] reads = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // After ten reads it returns no data and sleeps 5 ms, so the reading thread does
                // not spin until the call ends.
                if (reads[0] >= 10) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return 0;
                    }
                    return 0;
                }
                for (int i = 0; i < size; i++)
                    data[offset + i] = (byte) i;
                reads[0]++;
                return size;
            }
        });
        CallTestSupport.phone(CallTestSupport.RINGING, "+15550100");
        CallTestSupport.phone(CallTestSupport.OFFHOOK, null);
        CallTestSupport.talk(600);
        // Hanging up only after all ten reads makes the file length exact.
        CallTestSupport.waitFor("PCM read", () -> reads[0] == 10);
        CallTestSupport.phone(CallTestSupport.IDLE, null);
        CallTestSupport.waitSaved(++calls);
        return Files.readAllBytes(new File(folder(), recording("phone", "_+15550100." + format)).toPath());
    }

    @Test
    public void aacAndAmrEncodersWriteTheCallFromPcmChunks() throws Exception {
        // 16 kHz for AAC: ten reads of 100 ms are 32000 bytes, which the stand-in codec passes through.
        byte[] m4a = recordCall("m4a");
        // Each read is 3200 bytes: 1600 samples of 100 ms at 16 kHz, at 2 bytes a sample.
        assertEquals(32000, m4a.length);
        assertEquals(99, m4a[99]);

        // 8 kHz for AMR: 16000 bytes are 50 frames of 160 samples, each 32 bytes at 12.2 kbit/s.
        byte[] amr = recordCall("amr");
        // The AMR file starts with the 6-byte "#!AMR\n" header, followed by 32-byte frames.
        assertEquals("#!AMR\n", new String(amr, 0, 6, StandardCharsets.US_ASCII));
        assertEquals(6 + 50 * 32, amr.length);
        // Every frame begins with the same header byte, so a step of 32 from offset 6 lands on
        // each frame start.
        for (int frame = 6; frame < amr.length; frame += 32)
            assertEquals(0x3C, amr[frame]);
    }
}
