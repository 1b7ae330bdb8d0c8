/*
 * Receives the broadcast that AlarmAPI.SetAlarm schedules and, for the AWAKE action only, opens
 * the AlarmMessage screen.
 */
package torvinor.apk.ToolBar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import torvinor.apk.BP01System;

/**
 * 鬧鐘事件註冊管理員
 */
public class AlarmTask extends BroadcastReceiver {

    private final String LOG_TAG = "[AlarmTask]";

    @Override
    public void onReceive(Context context, Intent intent) {

        if ( AlarmAPI.ACTION_EVENT_AWAKE.equals(intent.getAction()) ) {
            Log.i(LOG_TAG, AlarmAPI.ACTION_EVENT_AWAKE);

            //-- 開啟鬧鐘訊息畫面
            Intent alarm_message_intent = new Intent(BP01System.GetInstance(), AlarmMessage.class);
            // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TOP
            // closes any activities above an existing AlarmMessage in the task.
            alarm_message_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            BP01System.GetInstance().startActivity(alarm_message_intent);
        }
	}
}
