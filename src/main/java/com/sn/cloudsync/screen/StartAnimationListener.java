/*
 * Animation listener that calls afterStartAnimation on StartActivity when the animation ends;
 * start and repeat events are ignored.
 */
package com.sn.cloudsync.screen;

import android.view.animation.Animation;

class StartAnimationListener implements Animation.AnimationListener {
    final StartActivity activity;
    StartAnimationListener(StartActivity startActivity){
        activity = startActivity;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        activity.afterStartAnimation();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
