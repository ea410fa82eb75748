/*
 * The target an offer hands its element to: tryResumeWith claims it, completeResume finishes
 * delivery, and getResult answers the offer.
 */
package app.channel;

import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

public interface OfferSlot {
    void completeResume(Object element);

    Object getResult();

    Symbol tryResumeWith(Object result, LockFreeLinkedListNode.PrepareOp otherOp);

}
