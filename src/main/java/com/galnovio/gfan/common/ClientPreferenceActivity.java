/*
 * Shows the settings screen; every preference on it is declared in the preferences XML resource
 * loaded in onCreate.
 */
package com.galnovio.gfan.common;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.zalmevik.gfan.R;

/**
 * 设置：自动清除缓存（PrefUtil.isAutoClearCache 读取）和立即清除缓存（ClientDialogPreference）。
 */
public class ClientPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
