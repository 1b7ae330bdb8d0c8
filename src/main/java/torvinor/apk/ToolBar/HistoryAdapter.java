/*
 * Feeds an ExpandableListView of stored measurement history: each group is a View whose tag under
 * R.id.ivGroup_SelectAll holds a group name, and mGroupItems maps that name to the group's child
 * Views. Each child carries a comma-separated record under R.id.ivGroupItem_Select. getChildView
 * splits that record, shows it in mmHg or kPa, and colours it against fixed blood pressure limits
 * and the AVI and API upper bounds ParamSet derives from the user's stored birthday. Selection and
 * expansion flags are not held here; two shared Boolean lists come from the parent view's tags and
 * are indexed by each row's R.id.elvDisplay_List tag. setUsrId, setUnit and setSelectorMode change
 * state that is read only while binding, so rows show it after the list is redrawn.
 */
package torvinor.apk.ToolBar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import torvinor.apk.BP01System;
import torvinor.apk.R;
import torvinor.apk.Utils.ParamSet;

public class HistoryAdapter extends BaseExpandableListAdapter {
    private final String LOG_TAG = "[HistoryAdapter]";
    private Context mContext;
    /**
     * Zero-based user index; -1 only until the constructor stores the caller's value.
     */
    private int mUserID = -1;
    /**
     * Birthday string passed to ParamSet to pick the AVI and API ranges; stays null if the first
     * id given is outside 0 to 3.
     */
    private String mUsrBirthday;

    private ArrayList<View> mGroups = null;
    /**
     * Keyed by the group name stored in each group View's R.id.ivGroup_SelectAll tag.
     */
    private HashMap<String, ArrayList<View>> mGroupItems = null;

    /**
     * When true, both row builders show their checkboxes and the child builder writes the selected
     * count into the activity title.
     */
    private boolean m_IsSelectorMode = false;
    /**
     * 0 shows pressure in mmHg, 1 converts it to kPa.
     */
    private int mUnit =0;

    public HistoryAdapter(Context Context,ArrayList<View> Groups, HashMap<String,ArrayList<View>> GroupItems,int userID) {
        mContext = Context;
        mGroups = Groups;
        mGroupItems = GroupItems;
        mUserID = userID;
        // Loads the birthday now so it is set before the first row is bound.
        setUsrId(mUserID);
    }

    public void setUsrId(int usrId) {
        mUserID = usrId;
        SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);
        // Ids 0 to 3 read the USER1 to USER4 keys; any other id keeps mUsrBirthday unchanged, and
        // a missing key yields an empty string.
        switch (mUserID +1){ //Change to 1-base
            case 1:
                mUsrBirthday = sp.getString("USER1_BIRTHDAY", ""); Log.d("LOG_TAG", "birthday1 = " + mUsrBirthday);
                break;
            case 2:
                mUsrBirthday = sp.getString("USER2_BIRTHDAY", "");
                break;
            case 3:
                mUsrBirthday = sp.getString("USER3_BIRTHDAY", "");
                break;
            case 4:
                mUsrBirthday = sp.getString("USER4_BIRTHDAY", "");
                break;
            default:
                break;
        }

