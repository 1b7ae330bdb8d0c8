/*
 * Manages four alarm slots on one screen with two panels: a display panel listing each slot's
 * time, days and on/off switch, and a picker panel with a TimePicker and seven day buttons.
 * Touching a slot row records its index in mAlarmID and opens the picker, filled from AlarmAPI.
 * Save writes the day string, the enable flag and the time in mStrTimeData back through AlarmAPI,
 * schedules the alarm and returns to the display. Cancel returns without saving. Tapping a switch
 * flips it and stores and schedules the new state at once. Views are looked up through the host
 * activity, so InitLayout must run in onStart before ShowDisplay runs in onResume; both are
 * skipped once the fragment has been paused.
 */
package torvinor.apk.ToolBar;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import torvinor.apk.R;

/**
 * Registered as both click and touch listener: clicks handle the switches, day buttons and
 * Save/Cancel, while touches on the slot rows open the editor.
 */
public class Alarm extends Fragment implements View.OnClickListener, View.OnTouchListener
{
    public static final String NAME = Alarm.class.getName();
    private final String LOG_TAG = "[Alarm]";
    /**
     * Index (0 to 3) of the slot currently open in the picker; it stays -1 until a slot row is
     * touched. Save writes to this slot.
     */
    private int mAlarmID = -1;
    /**
     * Set by the first onPause and never cleared, so onStart and onResume rebuild the layout and
     * refresh the display only on the fragment's first start.
     */
    private boolean mbPause = false;
    /**
     * Time being edited, as "HH:MM" text. It is seeded from the stored time when the picker opens
     * and saved as it stands on Save.
     */
    private String mStrTimeData = null;

    private ImageButton mibAlarm_Back = null;
    private ImageButton mibAlarm_Add = null;
    private TimePicker mTimePicker = null;
    private AlarmAdapter mClockAdapter = null;
    /**
     * Rows for mClockAdapter, one map per slot, filled by GetListData.
     */
    private List<HashMap<String, Object>> mClockDataList = null;
    private RelativeLayout mrlDisplay = null;
    private RelativeLayout mrlPicker = null;

    /**
     * Maps either a slot's switch button or its row to the slot index: ibAlarm3_Switch or
     * rlDisplay_Alarm3 both give 2. Any other view id gives -1, which onTouch uses to ignore
     * touches.
     */
    private int GetAlarmID(int ResID)
    {
        int id_val = -1;

        if (ResID == R.id.ibAlarm1_Switch || ResID == R.id.rlDisplay_Alarm1) {
            id_val = 0;
        } else if (ResID == R.id.ibAlarm2_Switch || ResID == R.id.rlDisplay_Alarm2) {
            id_val = 1;
        } else if (ResID == R.id.ibAlarm3_Switch || ResID == R.id.rlDisplay_Alarm3) {
            id_val = 2;
        } else if (ResID == R.id.ibAlarm4_Switch || ResID == R.id.rlDisplay_Alarm4) {
            id_val = 3;
        }

        return id_val;
    }

    /**
     * Appends one map per slot to mClockDataList, holding the slot's time text, day text and the
     * drawable id for its switch (on or off per the stored enable flag), then tells the adapter to
     * redraw. The list is not cleared first, so each call adds four more entries.
     */
    private void GetListData()
    {
        HashMap<String, Object> dataMap = null;

        for (int i = 0; i < AlarmAPI.LIST_TOTAL_COUNT; i++) {
            dataMap = new HashMap<>();
            dataMap.put("item_Time", AlarmAPI.GetAlarmTimeData(i));
            dataMap.put("item_Day", AlarmAPI.GetAlarmDayData(i));

            int res_id = R.drawable.bp_turn_off;
            if (AlarmAPI.GetAlarmEnable(i)) {
                res_id = R.drawable.bp_turn_on;
            }

            dataMap.put("item_Switch", res_id);

            mClockDataList.add(dataMap);
        }

        mClockAdapter.notifyDataSetChanged();
    }

