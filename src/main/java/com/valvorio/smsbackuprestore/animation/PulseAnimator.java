/*
 * Builds and starts a repeating scale animation on a view through a fluent API: create, setView
 * and any setters, then start. start returns the running ObjectAnimator, which the caller can
 * later cancel, or null when no view was set.
 */
package com.valvorio.smsbackuprestore.animation;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

public class PulseAnimator {

    private View view;
    /**
     * The defaults give a 310 ms pulse that restarts from the original size and repeats until
     * cancelled.
     */
    private int duration = 310;
    private int repeatMode = ObjectAnimator.RESTART;
    private int repeatCount = ObjectAnimator.INFINITE;

    public PulseAnimator setView(View view) { this.view = view; return this; }

    public static PulseAnimator create() {
        return new PulseAnimator();
    }

    public ObjectAnimator start() {
        ObjectAnimator animator = null;
        try {
            if (view == null) throw new NullPointerException("View cant be null!");
            // Each holder has only an end value, so the view grows from its current scale to 1.3
            // times its width and 1.25 times its height.
            PropertyValuesHolder
                    xBigger = PropertyValuesHolder.ofFloat("scaleX", 1.3f),
                    yBigger = PropertyValuesHolder.ofFloat("scaleY", 1.25f);
            animator = ObjectAnimator.ofPropertyValuesHolder(view, xBigger, yBigger);
            animator.setDuration(duration);
            animator.setRepeatMode(repeatMode);
            animator.setRepeatCount(repeatCount);
            animator.start();
        }catch (Exception ignore) {}
        return animator;
    }

    public PulseAnimator setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public PulseAnimator setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public PulseAnimator setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
        return this;
    }

}
