/*
 * Fills the about screen from the app's own package: the icon and label come from its
 * ApplicationInfo and the version name from its PackageInfo.
 */
package com.galnovio.gfan.common;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmevik.gfan.R;

/**
 * 关于：显示应用的图标、名称和版本号，都从 PackageManager 读取。
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because the findViewById calls below look up views inside
        // it.
        setContentView(R.layout.about_layout);

        PackageManager pm = getPackageManager();
        ApplicationInfo info = getApplicationInfo();
        ((ImageView) findViewById(R.id.about_icon)).setImageDrawable(pm.getApplicationIcon(info));
        ((TextView) findViewById(R.id.title)).setText(pm.getApplicationLabel(info));
        // Stays empty if the package lookup fails, so the version line is still formatted, just
        // without a version name.
        String version = "";
        try {
            version = pm.getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always installed.
        }
        ((TextView) findViewById(R.id.version_hint)).setText(getString(R.string.about_version_lable,
                version));
    }
}
