/*
 * Encodes PCM chunks into AMR through the native AmrEncoder, writing the AMR file header and then
 * one encoded frame for each frameSize bytes of input. isAvailable probes the native library once
 * and caches the result. The encode runnable holds the class lock for its whole run, so one encode
 * or probe at a time uses the native encoder.
 */
package audio.encoder;

import app.helpers.AppUtils;

import io.kvh.media.amr.AmrEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Encodes PCM chunks to AMR through the native AmrEncoder.
 */
public class AmrEncoderTask extends EncoderWorker {
    /**
     * null until the first probe, then TRUE or FALSE from then on.
     */
    private static volatile Boolean initialized;
    private final int frameSize;

    public AmrEncoderTask(EncoderWorker.ChunkSource chunkSource, OutputStream outputStream, int frameSize) {
        super(chunkSource, outputStream);
        this.frameSize = frameSize;
    }

    public static boolean isAvailable() {
        // Tries an init/exit pair; any Throwable, such as a missing native library, marks the
        // encoder unavailable.
        if (initialized == null) {
            synchronized (AmrEncoderTask.class) {
                try {
                    AmrEncoder.init(0);
                    AmrEncoder.exit();
                    initialized = Boolean.TRUE;
                } catch (Throwable th) {
                    initialized = Boolean.FALSE;
                }
            }
        }
        return initialized;
    }

    @Override
    protected Runnable createRunnable() {
        return new EncodeRunnable(getStream());
    }

    @Override
    protected boolean isSupported() {
        return isAvailable();
    }

    private class EncodeRunnable implements Runnable {
        private final OutputStream output;

        public EncodeRunnable(OutputStream outputStream) {
            this.output = outputStream;
        }

        @Override
        public void run() {
            synchronized (AmrEncoderTask.class) {
                EncoderWorker.ChunkSource chunkSource = AmrEncoderTask.this.getSource();
                // frameSize is in bytes; each frame is read as frameSize/2 little-endian 16-bit
                // samples, so 320 bytes give 160 samples.
                short[] samples = new short[AmrEncoderTask.this.frameSize / 2];
                byte[] encoded = new byte[AmrEncoderTask.this.frameSize];
                AmrEncoder.init(0);
                // A single fixed mode, MR122, is used for every frame.
                int mode = AmrEncoder.Mode.MR122.ordinal();
                try {
                    // AMR file header "#!AMR\n"
                    output.write(new byte[]{35, 33, 65, 77, 82, 10});
                    while (true) {
                        EncoderWorker.Chunk chunk = chunkSource.next();
                        if (chunk == null) {
                            // An empty source that is not yet finished is polled every 50 ms; once
                            // it is empty and finished, the loop ends.
                            if (!chunkSource.isFinished()) {
                                AppUtils.sleep(50L);
                                continue;
                            }
                            break;
                        }
                        for (int offset = 0; offset < chunk.length; offset += AmrEncoderTask.this.frameSize) {
                            ByteBuffer.wrap(chunk.data, offset, AmrEncoderTask.this.frameSize)
                                    .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
                            int length = AmrEncoder.encode(mode, samples, encoded);
                            output.write(encoded, 0, length);
                        }
                        chunkSource.recycle(chunk);
                    }
                } catch (IOException e) {
                    // A write failure aborts the source; the stream is closed and the encoder
                    // exited either way.
                    chunkSource.abort();
                }
                try {
                    output.close();
                } catch (IOException ignored) {
                }
                AmrEncoder.exit();
            }
        }
    }
}
