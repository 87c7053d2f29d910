/*
 * Provides small animation helpers: a pop-in scale, and a two-leg color flash that updates both a
 * view's background and its activity's status bar on every frame.
 */
package app.util2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;

import androidx.core.content.ContextCompat;

import com.galberia.applocker.R;

public class UiAnimations {

    /**
     * Scales from 0 to full size around the view's own center, the pivot being relative to self at
     * 0.5. The overshoot interpolator passes full size before settling, and more so with
     * higher tension.
     */
    public static ScaleAnimation createScaleAnimation(int duration, float overshootTension) {
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(duration);
        OvershootInterpolator interpolator = new OvershootInterpolator(overshootTension);
        scaleAnimation.setInterpolator(interpolator);
        return scaleAnimation;
    }

    public static void setStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // setStatusBarColor takes effect only while the window draws system bar backgrounds, so
        // that flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /**
     * Animates fromColor to toColor over duration, then back to fromColor over another duration.
     * The view ends at fromColor, while the status bar is finally set to colorPrimaryDark. The
     * view's context must be an Activity, or the cast throws.
     */
    public static void animateBackgroundColor(View view, int toColor, int fromColor, long duration) {

        ValueAnimator colorAnimation = createColorAnimator(toColor, fromColor);
        Activity activity = (Activity) view.getContext();

        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int animatedColor = (int) animator.getAnimatedValue();
                view.setBackgroundColor(animatedColor);
                setStatusBarColor(activity, animatedColor);
            }
        });
        colorAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The reversed arguments make this leg run from toColor back to fromColor.
                ValueAnimator returnAnimation = createColorAnimator(fromColor, toColor);
                returnAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        int animatedColor = (int) animator.getAnimatedValue();
                        view.setBackgroundColor(animatedColor);
                        setStatusBarColor(activity, animatedColor);
                    }
                });

                returnAnimation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Only the status bar is reset here, and the view keeps its last animated
                        // color, fromColor.
                        setStatusBarColor(activity, ContextCompat.getColor(activity, R.color.colorPrimaryDark));
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                returnAnimation.setDuration(duration);
                returnAnimation.start();
            }
        });

        colorAnimation.setDuration(duration);
        colorAnimation.start();
    }

    /**
     * The arguments are reversed: createColorAnimator(a, b) runs from b to a. For example,
     * animateBackgroundColor(v, red, white, d) first goes from white to red.
     */
    public static ValueAnimator createColorAnimator(int toColor, int fromColor) {
        return ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
    }
}
