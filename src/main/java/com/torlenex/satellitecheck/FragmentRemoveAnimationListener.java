/*
 * Delays a fragment removal until the slide-out animation ends. The caller builds the transaction
 * and gives it here uncommitted.
 */
package com.torlenex.satellitecheck;

import android.view.View;
import android.view.animation.Animation;

import androidx.fragment.app.FragmentTransaction;

/**
 * Ends the slide-out of the older sky-plot screens' info panel: once the panel is off screen the
 * removal of its fragment is committed and the holder is hidden.
 */
public class FragmentRemoveAnimationListener implements Animation.AnimationListener {
    private final View holder;
    private final FragmentTransaction transaction;

    public FragmentRemoveAnimationListener(android.app.Activity activity, View holder, FragmentTransaction transaction) {
        this.holder = holder;
        this.transaction = transaction;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // A FragmentTransaction may be committed only once, so this listener must serve exactly
        // one animation. The fragment stays until the panel has left the screen.
        transaction.commit();
        holder.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
