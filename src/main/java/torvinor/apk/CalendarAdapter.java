/*
 * Binds each row of a blood pressure list: getView reads five string values from a row map, splits
 * them into parts, colors each part by whether it is below, within or above fixed or per-user
 * limits, and sets the result into five TextViews. Map keys come from the from array and view ids
 * from the to array, paired by index 0 to 4: pressure, time, pulse, AVI and API. The AVI and API
 * upper limits are looked up by SetUsrId from the chosen user's stored birthday, so SetUsrId must
 * run before any row is drawn.
 */
package torvinor.apk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import torvinor.apk.Utils.ParamSet;

public class CalendarAdapter extends SimpleAdapter {
    /**
     * Every span below covers its whole string from index 0 to its length, so the mode only
     * matters if text is later inserted at the edges.
     */
    final int SPAN_MODE=Spannable.SPAN_INCLUSIVE_EXCLUSIVE;
    final int NOMAL_COLOR=0xff4c4c4c; //非上下界之顏色
    final int UPPER_COLOR=0xffe83828; //上界之顏色
    final int LOWER_COLOR=0xff4aaad3; //下界之顏色

    /**
     * Per-user limits assigned by SetUsrId; getView dereferences both for every row, so they must
     * be set before the list is shown.
     */
    ParamSet.Range mAVIRange=null;
    ParamSet.Range mAPIRange=null;
    /**
     * Same list object handed to SimpleAdapter, not a copy; getView indexes it directly by
     * position.
     */
    private List<? extends Map<String, ?>> mData;
    private int mDropDownResource;
    private int mResource;
    /**
     * Expected to hold at least five keys, read by index 0 to 4 in getView; mTo holds the matching
     * TextView ids in the same order.
     */
    private String[] mFrom;
    private int[] mTo;
    private Context mContext;

