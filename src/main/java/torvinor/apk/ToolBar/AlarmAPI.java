/*
 * Keeps alarm slots, addressed by an integer ID, in the app's shared preferences. Each slot has a
 * 24-hour "HH:MM" time, a seven-character day mask and an on/off flag. The class turns them into
 * display text, into a comma-separated packet and back, and into a scheduled system alarm. Every
 * getter and saver reads or writes one preference key built from the slot ID. SetAlarm derives the
 * next firing time from GetAlarmOffsetKey, which reads the mask and the time, and registers a
 * one-shot broadcast to AlarmTask; passing false cancels that same broadcast instead.
 */
package torvinor.apk.ToolBar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;
import java.util.Locale;

import torvinor.apk.BP01System;

//--# API #--//
public class AlarmAPI {

    //-- System
    private static final String  LOG_TAG                            = "[AlarmAPI]";

    //-- Parameter
    public  static final int     LIST_TOTAL_COUNT                   = 4;
    /**
     * Unit factors for converting between hours, minutes and milliseconds in the offset arithmetic
     * and in SetAlarm.
     */
    private static final int     MILLI_SECOND                       = 1000;
    private static final int     SECOND_OF_MINUTE                   = 60;
    private static final int     MINUTE_OF_HOUR                     = 60;
    private static final int     HOUR_OF_DAY                        = 24;

    //-- Action label
    public  static final String  ACTION_EVENT_SET                   = "torvinor.apk.ToolBar.AlarmAPI.SET";
    public  static final String  ACTION_EVENT_AWAKE                 = "torvinor.apk.ToolBar.AlarmAPI.AWAKE";

    /**
     * 取得警示日設定值
     *
     * @param   AlarmID        警示編號
     *
     * @return                 警示日字串
     * @see     GetAlarmDayData
     */
    public static String GetAlarmDay (int AlarmID) {

        //-- SharedPreferences
        SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);

