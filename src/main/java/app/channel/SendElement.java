package app.channel;

import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

/**
 * getResult always reports offerSuccess unless a subclass overrides it.
 */
public abstract class SendElement extends LockFreeLinkedListNode implements OfferSlot  {
    @Override
    public Symbol getResult() {
        return ChannelResults.offerSuccess;
    }
}
