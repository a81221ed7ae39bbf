/*
 * Mirrors a ViewPager's selected page as text: setViewPager attaches a listener that calls show on
 * each selection. show reads the adapter's count every time, so a changed page count appears on
 * the next selection.
 */
package com.ralmevan.geappkit.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewpager.widget.ViewPager;

import java.util.Locale;

/** Tells which page of a pager shows, as "2 / 5". */
public class PageIndicator extends AppCompatTextView {
    private ViewPager viewPager;

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager) {
        // Passing the pager that is already set returns early, so that pager never gets a second
        // listener.
        if (viewPager == pager) {
            return;
        }
        viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                show(position);
            }
        });
        show(pager.getCurrentItem());
    }

    private void show(int position) {
        int count = viewPager.getAdapter() != null ? viewPager.getAdapter().getCount() : 0;
        // The position is zero-based, so index 0 of 3 pages reads "1 / 3"; with no adapter the
        // count shows 0.
        setText(String.format(Locale.US, "%d / %d", position + 1, count));
    }
}
