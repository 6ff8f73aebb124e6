/*
 * Plays the lock_scale_round animation on a view each time a press starts.
 */
package cybetor.viddownloader;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

public class ViewTouchAnimator implements View.OnTouchListener {
    Context context;
    public ViewTouchAnimator(Context context) {
        this.context=context;
    }
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
      if (ev.getAction() == MotionEvent.ACTION_DOWN) {
        v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.lock_scale_round));
        }

        // Returning false leaves the event unconsumed, so the view's own click handling still
        // runs.
        return false;
    }

}
