/*
 * Records a single audio file, either through MediaRecorder or, for extended sources, by reading
 * PCM with AudioRecord on a reader thread and handing it to an encoder worker. The constructor
 * settles the format and sample rate once. start() opens the output and takes one of the two
 * paths; on any failure it releases everything and deletes the file. On the PCM path the reader
 * thread and the encoder share PcmSource: the reader fills its ready queue, the encoder takes
 * chunks from it, and recycle() returns them to the free queue for reuse. release() stops the
 * reader first and then waits for the encoder, so the output stays open until the last chunk is
 * written.
 */
package com.evrevia.acr.service.recorders;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import com.evrevia.acr.uafs.Storage;

import audio.encoder.AacEncoderTask;
import audio.encoder.AmrEncoderTask;
import audio.encoder.EncoderWorker;
import storage.StorageFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Records one audio file in app storage, in the format named by "recorderAudioFormat": "m4a" (AAC
 * in MP4, the default), "amr" (AMR-NB) or "3gp" (AMR-NB in 3GP). A MediaRecorder.AudioSource is
 * recorded by MediaRecorder. An extended source (see RecorderSupport) is read as PCM by AudioRecord,
 * raised in level when asked, and encoded by AmrEncoderTask ("amr"; also for "3gp", which needs a
 * container only MediaRecorder writes) or by AacEncoderTask ("m4a", or when the AMR encoder is missing).
 */
public class BaseRecorder {
    public static final String FORMAT_PREF = "recorderAudioFormat";
    public static final String FORMAT_M4A = "m4a";
    public static final String FORMAT_AMR = "amr";
    public static final String FORMAT_3GP = "3gp";
    private static final String TAG = "BaseRecorder";
    /**
     * Bits per second for AAC, used on both the MediaRecorder path and the AacEncoderTask path.
     */
    private static final int BIT_RATE = 32000;
    /** 160 samples of 16-bit PCM, one AMR-NB frame at 8 kHz. */
    private static final int AMR_FRAME_BYTES = 320;
    /**
     * Caps the gain in raiseLevel, so a near-silent chunk is boosted at most fourfold.
     */
    private static final float MAX_GAIN = 4f;

    private final Context context;
    private final int audioSource;
    private final boolean enhanceLevel;
    private final String format;
    /**
     * True for both "amr" and "3gp", since both carry AMR-NB at 8 kHz.
     */
    private final boolean amr;
    private final int sampleRate;
    private final PcmSource pcm = new PcmSource();
    /**
     * Kept after release so that delete() can still remove the file.
     */
    private StorageFile file;
    private OutputStream output;
    private MediaRecorder mediaRecorder;
    private AudioRecord audioRecord;
    private EncoderWorker encoder;
    private Thread reader;
    private long startTime;
    private long stopTime;

    public BaseRecorder(Context context, int audioSource, boolean enhanceLevel, String format) {
        this.context = context;
        this.audioSource = audioSource;
        // Level enhancement is dropped for a MediaRecorder source, because only PCM read here can
        // be scaled.
        this.enhanceLevel = enhanceLevel && RecorderSupport.supportsLevelEnhancement(audioSource);
        // Example: an extended source asked for "3gp" becomes "amr" if the AMR encoder exists,
        // else "m4a"; a plain source asked for "wav" or null becomes "m4a".
        if (RecorderSupport.isExtendedSource(audioSource))
            format = FORMAT_M4A.equals(format) || !AmrEncoderTask.isAvailable() ? FORMAT_M4A : FORMAT_AMR;
        else if (!FORMAT_AMR.equals(format) && !FORMAT_3GP.equals(format))
            format = FORMAT_M4A;
        this.format = format;
        this.amr = !FORMAT_M4A.equals(format);
        // AMR-NB takes only 8 kHz; AAC records at 16 kHz.
        this.sampleRate = amr ? 8000 : 16000;
    }

