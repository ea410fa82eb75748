/*
 * Callbacks for per-stream HTTP/2 events: request headers, response headers, body data and resets,
 * each keyed by stream id. DEFAULT_LISTENER returns true for every boolean callback and does
 * nothing on reset.
 */
package app.http2;

import okhttp3.internal.http2.ErrorCode;
import okio.BufferedSource;
import java.util.List;

public interface StreamListener {
    StreamListener DEFAULT_LISTENER = new StreamListener() {
        @Override
        public boolean onRequest(int streamId, List requestHeaders) {
            return true;
        }

        @Override
        public boolean onHeaders(int streamId, List responseHeaders, boolean inFinished) {
            return true;
        }

        @Override
        public boolean onData(int streamId, BufferedSource source, int byteCount, boolean inFinished) throws java.io.IOException {
            // Skipping exactly byteCount bytes consumes this data from the source even though the
            // default listener keeps none of it.
            source.skip(byteCount);
            return true;
        }

        // The default listener ignores resets.
        @Override
        public void onReset(int streamId, ErrorCode errorCode) {

        }
    };

    boolean onRequest(int streamId, List requestHeaders);

    boolean onHeaders(int streamId, List responseHeaders, boolean inFinished);

    boolean onData(int streamId, BufferedSource source, int byteCount, boolean inFinished) throws java.io.IOException;

    void onReset(int streamId, ErrorCode errorCode);

}
