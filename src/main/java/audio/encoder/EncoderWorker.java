/*
 * Base for encoders that pull PCM Chunks from a ChunkSource and write to an OutputStream on their
 * own thread. start() asks the subclass's isSupported first. Only then does it build the Runnable
 * and start a thread; otherwise it returns false with no thread. join waits on that thread if one
 * was started.
 */
package audio.encoder;

import java.io.OutputStream;

public abstract class EncoderWorker {
    private final ChunkSource source;
    private final OutputStream stream;
    private Thread thread;

    public interface ChunkSource {
        void abort();

        boolean isFinished();

        EncoderWorker.Chunk next();

        void recycle(EncoderWorker.Chunk chunk);
    }

    public static class Chunk {
        public byte[] data;
        /**
         * Number of valid bytes in data, which can be fewer than the array holds.
         */
        public int length;

        public Chunk(int size) {
            this.data = new byte[size];
        }
    }

    protected abstract Runnable createRunnable();

    protected abstract boolean isSupported();

    protected EncoderWorker(ChunkSource chunkSource, OutputStream outputStream) {
        this.source = chunkSource;
        this.stream = outputStream;
    }

    protected OutputStream getStream() {
        return this.stream;
    }

    protected ChunkSource getSource() {
        return this.source;
    }

    public void join(long millis) {
        Thread thread = this.thread;
        if (thread != null) {
            try {
                thread.join(millis);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public boolean start() {
        if (isSupported()) {
            Thread thread = new Thread(createRunnable());
            this.thread = thread;
            thread.start();
            return true;
        }
        return false;
    }
}
