package com.galnovio.gfan.market;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.galnovio.gfan.common.PrefUtil;

public class MainActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Stored as shorter#longer regardless of orientation. For example, a 1920x1080 landscape
        // display gives "1080#1920".
        PrefUtil.setScreenSize(this, 
                (dm.widthPixels < dm.heightPixels) 
                    ? dm.widthPixels + "#" + dm.heightPixels 
                    : dm.heightPixels + "#" + dm.widthPixels);
        scheduleCheckUpgrade();
        // This activity only records the screen size, forwards to the recommend list, and closes.
        forwardRecommendActivity(false);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Starting the download service on destroy keeps it running after this activity is gone.
        Intent service = new Intent("com.galnovio.gfan.market.DOWNLOAD_SERVICE");
        startService(service);

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request 1, results 1 and 3 forward to the recommend list and 2 just finishes.
        switch (requestCode) {
        case 1:
            switch (resultCode) {
            case 1:
                forwardRecommendActivity(false);
                finish();
                super.onActivityResult(requestCode, resultCode, data);
                break;
            case 2:
                finish();
                super.onActivityResult(requestCode, resultCode, data);
                break;
            case 3:
                forwardRecommendActivity(false);
                finish();
                super.onActivityResult(requestCode, resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
            
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * 安排检查版本升级
     */
    private void scheduleCheckUpgrade() {
        AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.galnovio.market.broadcast.check.upgrade");
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
        am.set(android.app.AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pi);
    }

    private void forwardRecommendActivity(boolean autoLogin) {
        Intent intent = new Intent(this, TopRecommendProductListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.putExtra("extra.key.auto.login", autoLogin);
        startActivity(intent);
    }

}
