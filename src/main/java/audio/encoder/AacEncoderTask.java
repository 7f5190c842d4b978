/*
 * Encodes PCM chunks from a ChunkSource into AAC with MediaCodec and writes them as an MP4 track
 * through MediaMuxer onto the descriptor of a FileOutputStream. isSupported must run first: it
 * builds the muxer and starts the codec, keeping both in fields that the encode loop later reads,
 * and on any failure releases everything and returns false. The loop runs on the worker thread. It
 * alternates between filling codec input buffers from chunks and draining encoded output into the
 * muxer until the codec reports end of stream. It then stops and releases the codec and muxer,
 * closes the stream and deletes the temp file.
 */
package audio.encoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import app.helpers.AppUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * MediaCodec 硬编码 MP4 格式
 */
public class AacEncoderTask extends EncoderWorker {
    private final int bitRate;
    private final int channelCount;
    private MediaCodec codec = null;
    private MediaMuxer muxer = null;
    private final int sampleRate;
    private final String tempPath;
    /**
     * Stays -1 until the codec reports its output format and the track is added; the muxer is
     * started at that same moment, so teardown calls muxer.stop only when this is set.
     */
    private int trackIndex = -1;

    private class AacEncodeLoop implements Runnable {
        /**
         * Running total of PCM bytes put into input buffers; every presentation time is derived
         * from it.
         */
        private long bytesQueued = 0;