    /**
     * Keeps references to the arguments alongside SimpleAdapter so getView can read the rows and
     * the key/view pairing itself.
     */
    public CalendarAdapter(Context context, List<? extends Map<String, ?>> data,
                              int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        mData=data;
        mDropDownResource=resource;
        mResource=resource;
        mFrom=from;
        mTo= to;
        mContext=context;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as is; each of its five TextViews is reset with setText below,
        // so no text from the previous row survives.
        View listLayout = convertView;

        if (listLayout == null) {
            // Inflated through BP01System.GetInstance() rather than mContext and with no parent,
            // so the root's XML layout parameters are not applied.
            LayoutInflater layInflater = (LayoutInflater)BP01System.GetInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listLayout = layInflater.inflate(R.layout.list_style_calendar_data, null);
        }

        if (listLayout != null) {
            //取資料
            Map dataSet = mData.get(position);
            // The value is expected as "SYS/DIA UNIT", e.g. "135/95 U": token becomes ["135", "95
            // U"] and subToken ["95", "U"]; a value lacking the slash or the space makes token[1]
            // or subToken[1] throw.
            String bp=dataSet.get(mFrom[0]).toString();
            String token[] = bp.split("/");

            String strSYS=token[0];
            Spannable spSYS= Spannable.Factory.getInstance().newSpannable(strSYS);
            String[] subToken=token[1].split(" ");
            String strDIA=subToken[0];
            Spannable spDIA=Spannable.Factory.getInstance().newSpannable(strDIA);

            //分隔BP與單位
            String strUnit=subToken[1];
            Spannable spUnit=Spannable.Factory.getInstance().newSpannable(strUnit);
            // The unit and the slash always use the normal color; only the numbers change color.
            spUnit.setSpan(new ForegroundColorSpan(NOMAL_COLOR),0,spUnit.length(),SPAN_MODE);

            //分隔線的顏色
            Spannable spToken=Spannable.Factory.getInstance().newSpannable("/");
            spToken.setSpan(new ForegroundColorSpan(NOMAL_COLOR),0,spToken.length(),SPAN_MODE);

            //資料顯示
            if(strUnit.equals(mContext.getResources().getString(R.string.Btn_select_mmHg))) //血壓單位 mmHg
            {
                //血壓收縮壓
                int sys = Integer.parseInt(strSYS);
                // mmHg systolic bands: below 100 is low, above 140 is high, 100 through 140
                // inclusive is normal; the example's 135 stays normal.
                if (sys < 100) {//設定顏色

                    spSYS.setSpan(new ForegroundColorSpan(LOWER_COLOR), 0, spSYS.length(), SPAN_MODE);
                } else if (sys > 140) {

                    spSYS.setSpan(new ForegroundColorSpan(UPPER_COLOR), 0, spSYS.length(), SPAN_MODE);
                } else {

                    spSYS.setSpan(new ForegroundColorSpan(NOMAL_COLOR), 0, spSYS.length(), SPAN_MODE);
                }
                //血壓舒張壓
                int dia = Integer.parseInt(strDIA);
                // Diastolic uses 60/90, as History and the chart's limit lines do.
                if (dia < 60) {

                    spDIA.setSpan(new ForegroundColorSpan(LOWER_COLOR), 0, spDIA.length(), SPAN_MODE);
                } else if (dia > 90) {

                    // In the example, diastolic 95 exceeds 90 and gets the upper color.
                    spDIA.setSpan(new ForegroundColorSpan(UPPER_COLOR), 0, spDIA.length(), SPAN_MODE);
                } else {

                    spDIA.setSpan(new ForegroundColorSpan(NOMAL_COLOR), 0, spDIA.length(), SPAN_MODE);
                }
            }
            else if(strUnit.equals(mContext.getResources().getString(R.string.Btn_select_Kpa))) // 血壓單位 KPa
            {
                //血壓收縮壓
                float sys = Float.parseFloat(strSYS);
                // These equal 100 and 140 mmHg times 0.13332235, the factor behind the diastolic
                // bounds below; kPa values are parsed as float so decimal readings compare
                // correctly.
                if (sys < 13.332235f) {//設定顏色
                    spSYS.setSpan(new ForegroundColorSpan(LOWER_COLOR), 0, spSYS.length(), SPAN_MODE);
                } else if (sys > 18.66513f) {
                    spSYS.setSpan(new ForegroundColorSpan(UPPER_COLOR), 0, spSYS.length(), SPAN_MODE);
                } else {
                    spSYS.setSpan(new ForegroundColorSpan(NOMAL_COLOR), 0, spSYS.length(), SPAN_MODE);
                }
                //血壓舒張壓
                float dia = Float.parseFloat(strDIA);
                // 60 and 90 mmHg converted the same way: 7.999341 and 11.9990115.
                if (dia < 7.999341f) {
                    spDIA.setSpan(new ForegroundColorSpan(LOWER_COLOR), 0, spDIA.length(), SPAN_MODE);
                } else if (dia > 11.9990115f) {
                    spDIA.setSpan(new ForegroundColorSpan(UPPER_COLOR), 0, spDIA.length(), SPAN_MODE);
                } else {
                    spDIA.setSpan(new ForegroundColorSpan(NOMAL_COLOR), 0, spDIA.length(), SPAN_MODE);
                }
            }
            //設定TextView
            TextView tvView=(TextView)listLayout.findViewById(mTo[0]);
            // Rebuilds "SYS/DIA UNIT" from the colored pieces; if the unit matched neither string,
            // SYS and DIA carry no color span and show the TextView's default color.
            tvView.setText(spSYS);
            tvView.append(spToken);
            tvView.append(spDIA);
            tvView.append(" ");
            tvView.append(spUnit);

            //-------------------------------------------------------------
            //設定測量時間
            tvView=(TextView)listLayout.findViewById(mTo[1]);
            // Measurement time is shown as plain text without coloring.
            tvView.setText(dataSet.get(mFrom[1]).toString());

            //-------------------------------------------------------------
            //脈搏
            String str=dataSet.get(mFrom[2]).toString();
            // Pulse is expected as "label:value"; only the value is parsed and colored, while the
            // label keeps the default color.
            String[] strToken=str.split(":");
            Spannable spTitle= Spannable.Factory.getInstance().newSpannable(strToken[0]);

            int pulse=Integer.parseInt(strToken[1]);
            Spannable spPulse=Spannable.Factory.getInstance().newSpannable(strToken[1]);
            // Pulse has only an upper limit: 101 gets the upper color, while 100 or even 40 shows
            // normal.
            if(pulse>100)
            {
                spPulse.setSpan(new ForegroundColorSpan(UPPER_COLOR),0,spPulse.length(),SPAN_MODE);
            }
            else
            {
                spPulse.setSpan(new ForegroundColorSpan(NOMAL_COLOR),0,spPulse.length(),SPAN_MODE);
            }

            tvView=(TextView)listLayout.findViewById(mTo[2]);

            tvView.setText(spTitle);
            tvView.append(":");
            tvView.append(spPulse);

            //-------------------------------------------------------------
            //大動脈硬化指數
            str=dataSet.get(mFrom[3]).toString();
            strToken=str.split(":");

            int avi=Integer.parseInt(strToken[1]);
            // Unlike pulse, the whole "label:value" string is colored; the comparison is strict,
            // so with an upper limit of 30 a value of 30 stays normal and 31 turns the upper
            // color.
            Spannable spAVI=Spannable.Factory.getInstance().newSpannable(dataSet.get(mFrom[3]).toString());
            if(avi>mAVIRange.mUpper)
            {
                spAVI.setSpan(new ForegroundColorSpan(UPPER_COLOR),0,spAVI.length(),SPAN_MODE);
            }
            else
            {
                spAVI.setSpan(new ForegroundColorSpan(NOMAL_COLOR),0,spAVI.length(),SPAN_MODE);
            }

            tvView=(TextView)listLayout.findViewById(mTo[3]);
            tvView.setText(spAVI);

            //桡動脈壓脈指數
            str=dataSet.get(mFrom[4]).toString();
            strToken=str.split(":");

            int api=Integer.parseInt(strToken[1]);
            // Same handling as AVI, but against the API upper limit.
            Spannable spAPI=Spannable.Factory.getInstance().newSpannable(dataSet.get(mFrom[4]).toString());
            if(api>mAPIRange.mUpper)
            {
                spAPI.setSpan(new ForegroundColorSpan(UPPER_COLOR),0,spAPI.length(),SPAN_MODE);
            }
            else
            {
                spAPI.setSpan(new ForegroundColorSpan(NOMAL_COLOR),0,spAPI.length(),SPAN_MODE);
            }

            tvView=(TextView)listLayout.findViewById(mTo[4]);
            tvView.setText(spAPI);
        }

        return listLayout;

    }


    /**
     * usrId is zero-based: 0 reads USER1_BIRTHDAY up to 3 reading USER4_BIRTHDAY, and any other
     * value leaves birthDay empty. Both ranges are replaced on each call, and rows already drawn
     * keep their old colors until getView runs for them again.
     */
    public void SetUsrId(int usrId)
    {
        String birthDay="";
        SharedPreferences sharedPreferences = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);
        switch (usrId+1)
        {
            case 1:
                birthDay = sharedPreferences.getString("USER1_BIRTHDAY", "");
                break;
            case 2:
                birthDay = sharedPreferences.getString("USER2_BIRTHDAY", "");
                break;
            case 3:
                birthDay = sharedPreferences.getString("USER3_BIRTHDAY", "");
                break;
            case 4:
                birthDay = sharedPreferences.getString("USER4_BIRTHDAY", "");
                break;
        }
        mAVIRange=ParamSet.getInstance().getAVIRange(birthDay);
        mAPIRange=ParamSet.getInstance().getAPIRange(birthDay);
    }
}
