package app.channel;

import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

public abstract  class ReceiverNode extends LockFreeLinkedListNode {

    public abstract Symbol tryResumeReceive(LockFreeLinkedListNode.PrepareOp otherOp);

    public abstract void completeResumeReceive();

    public  abstract Object getPollResult();

    /**
     * Does nothing by default. Subclasses may override it to react to close.
     */
    public void completeClose(){

    }
}