        Log.d("LOG_TAG", "setUsrId = " + mUserID);
        Log.d("LOG_TAG", "mUsrBirthday = " + mUsrBirthday);
    }

    public Object getChild(int groupPosition, int childPosition) {
        // Resolves the group View's name tag to its child list, then indexes into it; returns the
        // child View, not its record text.
        return mGroupItems.get(mGroups.get(groupPosition).getTag(R.id.ivGroup_SelectAll)).get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public int getChildrenCount(int groupPosition) {
        return mGroupItems.get(mGroups.get(groupPosition).getTag(R.id.ivGroup_SelectAll)).size();
    }

    public void setSelectorMode(boolean isSelectorMode)
    {
        m_IsSelectorMode = isSelectorMode;
    }

    public void setUnit(int unit)
    {
        mUnit= unit;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater aInflater = (LayoutInflater) BP01System.GetInstance().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = aInflater.inflate(R.layout.list_style_history_group_item, null);
        }


        // A group position past the end returns the recycled or freshly inflated row without
        // binding anything.
        if (mGroups.size() < (groupPosition + 1)) {
            // not item in child.
            return convertView;
        }
        else
        {
            int size_data;
            // A group name with no entry in the map is treated as having zero children, so the
            // text binding below is skipped.
            if(mGroupItems.get(mGroups.get(groupPosition).getTag(R.id.ivGroup_SelectAll)) == null)
            {
                size_data = 0;
            }
            else
            {
                size_data = mGroupItems.get(mGroups.get(groupPosition).getTag(R.id.ivGroup_SelectAll)).size();
            }

            if (childPosition < size_data )
            {
                // Record layout is "sys/dia,time,pulse,avi,api", e.g. "120/80,08:30,72,7.5,25"
                // gives time "08:30", pulse 72, AVI 7.5, API 25; fewer than five fields throws.
                String item_text = (String) mGroupItems.get(mGroups.get(groupPosition).getTag(R.id.ivGroup_SelectAll)).get(childPosition).getTag(R.id.ivGroupItem_Select);
                //Set text
                String[] token_data = item_text.split(",");

                TextView tvBP = (TextView)convertView.findViewById(R.id.tvTop_DiaSys);
                TextView tvTime = (TextView)convertView.findViewById(R.id.tvTop_Time);
                tvTime.setText(String.format(Locale.ENGLISH,"%s", token_data[1]));

                TextView tvPulse = (TextView)convertView.findViewById(R.id.tvDown_Pulse);
                tvPulse.setText(String.format(mContext.getString(R.string.Field_Pulse),"") + String.format(Locale.ENGLISH,"%s", token_data[2]));
                
                TextView tvAVI = (TextView)convertView.findViewById(R.id.tvDown_Avi);
                tvAVI.setText( String.format(Locale.ENGLISH,"%s", "AVI:" + token_data[3]));

                TextView tvAPI = (TextView)convertView.findViewById(R.id.tvDown_Api);
                tvAPI.setText( String.format(Locale.ENGLISH,"%s", "API:" + token_data[4]));

                // Splits "120/80" into systolic 120 and diastolic 80, which are parsed as floats
                // below.
                String[] bp_data = token_data[0].split("/");

                float maxBP = Float.valueOf(bp_data[0]) ;
                float minBP = Float.valueOf(bp_data[1]);
                float fPulse = Float.valueOf(token_data[2]);
                float fAvi = Float.valueOf(token_data[3]);
                float fApi = Float.valueOf(token_data[4]);

                // Only the upper bounds are used: a value above them is drawn in the highlight
                // colour, otherwise in the neutral colour.
                ParamSet.Range aviRange = ParamSet.getInstance().getAVIRange(mUsrBirthday);
                float fUpperAVI = aviRange.mUpper;
                ParamSet.Range apiRange = ParamSet.getInstance().getAPIRange(mUsrBirthday);
                float fUpperAPI = apiRange.mUpper;


                Spannable sbBPDiv = null;
                Spannable sbBPSys = null;
                Spannable sbBPDia = null;
                Spannable sbBPUnit = null;

                //Set color

                sbBPDiv = Spannable.Factory.getInstance().newSpannable("/");
                sbBPDiv.setSpan(new ForegroundColorSpan(0xFF4C4C4C), 0, sbBPDiv.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // For 120/80 with mUnit 1, 120 * 0.13332236 = 15.99 shows as "16.0" and 80 *
                // 0.13332236 = 10.67 shows as "10.7".
                if(mUnit == 0) {
                    sbBPSys = Spannable.Factory.getInstance().newSpannable(String.format(Locale.ENGLISH,"%.0f", maxBP));
                    sbBPDia = Spannable.Factory.getInstance().newSpannable(String.format(Locale.ENGLISH,"%.0f", minBP));
                    sbBPUnit = Spannable.Factory.getInstance().newSpannable(" mmHg");
                }
                else if(mUnit == 1) {
                    // mmHg -> kPa
                    float fMaxBP = maxBP * 0.13332236f;
                    float fMinBP = minBP * 0.13332236f;

                    sbBPSys = Spannable.Factory.getInstance().newSpannable(String.format(Locale.ENGLISH,"%.1f", fMaxBP));
                    sbBPDia = Spannable.Factory.getInstance().newSpannable(String.format(Locale.ENGLISH,"%.1f", fMinBP));
                    sbBPUnit = Spannable.Factory.getInstance().newSpannable(" KPa");
                }
                sbBPUnit.setSpan(new ForegroundColorSpan(0xFF4C4C4C), 0, sbBPUnit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Thresholds compare the raw mmHg values, so a kPa display is coloured by the same
                // limits.
                if(maxBP < 100.0f)
                {
                    sbBPSys.setSpan(new ForegroundColorSpan(0xFF4AAAD3), 0, sbBPSys.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                else if(maxBP > 140.0f)
                {
                    sbBPSys.setSpan(new ForegroundColorSpan(0xFFE83828), 0, sbBPSys.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                else
                {
                    sbBPSys.setSpan(new ForegroundColorSpan(0xFF4C4C4C), 0, sbBPSys.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Same three-way colouring as systolic, with 60 and 90 as the limits.
                if(minBP < 60.0f)
                {
                    sbBPDia.setSpan(new ForegroundColorSpan(0xFF4AAAD3), 0, sbBPDia.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                else if(minBP > 90.0f)
                {
                    sbBPDia.setSpan(new ForegroundColorSpan(0xFFE83828), 0, sbBPDia.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                else
                {
                    sbBPDia.setSpan(new ForegroundColorSpan(0xFF4C4C4C), 0, sbBPDia.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }


                // The systolic text replaces the old content and the rest is appended, so a
                // recycled row never keeps earlier spans.
                tvBP.setText(sbBPSys);
                tvBP.append(sbBPDiv);
                tvBP.append(sbBPDia);
                tvBP.append(sbBPUnit);



                // Pulse uses a single upper limit; there is no low-pulse colour.
                if(fPulse > 100.0f)
                {
                    tvPulse.setTextColor(0xFFE83828);
                }
                else
                {
                    tvPulse.setTextColor(0xFF4C4C4C);
                }

                if(fAvi > fUpperAVI)
                {
                    tvAVI.setTextColor(0xFFE83828);
                }
                else
                {
                    tvAVI.setTextColor(0xFF4C4C4C);
                }

                if(fApi > fUpperAPI)
                {
                    tvAPI.setTextColor(0xFFE83828);
                }
                else
                {
                    tvAPI.setTextColor(0xFF4C4C4C);
                }
            }

            /////////////////////
            /*Group Editing mode sign*/
            /////////////////////
            ImageView childCheckBox = (ImageView)convertView.findViewById(R.id.ivGroupItem_Select);
            // The parent stores two Boolean lists: checked flags and expanded flags, both indexed
            // by the row's list index.
            ArrayList<Boolean> boolCheck = (ArrayList<Boolean>) parent.getTag(R.id.rlHistory_Display);
            ArrayList<Boolean> boolStyle = (ArrayList<Boolean>) parent.getTag(R.id.tvDisplay_EmptyPrompt);
            // The child View's R.id.elvDisplay_List tag is its index into those shared lists.
            int itemIndex = (int)((View)getChild(groupPosition,childPosition)).getTag(R.id.elvDisplay_List);
            Boolean isChecked = boolCheck.get(itemIndex);
            if(isChecked)
            {
                childCheckBox.setBackground(mContext.getResources().getDrawable(R.drawable.bp_select_icon));
            }
            else
            {
                childCheckBox.setBackground(mContext.getResources().getDrawable(R.drawable.bp_unselect));
            }

            RelativeLayout rlGroupItemDown = (RelativeLayout)convertView.findViewById(R.id.rlGroupItem_Down);

            // INVISIBLE keeps the checkbox's space, so the child layout does not shift when
            // selector mode toggles.
            childCheckBox.setVisibility(m_IsSelectorMode == false ? View.INVISIBLE : View.VISIBLE);

            if(mContext != null) {
                // mContext is cast to Activity here, so the adapter must be built with an Activity
                // context.
                TextView tvTitle = (TextView) ((Activity)mContext).findViewById(R.id.tvFunctionBar_Title);
                if(tvTitle != null) {
                    if(m_IsSelectorMode == true) {
                        int sum = 0;
                        // Counts every true flag in the checked list on each child bind, so the
                        // title tracks the current selection.
                        int s = boolCheck.size();
                        while (--s >= 0) {
                            Boolean isItemChecked = boolCheck.get(s);
                            if (isItemChecked) {
                                sum++;
                            }
                        }

                        // Substitutes the count by plain text replacement of "%s" rather than
                        // through a format call.
                        tvTitle.setText(mContext.getString(R.string.Data_history_selected_title).replace("%s", String.valueOf(sum)));
                    }
                }
            }



            // Expanded rows show the lower detail section at 84 dp minimum height; collapsed rows
            // hide it and use 48 dp.
            Boolean isExpanded = boolStyle.get(itemIndex);
            if(isExpanded) {
                convertView.setMinimumHeight((int) Utils.convertDpToPixel(84.0f));
                rlGroupItemDown.setVisibility(View.VISIBLE);
            }
            else {
                rlGroupItemDown.setVisibility(View.GONE);
                convertView.setMinimumHeight((int) Utils.convertDpToPixel(48.0f));
            }
        }

        return convertView;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater aInflater = (LayoutInflater) BP01System.GetInstance().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = aInflater.inflate(R.layout.list_style_history_group, null);
        }

        TextView tv_group_text = (TextView) convertView.findViewById(R.id.tvGroup_Text);
        String group_name = (String)mGroups.get(groupPosition).getTag(R.id.ivGroup_SelectAll);
        tv_group_text.setText(group_name);


        ArrayList<Boolean> boolCheck = (ArrayList<Boolean>) parent.getTag(R.id.rlHistory_Display);
        // Group name here must exist as a key in mGroupItems, or size() throws.
        int sub_count = mGroupItems.get(group_name).size();
        boolean any_subitem_is_false = false;
        int itemIndex = (int)((View)getGroup(groupPosition)).getTag(R.id.elvDisplay_List);
        for(int childPos = 0 ; childPos < sub_count ; childPos++){
            // Flags are flat with each group's entry followed by its children: a group at index 5
            // with 3 children checks indexes 6, 7 and 8.
            Boolean isChecked = boolCheck.get( itemIndex + 1 + childPos);
            if(isChecked == false)
            {
                any_subitem_is_false = true;
                break;
            }
        }

        /////////////////////
        /*Group Editing mode sign*/
        /////////////////////
        ImageView groupCheckBox = (ImageView)convertView.findViewById(R.id.ivGroup_SelectAll);
        // A group with no children, or all children checked, shows as selected.
        if(any_subitem_is_false) {
            // Stores the computed state on the checkbox itself under the same id, alongside the
            // drawable.
            groupCheckBox.setTag(R.id.ivGroup_SelectAll, false);
            groupCheckBox.setBackground(mContext.getResources().getDrawable(R.drawable.bp_unselect));
        }
        else {
            groupCheckBox.setTag(R.id.ivGroup_SelectAll, true);
            groupCheckBox.setBackground(mContext.getResources().getDrawable(R.drawable.bp_select_icon));
        }

        // GONE removes the group checkbox from the layout entirely outside selector mode.
        groupCheckBox.setVisibility(m_IsSelectorMode==false? View.GONE: View.VISIBLE);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which change when groups or children are added or removed.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
