/*
 * Shows one product screenshot at a time in a full-screen viewer, with previous/next buttons and a
 * done bar that fade in on touch and hide three seconds after the last interaction. The product
 * detail and the starting index come from the launching intent. The number of navigable slots is
 * taken from the last non-empty of five screenshot fields. Each image is read from its cache file;
 * otherwise a placeholder is shown and the screenshot is queued on an image download daemon, whose
 * callback redraws the view only if that screenshot is still the current one. Swipes and button
 * clicks both move currentId through changeImg.
 */
package com.galnovio.gfan.market;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalmevik.gfan.R;
import com.galnovio.gfan.market.model.ProductDetail;
import com.galnovio.gfan.market.model.Screenshot;
import com.galnovio.gfan.market.util.Constants;
import com.galnovio.gfan.market.util.ImageDownloadDaemon;
import com.galnovio.gfan.market.util.Utilities;

import java.io.File;

public class ScreenshotActivity extends Activity implements View.OnClickListener,
        ImageDownloadDaemon.RefreshScreenshot {
    /**
     * Delay in milliseconds after the last touch-up or button click before the controls are
     * hidden, and the minimum elapsed time the handler checks for.
     */
    private static final long DISAPPEAR_TIME = 3000;

    /**
     * Zero-based index of the displayed screenshot; the Screenshot objects built from it use
     * position currentId + 1.
     */
    private int currentId = 0;

    private LinearLayout layoutDone;
    private Button btnLeft;
    private Button btnRight;
    private Button btnDone;

    private ProductDetail mProductDetail;

    /**
     * Number of navigable screenshots, set in initData from the highest-numbered non-empty
     * screenshot field; stays 0 when all five are empty.
     */
    private int mLength;

    private Animation inAnim;
    private Animation outAnim;

    private float downX;
    private float downY;

    private float upX;
    private float upY;

    /**
     * Direction used by changeImg, set either by the arrow buttons or by isChangeImg from the sign
     * of the horizontal drag.
     */
    private boolean toNext;
    /**
     * True from a touch-up until the next touch-down; the handler hides the controls only while it
     * is set.
     */
    private boolean isDisappear;

    /**
     * Time of the last touch-up or button click, compared by the handler so that only the newest
     * delayed message can close the view.
     */
    private long lastTime;

    private ImageView ivShow;

    private ImageDownloadDaemon screenshotDownloader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screenshot);

        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        // Tells the downloader this activity is ending; the downloader is created in initData, so
        // onCreate must have run first.
        screenshotDownloader.onDestroyed();
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch-down reveals the controls and records the start point; touch-up records the end
        // point, changes the image if the gesture counts as a swipe, and arms the hide timer.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            showView();
            downX = event.getX();
            downY = event.getY();
            isDisappear = false;
            break;
        case MotionEvent.ACTION_MOVE:
            break;
        case MotionEvent.ACTION_UP:
            upX = event.getX();
            upY = event.getY();
            if (isChangeImg()) {
                changeImg();
            }
            isDisappear = true;
            lastTime = System.currentTimeMillis();

            // Every touch-up posts a message, and older ones are dropped by the elapsed-time
            // check. E.g. ups at t=0 and t=2000: the first message arrives at t=3000, sees 1000 ms
            // and does nothing; the second arrives at t=5000 and closes the view.
            mHandler.sendEmptyMessageDelayed(0, DISAPPEAR_TIME);
            break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Receives the delayed messages posted by touch-ups and clicks; the message content is
     * ignored.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (isDisappear) {
                if (System.currentTimeMillis() - lastTime >= DISAPPEAR_TIME) {
                    closeView();
                }
            }
        }

    };

    private void initView() {

        ivShow = (ImageView) findViewById(R.id.iv_show);

        btnLeft = (Button) findViewById(R.id.btn_left);
        btnLeft.setOnClickListener(this);

        btnRight = (Button) findViewById(R.id.btn_right);
        btnRight.setOnClickListener(this);

        btnDone = (Button) findViewById(R.id.btn_done);
        btnDone.setOnClickListener(this);

        layoutDone = (LinearLayout) findViewById(R.id.layout_done);
    }

    /**
     * The downloader is started first because the first screenshot may be queued at the end of
     * this method.
     */
    private void initData() {

        screenshotDownloader = new ImageDownloadDaemon(this, true);
        screenshotDownloader.setListener(this);
        screenshotDownloader.start();

        Intent intent = getIntent();
        mProductDetail = (ProductDetail) intent
                .getSerializableExtra(Constants.EXTRA_KEY_PRODUCT_ITEM);
        currentId = intent.getIntExtra(Constants.EXTRA_KEY_SCREENSHOT_ID, 0);

        // A missing extra falls back to an empty detail, which leaves mLength at 0.
        if (mProductDetail == null) {
            mProductDetail = new ProductDetail();
        }
        // Later checks override earlier ones, so mLength is the number of the last non-empty
        // field, not the count of non-empty ones: with only screenshot1 and screenshot3 set it
        // becomes 3.
        if (!TextUtils.isEmpty(mProductDetail.screenshot1)) {
            mLength = 1;
        }
        if (!TextUtils.isEmpty(mProductDetail.screenshot2)) {
            mLength = 2;
        }
        if (!TextUtils.isEmpty(mProductDetail.screenshot3)) {
            mLength = 3;
        }
        if (!TextUtils.isEmpty(mProductDetail.screenshot4)) {
            mLength = 4;
        }
        if (!TextUtils.isEmpty(mProductDetail.screenshot5)) {
            mLength = 5;
        }

        Screenshot screenshot = new Screenshot();
        screenshot.id = mProductDetail.pId;
        // Positions are one-based: index 0 maps to position 1 and the url of screenshot1.
        screenshot.position = currentId + 1;
        screenshot.url = new String[] { mProductDetail.screenshot1, mProductDetail.screenshot2,
                mProductDetail.screenshot3, mProductDetail.screenshot4,
                mProductDetail.screenshot5 }[currentId];

        // A cached file is decoded at once; otherwise the placeholder stays until the downloader
        // reports back through refreshScreenshot.
        File file = Utilities.getCacheFile(this, screenshot);
        if (!file.exists()) {
            ivShow.setImageResource(R.drawable.tempshot);
            scheduleDownloadScreenshot(screenshot);
        } else {
            ivShow.setImageBitmap(Utilities.createFromPathRotate(file));

        }

        // These two animations are shared by both arrows and the done bar for showing and hiding.
        inAnim = AnimationUtils.loadAnimation(this, R.anim.show_in);
        outAnim = AnimationUtils.loadAnimation(this, R.anim.show_out);

    }

    /**
     * Runs on the UI thread for each finished download. The position check drops results for a
     * screenshot the user has moved away from, e.g. position 2 arriving while currentId is 2
     * (position 3).
     */
    private void updateShowView(Screenshot screenshot) {

        if ((screenshot.position == currentId + 1)) {
            File file = Utilities.getCacheFile(this, screenshot);
            if (!file.exists()) {
                ivShow.setImageResource(R.drawable.tempshot);
                scheduleDownloadScreenshot(screenshot);
            } else {
                ivShow.setImageBitmap(Utilities.createFromPathRotate(file));

            }
            updateView();
        }
    }

    /**
     * Posted to the UI thread because Android views may only be changed there.
     */
    @Override
    public void refreshScreenshot(final Screenshot screenshot) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateShowView(screenshot);
            }
        });
    }

    /**
     * notify() must be called while holding this activity's monitor, which the synchronized
     * modifier provides; it wakes a thread waiting on that monitor, if there is one.
     */
    private synchronized void scheduleDownloadScreenshot(Screenshot screenshot) {
        screenshotDownloader.addScreenshotDownloadQueue(screenshot);
        notify();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_left:
            onClickLeft();
            break;

        case R.id.btn_right:
            onClickRight();
            break;

        case R.id.btn_done:
            onClickDone();
            break;
        }
    }

    private void onClickLeft() {
        // toNext false steps to the lower index and true to the higher one.
        toNext = false;
        changeImg();
        lastTime = System.currentTimeMillis();
        mHandler.sendEmptyMessageDelayed(0, DISAPPEAR_TIME);
    }

    private void onClickRight() {
        toNext = true;
        changeImg();
        lastTime = System.currentTimeMillis();
        mHandler.sendEmptyMessageDelayed(0, DISAPPEAR_TIME);

    }

    private void onClickDone() {
        finish();
    }

    /**
     * Moves currentId one step in the toNext direction, and returns with nothing changed at either
     * end, e.g. left at index 0 or right at index mLength - 1.
     */
    private void changeImg() {

        if (!toNext) {
            if (currentId - 1 >= 0) {
                currentId--;
            } else {
                return;
            }
        } else {
            if (currentId + 1 < mLength) {
                currentId++;
            } else {
                return;
            }
        }

        // The switch maps indices 0 to 4 onto screenshot1 to screenshot5, mirroring the array used
        // in initData.
        Screenshot screenshot = new Screenshot();
        screenshot.id = mProductDetail.pId;
        screenshot.position = currentId + 1;

        switch (currentId) {
        case 0:
            screenshot.url = mProductDetail.screenshot1;
            break;
        case 1:
            screenshot.url = mProductDetail.screenshot2;
            break;
        case 2:
            screenshot.url = mProductDetail.screenshot3;
            break;
        case 3:
            screenshot.url = mProductDetail.screenshot4;
            break;
        case 4:
            screenshot.url = mProductDetail.screenshot5;
            break;

        }

        File file = Utilities.getCacheFile(this, screenshot);
        if (!file.exists()) {
            ivShow.setImageResource(R.drawable.tempshot);
            scheduleDownloadScreenshot(screenshot);
        } else {
            ivShow.setImageBitmap(Utilities.createFromPathRotate(file));
        }

        // Updates the arrow buttons for the new index whether or not the image was cached.
        updateView();

    }

    // A swipe counts when it is longer than 20px and flatter than 60 degrees.
    private boolean isChangeImg() {

        // A rightward or purely vertical drag (dx >= 0) means the previous image; a leftward drag
        // means the next one.
        if (upX - downX >= 0) {
            toNext = false;
        } else {
            toNext = true;
        }

        // Euclidean drag length; a tap that moves only a few pixels stays under 20 and is not a
        // swipe.
        double dragLength = Math.sqrt(Math.pow((upX - downX), 2)
                + Math.pow((upY - downY), 2));

        if (dragLength > 20) {
            // The slope is compared with tan(60°) ≈ 1.732. Example: dx = -100, dy = 50 gives
            // length ≈ 111.8 and slope 0.5, so it counts and moves to the next image. With dx = 0
            // the float division gives an infinite slope, so a vertical drag never counts.
            double slope = Math.abs((upY - downY) / (upX - downX));

            if (slope < Math.tan(Math.PI / 3)) {

                return true;
            }
        }

        return false;
    }

    /**
     * Fades in only controls that are hidden: the left arrow unless at the first image, the right
     * arrow unless at the last, and the done bar in every case.
     */
    private void showView() {
        if (currentId != 0 && btnLeft.getVisibility() != View.VISIBLE) {
            btnLeft.startAnimation(inAnim);

            btnLeft.setVisibility(View.VISIBLE);
        }
        if (currentId != mLength - 1
                && btnRight.getVisibility() != View.VISIBLE) {
            btnRight.startAnimation(inAnim);

            btnRight.setVisibility(View.VISIBLE);
        }
        if (layoutDone.getVisibility() != View.VISIBLE) {
            layoutDone.startAnimation(inAnim);

            layoutDone.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each arrow is hidden only if it is not already gone; the done bar is hidden and animated in
     * every case.
     */
    private void closeView() {
        if (btnLeft.getVisibility() != View.GONE) {
            btnLeft.setVisibility(View.GONE);
            btnLeft.startAnimation(outAnim);
        }

        if (btnRight.getVisibility() != View.GONE) {
            btnRight.setVisibility(View.GONE);
            btnRight.startAnimation(outAnim);
        }
        layoutDone.setVisibility(View.GONE);
        layoutDone.startAnimation(outAnim);

    }

    /**
     * Matches the arrows to currentId after a change: at index 0 the left arrow goes, and the
     * right one appears if there is more than one image; at the last index the reverse; in between
     * both are shown. With a single image only the first branch runs.
     */
    private void updateView() {
        if (currentId == 0) {
            btnLeft.startAnimation(outAnim);
            btnLeft.setVisibility(View.GONE);
            if (mLength > 1 && btnRight.getVisibility() != View.VISIBLE) {
                btnRight.startAnimation(inAnim);
                btnRight.setVisibility(View.VISIBLE);
            }
        } else if (currentId == mLength - 1) {
            btnRight.startAnimation(outAnim);
            btnRight.setVisibility(View.GONE);
            if (mLength > 1 && btnLeft.getVisibility() != View.VISIBLE) {
                btnLeft.startAnimation(inAnim);
                btnLeft.setVisibility(View.VISIBLE);
            }
        } else {
            if (btnRight.getVisibility() != View.VISIBLE) {
                btnRight.startAnimation(inAnim);
                btnRight.setVisibility(View.VISIBLE);
            }
            if (btnLeft.getVisibility() != View.VISIBLE) {
                btnLeft.startAnimation(inAnim);
                btnLeft.setVisibility(View.VISIBLE);
            }
        }
    }
}
