// Stand-in for PhotoView (com.github.chrisbanes:PhotoView, not served by the registry): a fling on the photo;
// true when the listener has handled it.
package com.github.chrisbanes.photoview;

import android.view.MotionEvent;

public interface OnSingleFlingListener {
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
