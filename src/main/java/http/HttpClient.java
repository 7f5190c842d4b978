/*
 * Defines an HTTP transport that subclasses implement. They start a download or upload session for
 * a path, given an untyped Iterable of request entries. A session's body is written through
 * writeStream or writeBytes, each opening and closing an output stream from openOutputStream.
 * getResponse then yields an HttpResponse with status code, body stream and headers. The two
 * timeout constants hold 20 seconds and 2 minutes in milliseconds.
 */
package http;

import com.dropbox.core.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public abstract class HttpClient {

    /**
     * 20000 ms, assigned in the static block at the end of the class.
     */
    public static final long SHORT_TIMEOUT_MILLIS;

    /**
     * 120000 ms, assigned in the same static block.
     */
    public static final long LONG_TIMEOUT_MILLIS;

    public abstract static class UploadSession {

        public abstract OutputStream openOutputStream();

        /**
         * The output stream is closed even when the copy throws; the input stream is left open for
         * the caller.
         */
        public void writeStream(InputStream inputStream) throws IOException {
            OutputStream outputStream = openOutputStream();
            try {
                IOUtil.copyStreamToStream(inputStream, outputStream);
            } finally {
                outputStream.close();
            }
        }

        public void writeBytes(byte[] content) throws IOException {
            OutputStream outputStream = openOutputStream();
            try {
                outputStream.write(content);
            } finally {
                outputStream.close();
            }
        }

        public abstract void finish();

        public abstract HttpResponse getResponse() throws IOException;

        public abstract void setProgressListener(IOUtil.ProgressListener listener);

    }

    public static final class NameValuePair {

        private final String name;
        private final String value;

        public NameValuePair(final String newName, final String newValue) {
            this.name = newName;
            this.value = newValue;
        }

        public String getName() {
            return this.name;
        }

        public String getValue() {
            return this.value;
        }

    }

    public static final class HttpResponse {

        private final InputStream body;
        private final Map headers;
        private final int statusCode;

        /**
         * @param newStatusCode        The HTTP status code.
         * @param newBody              An InputStream for the response body.
         * @param newHeaders           is a Map from header names to list of header values; stored case-insensitively.
         */
        public HttpResponse(int newStatusCode, final InputStream newBody,
                            final Map newHeaders) {
            this.statusCode = newStatusCode;
            this.body = newBody;
            headers = normalizeHeaders(newHeaders);
        }

        /**
         * The TreeMap's case-insensitive order makes "Content-Type" and "content-type" one key, so
         * of two names differing only in case the later one in iteration order wins. Null or blank
         * names are dropped, and each value must be a List or the cast throws ClassCastException.
         */
        private static final Map normalizeHeaders(Map newHeaders) {
            Map normalizedHeaders = new TreeMap(String.CASE_INSENSITIVE_ORDER);
            Iterator iterator = newHeaders.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry header = (Map.Entry) iterator.next();
                if (header.getKey() == null || ((String) header.getKey()).trim().length() == 0) {
                    continue;
                }
                normalizedHeaders.put((String) header.getKey(), Collections.unmodifiableList((List) header.getValue()));
            }
            // The map and each value list are read-only wrappers, so callers cannot change the
            // stored headers through them.
            return Collections.unmodifiableMap(normalizedHeaders);
        }

        public InputStream getBody() {
            return body;
        }

        public Map getHeaders() {
            return headers;
        }

        public int getStatusCode() {
            return statusCode;
        }

    }

    /**
     * Downloads also return an UploadSession, which supplies the output stream for any request
     * body and the response.
     */
    public abstract UploadSession startDownload(String path, Iterable iterable) throws IOException;

    public abstract UploadSession startUpload(String path, Iterable iterable) throws IOException;

    static {
        SHORT_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(20L);
        LONG_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(2L);
    }
}
