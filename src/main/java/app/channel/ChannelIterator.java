/*
 * Iterates over a channel; hasNext takes a Continuation, so it may suspend before next is called.
 */
package app.channel;

import kotlin.coroutines.Continuation;

public interface ChannelIterator {
    public Object hasNext(Continuation continuation);

    public Object next();
}
