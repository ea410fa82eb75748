package app.channel;

import kotlinx.coroutines.internal.l_2;
import kotlinx.coroutines.internal.v_2;

public interface OfferSlot {
    void completeResume(Object element);

    Object getResult();

    /**
     * A null return means the element was not taken. ConflatedChannel then tries another slot.
     */
    v_2 tryResumeWith(Object result, l_2.b_2 otherOp);

}
