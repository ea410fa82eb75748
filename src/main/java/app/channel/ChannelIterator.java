package app.channel;

import w6.d_2;

public interface ChannelIterator {
    /**
     * Returns Object rather than boolean, so callers must not assume a Boolean.
     */
    public Object hasNext(d_2 continuation);

    public Object next();
}
