/*
 * Shows a welcome screen that, after one second, opens the guide on a first run or the main screen
 * otherwise, then finishes with a flip animation. While waiting it starts ArteryClient, starts the
 * daily push service, and opens the current user's database on a background thread when an
 * authenticator is present.
 */
package com.galdavio.ing.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.talderex.artery.ArteryClient;
import com.galdavio.ing.BaseActivity;
import com.galdavio.ing.R;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.database.DatabaseHelper;
import com.galdavio.ing.service.DailyPushService;
import com.galdavio.ing.utils.IntentUtils;
import com.galdavio.ing.utils.PreferenceUtils;

public class WelcomeActivity extends BaseActivity {

    Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_welcome);
        // The guide opens while PreferenceUtils reports it as not yet shown, and the main screen
        // opens in every other case; either way this screen finishes.
        mHandler.postDelayed(new Runnable() {
                @Override
            public void run() {
                if (!PreferenceUtils.getGuideShown()) {
                    gotoGuideActivity();
                } else {
                    gotoMainAcitivity();
                }
                
            }
        }, 1000);
        
        ArteryClient.start(ThingsApp.getApp());
        ArteryClient.setDebug(this, false);
        // The first daily push alarm; each alarm then schedules the next.
        Intent dailyPush = new Intent(this, DailyPushService.class);
        dailyPush.setAction("com.talderex.things.action.DAILY_PUSH_ALARM");
        startService(dailyPush);

        // 初始化数据库
        if (ThingsApp.getApp().getAuthenticator() != null) {
            // Opening the per-user database can create or upgrade its tables, so it runs off the
            // main thread, and only when an authenticator exists.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DatabaseHelper.getInstance();
                }
            }).start();
        }
    }

    @Override
    public boolean needLogin() {
        return false;
    }

    private void gotoMainAcitivity() {
        IntentUtils.goMain(this);
        finish();
    }

    private void gotoGuideActivity() {
        IntentUtils.goGuide(this);
        finish();
    }

    @Override
    public void finish() {
        // Applied after finish: the incoming screen plays flip_left_in, and 0 gives this one no
        // exit animation.
        super.finish();
        overridePendingTransition(R.anim.flip_left_in, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Left within the delay, the screen opens nothing.
        mHandler.removeCallbacksAndMessages(null);
    }
}
