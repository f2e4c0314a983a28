package io.codetail.animation;

import android.animation.Animator;
import android.os.Build;
import android.view.View;

public final class ViewAnimationUtils {

	// true where the platform offers a native circular reveal
	private static final boolean LOLLIPOP_PLUS =
			(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

	/**
	 * Builds a circular reveal around the point (center_left, center_top) from startRadius to
	 * endRadius. The view's parent must be a RevealViewGroup, or IllegalArgumentException is
	 * thrown before any animator is made.
	 */
	public static Animator createCircularReveal(View view,
												int center_left,
												int center_top,
												float startRadius,
												float endRadius,
												int setEndLayerType) {

		if (!(view.getParent() instanceof RevealViewGroup)) {
			throw new IllegalArgumentException("Parent must be instance of RevealViewGroup");
		}

		ViewRevealManager revealManager = (((RevealViewGroup) view.getParent()).getViewRevealManager());

		final Animator animator;

		// The manager's animator is used when its overrideNativeAnimator() is true or the platform is below Lollipop.
		// Otherwise the platform's native reveal is returned.
		if (revealManager.overrideNativeAnimator() || !LOLLIPOP_PLUS) {

			final ViewRevealManager.RevealValues revealParams =
					new ViewRevealManager.RevealValues(view, center_left, center_top, startRadius, endRadius);

			animator = revealManager.dispatchCreateAnimator(revealParams);

			// The listener is attached only when the requested end layer type differs from the
			// view's current one.
			if (setEndLayerType != view.getLayerType()) {
				animator.addListener(new ViewRevealManager.ChangeViewLayerTypeAdapter(revealParams, setEndLayerType));
			}

		} else {
			animator = android.view.ViewAnimationUtils.
					createCircularReveal(view, center_left, center_top, startRadius, endRadius);
		}

		return animator;
	}

}
