/*
 * Exercises the conflated and rendezvous channels through their internal offer and poll calls,
 * which return shared result tokens instead of suspending. One test shows that an overwritten
 * element goes to the undelivered-element callback, and another that a queued receiver takes an
 * offer ahead of the slot. The last test reads the default buffer size from a system property.
 */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.BeforeClass;
import org.junit.Test;

public class ChannelTest {

    @BeforeClass
    public static void setBufferProperty() {
        // This is set in @BeforeClass so the property is in place before any test of this class
        // touches the channel classes. The last test expects the value 5 from it.
        System.setProperty("kotlinx.coroutines.channels.defaultBuffer", "5");
    }

    @Test
    public void conflatedKeepsLatestAndReportsOverwritten() {
        List<Object> undelivered = new ArrayList<>();
        // The lambda is the undelivered-element handler. It collects every element the channel
        // drops.
        ConflatedChannel channel = new ConflatedChannel(e -> {
            undelivered.add(e);
            return Unit.INSTANCE;
        });

        assertSame(ChannelResults.offerSuccess, channel.offerInternal("a"));
        assertSame(ChannelResults.offerSuccess, channel.offerInternal("b"));

        // Offering "b" replaced "a" in the single slot, so "a" was reported as undelivered.
        assertEquals(List.of("a"), undelivered);
        assertEquals("b", channel.pollInternal());
        assertSame(ChannelResults.pollFailed, channel.pollInternal());
        assertTrue(channel.isEmptyImpl());
    }

    @Test
    public void waitingReceiverIsServedBeforeTheSlot() {
        List<Object> received = new ArrayList<>();
        ConflatedChannel channel = new ConflatedChannel(null);
        // A receiver waits before anything is offered. Its tryResumeWith answers with the success
        // token, after which the channel hands the element to completeResume.
        channel.addLast(new Receive() {
            public kotlinx.coroutines.internal.Symbol tryResumeWith(Object result, kotlinx.coroutines.internal.LockFreeLinkedListNode.PrepareOp otherOp) {
                return ChannelResults.offerSuccess;
            }

            public void completeResume(Object element) {
                received.add(element);
            }
        });

        channel.offerInternal("x");

        assertEquals(List.of("x"), received);
        // The offered element went straight to the waiting receiver, so the slot stayed empty.
        assertSame(ChannelResults.pollFailed, channel.pollInternal());
    }

    @Test
    public void rendezvousStoresNothing() {
        RendezvousChannel channel = new RendezvousChannel(null);

        // With no waiting receiver and no buffer, the offer is refused.
        assertSame(ChannelResults.offerFailed, channel.offerInternal("a"));
        assertSame(ChannelResults.pollFailed, channel.pollInternal());
    }

    @Test
    public void defaultBufferComesFromTheSystemProperty() {
        assertEquals(5, Channel.defaults.getDefaultBuffer());
    }
}
