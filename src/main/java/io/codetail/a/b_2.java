package io.codetail.a;

import android.animation.Animator;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

public final class b_2 {

	// true where the platform offers a native circular reveal
	private static final boolean a =
			(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

	/**
	 * Builds a circular reveal around the point (center_left, center_top) from startRadius to
	 * endRadius. The view's parent must be a RevealViewGroup, or IllegalArgumentException is
	 * thrown before any animator is made.
	 */
	public static Animator a(View view,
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

		// The manager's animator is used when its a() is true or the platform is below Lollipop.
		// Otherwise the platform's native reveal is returned.
		if (revealManager.a() || !a) {

			final ViewRevealManager.c_3 revealParams =
					new ViewRevealManager.c_3(view, center_left, center_top, startRadius, endRadius);

			animator = revealManager.a(revealParams);

			// The listener is attached only when the requested end layer type differs from the
			// view's current one.
			if (setEndLayerType != view.getLayerType()) {
				animator.addListener(new ViewRevealManager.a_2(revealParams, setEndLayerType));
			}

		} else {
			animator = ViewAnimationUtils.
					createCircularReveal(view, center_left, center_top, startRadius, endRadius);
		}

		return animator;
	}

}
