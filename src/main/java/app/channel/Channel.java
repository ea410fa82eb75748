/*
 * Combines sending and receiving into one channel type and shares one default buffer size through
 * the single Defaults instance.
 */
package app.channel;

import kotlinx.coroutines.internal.SystemPropsKt;

public interface Channel extends SendChannel, ReceiveChannel {

    public static final Defaults defaults = Defaults.INSTANCE;

    final static class Defaults {

        static final Defaults INSTANCE = new Defaults();
        /**
         * Read once when the class loads: 64 unless the system property is set, within the range 1
         * to 2147483646.
         */
        private static final int defaultBuffer = SystemPropsKt.systemProp("kotlinx.coroutines.channels.defaultBuffer",
                64, 1, 2147483646);

        private Defaults() {
        }

        public final int getDefaultBuffer() {
            return defaultBuffer;
        }
    }
}
