/*
 * Marker symbols that channels return or store in place of elements; each is its own object, so
 * code compares them with == and never by their names.
 */
package app.channel;

import kotlinx.coroutines.internal.Symbol;

public abstract class ChannelResults {
    public static final Symbol emptyToken = new Symbol("EMPTY");
    public static final Symbol offerSuccess = new Symbol("OFFER_SUCCESS");
    public static final Symbol offerFailed = new Symbol("OFFER_FAILED");
    public static final Symbol pollFailed = new Symbol("POLL_FAILED");
    public static final Symbol enqueueFailed = new Symbol("ENQUEUE_FAILED");
    public static final Symbol closeHandlerInvoked = new Symbol("ON_CLOSE_HANDLER_INVOKED");
}