    /**
     * Styles the seven day buttons with pressed, selected and default backgrounds and
     * selected-dependent text color, and makes this fragment their click listener. The loop steps
     * resource ids from btnDay01 to btnDay07 by one, so it assumes those ids are consecutive and
     * ascending; day is the zero-based button position.
     */
    private void InitButtonDayX()
    {
        int index, day;

        for (index = R.id.btnDay01, day = 0;
             index <= R.id.btnDay07; ++index, ++day) {

            Button btnDayX;
            StateListDrawable states = new StateListDrawable();

            // The first and last buttons use the left and right end drawables; the five middle
            // buttons share the plain ones.
            if (index == R.id.btnDay01) {

                day = 0;

                // This branch uses the themed getDrawable overload from API 22 up; below that, the
                // unthemed overload is used.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    // StateListDrawable matches states in the order added, so pressed must come
                    // before selected, and the empty state set goes last as the fallback.
                    states.addState(new int[]{android.R.attr.state_pressed},
                            getResources().getDrawable(android.R.color.black, getActivity().getTheme()));
                    states.addState(new int[]{android.R.attr.state_selected},
                            getResources().getDrawable(R.drawable.bp_date_g_l, getActivity().getTheme()));
                    states.addState(new int[]{},
                            getResources().getDrawable(R.drawable.bp_date_l, getActivity().getTheme()));
                } else {
                    states.addState(new int[]{android.R.attr.state_pressed},
                            getResources().getDrawable(android.R.color.black));
                    states.addState(new int[]{android.R.attr.state_selected},
                            getResources().getDrawable(R.drawable.bp_date_g_l));
                    states.addState(new int[]{},
                            getResources().getDrawable(R.drawable.bp_date_l));
                }

            } else if (index == R.id.btnDay07) {

                day = 6;

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    states.addState(new int[]{android.R.attr.state_pressed},
                            getResources().getDrawable(android.R.color.black, getActivity().getTheme()));
                    states.addState(new int[]{android.R.attr.state_selected},
                            getResources().getDrawable(R.drawable.bp_date_g_r, getActivity().getTheme()));
                    states.addState(new int[]{},
                            getResources().getDrawable(R.drawable.bp_date_r, getActivity().getTheme()));
                } else {
                    states.addState(new int[]{android.R.attr.state_pressed},
                            getResources().getDrawable(android.R.color.black));
                    states.addState(new int[]{android.R.attr.state_selected},
                            getResources().getDrawable(R.drawable.bp_date_g_r));
                    states.addState(new int[]{},
                            getResources().getDrawable(R.drawable.bp_date_r));
                }

            } else {

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    states.addState(new int[]{android.R.attr.state_pressed },
                            getResources().getDrawable(android.R.color.black, getActivity().getTheme()));
                    states.addState(new int[]{android.R.attr.state_selected },
                            getResources().getDrawable(R.drawable.bp_date_g, getActivity().getTheme()));
                    states.addState(new int[]{},
                            getResources().getDrawable(R.drawable.bp_date_empty, getActivity().getTheme()));
                } else {
                    states.addState(new int[]{android.R.attr.state_pressed},
                            getResources().getDrawable(android.R.color.black));
                    states.addState(new int[]{android.R.attr.state_selected},
                            getResources().getDrawable(R.drawable.bp_date_g));
                    states.addState(new int[]{},
                            getResources().getDrawable(R.drawable.bp_date_empty));
                }

            } // if (index == R.id.btnDay01)

            ColorStateList color_states;

            // Selected buttons draw white text and all others black. The themed getColor overload
            // needs API 23, which is what this check selects.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                color_states = new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_selected},
                                new int[]{}
                        },
                        new int[]{
                                getResources().getColor(android.R.color.white, getActivity().getTheme()),
                                getResources().getColor(android.R.color.black, getActivity().getTheme())
                        }
                );
            } else {
                color_states = new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_selected},
                                new int[]{}
                        },
                        new int[]{
                                getResources().getColor(android.R.color.white),
                                getResources().getColor(android.R.color.black)
                        }
                );
            }

            // The button is found through the host activity, so the fragment's layout must already
            // be attached when this runs, as it is by onStart.
            btnDayX = (Button) getActivity().findViewById(index);
            btnDayX.setBackground(states);
            btnDayX.setTextColor(color_states);
            btnDayX.setOnClickListener(this);
            // Shows the position number 0 to 6 until ShowDateTimePicker replaces it with a weekday
            // name when a slot is opened.
            btnDayX.setText(String.format("%d", day));

        } // End of for
    }

    /**
     * Wires the listeners. Switches, day buttons, Save and Cancel get clicks, and slot rows get
     * touches so that tapping a row opens the picker. It also sets the picker panel's fixed texts.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void InitLayout()
    {
        String suggestion_message = "";

        mrlDisplay = (RelativeLayout) getActivity().findViewById(R.id.rlAlarm_Display);
        mrlPicker = (RelativeLayout) getActivity().findViewById(R.id.rlAlarm_Picker);
        mibAlarm_Back = (ImageButton) getActivity().findViewById(R.id.ibAlarm_Back);
        mibAlarm_Back.setOnClickListener(this);

        getActivity().findViewById(R.id.ibAlarm1_Switch).setOnClickListener(this);
        getActivity().findViewById(R.id.ibAlarm2_Switch).setOnClickListener(this);
        getActivity().findViewById(R.id.ibAlarm3_Switch).setOnClickListener(this);
        getActivity().findViewById(R.id.ibAlarm4_Switch).setOnClickListener(this);
        getActivity().findViewById(R.id.rlDisplay_Alarm1).setOnTouchListener(this);
        getActivity().findViewById(R.id.rlDisplay_Alarm2).setOnTouchListener(this);
        getActivity().findViewById(R.id.rlDisplay_Alarm3).setOnTouchListener(this);
        getActivity().findViewById(R.id.rlDisplay_Alarm4).setOnTouchListener(this);
        getActivity().findViewById(R.id.btnAlarm_Cancel).setOnClickListener(this);
        getActivity().findViewById(R.id.btnAlarm_Save).setOnClickListener(this);

        // 設定日期選項頁面
        ((TextView) getActivity().findViewById(R.id.tvAlarm_Prompt01)).setText(getString(R.string.Clock_Alarm));
        // The suggestion heading and its description are joined on two lines in one TextView.
        suggestion_message = String.format("%s\n%s", getString(R.string.Clock_Suggestion), getString(R.string.Clock_Suggestion_desc1));
        ((TextView) getActivity().findViewById(R.id.tvAlarm_Suggestion)).setText(suggestion_message);
        ((TextView) getActivity().findViewById(R.id.tvAlarm_Prompt02)).setText(getString(R.string.Clock_Repeat));
        mTimePicker = (TimePicker) getActivity().findViewById(R.id.tpAlarm_TimePicker);
        // ShowDateTimePicker sets mStrTimeData to the slot's stored time; this keeps it up to date
        // when the user moves the picker.
        mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // TimeFix pads each part to two digits, so 9:05 becomes "09:05", the same HH:MM
                // form that ShowDateTimePicker splits.
                mStrTimeData = TimeFix(hourOfDay) + ":" + TimeFix(minute);
            }
        });

        InitButtonDayX();
    }

    private void InitResource()
    {
    }

    /**
     * Dispatches on the clicked view's id. Back returns straight after popBackStack, so nothing
     * else runs for it.
     */
    @Override
    public void onClick(View v)
    {
        int alarm_id = -1;

        switch (v.getId()) {
            case R.id.ibAlarm_Back:
                getFragmentManager().popBackStack();
                return;

            case R.id.ibAlarm_Add:
                Toast.makeText(getActivity(), "ibAlarm_Add", Toast.LENGTH_SHORT).show();
                break;

            case R.id.ibAlarm1_Switch:
            case R.id.ibAlarm2_Switch:
            case R.id.ibAlarm3_Switch:
            case R.id.ibAlarm4_Switch:
                // Toggles the switch. The confirmation toast appears only when a slot is turned
                // on. The new selected state is then stored and passed to SetAlarm: tapping
                // ibAlarm2_Switch while it is off shows the toast and calls SaveAlarmEnable(1,
                // true) and SetAlarm(1, true).
                ImageButton ibAlarmSwitch = (ImageButton) getActivity().findViewById(v.getId());

                if (ibAlarmSwitch.isSelected()) {
                    ibAlarmSwitch.setSelected(false);
                } else {
                    ShowSwitchONMessage(GetAlarmID(v.getId()));
                    ibAlarmSwitch.setSelected(true);
                }

                alarm_id = GetAlarmID(v.getId());
                // 儲存設定
                AlarmAPI.SaveAlarmEnable(alarm_id, ibAlarmSwitch.isSelected());
                // 設定鬧鐘
                AlarmAPI.SetAlarm(alarm_id, ibAlarmSwitch.isSelected());
                break;

            case R.id.btnDay01:
            case R.id.btnDay02:
            case R.id.btnDay03:
            case R.id.btnDay04:
            case R.id.btnDay05:
            case R.id.btnDay06:
            case R.id.btnDay07:
                Button btnDayX = (Button) getActivity().findViewById(v.getId());

                // Day buttons only toggle their selected state here; SetAlarmData reads the choice
                // back from the buttons on Save.
                if (btnDayX.isSelected()) {
                    btnDayX.setSelected(false);
                } else {
                    btnDayX.setSelected(true);
                }
                break;

            // Cancel saves nothing; ShowDisplay redraws the rows from the stored values, so picker
            // edits are dropped.
            case R.id.btnAlarm_Cancel:
                ShowDisplay();
                break;

            case R.id.btnAlarm_Save:
                // Saving before ShowDisplay lets the display panel re-read the new time, days and
                // switch state from AlarmAPI before the confirmation toast.
                SetAlarmData(mAlarmID);
                ShowDisplay();
                ShowSwitchONMessage(mAlarmID);
                break;

            default:
                Log.d(LOG_TAG, "un-Implement");
                break;

        } // End of switch
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflated with attachToRoot false, because the fragment framework attaches the returned
        // view itself.
        return inflater.inflate(R.layout.toolbar_alarm2, container, false);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mbPause = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // onResume follows onStart, so on the first start the display is filled after InitLayout
        // has looked up the panels it uses.
        if (!mbPause) {
            ShowDisplay();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (!mbPause) {
            InitResource();
            InitLayout();
        }
    }

    /**
     * Builds a seven-character day string from the day buttons in order, '1' for selected and '0'
     * otherwise; with only the first and last buttons selected it gives "1000001". It then saves
     * the days, marks the slot enabled, saves mStrTimeData as its time and schedules the alarm.
     */
    private void SetAlarmData(int alarmID)
    {
        // 存入星期
        String daySetting = "";
        for (int index = R.id.btnDay01; index <= R.id.btnDay07; ++index)
        {
            Button btnDayX = (Button) getActivity().findViewById(index);
            if (btnDayX.isSelected()) daySetting += "1";
            else daySetting += "0";
        }

        AlarmAPI.SaveAlarmDay(alarmID, daySetting);
        // 儲存設定
        AlarmAPI.SaveAlarmEnable(mAlarmID, true);
        // 儲存時間
        AlarmAPI.SaveAlarmTime(mAlarmID, mStrTimeData);
        // 設定鬧鐘
        AlarmAPI.SetAlarm(alarmID, true);
    }

    /**
     * Switches to the picker panel for one slot and loads its stored time and day string into the
     * controls. The back button is made invisible rather than gone, so it keeps its space in the
     * layout.
     */
    private void ShowDateTimePicker(int alarmID)
    {
        mrlDisplay.setVisibility(View.GONE);
        mrlPicker.setVisibility(View.VISIBLE);
        mibAlarm_Back.setVisibility(View.INVISIBLE);

        // 設定時間
        mStrTimeData = AlarmAPI.GetAlarmTime(alarmID);
        // The stored time is split on ':': "07:30" sets hour 7 and minute 30. A value without ':'
        // or with non-digit parts makes the split or parse throw. setHour and setMinute are used
        // from API 23; older versions use setCurrentHour and setCurrentMinute.
        String [] time = AlarmAPI.GetAlarmTime(alarmID).split(":");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            mTimePicker.setHour(Integer.parseInt(time[0]));
            mTimePicker.setMinute(Integer.parseInt(time[1]));
        } else {
            mTimePicker.setCurrentHour(Integer.parseInt(time[0]));
            mTimePicker.setCurrentMinute(Integer.parseInt(time[1]));
        }

        // 設定日
        Calendar calendar_inst = Calendar.getInstance();
        int index, position, day;
        String display_name = "";
        String daySetting = AlarmAPI.GetAlarmDay(alarmID);

        // Walks the day string and the day buttons together. The loop length comes from the
        // string, so only a seven-character string covers all buttons. Position p maps to
        // DAY_OF_WEEK p+1; because Calendar numbers Sunday as 1, the first button shows Sunday and
        // the seventh Saturday.
        for (index = R.id.btnDay01, position = 0;
             position < daySetting.length(); ++index, ++position)
        {
            Button btnDayX = (Button) getActivity().findViewById(index);

            day = position + 1;
            calendar_inst.set(Calendar.DAY_OF_WEEK, day);
            display_name = calendar_inst.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());

            // Chinese short names are cut to their last character: a two-character name keeps its
            // second and a three-character name its third. English names are upper-cased, so "Mon"
            // becomes "MON". Other languages keep the short name unchanged.
            if (Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.CHINESE.getLanguage())) {
                if (display_name.length() == 2) {         // 星期X
                    display_name = display_name.substring(1, 2);
                } else if (display_name.length() == 3) {  // 週X & 周X
                    display_name = display_name.substring(2, 3);
                }
            } else if (Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.ENGLISH.getLanguage())) {
                display_name = display_name.toUpperCase(Locale.US);
            }

            btnDayX.setText(display_name);

            // A '1' at this position selects the button; any other character clears it.
            if (daySetting.substring(position, position+1).contains("1")) {
                btnDayX.setSelected(true);
            } else {
                btnDayX.setSelected(false);
            }
        }
    }

    /**
     * Returns to the display panel and refreshes the time, day text and switch state of all four
     * slot rows from AlarmAPI, so the rows show whatever was last saved.
     */
    private void ShowDisplay()
    {
        // 隱藏日期選項頁面
        mrlPicker.setVisibility(View.GONE);
        mrlDisplay.setVisibility(View.VISIBLE);
        mibAlarm_Back.setVisibility(View.VISIBLE);
        // Set time & day
        ((TextView) getActivity().findViewById(R.id.tvAlarm1_Time)).setText(AlarmAPI.GetAlarmTimeData(0));
        ((TextView) getActivity().findViewById(R.id.tvAlarm1_Day)).setText(AlarmAPI.GetAlarmDayData(0));
        ((TextView) getActivity().findViewById(R.id.tvAlarm2_Time)).setText(AlarmAPI.GetAlarmTimeData(1));
        ((TextView) getActivity().findViewById(R.id.tvAlarm2_Day)).setText(AlarmAPI.GetAlarmDayData(1));
        ((TextView) getActivity().findViewById(R.id.tvAlarm3_Time)).setText(AlarmAPI.GetAlarmTimeData(2));
        ((TextView) getActivity().findViewById(R.id.tvAlarm3_Day)).setText(AlarmAPI.GetAlarmDayData(2));
        ((TextView) getActivity().findViewById(R.id.tvAlarm4_Time)).setText(AlarmAPI.GetAlarmTimeData(3));
        ((TextView) getActivity().findViewById(R.id.tvAlarm4_Day)).setText(AlarmAPI.GetAlarmDayData(3));
        // Set alarm switch
        getActivity().findViewById(R.id.ibAlarm1_Switch).setSelected(AlarmAPI.GetAlarmEnable(0));
        getActivity().findViewById(R.id.ibAlarm2_Switch).setSelected(AlarmAPI.GetAlarmEnable(1));
        getActivity().findViewById(R.id.ibAlarm3_Switch).setSelected(AlarmAPI.GetAlarmEnable(2));
        getActivity().findViewById(R.id.ibAlarm4_Switch).setSelected(AlarmAPI.GetAlarmEnable(3));
    }

    /**
     * Splits the slot's offset key on '/' and passes its first two parts to the Toast_Clock_alarm
     * string: a key "a/b" yields the arguments "a" and "b". A key with fewer than two parts makes
     * the array index fail.
     */
    private void ShowSwitchONMessage(int AlarmID)
    {
        String [] time_key = AlarmAPI.GetAlarmOffsetKey(AlarmID).split("/");

        Toast.makeText(getActivity(), getString(R.string.Toast_Clock_alarm, time_key[0], time_key[1]),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Zero-pads to two digits: 7 becomes "07" and 12 stays "12".
     */
    private String TimeFix(int timeVal)
    {
        return (timeVal >= 10) ? String.valueOf(timeVal) : "0" + String.valueOf(timeVal);
    }

    /**
     * Opens the picker only on ACTION_UP, so once per tap, and only for the four slot rows.
     * Returning false leaves the event unconsumed, so the view's other touch handling still runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mAlarmID = GetAlarmID(v.getId());
            if (mAlarmID > -1) ShowDateTimePicker(mAlarmID);
        }

        return false;
    }

}
