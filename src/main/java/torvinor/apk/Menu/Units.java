/*
 * Lets the user pick pressure, weight and height units and stores each choice as a string in the
 * app's private shared preferences, under the keys UNIT_PRESSURE, UNIT_WEIGHT and UNIT_HEIGHT. On
 * each start the fragment reloads the preferences, wires click listeners on the six unit labels
 * and the back button, and colours the stored option of each pair as selected. A tap on a label
 * recolours its pair and commits the new value at once. The back button pops this fragment and
 * asks the chart and main fragments to refresh so they show the new units.
 */
package torvinor.apk.Menu;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import torvinor.apk.BP01Main;
import torvinor.apk.BP01System;
import torvinor.apk.Charting.ChartFragment;
import torvinor.apk.R;

public class Units extends Fragment implements View.OnClickListener {
    private final String LOG_TAG = "[Units]";
    public static final String NAME = Units.class.getName();
    /**
     * Static and reassigned on every onStart; InitLayout and onClick both read it, so InitResource
     * must run before either of them.
     */
    private static SharedPreferences mSP;
    /**
     * Opaque ARGB colours; each recolouring below gives one label of a pair SELECTED and the other
     * UNSELECTED.
     */
    private final int FONT_COLOR_SELECTED = 0xff0ab9e2;
    private final int FONT_COLOR_UNSELECTED = 0xff4c4c4c;


    /**
     * Static so other code can read the pressure unit without this fragment; it opens the
     * preferences itself instead of using mSP, which is set only once the fragment has started.
     * Matching ignores case, so a stored "kpa" yields 1; a missing key falls back to "mmHg" and
     * yields 0, and any other stored text also keeps the 0 default.
     */
    public static int getPressureUnit()
    {
        SharedPreferences sp= BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Activity.MODE_PRIVATE);
        String strUnit=sp.getString("UNIT_PRESSURE","mmHg");

        int iCurrentUnit = 0;
        if(strUnit.equalsIgnoreCase("mmHg"))     //0: mmHg, 1: KPa
            iCurrentUnit = 0;
        else if(strUnit.equalsIgnoreCase("KPa"))
            iCurrentUnit = 1;