        @Override
        public void run() {
            ChunkSource chunkSource = AacEncoderTask.this.getSource();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            try {
                ByteBuffer[] inputBuffers = AacEncoderTask.this.codec.getInputBuffers();
                ByteBuffer[] outputBuffers = AacEncoderTask.this.codec.getOutputBuffers();
                // next, offset and inputIndex live across passes, so a partly used chunk or a
                // partly filled input buffer is picked up again on the next pass.
                Chunk next = null;
                int inputIndex = -1;
                int offset = 0;
                boolean endOfStream = false;
                boolean inputEnded = false;
                do {
                    // Polls every 50 ms, because every codec call below uses a zero timeout and
                    // never blocks.
                    AppUtils.sleep(50L);
                    boolean stalled = false;
                    // Feed input until no chunk or no free input buffer is left
                    do {
                        if (next == null) {
                            next = chunkSource.next();
                            offset = 0;
                        }
                        if (inputIndex == -1) {
                            // With a zero timeout this returns -1 at once when no input buffer is
                            // free, which ends the feed loop through stalled.
                            inputIndex = AacEncoderTask.this.codec.dequeueInputBuffer(0L);
                            if (inputIndex != -1) {
                                ((Buffer) inputBuffers[inputIndex]).clear();
                            }
                        }
                        if (next != null && inputIndex != -1) {
                            ByteBuffer inputBuffer = inputBuffers[inputIndex];
                            // Copies as much as fits both the buffer and the rest of the chunk,
                            // rounded down to a multiple of channelCount; 4096 bytes free, 1001
                            // left and channelCount 2 give 1000.
                            int length = Math.min(inputBuffer.limit() - inputBuffer.position(), next.length - offset)
                                    / AacEncoderTask.this.channelCount * AacEncoderTask.this.channelCount;
                            if (length != 0) {
                                inputBuffer.put(next.data, offset, length);
                                offset += length;
                                this.bytesQueued += (long) length;
                            }
                            // Fewer than channelCount bytes left means the chunk is done, and
                            // those trailing bytes are dropped when it is recycled.
                            if (next.length - offset < AacEncoderTask.this.channelCount) {
                                chunkSource.recycle(next);
                                next = null;
                                offset = 0;
                            }
                            // A full buffer, or one that could take nothing this time, is
                            // submitted; a partly filled buffer is kept for the next chunk.
                            if (length == 0 || inputBuffer.limit() == inputBuffer.position()) {
                                // Timestamp in microseconds of the buffer's first byte, counting
                                // two bytes per sample: (bytesQueued minus this buffer's size)
                                // times 1,000,000, divided by sampleRate and by 2. At 44100 Hz
                                // with 88200 bytes before this buffer that gives 1,000,000.
                                AacEncoderTask.this.codec.queueInputBuffer(inputIndex, 0, inputBuffer.position(),
                                        (this.bytesQueued - inputBuffer.position()) * 1000000L / AacEncoderTask.this.sampleRate / 2L, 0);
                                inputIndex = -1;
                            }
                        } else {
                            // Reached when no chunk is available right now or no input buffer is
                            // free.
                            stalled = true;
                        }
                    } while (!stalled);
                    // All input consumed: queue the end-of-stream buffer
                    if (next == null && chunkSource.isFinished() && inputIndex != -1 && !inputEnded) {
                        // Sent once, only after the source is finished with no chunk pending and
                        // while an input buffer is held; it also carries any bytes already in that
                        // buffer.
                        Buffer byteBuffer = inputBuffers[inputIndex];
                        AacEncoderTask.this.codec.queueInputBuffer(inputIndex, 0, byteBuffer.position(),
                                (this.bytesQueued - byteBuffer.position()) * 1000000L / AacEncoderTask.this.sampleRate / 2L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputIndex = -1;
                        inputEnded = true;
                    }
                    while (true) {
                        // Drains every ready output buffer; any negative code other than the two
                        // handled below, such as try-again, leaves the drain loop.
                        int outputIndex = AacEncoderTask.this.codec.dequeueOutputBuffer(bufferInfo, 0L);
                        if (outputIndex >= 0) {
                            // Codec config data is not written as a sample
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                // Narrows the buffer to the encoded frame that bufferInfo
                                // describes before handing it to the muxer.
                                ByteBuffer outputBuffer = outputBuffers[outputIndex];
                                ((Buffer) outputBuffer).position(bufferInfo.offset);
                                ((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
                                AacEncoderTask.this.muxer.writeSampleData(AacEncoderTask.this.trackIndex, outputBuffer, bufferInfo);
                            }
                            // Once the end-of-stream buffer comes back, the outer loop ends after
                            // this drain.
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                endOfStream = true;
                            }
                            AacEncoderTask.this.codec.releaseOutputBuffer(outputIndex, false);
                            continue;
                        }
                        // The cached array goes stale when the codec reports changed output
                        // buffers, so it is fetched again.
                        if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            outputBuffers = AacEncoderTask.this.codec.getOutputBuffers();
                            continue;
                        }
                        if (outputIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            break;
                        }
                        MediaFormat outputFormat = AacEncoderTask.this.codec.getOutputFormat();
                        // A track can be added only once and only before start, and
                        // writeSampleData needs it, so the first format change adds it and starts
                        // the muxer.
                        if (AacEncoderTask.this.trackIndex == -1) {
                            AacEncoderTask.this.trackIndex = AacEncoderTask.this.muxer.addTrack(outputFormat);
                            AacEncoderTask.this.muxer.start();
                        }
                    }
                } while (!endOfStream);
            } catch (Exception e) {
                // Any failure aborts the source and falls through to the same teardown as a normal
                // finish.
                e.printStackTrace();
                chunkSource.abort();
            }
            try {
                AacEncoderTask.this.codec.stop();
                AacEncoderTask.this.codec.release();
            } catch (Exception ignored) {
            }
            try {
                // Errors here are swallowed so that release and cleanup still run.
                if (AacEncoderTask.this.trackIndex != -1) {
                    AacEncoderTask.this.muxer.stop();
                }
                AacEncoderTask.this.muxer.release();
            } catch (Exception ignored) {
            }
            AacEncoderTask.this.cleanup(AacEncoderTask.this.getStream());
        }
    }

    public AacEncoderTask(Context context, ChunkSource chunkSource, OutputStream outputStream, int sampleRate,
                          int bitRate, int channelCount) {
        super(chunkSource, outputStream);
        this.sampleRate = sampleRate;
        this.bitRate = bitRate;
        this.channelCount = channelCount;
        // The temp path is used only by the path-based muxer in createMuxer below API 26.
        File cacheDir = context.getCacheDir();
        this.tempPath = cacheDir.getAbsolutePath()+File.separator+"tmp.mp4";
    }