        // The mask has one character per weekday: index 0 is Sunday and index 6 is Saturday, which
        // is Calendar.DAY_OF_WEEK minus one. A slot that was never saved counts as enabled on
        // every day.
        return sp.getString(String.format("#ALARM_DAY_%d", AlarmID), "1111111");
    }

    /**
     * 取得警示項目開關設定值
     *
     * @param   AlarmID        警示編號
     *
     * @return                 回傳警示項目開關狀態
     */
    public static boolean GetAlarmEnable (int AlarmID) {

        //-- SharedPreferences
        SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);

        // A slot that was never saved counts as switched off.
        return sp.getBoolean(String.format("#ALARM_SWITCH_%d", AlarmID), false);
    }

    /**
     * Get the offset time of alarm.
     *
     * @param   AlarmID        警示編號
     *
     * @return                 Offset time key.
     */
    public static String GetAlarmOffsetKey (int AlarmID) {

        // Returns the wait until the next firing as "hours/minutes", where hours can exceed 24;
        // SetAlarm parses it back. It first finds the whole days to skip, then adds the minutes
        // from now to the alarm time.
        Calendar calendar_inst = Calendar.getInstance();

        int cur_day  = calendar_inst.get(Calendar.DAY_OF_WEEK);
        int cur_hour = calendar_inst.get(Calendar.HOUR_OF_DAY);
        int cur_min  = calendar_inst.get(Calendar.MINUTE);
        int offset_day = 0;

        String alarm_day = GetAlarmDay(AlarmID);
        // indexOf starts at index cur_day, which is tomorrow's mask position. So right_val is the
        // 1-based day number of the next enabled day later this week, or 0 if there is none.
        // left_val is the first enabled day of the week, or 0 when the mask has no '1'.
        int right_val = alarm_day.indexOf("1", cur_day)  + 1;
        int left_val  = alarm_day.indexOf("1", 0)         + 1;
        if ( right_val != 0 ) {
            // One day less than the days to the next enabled weekday after today. Example: today
            // Tuesday (3), string "0000100" gives right_val 5, so offset_day is 1.
            offset_day = right_val - cur_day - 1;
        } else if ( GetAlarmDayData(AlarmID).isEmpty() ) {
            // With no enabled days, no days are skipped, so only the alarm time decides whether it
            // fires today or tomorrow.
            offset_day = 0;
        } else {
            // Wraps into next week: the days until left_val's day, minus one. Example: Saturday
            // (7) with mask "1000000" gives left_val 1, so offset_day is 7 - 6 - 1 = 0.
            offset_day = 7 - (cur_day - left_val) - 1;
        }

        String[] alarm_time = GetAlarmTime(AlarmID).split(":");
        int total_alarm_min = Integer.valueOf(alarm_time[0]) * MINUTE_OF_HOUR + Integer.valueOf(alarm_time[1]);
        int total_cur_min = cur_hour * MINUTE_OF_HOUR + cur_min;
        int offset_hour = 0;
        int offset_min = 0;

        // A time equal to the current minute falls to the else branch. So when AlarmMessage
        // re-arms a slot within the alarm's own minute, the next firing is a later day, not now.
        if ( total_alarm_min > total_cur_min ) {
            // If today is enabled and the time has not passed yet, the alarm fires today;
            // otherwise the day left out of offset_day is counted here.
            if ( alarm_day.charAt(cur_day - 1) == '1' ) offset_day = 0;
            else if ( left_val != 0 ) offset_day += 1;

            int offset_time = total_alarm_min - total_cur_min + (offset_day * HOUR_OF_DAY * MINUTE_OF_HOUR);
            offset_hour = offset_time / MINUTE_OF_HOUR;
            offset_min = offset_time - (offset_hour * MINUTE_OF_HOUR);
        } else {
            // The alarm time has passed today or is now, so a full day is added, which also
            // restores the day left out of offset_day. Example: Tuesday 10:00, alarm 09:00, mask
            // "0000100" gives offset_day 1, so 540 + 1440 - 600 + 1440 = 2820 minutes. The key is
            // "47/0", which is Thursday 09:00.
            int offset_time = total_alarm_min + (HOUR_OF_DAY * MINUTE_OF_HOUR) - total_cur_min + (offset_day * HOUR_OF_DAY * MINUTE_OF_HOUR);
            offset_hour = offset_time / MINUTE_OF_HOUR;
            offset_min = offset_time - (offset_hour * MINUTE_OF_HOUR);
        }

        return String.format("%d/%d", offset_hour, offset_min);
    }

    /**
     * Get the alarm time.
     *
     * @param   AlarmID        警示編號
     *
     * @return                 Alarm time key.
     */
    public static String GetAlarmTime (int AlarmID) {

        //-- SharedPreferences
        SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);

        //-- 時間選擇
        return sp.getString(String.format("#ALARM_TIME_%d", AlarmID), "09:00");
    }

    /**
     * Formats the stored 24-hour time for display as 12-hour with an AM/PM marker; noon and
     * midnight show as 12.
     */
    public static String GetAlarmTimeData (int AlarmID) {

        //-- 時間選擇
        String   strTime  = GetAlarmTime(AlarmID);

        // The stored time must be "HH:MM" with numeric parts, or parsing throws.
        String []time    = strTime.split(":");
        int      hour    = Integer.parseInt(time[0]);
        int      min     = Integer.parseInt(time[1]);

        //-- 時間顯示
        String strTimeDisplay = "";
        // Languages other than Chinese and Japanese get a trailing AM/PM; those two get a morning
        // or afternoon prefix instead. Example: 13:05 becomes "01:05 PM".
        if ( !Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && !Locale.getDefault().getLanguage().equalsIgnoreCase("ja") ) {
            if (hour >= 12) {
                if (hour > 12) hour = hour - 12;
                strTimeDisplay = String.format("%02d:%02d", hour, min) + " PM";
            } else {
                strTimeDisplay = String.format("%02d:%02d", (hour == 0) ? 12 : hour, min) + " AM";
            }
        } else {
            if (hour >= 12) {
                if (hour > 12) hour = hour - 12;
                strTimeDisplay = "下午 " + String.format("%02d:%02d", hour, min);
            } else {
                strTimeDisplay = "上午 " + String.format("%02d:%02d", (hour == 0) ? 12 : hour, min);
            }
        }

        return strTimeDisplay;
    }

    /**
     * 將警示日設定值轉換為週一~週日顯示模式
     *
     * @param   AlarmID        警示編號
     *
     * @return                 警示日顯示字串
     * @see     GetAlarmDay
     */
    public static String GetAlarmDayData (int AlarmID) {

        // One Calendar is reused only for its weekday names; setting DAY_OF_WEEK to i + 1 maps
        // mask index 0 to Sunday.
        Calendar calendar_inst = Calendar.getInstance();

        String daySetting = GetAlarmDay(AlarmID);
        String setting = "";

        for (int i = 0; i < daySetting.length(); i++) {

            //.-- 如果字元是1時，表示為有警示項目
            if ( daySetting.substring(i, i + 1).equals("1") ) {
                calendar_inst.set(Calendar.DAY_OF_WEEK, i + 1);
                String display_name = calendar_inst.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT_FORMAT, Locale.getDefault());
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
                    // For Chinese, only the last character of a two- or three-character short name
                    // is kept. English names are uppercased, e.g. "MON".
                    if ( display_name.length() == 2 ) {
                        display_name = display_name.substring(1, 2);
                    } else if ( display_name.length() == 3 ) {
                        display_name = display_name.substring(2, 3);
                    }
                } else if ( Locale.getDefault().getLanguage().equalsIgnoreCase("en") ) {
                    display_name = display_name.toUpperCase(Locale.US);
                }
                setting += " " + display_name;
            }
        }

        //-- return value
        setting = setting.trim();
        // Names are joined by single spaces in mask order, Sunday first. A mask without any '1'
        // gives an empty string, which callers use to detect a slot with no days.
        return setting;
    }

    /**
     * 依據警示卡編號將警示卡設定轉換為資料封包
     *
     * @param   AlarmID        警示編號
     *
     * @return                 警示設定封包
     */
    public static String GetAlarmDataPacket (int AlarmID) {

        // Lists the zero-based indices of enabled days in ascending order, colon-separated inside
        // braces. Example: mask "0100010" gives "{1:5}", and an all-zero mask gives "{}".
        String upload_alarm_day = "{";
        String tmp_alarm_day = GetAlarmDay(AlarmID);

        for ( int i = 0; i < tmp_alarm_day.length(); i++ ) {
            if ( tmp_alarm_day.substring(i, i + 1).contains("1") ) {
                if (upload_alarm_day.length() == 1) {
                    upload_alarm_day += i;
                } else {
                    upload_alarm_day += ":" + i;
                }
            }
        }
        upload_alarm_day += "}";

        String data;
        // The third field is 1 when at least one day is set and 0 when the braces are empty
        // (length 2). Example: slot 2 at 07:30, mask "0100010", switched on, gives
        // "2,07:30:00,1,{1:5},1".
        if ( upload_alarm_day.length() == 2 ) {
            data = String.format("%d,%s,0,%s,%s", AlarmID, GetAlarmTime(AlarmID)+":00", upload_alarm_day, (GetAlarmEnable(AlarmID)) ? ("1") : ("0") );
        } else {
            data = String.format("%d,%s,1,%s,%s", AlarmID, GetAlarmTime(AlarmID)+":00", upload_alarm_day, (GetAlarmEnable(AlarmID)) ? ("1") : ("0") );
        }
        return data;
    }

    /**
     * 將資料封包存回至Android APP
     *
     * @param   DataPack       資料封包字串
     *
     * @return                 無回傳值
     */
    public static void SaveAlarmDataPacket (String DataPack) {

        //-- 取出星期設定位置
        int start = DataPack.indexOf("{", 0);
        // Reverses GetAlarmDataPacket. The day list holds colons but no commas, so it is cut out
        // before splitting. "2,07:30:00,1,{1:5},1" leaves "2,07:30:00,1,,1", whose field 1 is the
        // time and field 4 the switch.
        int end = DataPack.lastIndexOf("}", DataPack.length());

        //-- 轉換存檔用的字串
        String alarm_day_token = DataPack.substring(start, end + 1);
        String[] alarm_data = DataPack.replace(alarm_day_token, "").split(",");

        //-- 去除通信用的秒數
        int alarm_ID = Integer.valueOf(alarm_data[0]);
        // Drops the trailing ":00" seconds, so the stored time is "HH:MM" again.
        SaveAlarmTime(alarm_ID, alarm_data[1].substring(0, alarm_data[1].length() - 3));

        //-- 去除通信用的分隔符號
        alarm_day_token = alarm_day_token.replace("{", "").replace("}", "");
        String[] alarm_day = alarm_day_token.split(":");

        //-- 轉換存檔用的星期字串
        String tmp_alarm_day = "0000000";
        // Rebuilds the seven-character mask in one pass over the weekdays, taking the next listed
        // index whenever d reaches it; the indices must be ascending, as GetAlarmDataPacket writes
        // them. Example "1:5": at d 1 a '1' is written and current_Day becomes 5, then d 5 writes
        // the second '1', giving "0100010".
        if ( !alarm_day_token.isEmpty() ) {
            tmp_alarm_day = "";
            int current_Day = Integer.valueOf(alarm_day[0]);
            for ( int i = 0; i < alarm_day.length; i++) {
                for ( int d = 0; d < 7; d++ ) {
                    if ( d == current_Day ) {
                        tmp_alarm_day += "1";
                        if ( ++i < alarm_day.length ) {
                            current_Day = Integer.valueOf(alarm_day[i]);
                        }
                    } else {
                        tmp_alarm_day += "0";
                    }
                }
            }
        }
        SaveAlarmDay (alarm_ID, tmp_alarm_day);

        //-- 計算開關狀態
        if ( alarm_data[4].contains("1") ) {
            SaveAlarmEnable(alarm_ID, true);
        } else {
            SaveAlarmEnable(alarm_ID, false);
        }
    }

    /**
     * 儲存警示日設定值
     *
     * @param   AlarmID        警示編號
     *          daySetting     警示日設定字串
     *
     * @return                 無回傳值
     */
    public static void SaveAlarmDay (int AlarmID, String daySetting) {

        //-- SharedPreferences
        SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);

        //-- Update day settings.
        sp.edit().putString(String.format("#ALARM_DAY_%d", AlarmID), daySetting.toUpperCase(Locale.ENGLISH)).commit();
    }

    /**
     * 儲存警示項目開關設定值
     *
     * @param   AlarmID        警示編號
     *          enable         警示開關狀態
     *
     * @return                 無回傳值
     */
    public static void SaveAlarmEnable (int AlarmID, boolean enable) {

        //-- SharedPreferences
        SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);

        //-- Update switch settings.
        sp.edit().putBoolean(String.format("#ALARM_SWITCH_%d", AlarmID), enable).commit();
    }

    /**
     * 儲存警示計時重啟設定時間
     *
     * @param   AlarmID        警示編號
     *          strTime        警示時間字串
     *
     * @return                 無回傳值
     */
    public static void SaveAlarmTime (int AlarmID, String strTime) {

        //-- SharedPreferences
        SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);

        //-- Update alarm time settings.
        sp.edit().putString(String.format("#ALARM_TIME_%d", AlarmID), strTime.toUpperCase(Locale.ENGLISH)).commit();
    }

    /**
     * 設定鬧鈴計時
     *
     * @param   AlarmID        警示編號
     *          SwitchON       警示開關狀態
     *
     * @return                 無回傳值
     */
    public static void SetAlarm (int AlarmID, boolean SwitchON) {

        Calendar calendar_inst = Calendar.getInstance();

        String[] time_key = GetAlarmOffsetKey(AlarmID).split("/");
        // Converts the "hours/minutes" key to milliseconds. Example: "47/0" gives 2820 × 60 × 1000
        // = 169,200,000 ms.
        long offset_millis = (Integer.valueOf(time_key[0]) * MINUTE_OF_HOUR + Integer.valueOf(time_key[1])) * SECOND_OF_MINUTE * MILLI_SECOND;
        calendar_inst.setTimeInMillis(calendar_inst.getTimeInMillis() + offset_millis);
        // Zeroing the seconds makes the alarm fire within the first second of the target minute,
        // not at the current second.
        calendar_inst.set(Calendar.SECOND, 0);

        Log.i(LOG_TAG, "Alarm time : " + String.format("%1$tY/%1$tm/%1$td  %1$Tp %1$tI:%1$tM", calendar_inst));

        // The intent is built the same way for arming and cancelling, so cancel matches the
        // broadcast set earlier for this ID.
        Intent awake_intent = new Intent(BP01System.GetInstance(), AlarmTask.class);
        awake_intent.setAction(ACTION_EVENT_AWAKE);
        // The alarm ID is the request code, so each slot keeps its own pending alarm.
        PendingIntent awake_pending_intent = PendingIntent.getBroadcast(BP01System.GetInstance(), AlarmID, awake_intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarm_mgr = (AlarmManager) (BP01System.GetInstance().getSystemService(Context.ALARM_SERVICE));
        if ( !SwitchON ) {
            alarm_mgr.cancel(awake_pending_intent);
            return;
        }
        // RTC_WAKEUP uses wall-clock time and wakes the device. The alarm fires only once, so it
        // must be re-armed afterwards, which AlarmMessage does.
        alarm_mgr.set(AlarmManager.RTC_WAKEUP, calendar_inst.getTimeInMillis(), awake_pending_intent);
    }
}
