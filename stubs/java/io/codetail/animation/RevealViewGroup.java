// Stand-in for io.codetail.animation.RevealViewGroup (CircularReveal, not served here): a parent
// that clips its children to a reveal circle through its ViewRevealManager.
package io.codetail.animation;

public interface RevealViewGroup {
    ViewRevealManager getViewRevealManager();
}