    /** Whether a file name has the extension of a recording made here. */
    public static boolean isRecordingFile(String name) {
        // A null name gives false, and Locale.ROOT keeps the lowercasing independent of the device
        // language.
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".m4a") || lower.endsWith(".amr") || lower.endsWith(".3gp");
    }

    public String getExtension() {
        // Built from the resolved format, which can differ from the one passed to the constructor.
        return "." + format;
    }

    /** Starts recording into path ("All/name.ext"); on failure nothing is left behind. */
    public boolean start(String path) {
        try {
            Storage.refreshTarget(context);
            file = Storage.resolveFile(context, path);
            output = file.openOutput(false);
            // Taken before the recorder starts, so the duration also counts the setup time.
            startTime = SystemClock.elapsedRealtime();
            // A false result from either starter falls through to the same cleanup as an
            // exception.
            if (RecorderSupport.isExtendedSource(audioSource) ? startPcm() : startMediaRecorder())
                return true;
        } catch (Exception e) {
            Log.w(TAG, "Cannot record " + path, e);
        }
        // release closes whatever was opened before delete removes the partial file.
        release();
        delete();
        return false;
    }

    private boolean startMediaRecorder() throws IOException {
        // MediaRecorder writes through the file descriptor.
        if (!(output instanceof FileOutputStream))
            return false;
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(audioSource);
        if (amr) {
            // "3gp" gets the 3GP container, while "amr" gets a raw AMR-NB file.
            mediaRecorder.setOutputFormat(FORMAT_3GP.equals(format) ? MediaRecorder.OutputFormat.THREE_GPP
                    : MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        } else {
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioEncodingBitRate(BIT_RATE);
        }
        // MediaRecorder requires this order: source, output format, encoder, then options, output
        // file, prepare and start; otherwise it throws IllegalStateException.
        mediaRecorder.setAudioSamplingRate(sampleRate);
        mediaRecorder.setOutputFile(((FileOutputStream) output).getFD());
        mediaRecorder.prepare();
        mediaRecorder.start();
        return true;
    }

    private boolean startPcm() {
        // 100 ms per chunk, a whole number of AMR frames.
        final int chunkBytes = sampleRate / 10 * 2;
        int minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBuffer <= 0)
            return false;
        // Subtracting EXTENDED_SOURCE gives the plain source, e.g. 263 becomes 7. The buffer holds
        // at least four chunks (400 ms).
        audioRecord = new AudioRecord(audioSource - RecorderSupport.EXTENDED_SOURCE, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, chunkBytes * 4));
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
            return false;
        encoder = amr ? new AmrEncoderTask(pcm, output, AMR_FRAME_BYTES)
                : new AacEncoderTask(context, pcm, output, sampleRate, BIT_RATE, 1);
        audioRecord.startRecording();
        // On false, start() runs release, which also stops the AudioRecord and waits for the
        // encoder.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING || !encoder.start())
            return false;
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readPcm(chunkBytes);
            }
        }, TAG);
        reader.start();
        return true;
    }

    private void readPcm(int chunkBytes) {
        // Lengths are cut to whole AMR frames, or to whole 16-bit samples for AAC.
        int unit = amr ? AMR_FRAME_BYTES : 2;
        while (!pcm.stopping) {
            EncoderWorker.Chunk chunk = pcm.obtain(chunkBytes);
            int read = audioRecord.read(chunk.data, 0, chunkBytes);
            if (read < 0) {
                pcm.failed = true;
                break;
            }
            // Example for AMR: a read of 1500 bytes keeps 1280 (4 frames) and drops 220; a read of
            // 300 keeps 0, and the chunk is recycled.
            chunk.length = read - read % unit;
            if (chunk.length == 0) {
                pcm.recycle(chunk);
                continue;
            }
            if (enhanceLevel)
                raiseLevel(chunk);
            // The chunk is queued only after scaling, because the encoder may take it at once.
            pcm.ready.add(chunk);
        }
        // The encoder's isFinished can become true once the ready queue is also empty.
        pcm.finished = true;
    }

    /** Scales 16-bit little-endian samples so the chunk's peak nears full scale, by at most MAX_GAIN. */
    private static void raiseLevel(EncoderWorker.Chunk chunk) {
        // Starting at 1 avoids dividing by zero; a silent chunk gets gain 4, and scaling zeros
        // leaves zeros.
        int peak = 1;
        for (int i = 0; i + 1 < chunk.length; i += 2)
            peak = Math.max(peak, Math.abs((short) ((chunk.data[i] & 0xff) | (chunk.data[i + 1] << 8))));
        // Example: a peak of 4000 gives 8, capped to 4; a peak of 20000 gives 1.6; a peak of 32000
        // or more leaves the chunk as it is.
        float gain = Math.min(MAX_GAIN, 32000f / peak);
        if (gain <= 1f)
            return;
        for (int i = 0; i + 1 < chunk.length; i += 2) {
            // Because gain is at most 32000 / peak, every scaled sample stays within ±32000 and
            // fits a short.
            int sample = (int) ((short) ((chunk.data[i] & 0xff) | (chunk.data[i + 1] << 8)) * gain);
            chunk.data[i] = (byte) sample;
            chunk.data[i + 1] = (byte) (sample >> 8);
        }
    }

    /** Stops and finishes the file, waiting for the encoder; false when the recording failed. */
    public boolean stop() {
        // Taken before teardown, so the duration leaves out the wait for the encoder.
        stopTime = SystemClock.elapsedRealtime();
        boolean ok = true;
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // Thrown when no audio was recorded.
                ok = false;
            }
        }
        release();
        // On the PCM path, failure comes from a read error or from abort().
        return ok && !pcm.failed;
    }

    private void release() {
        // Set first, so the reader loop ends after its current read.
        pcm.stopping = true;
        if (audioRecord != null) {
            try {
                // Stopping ends a blocking read; IllegalStateException is thrown if the
                // AudioRecord never initialized.
                audioRecord.stop();
            } catch (IllegalStateException ignored) {
            }
            if (reader != null) {
                try {
                    // Joined before audioRecord.release, so the reader never reads a released
                    // AudioRecord.
                    reader.join();
                } catch (InterruptedException ignored) {
                }
            }
            audioRecord.release();
            audioRecord = null;
        }
        // Set here as well, for the case where no reader thread ever ran.
        pcm.finished = true;
        if (encoder != null) {
            // Waits up to 10 s for the encoder to consume the queue; this has to come before
            // output.close.
            encoder.join(10000);
            encoder = null;
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException ignored) {
            }
            output = null;
        }
    }

    /** Length from start to stop, in milliseconds of the monotonic clock. */
    public long getDuration() {
        return stopTime - startTime;
    }

    public void delete() {
        // file is null when start failed before resolveFile.
        if (file != null)
            file.delete();
    }

    /** Chunks read by AudioRecord, handed to the encoder and back. */
    private static class PcmSource implements EncoderWorker.ChunkSource {
        /**
         * Both queues are lock-free because the reader thread and the encoder thread use them at
         * the same time; the flags are volatile for the same reason.
         */
        final ConcurrentLinkedQueue<EncoderWorker.Chunk> ready = new ConcurrentLinkedQueue<>();
        final ConcurrentLinkedQueue<EncoderWorker.Chunk> free = new ConcurrentLinkedQueue<>();
        volatile boolean stopping;
        volatile boolean finished;
        volatile boolean failed;

        EncoderWorker.Chunk obtain(int size) {
            EncoderWorker.Chunk chunk = free.poll();
            // size only matters for a new chunk, and every caller passes the same chunkBytes.
            return chunk != null ? chunk : new EncoderWorker.Chunk(size);
        }

        @Override
        public void abort() {
            failed = true;
            stopping = true;
        }

        @Override
        public boolean isFinished() {
            // finished alone is not enough, because queued chunks must still be encoded.
            return finished && ready.isEmpty();
        }

        @Override
        public EncoderWorker.Chunk next() {
            // Returns null when nothing is queued yet.
            return ready.poll();
        }

        @Override
        public void recycle(EncoderWorker.Chunk chunk) {
            free.add(chunk);
        }
    }
}
