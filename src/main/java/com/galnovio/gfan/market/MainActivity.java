/*
 * Launch entry point with no screen of its own: it stores the screen size, sets an immediate
 * upgrade-check alarm, opens the recommend list and finishes at once. When it is destroyed it
 * starts the download service, and if a login result comes back it decides whether to open the
 * recommend list again.
 */
package com.galnovio.gfan.market;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.galnovio.gfan.common.PrefUtil;
import com.galnovio.gfan.market.util.Constants;

public class MainActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screen size is saved as "short#long" whatever the orientation. For example, 1080×1920
        // portrait and 1920×1080 landscape both give "1080#1920".
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        PrefUtil.setScreenSize(this, 
                (dm.widthPixels < dm.heightPixels) 
                    ? dm.widthPixels + "#" + dm.heightPixels 
                    : dm.heightPixels + "#" + dm.widthPixels);
        scheduleCheckUpgrade();
        forwardRecommendActivity(false);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Starts the download service by action alone, with no extras, when this launcher screen
        // goes away.
        Intent service = new Intent(Constants.DOWNLOAD_SERVICE);
        startService(service);

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For REQUEST_CODE_LOGIN, RESULT_CODE_GUEST and RESULT_CODE_NORMAL forward to the recommend
        // list and RESULT_CODE_BACK just finishes.
        switch (requestCode) {
        case Constants.REQUEST_CODE_LOGIN:
            switch (resultCode) {
            case Constants.RESULT_CODE_GUEST:
                forwardRecommendActivity(false);
                finish();
                super.onActivityResult(requestCode, resultCode, data);
                break;
            case Constants.RESULT_CODE_BACK:
                finish();
                super.onActivityResult(requestCode, resultCode, data);
                break;
            case Constants.RESULT_CODE_NORMAL:
                forwardRecommendActivity(false);
                finish();
                super.onActivityResult(requestCode, resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
            
            // Every inner branch has already called super, so returning here avoids a second call
            // below.
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * 安排检查版本升级
     */
    private void scheduleCheckUpgrade() {
        // The alarm is set for the current time, so the upgrade-check broadcast fires almost at
        // once. RTC_WAKEUP wakes the device if it is asleep.
        AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(Constants.BROADCAST_CHECK_UPGRADE);
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pi);
    }

    /**
     * Opens the recommend list with the auto-login flag as an extra; both callers here pass false.
     */
    private void forwardRecommendActivity(boolean autoLogin) {
        Intent intent = new Intent(this, TopRecommendProductListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.putExtra(Constants.EXTRA_KEY_AUTO_LOGIN, autoLogin);
        startActivity(intent);
    }

}
