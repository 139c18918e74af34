package com.common.process.policy;

/** Stand-in for an unknown third-party process library: keeps the registered callback, does nothing with it. */
public class ProcessPolicy {
    private static Callback callback;

    public interface Callback {
        boolean isPrimaryEnabled();

        boolean isSecondaryEnabled();
    }

    public static void register(Callback cb) {
        callback = cb;
    }
}
