package app.channel;

import d7.l_2;

/**
 * Has no buffer: both emptiness checks always report true.
 */
public class RendezvousChannel extends AbstractChannel {
    public RendezvousChannel(l_2 onUndeliveredElement) {
        super(onUndeliveredElement);
    }

    @Override
    protected final boolean isBufferAlwaysEmpty() {
        return true;
    }

    @Override
    protected final boolean isEmptyImpl() {
        return true;
    }
}
