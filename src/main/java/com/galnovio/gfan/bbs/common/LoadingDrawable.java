/*
 * Builds a six-frame animation from drawable resources, with each frame shown for 100 ms. One
 * cycle takes 600 ms and repeats.
 */
package com.galnovio.gfan.bbs.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;

import com.zalmevik.gfan.R;

/**
 * The looping loading animation: frames loading_dl_1 to loading_dl_6.
 */
public class LoadingDrawable extends AnimationDrawable {

    private static final int[] FRAMES = {
            R.drawable.loading_dl_1, R.drawable.loading_dl_2, R.drawable.loading_dl_3,
            R.drawable.loading_dl_4, R.drawable.loading_dl_5, R.drawable.loading_dl_6
    };

    /** 每帧显示时间（毫秒） */
    private static final int FRAME_DURATION = 100;

    public LoadingDrawable(Context context) {
        Resources res = context.getResources();
        for (int frame : FRAMES) {
            addFrame(res.getDrawable(frame), FRAME_DURATION);
        }
        // Without this the animation stops on its last frame after one cycle. Like any
        // AnimationDrawable, it still needs start() to run.
        setOneShot(false);
    }
}
