/*
 * Shows one cached image full screen in a WebView with zoom controls, plus a bottom bar whose
 * button closes the screen. The image URL from the intent is mapped to a cache file name and
 * loaded as a relative img src. The bar slides in when the screen opens and on any touch while it
 * is hidden. mHideRunnable hides it 2000 ms after it appears or after the latest touch.
 */
package com.galnovio.gfan.bbs.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.gfan.sdk.statistics.Collector;
import com.zalmevik.gfan.R;
import com.galnovio.gfan.bbs.Constants;
import com.galnovio.gfan.bbs.common.SessionManager;

public class ImageActivity extends Activity {
    private LinearLayout bottom;
    /**
     * Used only to post and cancel mHideRunnable on the main thread.
     */
    private Handler mHandler = new Handler() {
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Collector.onError(this);
        this.setContentView(R.layout.bbs_gallery_layout);
        Intent intent = getIntent();
        if (intent != null) {
            bottom = (LinearLayout) findViewById(R.id.gallery_bottom_bg);
            WebView gallery = (WebView)this.findViewById(R.id.gallery);
            String url = intent.getStringExtra(Constants.INTENT_DATA);
            String filename = SessionManager.getInstance().getCacheFileName(url);
            // The file name is relative; the base URL below ends in a slash, so the WebView
            // resolves it inside the folder that getFileUri returns.
            String data = "<html><center><img src=\"" + filename + "\"></center></html>";
            String encoding = "utf-8";
            String baseUrl = SessionManager.getInstance().getFileUri(this).toString() + "/"; 
            gallery.loadDataWithBaseURL(baseUrl, data, "text/html", encoding, "");
            gallery.getSettings().setBuiltInZoomControls(true);
            
            Button backButton = (Button)findViewById(R.id.gallery_bottom);
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
            
            bottom.startAnimation(AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.show_in));
            bottom.setVisibility(View.VISIBLE);
            // Hides the bar 2000 ms after it first appears, unless a touch pushes the hide back.
            mHandler.postDelayed(mHideRunnable, 2000);
        }
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Collector.onResume(this);
        
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Collector.onPause(this);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch either shows the hidden bar or restarts its 2000 ms countdown, so the bar
        // hides 2 s after the last touch. The event is still passed on, so the WebView can pan and
        // zoom.
        if (!bottom.isShown()) {
            bottom.startAnimation(AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.show_in));
            bottom.setVisibility(View.VISIBLE);
            mHandler.postDelayed(mHideRunnable, 2000);
            
        } else {
            mHandler.removeCallbacks(mHideRunnable);
            mHandler.postDelayed(mHideRunnable, 2000);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * Plays the show_out animation and removes the bar from the layout.
     */
    private Runnable mHideRunnable = new Runnable() {

        public void run() {
            bottom.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.show_out));
            bottom.setVisibility(View.GONE);
        }

    };

}
