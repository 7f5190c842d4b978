/*
 * Builds a CSV of recording metadata in memory, one row per CallRecordingPlayer, then writes it in
 * one go to the recordings.csv file that Storage resolves for this context. Each field passes
 * through quote, so commas, quotes and line breaks stay inside their cell. A failure to open or
 * write the file is only logged.
 */
package export;

import android.content.Context;
import android.util.Log;

import com.evrevia.acr.uafs.Storage;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import playback.CallRecordingPlayer;

/**
 * Writes the metadata of the listed recordings as a CSV table (recordings.csv in the storage
 * root), one row per recording file.
 */
public abstract class RecordingExporter {
    private static final String TAG = "RecordingExporter";
    private static final String FILE_NAME = "recordings.csv";

    /** Runs on the caller's thread; reading the fields may look up contacts. */
    public static void export(Context context, List<CallRecordingPlayer> records) {
        // The header order must match the fields array below. Duration is whole seconds by integer
        // division, so 65432 ms becomes 65.
        StringBuilder csv = new StringBuilder("file,date,type,direction,name,callee,duration_s,starred,note\n");
        for (CallRecordingPlayer record : records) {
            String[] fields = {
                    record.getSource().getName(),
                    CallRecordingPlayer.formatTime(record.getDate().getTime()),
                    record.getSourceType(),
                    String.valueOf(record.getCallType()),
                    record.getDisplayName(),
                    record.getCallee(),
                    String.valueOf(record.getDuration() / 1000),
                    String.valueOf(record.isStarred()),
                    record.getNote(),
            };
            for (int i = 0; i < fields.length; i++) {
                csv.append(i == 0 ? "" : ",").append(quote(fields[i]));
            }
            csv.append('\n');
        }
        // RuntimeException is caught along with the I/O and file-creation errors, so a storage
        // failure never reaches the caller and only the log records it.
        try (OutputStream out = Storage.resolveFile(context, FILE_NAME).openOutput(false);
             Writer writer = new OutputStreamWriter(out, "UTF-8")) {
            writer.write(csv.toString());
        } catch (IOException | Storage.CreateFileException | RuntimeException e) {
            Log.w(TAG, "Cannot write " + FILE_NAME, e);
        }
    }

    private static String quote(String value) {
        if (value == null) {
            return "";
        }
        // A value holding a comma, quote or newline is wrapped in quotes with its inner quotes
        // doubled, so say "hi" becomes "say ""hi""". Null becomes an empty cell.
        if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
