package app.channel;

import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.internal.LockFreeLinkedListHead;
import kotlinx.coroutines.internal.LockFreeLinkedListNode;

/**
 * Base of the channels. The queue holds waiting receivers (Receive, taken by offers) or
 * waiting senders (Send, taken by polls).
 */
public abstract class AbstractChannel implements Channel {
    protected final Function1 onUndeliveredElement;

    private final LockFreeLinkedListHead queue = new LockFreeLinkedListHead();

    private volatile boolean closed;

    public AbstractChannel(Function1 onUndeliveredElement) {
        this.onUndeliveredElement = onUndeliveredElement;
    }

    protected abstract boolean isBufferAlwaysEmpty();

    protected abstract boolean isEmptyImpl();

    @Override
    public boolean close() {
        if (closed) {
            return false;
        }
        closed = true;
        for (LockFreeLinkedListNode node = queue.getNextNode(); node != queue; node = node.getNextNode()) {
            if (node instanceof Send) {
                ((Send) node).completeClose();
            }
        }
        return true;
    }

    protected void checkClosed() {
        if (closed) {
            throw new IllegalStateException("Channel was closed");
        }
    }

    /**
     * Removes and returns the first waiting receiver, or null if none waits.
     */
    protected OfferSlot takeOfferSlot() {
        while (true) {
            LockFreeLinkedListNode first = queue.getNextNode();
            if (!(first instanceof Receive)) {
                return null;
            }
            if (first.remove()) {
                return (Receive) first;
            }
        }
    }

    protected boolean addLast(Receive element) {
        if (closed) {
            return false;
        }
        queue.addLast(element);
        return true;
    }

    /**
     * Hands the element to a waiting receiver; without one the offer fails.
     */
    protected Object offerInternal(Object element) {
        checkClosed();
        while (true) {
            OfferSlot slot = takeOfferSlot();
            if (slot == null) {
                return ChannelResults.offerFailed;
            }
            if (slot.tryResumeWith(element, null) != null) {
                slot.completeResume(element);
                return slot.getResult();
            }
        }
    }

    /**
     * Takes the element of a waiting sender; without one the poll fails.
     */
    protected Object pollInternal() {
        while (true) {
            LockFreeLinkedListNode first = queue.getNextNode();
            if (!(first instanceof Send)) {
                checkClosed();
                return ChannelResults.pollFailed;
            }
            Send sender = (Send) first;
            if (sender.remove() && sender.tryResumeSend(null) != null) {
                sender.completeResumeSend();
                return sender.getPollResult();
            }
        }
    }

    protected String toStringState() {
        return "";
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + toStringState();
    }
}
