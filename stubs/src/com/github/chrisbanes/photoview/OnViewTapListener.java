// Stand-in for PhotoView (com.github.chrisbanes:PhotoView, not served by the registry): a tap on the photo.
package com.github.chrisbanes.photoview;

import android.view.View;

public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
