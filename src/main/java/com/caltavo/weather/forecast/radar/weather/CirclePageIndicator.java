/*
 * Draws a centred row of dots sized by radius, one per real page, and redraws when the pager's
 * adapter data changes. setViewPager must run before anything is drawn: it makes this view the
 * pager's page-change listener and starts from the pager's current item. onPageSelected records
 * the raw pager position, and onDraw maps it to an address index through WeatherPagerAdapter, so
 * the pager's adapter must be of that type. Scroll events and scroll-state changes are only
 * forwarded to the listener given through setOnPageChangeListener.
 */
package com.caltavo.weather.forecast.radar.weather;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;

import com.caltavo.weather.forecast.radar.adapters.WeatherPagerAdapter;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per real page of the pager (its two mirror pages left out), the current one filled
 * white. It listens to the pager itself and passes every event on to the listener it is given.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private float radius = 8f;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        super(context);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager) {
        // Removing the earlier registration keeps a replaced pager from still moving the dots.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        pager.addOnPageChangeListener(this);
        // The dots follow the list when the adapter's data changes.
        pager.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                invalidate();
            }
        });
        // Starting from the pager's current item lets the first draw mark the right dot before any
        // selection event arrives.
        currentPage = pager.getCurrentItem();
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits one dot's diameter plus padding and 2 spare pixels; for example, radius
        // 8 with no padding gives 16 + 2 = 18. The width takes whatever the parent offers.
        int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom() + 2;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        // Subtracting 2 leaves out the mirror page at each end; an adapter count of 5 draws 3
        // dots, and a count of 2 or less draws none.
        int count = viewPager.getAdapter().getCount() - 2;
        if (count <= 0) {
            return;
        }
        int selected = ((WeatherPagerAdapter) viewPager.getAdapter()).getAddressPosition(currentPage);
        float gap = radius * 3;
        // Dots sit 3 radii apart and the row is centred: with radius 8, 3 dots and a width of 300,
        // the gap is 24 and the dots fall at 126, 150 and 174.
        float x = getWidth() / 2f - gap * (count - 1) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            // The selected dot is opaque white and the others are white at half alpha.
            paint.setColor(i == selected ? Color.WHITE : 0x80FFFFFF);
            canvas.drawCircle(x + i * gap, y, radius, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Only a settled selection moves the highlight; scrolling alone never does.
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
