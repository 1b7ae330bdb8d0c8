/*
 * Helpers for decoding little-endian byte fields, reading the share flag and user names from the
 * app's private preferences through BP01System, and checking whether a device timestamp falls on
 * the current day. IsTodayTime relies on Byte2Long for its decoding.
 */
package torvinor.apk.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

import torvinor.apk.BP01System;
import torvinor.apk.MainActivity;
import torvinor.apk.R;

public class BPUtil {

    /**
     * Reads one or two bytes as an unsigned little-endian value and ignores any bytes after the
     * second; {0x34, 0x12} gives 0x1234 = 4660. An empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public int Byte2Int(byte[] byteData) {
        int nResult = (byteData[0] & 0xff);

        if (byteData.length > 1)
            nResult += ((byteData[1] & 0xff) << 8);

        return nResult;
    }

    /**
     * Reads up to four bytes as little-endian, low byte first. The shift is done in int before the
     * widening to long, so a top byte of 0x80 or more comes out negative.
     */
    public long Byte2Long(byte[] byteData) {
        long nResult = (byteData[0] & 0xff);

        if (byteData.length > 3) {
            nResult += ((byteData[3] & 0xff) << 24);
            nResult += ((byteData[2] & 0xff) << 16);
            nResult += ((byteData[1] & 0xff) << 8);
        } else if (byteData.length > 2) {
            nResult += ((byteData[2] & 0xff) << 16);
            nResult += ((byteData[1] & 0xff) << 8);
        } else if (byteData.length > 1) {
            nResult += ((byteData[1] & 0xff) << 8);
        }

        return nResult;
    }

    public boolean IsShare2WeChat() {
        SharedPreferences Setting = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);

        // Sharing is on unless the preference has been stored as false.
        return Setting.getBoolean("SP_KEY_AUTO_SHARE_TO_WECHAT", true);
    }

    /**
     * Returns the stored name for users 1 to 4, or the localized default label when no name is
     * stored; any other ID gives an empty string.
     */
    public String GetUserName(int UserID) {
        String UserName = "";
        SharedPreferences Setting = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);

        if (UserID == 1) {
            UserName = Setting.getString("USER1_NAME", "");
            if (UserName.isEmpty())
                UserName = String.format("%s", BP01System.GetInstance().getString(R.string.Dialog_User1));
        } else if (UserID == 2) {
            UserName = Setting.getString("USER2_NAME", "");
            if (UserName.isEmpty())
                UserName = String.format("%s", BP01System.GetInstance().getString(R.string.Dialog_User2));
        } else if (UserID == 3) {
            UserName = Setting.getString("USER3_NAME", "");
            if (UserName.isEmpty())
                UserName = String.format("%s", BP01System.GetInstance().getString(R.string.Dialog_User3));
        } else if (UserID == 4) {
            UserName = Setting.getString("USER4_NAME", "");
            if (UserName.isEmpty())
                UserName = String.format("%s", BP01System.GetInstance().getString(R.string.Dialog_User4));
        }

        return UserName;
    }

    public boolean IsTodayTime(byte[] TimeData) {
        boolean bToday = false;
        Calendar cldCurrent = Calendar.getInstance();

        // Moves the calendar to 00:00:00 of today in local time by setting AM_PM together with
        // HOUR 0; dividing by 1000 then truncates the result to whole seconds.
        cldCurrent.set(Calendar.AM_PM, Calendar.AM);
        cldCurrent.set(Calendar.HOUR, 0);
        cldCurrent.set(Calendar.MINUTE, 0);
        cldCurrent.set(Calendar.SECOND, 0);
        long StartTimeOfDay = cldCurrent.getTimeInMillis() / 1000;
        // HOUR is 0-11, so 11 PM is the last hour of the day
        cldCurrent.set(Calendar.AM_PM, Calendar.PM);
        cldCurrent.set(Calendar.HOUR, 11);
        cldCurrent.set(Calendar.MINUTE, 59);
        cldCurrent.set(Calendar.SECOND, 59);
        long EndTimeOfDay = cldCurrent.getTimeInMillis() / 1000;
        // The decoded value is added to MainActivity.BASE_TIME and compared with the bounds in
        // seconds; for example, bytes {0x3C, 0, 0, 0} decode to 60.
        long TimeValue = Byte2Long(TimeData) + MainActivity.BASE_TIME;

        // Both bounds are inclusive, so 23:59:59 still counts as today.
        if (StartTimeOfDay <= TimeValue && TimeValue <= EndTimeOfDay) {
            bToday = true;
        }

        return bToday;
    }
}
