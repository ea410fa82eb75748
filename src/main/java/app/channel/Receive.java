package app.channel;

import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

/**
 * A receiver waiting in a channel's queue; an offer hands it the element.
 * getResult always reports offerSuccess unless a subclass overrides it.
 */
public abstract class Receive extends LockFreeLinkedListNode implements OfferSlot  {
    @Override
    public Symbol getResult() {
        return ChannelResults.offerSuccess;
    }
}
