package com.common.process.policy;

/** Stand-in for an unknown third-party process library: takes a callback and does nothing with it. */
public class ProcessPolicy {
    public interface Callback {
        boolean isPrimaryEnabled();

        boolean isSecondaryEnabled();
    }

    public static void register(Callback cb) {
    }
}