        return iCurrentUnit;
    }

    private void InitResource(){
        mSP= BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Activity.MODE_PRIVATE);
    }

    private void InitLayout(){
        // Views are found through the activity, so the layout inflated in onCreateView must
        // already be attached, which holds by onStart.
        getActivity().findViewById(R.id.ibFunctionBar_Back).setOnClickListener(this);
        getActivity().findViewById(R.id.tvFirstUnit_FirstmmHg).setOnClickListener(this);
        getActivity().findViewById(R.id.tvFirstUnit_FirstKPa).setOnClickListener(this);
        getActivity().findViewById(R.id.tvSecondUnit_SecondKg).setOnClickListener(this);
        getActivity().findViewById(R.id.tvSecondUnit_Secondlb).setOnClickListener(this);
        getActivity().findViewById(R.id.tvThirdUnit_ThirdFeet).setOnClickListener(this);
        getActivity().findViewById(R.id.tvThirdUnit_Thirdcm).setOnClickListener(this);

        //set Pressure
        String strUnit =mSP.getString("UNIT_PRESSURE", "mmHg");
        // If the stored text matches neither option, both labels keep their layout colours; the
        // weight and height blocks below behave the same way.
        if(strUnit.equalsIgnoreCase("mmHg"))     //0: mmHg, 1: KPa
        {
            ((TextView)getActivity().findViewById(R.id.tvFirstUnit_FirstmmHg)).setTextColor(FONT_COLOR_SELECTED);
            ((TextView)getActivity().findViewById(R.id.tvFirstUnit_FirstKPa)).setTextColor(FONT_COLOR_UNSELECTED);

        }
        else if(strUnit.equalsIgnoreCase("KPa")) {
            ((TextView) getActivity().findViewById(R.id.tvFirstUnit_FirstmmHg)).setTextColor(FONT_COLOR_UNSELECTED);
            ((TextView) getActivity().findViewById(R.id.tvFirstUnit_FirstKPa)).setTextColor(FONT_COLOR_SELECTED);
        }

        //set UNIT_WEIGHT
        strUnit =mSP.getString("UNIT_WEIGHT", "Kg");
        if(strUnit.equalsIgnoreCase("Kg"))
        {
            ((TextView)getActivity().findViewById(R.id.tvSecondUnit_SecondKg)).setTextColor(FONT_COLOR_SELECTED);
            ((TextView)getActivity().findViewById(R.id.tvSecondUnit_Secondlb)).setTextColor(FONT_COLOR_UNSELECTED);

        }
        else if(strUnit.equalsIgnoreCase("lb")) {
            ((TextView) getActivity().findViewById(R.id.tvSecondUnit_SecondKg)).setTextColor(FONT_COLOR_UNSELECTED);
            ((TextView) getActivity().findViewById(R.id.tvSecondUnit_Secondlb)).setTextColor(FONT_COLOR_SELECTED);
        }

        //set UNIT_HEIGHT
        strUnit =mSP.getString("UNIT_HEIGHT", "cm");
        if(strUnit.equalsIgnoreCase("Feet"))
        {
            ((TextView)getActivity().findViewById(R.id.tvThirdUnit_ThirdFeet)).setTextColor(FONT_COLOR_SELECTED);
            ((TextView)getActivity().findViewById(R.id.tvThirdUnit_Thirdcm)).setTextColor(FONT_COLOR_UNSELECTED);
        }
        else if(strUnit.equalsIgnoreCase("cm")) {
            ((TextView) getActivity().findViewById(R.id.tvThirdUnit_ThirdFeet)).setTextColor(FONT_COLOR_UNSELECTED);
            ((TextView) getActivity().findViewById(R.id.tvThirdUnit_Thirdcm)).setTextColor(FONT_COLOR_SELECTED);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.ibFunctionBar_Back:
                // popBackStack only queues the pop, so the refresh calls below run straight away
                // on fragments that are still found by tag.
                getFragmentManager().popBackStack();
                // The chart is a child of the BP01Main fragment, so it is looked up through that
                // fragment's child manager; refreshUnit runs only when the chart is present.
                if(getFragmentManager().findFragmentByTag(BP01Main.NAME).getChildFragmentManager().findFragmentByTag(ChartFragment.NAME) != null)
                    ((ChartFragment)getFragmentManager().findFragmentByTag(BP01Main.NAME).getChildFragmentManager().findFragmentByTag(ChartFragment.NAME)).refreshUnit();
                if(getFragmentManager().findFragmentByTag(BP01Main.NAME)!=null)
                    ((BP01Main) getFragmentManager().findFragmentByTag(BP01Main.NAME)).RefreshUnit();
                break;
            case R.id.tvFirstUnit_FirstmmHg:
                ((TextView)getActivity().findViewById(R.id.tvFirstUnit_FirstmmHg)).setTextColor(FONT_COLOR_SELECTED);
                ((TextView)getActivity().findViewById(R.id.tvFirstUnit_FirstKPa)).setTextColor(FONT_COLOR_UNSELECTED);
                // commit writes to storage before returning, and its boolean result is not
                // checked; the stored strings must match those that getPressureUnit and InitLayout
                // compare, e.g. "KPa" maps to 1.
                mSP.edit().putString("UNIT_PRESSURE", "mmHg").commit();
            break;
            case R.id.tvFirstUnit_FirstKPa:
                ((TextView)getActivity().findViewById(R.id.tvFirstUnit_FirstmmHg)).setTextColor(FONT_COLOR_UNSELECTED);
                ((TextView)getActivity().findViewById(R.id.tvFirstUnit_FirstKPa)).setTextColor(FONT_COLOR_SELECTED);
                mSP.edit().putString("UNIT_PRESSURE", "KPa").commit();
            break;
            case R.id.tvSecondUnit_SecondKg:
                ((TextView)getActivity().findViewById(R.id.tvSecondUnit_SecondKg)).setTextColor(FONT_COLOR_SELECTED);
                ((TextView)getActivity().findViewById(R.id.tvSecondUnit_Secondlb)).setTextColor(FONT_COLOR_UNSELECTED);
                mSP.edit().putString("UNIT_WEIGHT", "Kg").commit();
            break;
            case R.id.tvSecondUnit_Secondlb:
                ((TextView)getActivity().findViewById(R.id.tvSecondUnit_SecondKg)).setTextColor(FONT_COLOR_UNSELECTED);
                ((TextView)getActivity().findViewById(R.id.tvSecondUnit_Secondlb)).setTextColor(FONT_COLOR_SELECTED);
                mSP.edit().putString("UNIT_WEIGHT", "lb").commit();
            break;
            case R.id.tvThirdUnit_ThirdFeet:
                ((TextView)getActivity().findViewById(R.id.tvThirdUnit_ThirdFeet)).setTextColor(FONT_COLOR_SELECTED);
                ((TextView)getActivity().findViewById(R.id.tvThirdUnit_Thirdcm)).setTextColor(FONT_COLOR_UNSELECTED);
                mSP.edit().putString("UNIT_HEIGHT", "Feet").commit();
            break;
            case R.id.tvThirdUnit_Thirdcm:
                ((TextView)getActivity().findViewById(R.id.tvThirdUnit_ThirdFeet)).setTextColor(FONT_COLOR_UNSELECTED);
                ((TextView)getActivity().findViewById(R.id.tvThirdUnit_Thirdcm)).setTextColor(FONT_COLOR_SELECTED);
                mSP.edit().putString("UNIT_HEIGHT", "cm").commit();
            break;
            default:
                // Only the seven views given this listener in InitLayout can reach onClick, so
                // this branch just logs.
                Log.d(LOG_TAG, "un-Implement");
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With attachToRoot false, the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.menu_units, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this screen re-reads the preferences and
        // recolours the labels from the stored values.
        InitResource();
        InitLayout();
    }


}
