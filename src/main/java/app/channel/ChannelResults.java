package app.channel;

import kotlinx.coroutines.internal.v_2;

/**
 * Sentinel results compared by identity (==), never by equals.
 */
public abstract class ChannelResults {
    public static final v_2 emptyToken = new v_2("EMPTY");
    public static final v_2 offerSuccess = new v_2("OFFER_SUCCESS");
    public static final v_2 offerFailed = new v_2("OFFER_FAILED");
    public static final v_2 pollFailed = new v_2("POLL_FAILED");
    public static final v_2 enqueueFailed = new v_2("ENQUEUE_FAILED");
    public static final v_2 closeHandlerInvoked = new v_2("ON_CLOSE_HANDLER_INVOKED");
}
