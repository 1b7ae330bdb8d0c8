/*
 * Full-screen activity shown when an alarm fires. Each time it starts, it re-arms the alarm slots
 * and starts a two-minute watchdog. The Exit button closes the screen and cancels the watchdog. If
 * nobody presses Exit, the watchdog closes the screen and posts a notification that opens
 * MainActivity. The Exit button is darkened while pressed and restored on release.
 */
package torvinor.apk.ToolBar;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

import torvinor.apk.BP01System;
import torvinor.apk.MainActivity;
import torvinor.apk.R;

/**
 * 鬧鐘一般訊息
 */
public class AlarmMessage extends Activity implements View.OnClickListener, View.OnTouchListener {

    //-- Data timer
    private final int       AUTO_CLOSE_TIME     = (2)*(60)*(1000);       //-- 超過n分鐘則自動關閉
    /**
     * Created in onStart, in place of the one an earlier start made, and cancelled when Exit is
     * pressed or the screen is destroyed; the watchdog closes the screen if nobody responds.
     */
    private Timer           mDataTimer          = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //-- 隱藏系統標題
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //-- 隱藏手機最上方狀態列
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The no-title and fullscreen requests come before setContentView, since window features
        // must be requested before content is set.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarm_message);
    }

    /**
     * 初始化頁面顯示
     */
    private void InitLayout () {

        this.findViewById(R.id.ibAlarmMessage_Exit).setOnClickListener(this);
        this.findViewById(R.id.ibAlarmMessage_Exit).setOnTouchListener(this);
    }

    /**
     * 初始化資料
     */
    private void InitResource () {

        //-- Data collection watchdog timer
        if ( null != mDataTimer ) mDataTimer.cancel();
        // Any timer left from an earlier start is cancelled first, so only one watchdog is
        // pending.
        mDataTimer = new Timer();
        mDataTimer.schedule(new Watchdog(), AUTO_CLOSE_TIME);

        //-- All alarm are synchronize
        for ( int i = 0; i < AlarmAPI.LIST_TOTAL_COUNT; i++ ) {
            // Slots with no enabled days are switched off and their broadcast cancelled. Enabled
            // slots are re-armed, because the alarm that just fired was one-shot. Slots that have
            // days but are switched off are left alone.
            if ( AlarmAPI.GetAlarmDayData(i).isEmpty() ) {
                AlarmAPI.SaveAlarmEnable (i, false);
                AlarmAPI.SetAlarm(i, false);
            } else if ( AlarmAPI.GetAlarmEnable(i) ) {
                AlarmAPI.SetAlarm(i, true);
            }
        }
    }

    /**
     * 畫面上按鈕事件觸發
     */
    @Override
    public void onClick(View v) {

        //-- Event system
        switch ( v.getId() ) {
            case R.id.ibAlarmMessage_Exit: {
                // Cancelling before finish keeps the watchdog from firing after the user has
                // closed the screen. The later cancel in onDestroy then has no further effect.
                mDataTimer.cancel();
                finish();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Override onStart function
     */
    @Override
    protected void onStart () {

        super.onStart();

        //-- 初始化頁面顯示
        InitResource();
        InitLayout();
    }

    @Override
    protected void onDestroy () {

        mDataTimer.cancel();
        super.onDestroy();
    }

    /**
     * Override onTouch function
     *
     * @param   v              UI component.
     * @param   event          Touch event.
     *
     * @return                 Always false.
     */
    @Override
    public boolean onTouch (View v, MotionEvent event) {

        // Only recolors the Exit button; returning false lets the click listener still receive the
        // tap.
        if( event.getAction() == MotionEvent.ACTION_UP ){

            //-- 還原
            if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ) {
                this.findViewById(R.id.ibAlarmMessage_Exit).setBackgroundColor(this.getResources().getColor(R.color.colorBackground_Bar, this.getTheme()));
            } else {
                this.findViewById(R.id.ibAlarmMessage_Exit).setBackgroundColor(this.getResources().getColor(R.color.colorBackground_Bar));
            }

        }else if( event.getAction() == MotionEvent.ACTION_DOWN ){

            //-- 壓下
            this.findViewById(R.id.ibAlarmMessage_Exit).setBackgroundColor(Color.parseColor("#0B6D37"));

        }

        return false;
    }

    //-------------------------------------------------
    // Watchdog Function.
    //-------------------------------------------------
    public class Watchdog extends TimerTask {

        @Override
        public void run() {

            //-- 自動關閉並發出通知
            finish();

            // Runs on the Timer's background thread, not the UI thread.
            Intent intent_main_activity = new Intent(BP01System.GetInstance(), MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(BP01System.GetInstance(), 0, intent_main_activity, 0);

            // The fixed ID means a later auto-close replaces an earlier unread notification
            // instead of adding another.
            int notifyID = 1;
            NotificationManager notificationManager = (NotificationManager) (BP01System.GetInstance().getSystemService(Context.NOTIFICATION_SERVICE));
            Notification notification = new Notification.Builder(BP01System.GetInstance())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.Welcome_screen_clock_desc))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                            .build();
            notificationManager.notify(notifyID,notification);
        }
    }
}
