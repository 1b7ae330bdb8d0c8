package torvinor.apk;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import torvinor.apk.Data.DataCenter;
import torvinor.apk.Data.Table_AVE1100;
import torvinor.apk.Menu.Units;

/**
 * Month page of the main screen, shown in rlNormal_DisplayCalendar: the month's title and that
 * month's records of one user, one row each through CalendarAdapter. BP01Main chooses the user and
 * month with UpdateDate and with its local broadcasts MSG_DATE_SELECTED and MSG_USER_CHANGED.
 */
public class CalendarView extends Fragment {
    /**
     * Used as the fragment's tag in the fragment manager, so it has to stay unique and unchanged.
     */
    public static final String NAME = CalendarView.class.getName();
    // Row fields in CalendarAdapter's order: "SYS/DIA UNIT", time, "title:pulse", "title:AVI",
    // "title:API".
    private final String[] mFrom = {"item_bp", "item_time", "item_pulse", "item_avi", "item_api"};
    private final int[] mTo = {R.id.tvCalendarData_BP, R.id.tvCalendarData_Time, R.id.tvCalendarData_Pulse,
            R.id.tvCalendarData_AVI, R.id.tvCalendarData_API};
    /**
     * mMonth is a Calendar month, 0 to 11. The constructor starts on user 0 and the current month.
     */
    private int mUserID, mYear, mMonth;
    private DataCenter mDCInst;
    private BroadcastReceiver mMessageReceiver;

