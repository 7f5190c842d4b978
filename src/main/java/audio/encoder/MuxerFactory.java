/*
 * Wraps the MediaMuxer descriptor constructor, which AacEncoderTask uses from API 26.
 */
package audio.encoder;

import android.media.MediaMuxer;

import java.io.FileDescriptor;
import java.io.IOException;

public abstract class MuxerFactory {
    public static MediaMuxer create(FileDescriptor fileDescriptor, int format) throws IOException {
        return new MediaMuxer(fileDescriptor, format);
    }
}
