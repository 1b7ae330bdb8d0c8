/*
 * Extends SimpleAdapter so that each alarm row also gets a working on/off button. The row position
 * serves as the AlarmAPI slot ID, and the button's selected state shows the stored switch. A tap
 * flips the stored switch, the button state and the scheduled alarm together.
 */
package torvinor.apk.ToolBar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

import torvinor.apk.R;

//-- Extension of SimpleAdapter
public class AlarmAdapter extends SimpleAdapter {

    public AlarmAdapter (Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to ) {
        super(context, data, resource, from, to);
    }

    @Override
    public View getView (final int position, View convertView, ViewGroup parent) {

        //-- 取得原有的layout
        View curView = super.getView(position, convertView, parent);

        //-- 鬧鐘狀態開關按鈕
        ImageButton ibAlarmSwitch = (ImageButton) curView.findViewById(R.id.ibAlarmSwitch);
        // Rows whose layout has no switch button are returned just as SimpleAdapter built them.
        if ( null != ibAlarmSwitch ) {

            //-- 設定開關的預設值
            boolean enable_flag = AlarmAPI.GetAlarmEnable(position);
            ibAlarmSwitch.setSelected(enable_flag);

            //-- 開關按鈕事件
            ibAlarmSwitch.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    // The cast assumes the button's grandparent is the ListView; the toggle runs
                    // only when that view is non-null.
                    ListView list_view = (ListView) v.getParent().getParent();
                    // The ID is the tapped row's adapter position, captured when the row was bound.
                    int alarmID = position;
                    if ( null != list_view ) {
                        boolean enable_flag = AlarmAPI.GetAlarmEnable(alarmID);
                        AlarmAPI.SaveAlarmEnable (alarmID, !enable_flag);
                        v.setSelected(enable_flag ? false : true);
                        // Scheduling follows the new flag: switching on arms the slot's next
                        // firing, and switching off cancels its pending broadcast.
                        AlarmAPI.SetAlarm(alarmID, !enable_flag);
                        v.refreshDrawableState();
                    }
                }
            });
        }

        return curView;
    }
}
