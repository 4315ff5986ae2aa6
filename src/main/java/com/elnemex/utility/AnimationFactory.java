/*
 * Static helpers that show, hide or resize a View with short animations, holding no state of their
 * own. Each fade or slide loads an XML animation, mostly overriding its duration, and adds a
 * listener that sets the final visibility when the animation ends: VISIBLE for the "in" variants
 * and GONE for the "out" variants. The "out" variants make the view VISIBLE first so the exit can
 * be seen. expand and collapse instead change the layout height frame by frame through an
 * anonymous Animation. setOpacity pins the alpha with a zero-length AlphaAnimation that keeps its
 * value after ending.
 */
package com.elnemex.utility;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.elnemex.pinevent.R;

public class AnimationFactory {
	
	/**
	 * The view becomes VISIBLE in the same call, before the first frame of the 300 ms fade is
	 * drawn, so the fade is seen. The end listener sets VISIBLE again, in case something changed
	 * the visibility during the fade.
	 */
	public static void fadeIn(final View v) {
	    Animation fadeIn = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);
	    fadeIn.setDuration(300);
	    fadeIn.setAnimationListener(new Animation.AnimationListener() {
	    	
	        public void onAnimationStart(Animation animation) {}

	        public void onAnimationRepeat(Animation animation) {}

	        public void onAnimationEnd(Animation animation) {
	            v.setVisibility(View.VISIBLE);
	        }
	    });
		v.startAnimation(fadeIn);
		v.setVisibility(View.VISIBLE);
	}

	/**
	 * A hidden view is made VISIBLE before the fade so its exit is drawn. Only the end listener
	 * hides it, and it uses GONE, so the view also gives up its layout space once the 300 ms have
	 * passed.
	 */
	public static void fadeOut(final View v) {
	    Animation fadeOut = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_out);
	    fadeOut.setDuration(300);
	    fadeOut.setAnimationListener(new Animation.AnimationListener() {

	        public void onAnimationStart(Animation animation) {}

	        public void onAnimationRepeat(Animation animation) {}

	        public void onAnimationEnd(Animation animation) {
	            v.setVisibility(View.GONE);
	        }
	    });
		v.setVisibility(View.VISIBLE);
	    v.startAnimation(fadeOut);
	}
	
	/**
	 * Same pattern as fadeIn, but with the app's own slide_in resource. The 300 ms set here
	 * replaces any duration declared in that resource.
	 */
	public static void slideIn(final View v){
	    Animation slideIn = AnimationUtils.loadAnimation(v.getContext(), R.anim.slide_in);
	    slideIn.setDuration(300);
	    slideIn.setAnimationListener(new Animation.AnimationListener() {

	        public void onAnimationStart(Animation animation) {}

	        public void onAnimationRepeat(Animation animation) {}

	        public void onAnimationEnd(Animation animation) {
	            v.setVisibility(View.VISIBLE);
	        }
	    });
		v.startAnimation(slideIn);
		v.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Mirrors fadeOut with the slide_out resource: VISIBLE before starting, GONE at the end.
	 */
	public static void slideOut(final View v) {
	    Animation slideOut = AnimationUtils.loadAnimation(v.getContext(), R.anim.slide_out);
	    slideOut.setDuration(300);
	    slideOut.setAnimationListener(new Animation.AnimationListener() {
	    	
	        public void onAnimationStart(Animation animation) {}

	        public void onAnimationRepeat(Animation animation) {}

	        public void onAnimationEnd(Animation animation) {
	            v.setVisibility(View.GONE);
	        }
	    });
		v.setVisibility(View.VISIBLE);
	    v.startAnimation(slideOut);
	}
	
	/**
	 * targetHeight is what the view measures to here, before its height is forced to 0. The
	 * animation grows the view towards that value.
	 */
	public static void expand(final View v) {
	    v.measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    final int targetHeight = v.getMeasuredHeight();

	    // Setting the height to 0 before making the view VISIBLE keeps it from flashing at full
	    // size for a frame before the animation starts.
	    v.getLayoutParams().height = 0;
	    v.setVisibility(View.VISIBLE);
	    Animation a = new Animation() {
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	            // The height grows linearly: with targetHeight 400, interpolatedTime 0.25 gives
	            // 100. At exactly 1 the height goes back to WRAP_CONTENT, so later content changes
	            // can still resize the view instead of leaving it fixed at 400.
	            v.getLayoutParams().height = interpolatedTime == 1
	                ? LayoutParams.WRAP_CONTENT
	                : (int) (targetHeight * interpolatedTime);
	            // A changed LayoutParams height only takes effect after a new layout pass, so each
	            // frame asks for one.
	            v.requestLayout();
	        }

	        @Override
	        public boolean willChangeBounds() {
	            return true;
	        }
	    };

	    a.setDuration(200);
	    v.startAnimation(a);
	}

	public static void collapse(final View v) {
	    // The shrink starts from the last measured height, so the view should have been laid out.
	    // A view that was never measured gives 0 and only becomes GONE at the end.
	    final int initialHeight = v.getMeasuredHeight();

	    Animation a = new Animation() {
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	            if (interpolatedTime == 1) {
	                v.setVisibility(View.GONE);
	            } else {
	                // With initialHeight 400, interpolatedTime 0.25 gives 400 - 100 = 300. At 1
	                // the view turns GONE instead, and its height keeps the last frame's small
	                // value until expand sets it again.
	                v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
	                v.requestLayout();
	            }
	        }

	        @Override
	        public boolean willChangeBounds() {
	            return true;
	        }
	    };

	    a.setDuration(200);
	    v.startAnimation(a);
	}
	
	/**
	 * No duration is set, so the duration comes from the logo_up resource.
	 */
	public static void fadeUp(final View v){
		Animation logoUp = AnimationUtils.loadAnimation(v.getContext(), R.anim.logo_up);
		logoUp.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {}

			public void onAnimationRepeat(Animation animation) {}

			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.VISIBLE);
			}
		});
		v.startAnimation(logoUp);
		v.setVisibility(View.VISIBLE);
	}
	
	public static void fadeInSlow(final View v) {		
		Animation fadeIn = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);
		// The slow variant fades in over 1000 ms.
		fadeIn.setDuration(1000);
		fadeIn.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {}

			public void onAnimationRepeat(Animation animation) {}

			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.VISIBLE);
			}
		});
		
		v.setVisibility(View.VISIBLE);
		v.startAnimation(fadeIn);
	}	

	public static void fadeOutSlow(final View v) {
		Animation fadeOut = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_out);
		// The slow fade-out takes 500 ms, half of fadeInSlow's time.
		fadeOut.setDuration(500);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {}

			public void onAnimationRepeat(Animation animation) {}

			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.GONE);
			}
		});
		v.setVisibility(View.VISIBLE);
		v.startAnimation(fadeOut);
	}
	
	public static void fadeInFast(final View v) {
	    Animation fadeIn = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);
	    // The fast variant fades in over 100 ms.
	    fadeIn.setDuration(100);
	    fadeIn.setAnimationListener(new Animation.AnimationListener() {
	    	
	        public void onAnimationStart(Animation animation) {}

	        public void onAnimationRepeat(Animation animation) {}

	        public void onAnimationEnd(Animation animation) {
	            v.setVisibility(View.VISIBLE);
	        }
	    });
		v.startAnimation(fadeIn);
		v.setVisibility(View.VISIBLE);
	}

	public static void fadeOutFast(final View v) {
	    Animation fadeOut = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_out);
	    fadeOut.setDuration(100);
	    fadeOut.setAnimationListener(new Animation.AnimationListener() {

	        public void onAnimationStart(Animation animation) {}

	        public void onAnimationRepeat(Animation animation) {}

	        public void onAnimationEnd(Animation animation) {
	            v.setVisibility(View.GONE);
	        }
	    });
		// VISIBLE is set right after starting, which is the reverse of fadeOut's order. Both calls
		// run before any frame is drawn, so the view stays visible while it fades.
		v.startAnimation(fadeOut);
		v.setVisibility(View.VISIBLE);
	}
	
	/**
	 * An AlphaAnimation from opacity to opacity, with zero duration and fill before and after
	 * enabled, holds the view at that alpha until another animation replaces it. For example, 0.5
	 * leaves the view half transparent.
	 */
	public static void setOpacity(final View v, float opacity) {		
		AlphaAnimation alphaAnimation = new AlphaAnimation(opacity, opacity);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setFillBefore(true);
		alphaAnimation.setFillEnabled(true);
		alphaAnimation.setDuration(0);
		// Below 0.01 the view counts as invisible and is set GONE once the zero-length animation
		// ends. So 0.005 hides the view, while 0.01 keeps it VISIBLE.
		if(opacity < 0.01f){
			alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					v.setVisibility(View.GONE);
				}
			});
		}else{
			v.setVisibility(View.VISIBLE);
		}
		// The view is made VISIBLE on both paths before starting, so a view that was GONE is drawn
		// and its animation can run to its end listener.
		v.setVisibility(View.VISIBLE);
		v.startAnimation(alphaAnimation);		
	}
}