    /**
     * Ignores close errors; the temp file is deleted whether or not it was ever created.
     */
    private void cleanup(OutputStream outputStream) {
        try {
            outputStream.close();
        } catch (IOException ignored) {
        }
        new File(this.tempPath).delete();
    }

    /**
     * From API 26 a muxer is built straight on the descriptor. Below that only a path constructor
     * is used, so a muxer is built on tempPath and then re-pointed to the descriptor by
     * reflection.
     */
    private MediaMuxer createMuxer(FileDescriptor fileDescriptor) throws IOException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        if (Build.VERSION.SDK_INT >= 26) {
            return MuxerFactory.create(fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }
        // Below API 26 the native muxer is bound to the descriptor through reflection
        MediaMuxer mediaMuxer = new MediaMuxer(this.tempPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // The path-backed native muxer is released at once; only the Java object is reused, with a
        // new native muxer made from the descriptor by nativeSetup.
        mediaMuxer.release();
        Method nativeSetup = MediaMuxer.class.getDeclaredMethod("nativeSetup",
                FileDescriptor.class, Integer.TYPE);
        nativeSetup.setAccessible(true);
        Object nativeObject = nativeSetup.invoke(mediaMuxer, fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        Field nativeObjectField = MediaMuxer.class.getDeclaredField("mNativeObject");
        nativeObjectField.setAccessible(true);
        // Puts the new native handle in place of the released one.
        nativeObjectField.set(mediaMuxer, nativeObject);
        Field stateField = MediaMuxer.class.getDeclaredField("mState");
        stateField.setAccessible(true);
        // Writes 0 into mState so the object can be used again after the release above.
        stateField.setInt(mediaMuxer, 0);
        Field closeGuardField = MediaMuxer.class.getDeclaredField("mCloseGuard");
        closeGuardField.setAccessible(true);
        Object closeGuard = closeGuardField.get(mediaMuxer);
        // Re-arms the close guard, naming release as the call expected to free the muxer.
        Method openMethod = closeGuard.getClass().getDeclaredMethod("open", String.class);
        openMethod.setAccessible(true);
        openMethod.invoke(closeGuard, "release");
        return mediaMuxer;
    }

    /**
     * Failure path of isSupported: aborts the source, closes the stream, deletes the temp file,
     * then stops and releases whichever of the codec and muxer is non-null.
     */
    private void releaseResources(ChunkSource chunkSource, OutputStream outputStream, MediaCodec mediaCodec, MediaMuxer mediaMuxer) {
        chunkSource.abort();
        cleanup(outputStream);
        if (mediaCodec != null) {
            try {
                mediaCodec.stop();
                mediaCodec.release();
            } catch (Exception ignored) {
            }
        }
        if (mediaMuxer != null) {
            try {
                if (this.trackIndex != -1) {
                    mediaMuxer.stop();
                }
                mediaMuxer.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected Runnable createRunnable() {
        return new AacEncodeLoop();
    }

    @Override
    protected boolean isSupported() {
        OutputStream stream = getStream();
        ChunkSource source = getSource();
        // The muxer needs a file descriptor, so any other kind of stream is rejected and the
        // source is aborted.
        if (!(stream instanceof FileOutputStream)) {
            releaseResources(source, stream, this.codec, this.muxer);
            return false;
        }
        FileOutputStream fileOutputStream = (FileOutputStream) stream;
        // The encoder is always set to one channel at sampleRate with the AAC Main profile,
        // whatever channelCount is.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, this.sampleRate, 1);
        format.setInteger(MediaFormat.KEY_BIT_RATE, this.bitRate);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectMain);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        // The muxer is built first and then the codec; a failure at either step releases what
        // exists and reports unsupported.
        try {
            this.muxer = createMuxer(fileOutputStream.getFD());
        } catch (Exception e) {
            releaseResources(source, stream, this.codec, this.muxer);
            return false;
        }
        try {
            this.codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            this.codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            this.codec.start();
            // Returning true lets start() launch the encode loop, which takes over the codec and
            // muxer.
            return true;
        } catch (Exception e) {
            releaseResources(source, stream, this.codec, this.muxer);
            return false;
        }
    }
}
