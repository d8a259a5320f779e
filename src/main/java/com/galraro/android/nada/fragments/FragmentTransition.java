package com.galraro.android.nada.fragments;

import com.galraro.android.nada.R;

/**
 * Animations RadioHomeActivity.prepareFragment gives a fragment transaction. The four animator
 * resources are, in order, the enter, exit, pop enter and pop exit animations that
 * FragmentTransaction.setCustomAnimations takes.
 */
public enum FragmentTransition {

    /**
     * No custom animation; prepareFragment skips setCustomAnimations for it.
     */
    DEFAULT(new int[] { 0, 0, 0, 0 }),

    /**
     * The new screen slides in from the right over the old one, which fades; going back slides it
     * out to the right again.
     */
    LEFT_TO_RIGHT(new int[] { R.animator.slide_in_right, R.animator.fade_out, R.animator.fade_in, R.animator.slide_out_right });

    private final int[] transition;

    FragmentTransition(int[] transition) {
        // The array keeps the order setCustomAnimations takes: enter, exit, pop enter, pop exit.
        this.transition = transition;
    }

    /**
     * Returns the array itself, not a copy, so a caller that writes into it changes the animations
     * of this constant for every later transaction.
     */
    public int[] getTransition() {
        return transition;
    }
}
