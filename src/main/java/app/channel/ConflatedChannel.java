/*
 * Buffers at most one element: a newer offer replaces an unread one, and when the slot is empty an
 * offer goes straight to a waiting receiver. One ReentrantLock guards the value field and is taken
 * by offerInternal, pollInternal and addLast, so checking the value, taking a waiting receiver and
 * enqueuing a receiver never interleave. The empty state is marked by ChannelResults.emptyToken,
 * not by null.
 */
package app.channel;

import java.util.concurrent.locks.ReentrantLock;

import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.internal.OnUndeliveredElementKt;
import kotlinx.coroutines.internal.UndeliveredElementException;

public class ConflatedChannel extends AbstractChannel {
    private final ReentrantLock lock = new ReentrantLock();

    private Object value;

    public ConflatedChannel(Function1 onUndeliveredElement) {
        super(onUndeliveredElement);
        this.value = ChannelResults.emptyToken;
    }

    /**
     * Stores element and passes any element it replaces to onUndeliveredElement; if that handler
     * fails, the failure comes back as the returned exception, and the caller throws it after the
     * new value is already stored.
     */
    private final UndeliveredElementException updateValue(Object element) {
        UndeliveredElementException result = null;
        Object previous = this.value;

        if (previous != ChannelResults.emptyToken) {
            if (onUndeliveredElement != null) {
                result = OnUndeliveredElementKt.callUndeliveredElementCatchingException(onUndeliveredElement, previous, null);
            }
        }

        this.value = element;
        return result;
    }

    @Override
    protected String toStringState() {
        return "(value=" + this.value + ")";
    }

    @Override
    protected Object offerInternal(Object element) {
        OfferSlot slot;
        lock.lock();
        try {
            checkClosed();
            if (this.value ==  ChannelResults.emptyToken) {
                // Each pass takes one waiting receiver; a null from tryResumeWith means that
                // receiver could not be claimed, so the next one is tried, and once none are left
                // the element is stored instead.
                do {
                    slot = takeOfferSlot();
                    if (slot == null) {
                        UndeliveredElementException undeliveredException = this.updateValue(element);
                        if (undeliveredException != null) {
                            throw undeliveredException;
                        }

                        return ChannelResults.offerSuccess;
                    }
                } while (slot.tryResumeWith(element, null) == null);
            } else {
                UndeliveredElementException undeliveredException = this.updateValue(element);
                if (undeliveredException != null) {
                    throw undeliveredException;
                }

                return ChannelResults.offerSuccess;
            }
        } finally {
            lock.unlock();
        }
        // Delivery is completed after the lock is released, and the offer's result comes from the
        // claimed slot.
        slot.completeResume(element);
        return slot.getResult();
    }

    @Override
    protected boolean addLast(Receive element) {
        lock.lock();
        try {
            return super.addLast(element);
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected final boolean isBufferAlwaysEmpty() {
        return false;
    }

    @Override
    protected final boolean isEmptyImpl() {
        return this.value == ChannelResults.emptyToken;
    }

    @Override
    protected Object pollInternal() {
        lock.lock();
        try {
            Object current = this.value;
            if (current == ChannelResults.emptyToken) {
                checkClosed();
                return ChannelResults.pollFailed;
            } else {
                this.value = ChannelResults.emptyToken;
                return current;
            }
        } finally {
            lock.unlock();
        }
    }
}
