package app.channel;

import kotlinx.coroutines.internal.l_2;
import kotlinx.coroutines.internal.v_2;

public abstract  class ReceiverNode extends l_2 {

    public abstract v_2 tryResumeReceive(l_2.b_2 otherOp);

    public abstract void completeResumeReceive();

    public  abstract Object getPollResult();

    /**
     * Does nothing by default. Subclasses may override it to react to close.
     */
    public void completeClose(){

    }
}
