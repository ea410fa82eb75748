package app.channel;

import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

/**
 * A sender waiting in a channel's queue; a poll takes its element.
 */
public abstract  class Send extends LockFreeLinkedListNode {

    public abstract Symbol tryResumeSend(LockFreeLinkedListNode.PrepareOp otherOp);

    public abstract void completeResumeSend();

    public  abstract Object getPollResult();

    /**
     * Does nothing by default. Subclasses may override it to react to close.
     */
    public void completeClose(){

    }
}
