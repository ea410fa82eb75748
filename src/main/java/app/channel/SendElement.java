package app.channel;

import kotlinx.coroutines.internal.l_2;
import kotlinx.coroutines.internal.v_2;

/**
 * getResult always reports offerSuccess unless a subclass overrides it.
 */
public abstract class SendElement extends l_2 implements OfferSlot  {
    @Override
    public v_2 getResult() {
        return ChannelResults.offerSuccess;
    }
}
