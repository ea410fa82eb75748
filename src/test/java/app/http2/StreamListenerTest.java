/*
 * Checks that the default HTTP/2 stream listener consumes exactly the stated number of payload
 * bytes from the source and returns true.
 */
package app.http2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import okio.Buffer;

import org.junit.Test;

public class StreamListenerTest {

    @Test
    public void defaultListenerSkipsTheStreamPayload() throws Exception {
        Buffer source = new Buffer().writeUtf8("abcdef");

        // Stream 3 reports 4 bytes of the 6 in the buffer. Only "ef" may remain afterwards.
        assertTrue(StreamListener.DEFAULT_LISTENER.onData(3, source, 4, false));

        assertEquals("ef", source.readUtf8());
    }
}
