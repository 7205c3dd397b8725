/*
 * Base for market screens. Every touch passes through a gesture detector before normal dispatch,
 * and a qualifying horizontal fling calls the subclass's onFling().
 */
package com.galnovio.gfan.market;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Market screens: a horizontal fling anywhere on the screen calls onFling().
 */
public abstract class BaseActivity extends Activity {

    /** 最小滑动距离（像素） */
    private static final int FLING_MIN_DISTANCE = 100;

    /** 最小滑动速度（像素/秒） */
    private static final int FLING_MIN_VELOCITY = 200;

    private GestureDetector mGestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here, not as a field initializer, because it needs the attached context.
        mGestureDetector = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2,
                            float velocityX, float velocityY) {
                        // The detector can report a fling without its starting event. With no
                        // start point there is no distance to measure, so nothing fires.
                        if (e1 == null || e2 == null) {
                            return false;
                        }
                        float dx = Math.abs(e2.getX() - e1.getX());
                        float dy = Math.abs(e2.getY() - e1.getY());
                        // A fling needs more than 100 px sideways, more sideways than vertical
                        // travel, and more than 200 px/s horizontal speed. Example: 150 px right
                        // and 40 px down at 500 px/s fires; 150 px right with 180 px down does
                        // not.
                        if (dx > FLING_MIN_DISTANCE && dx > dy
                                && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                            BaseActivity.this.onFling();
                            return true;
                        }
                        return false;
                    }
                });
    }

    /**
     * The gesture detector sees every touch first; the event still goes on to the views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector's return value is dropped, so a recognised fling never stops the event from
        // reaching the views.
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 水平滑动手势
     */
    public abstract void onFling();
}