    public CalendarView() {
        Calendar calendar_inst = Calendar.getInstance();
        mUserID = 0;
        mYear = calendar_inst.get(Calendar.YEAR);
        mMonth = calendar_inst.get(Calendar.MONTH);
        mDCInst = null;

        // Extras that are missing keep the current values. A missing year or month comes in as -1,
        // which UpdateDate ignores. UpdateView runs for both actions but does nothing until the
        // view exists.
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BP01Main.MSG_DATE_SELECTED.equals(intent.getAction())) {
                    UpdateDate(intent.getIntExtra(BP01Main.BUNDLE_KEY_USER_ID, mUserID),
                            intent.getIntExtra(BP01Main.BUNDLE_KEY_YEAR, -1),
                            intent.getIntExtra(BP01Main.BUNDLE_KEY_MONTH_OF_YEAR, -1));
                } else if (BP01Main.MSG_USER_CHANGED.equals(intent.getAction())) {
                    // A user change keeps the shown month.
                    mUserID = intent.getIntExtra(BP01Main.BUNDLE_KEY_USER_ID, mUserID);
                }
                UpdateView();
            }
        };
        // Registered here rather than in onCreate: BP01Main sends its first MSG_DATE_SELECTED right
        // after committing the add of a new CalendarView, before the fragment is attached.
        IntentFilter message_filter = new IntentFilter(BP01Main.MSG_DATE_SELECTED);
        message_filter.addAction(BP01Main.MSG_USER_CHANGED);
        // BP01System.GetInstance() serves as the context here because getActivity() is still null
        // in the constructor.
        LocalBroadcastManager.getInstance(BP01System.GetInstance()).registerReceiver(mMessageReceiver, message_filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.calendar_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UpdateView();
    }

    @Override
    public void onDestroy() {
        // This pairs with the registration in the constructor. Until onDestroy the receiver keeps
        // getting broadcasts even while the view is gone.
        LocalBroadcastManager.getInstance(BP01System.GetInstance()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Only stores the values, since it may come before the fragment is added. month is 0 to 11;
     * a negative year or month (no date picked yet) keeps the month shown.
     */
    public void UpdateDate(int userID, int year, int month) {
        mUserID = userID;
        if (year >= 0 && month >= 0) {
            mYear = year;
            mMonth = month;
        }
    }

    /**
     * Shows the stored user's records of the stored month. Before the view exists it does nothing;
     * onViewCreated shows them then.
     */
    public void UpdateView() {
        View view = getView();
        if (view == null) {
            return;
        }

        // Opened here, once the fragment is attached, and then kept for the fragment's life.
        if (mDCInst == null) {
            mDCInst = new DataCenter(getActivity(), BP01System.class.getSimpleName(), null, BP01System.DATA_BASE_VERSION);
            mDCInst.Init(new Table_AVE1100());
        }

        // The month as DATE_TIME values, seconds from BASE_TIME: [start_time, end_time)
        Calendar calendar_inst = Calendar.getInstance();
        // clear() drops the current milliseconds, so start_time falls exactly on midnight of the
        // 1st. For example, set(2025, 9, 1) gives October 1, 00:00 local time. add(MONTH, 1) then
        // gives November 1, which is excluded. December rolls over to January of the next year.
        calendar_inst.clear();
        calendar_inst.set(mYear, mMonth, 1, 0, 0, 0);
        ((TextView) view.findViewById(R.id.tvCalendar_Title)).setText(getString(R.string.Calendar_Month_Title, calendar_inst));
        // Integer division cuts the milliseconds down to seconds. BASE_TIME is in seconds as well.
        long start_time = calendar_inst.getTimeInMillis() / 1000 - MainActivity.BASE_TIME;
        calendar_inst.add(Calendar.MONTH, 1);
        long end_time = calendar_inst.getTimeInMillis() / 1000 - MainActivity.BASE_TIME;

        // Unit 1 means kPa. Any other value shows mmHg.
        boolean bKPa = (Units.getPressureUnit() == 1);
        String strUnit = getString(bKPa ? R.string.Btn_select_Kpa : R.string.Btn_select_mmHg);
        List<Map<String, Object>> data_list = new ArrayList<Map<String, Object>>();

        // Rows come in DATE_TIME order
        Cursor data_sets = mDCInst.GetDataSets(mUserID, -1, -1L);
        while (data_sets.moveToNext()) {
            long time = data_sets.getLong(data_sets.getColumnIndex("DATE_TIME"));
            if (time < start_time || time >= end_time) {
                continue;
            }
            long sys = data_sets.getLong(data_sets.getColumnIndex("SYS"));
            long dia = data_sets.getLong(data_sets.getColumnIndex("DIA"));
            long pulse = data_sets.getLong(data_sets.getColumnIndex("PULSE"));
            // AVI and API are stored at ten times the shown value
            long avi = data_sets.getLong(data_sets.getColumnIndex("AVI"));
            long api = data_sets.getLong(data_sets.getColumnIndex("API"));

            Map<String, Object> item = new HashMap<String, Object>();
            if (bKPa) {
                // mmHg -> kPa
                item.put(mFrom[0], String.format(Locale.US, "%.1f/%.1f %s", sys * 0.13332236f, dia * 0.13332236f, strUnit));
            } else {
                item.put(mFrom[0], String.format(Locale.US, "%d/%d %s", sys, dia, strUnit));
            }
            // From here on calendar_inst holds the record's time, no longer the month start.
            calendar_inst.setTimeInMillis((MainActivity.BASE_TIME + time) * 1000L);
            // Gives, for example, "10/05 08:00" for October 5 at 8 am.
            item.put(mFrom[1], String.format(Locale.US, "%1$tm/%1$td %1$tH:%1$tM", calendar_inst));
            item.put(mFrom[2], getString(R.string.Calendar_Pulse) + ":" + pulse);
            // Math.round on float rounds halves up: stored 185 shows 19, and 300 shows 30.
            item.put(mFrom[3], getString(R.string.Calendar_AVI) + ":" + Math.round(avi / 10.0f));
            item.put(mFrom[4], getString(R.string.Calendar_API) + ":" + Math.round(api / 10.0f));
            data_list.add(item);
        }
        data_sets.close();

        // mFrom[i] fills the view mTo[i], so the two arrays must keep the same order and length.
        CalendarAdapter calendar_adapter = new CalendarAdapter(getActivity(), data_list, R.layout.list_style_calendar_data, mFrom, mTo);
        calendar_adapter.SetUsrId(mUserID);
        ((ListView) view.findViewById(R.id.lvCalendar_List)).setAdapter(calendar_adapter);
    } // end of UpdateView

    /**
     * Shows the rows again in the pressure unit now chosen.
     */
    public void RefreshUnit() {
        UpdateView();
    } // end of RefreshUnit
}
