/*
 * A channel with no buffer of its own: both hooks report the buffer as empty, and this class has
 * no field to hold an element.
 */
package app.channel;

import kotlin.jvm.functions.Function1;

public class RendezvousChannel extends AbstractChannel {
    public RendezvousChannel(Function1 onUndeliveredElement) {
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
