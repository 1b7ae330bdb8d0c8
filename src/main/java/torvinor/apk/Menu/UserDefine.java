package torvinor.apk.Menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import torvinor.apk.BP01System;
import torvinor.apk.MainActivity;
import torvinor.apk.R;
import torvinor.apk.Utils.CustomNumberPicker;

public class UserDefine extends Fragment
        implements NumberPicker.OnValueChangeListener, View.OnClickListener {
    public static final String NAME = UserDefine.class.getName();
    /**
     * Tag for the Log.d calls in the default branches of onClick and onValueChange, bracketed with
     * the simple class name.
     */
    private final String LOG_TAG = "[" + UserDefine.class.getSimpleName() + "]";

    /**
     * Slot numbers for the four profiles: onClick maps cards 1 to 4 onto 0 to 3, and every
     * per-slot method picks its preference keys by comparing its argument against these four
     * values.
     */
    private final int USER1 = 0;
    private final int USER2 = 1;
    private final int USER3 = 2;
    private final int USER4 = 3;
    /**
     * Preference keys for slot 1; slots 2 to 4 repeat the same six keys under their own prefix.
     * _SAVE records that the slot was saved and drives the selected look of its card image.
     * SaveUserData writes HEIGHT and WEIGHT as metric text such as "172.5", and writes GENDER as
     * -1 when neither gender button was selected.
     */
    public final static String USER1_SAVE = "USER1_SAVE";
    public final static String USER1_NAME = "USER1_NAME";
    public final static String USER1_BIRTHDAY = "USER1_BIRTHDAY";
    public final static String USER1_HEIGHT = "USER1_HEIGHT";
    public final static String USER1_WEIGHT = "USER1_WEIGHT";
    public final static String USER1_GENDER = "USER1_GENDER";
    public final static String USER2_SAVE = "USER2_SAVE";
    public final static String USER2_NAME = "USER2_NAME";
    public final static String USER2_BIRTHDAY = "USER2_BIRTHDAY";
    public final static String USER2_HEIGHT = "USER2_HEIGHT";
    public final static String USER2_WEIGHT = "USER2_WEIGHT";
    public final static String USER2_GENDER = "USER2_GENDER";
    public final static String USER3_SAVE = "USER3_SAVE";
    public final static String USER3_NAME = "USER3_NAME";
    public final static String USER3_BIRTHDAY = "USER3_BIRTHDAY";
    public final static String USER3_HEIGHT = "USER3_HEIGHT";
    public final static String USER3_WEIGHT = "USER3_WEIGHT";
    public final static String USER3_GENDER = "USER3_GENDER";
    public final static String USER4_SAVE = "USER4_SAVE";
    public final static String USER4_NAME = "USER4_NAME";
    public final static String USER4_BIRTHDAY = "USER4_BIRTHDAY";
    public final static String USER4_HEIGHT = "USER4_HEIGHT";
    public final static String USER4_WEIGHT = "USER4_WEIGHT";
    public final static String USER4_GENDER = "USER4_GENDER";
    /**
     * Editor-wide flags kept in preferences instead of fields. ShowEditor sets them from the
     * loaded profile, the picker OK buttons and the gender buttons set them to true, and
     * UpdateStoreState reads them. All four slots share them, so ShowEditor has to reset all three
     * every time it opens a slot.
     */
    private final String USER_GENDER_EXIST = "USER_GENDER_EXIST";
    private final String USER_HEIGHT_EXIST = "USER_HEIGHT_EXIST";
    private final String USER_WEIGHT_EXIST = "USER_WEIGHT_EXIST";
    /**
     * Slot being edited, -1 until a card is tapped; with -1, SaveUserData and ShowEditor match no
     * branch and change no profile keys.
     */
    private int mUserID = -1;
    /**
     * Height picker digits. In metric mode they are hundreds, tens, ones and tenths of centimetres
     * (172.5 gives 1, 7, 2, 5). In imperial mode the first three are the ones, tenths and
     * hundredths of decimal feet (5.41 gives 5, 4, 1), and m_HeightFourth is neither shown nor
     * read.
     */
    private int m_HeightFirst = 0;
    private int m_HeightSecond = 0;
    private int m_HeightThird = 0;
    private int m_HeightFourth = 0;
    /**
     * Weight picker digits in either unit: hundreds, tens, ones and tenths, so 65.0 kg is 0, 6, 5,
     * 0 and 143.3 lb is 1, 4, 3, 3, and 999.9 is the largest value the pickers can form.
     */
    private int m_WeightFirst = 0;
    private int m_WeightSecond = 0;
    private int m_WeightThird = 0;
    private int m_WeightFourth = 0;

    /**
     * Set by onPause so the next onStart skips InitLayout and the next onResume skips
     * ShowInfoList, which leaves an open editor and its unsaved input as they were; onResume
     * clears it again.
     */
    private boolean mPause = false;

    /**
     * 换算英制身高
     */
    private String Imperial2MetricHeight(String Value) {
        // Takes decimal feet as text and returns centimetres with one decimal: "5.41" gives 5.41 ×
        // 12 = 64.92 inches, then × 2.54 = 164.9, formatted as "164.9". Float.valueOf throws
        // NumberFormatException on empty or non-numeric text.
        float height_val = Float.valueOf(Value);


        height_val = (height_val * 12) * 2.54f;

        // Locale.US forces '.' as the decimal separator, so Float.valueOf can parse the stored
        // text later whatever the device locale is.
        return String.format(Locale.US, "%.1f", height_val);
    }

    /**
     * 换算英制体重
     */
    private String Imperial2MetricWeight(String Value) {
        // Pounds to kilograms with one decimal: "143.3" × 0.45359 = 64.999, formatted as "65.0",
        // which is how the default imperial weight maps back to the default metric weight.
        float weight_val = Float.valueOf(Value);

        weight_val = weight_val * 0.45359f;

        return String.format(Locale.US, "%.1f", weight_val);
    }

    /**
     * Builds and shows the imperial height dialog from the shared picker_height layout. Its three
     * pickers start from m_HeightFirst to m_HeightThird, so InitHeightPicker has to run first;
     * ShowDataPickerHeight keeps that order.
     */
    private void ImperialHeight() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View pickerView = inflater.inflate(R.layout.picker_height, null);

        // The metric and imperial rows share one layout, and onValueChange writes either row's
        // pickers into the same digit fields, so only one row may be visible.
        pickerView.findViewById(R.id.llPickerHeight_MetricPicker).setVisibility(View.GONE);
        pickerView.findViewById(R.id.llPickerHeight_ImperialPicker).setVisibility(View.VISIBLE);

        TextView tv = (TextView) pickerView.findViewById(R.id.tvPickerHeight_Uint);
        tv.setText(getString(R.string.Units_Height_units_foot));

        CustomNumberPicker npicker_first = (CustomNumberPicker) pickerView.findViewById(R.id.npImperialPicker_HeightFirst);
        // Each picker holds one decimal digit, 0 to 9. The range is set before setValue because
        // NumberPicker clamps a new value into its current range.
        npicker_first.setMaxValue(9);
        npicker_first.setMinValue(0);
        npicker_first.setValue(m_HeightFirst);
        // Each change reaches onValueChange immediately; the OK handler reads the digit fields,
        // not the pickers.
        npicker_first.setOnValueChangedListener(this);

        CustomNumberPicker npicker_second = (CustomNumberPicker) pickerView.findViewById(R.id.npImperialPicker_HeightSecond);
        npicker_second.setMaxValue(9);
        npicker_second.setMinValue(0);
        npicker_second.setValue(m_HeightSecond);
        npicker_second.setOnValueChangedListener(this);

        CustomNumberPicker npicker_third = (CustomNumberPicker) pickerView.findViewById(R.id.npImperialPicker_HeightThird);
        npicker_third.setMaxValue(9);
        npicker_third.setMinValue(0);
        npicker_third.setValue(m_HeightThird);
        npicker_third.setOnValueChangedListener(this);

        // Custom title view with a fixed height taken from a dimension resource, used in place of
        // a plain dialog title.
        final TextView pickerTitle = new TextView(getActivity());
        pickerTitle.setHeight((int) (getResources().getDimension(R.dimen.height_alert_dialog_title)));
        pickerTitle.setText(getString(R.string.Field_Set_value));
        pickerTitle.setGravity(Gravity.CENTER);
        pickerTitle.setTextSize(16);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(pickerView);
        builder.setCustomTitle(pickerTitle);

        // The dialog cannot be cancelled and has only a positive button, so OK is the only way to
        // close it.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.Field_OK), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Composes decimal feet from the three digits: 5, 4, 1 gives "5.41", the same
                // two-decimal form that Metric2ImperialHeight produces. The '.' is literal, so it
                // does not depend on the locale.
                String height_text = String.format("%d.%d%d", m_HeightFirst, m_HeightSecond, m_HeightThird);

                // The height field belongs to the editor in the activity layout, not to the
                // dialog, so it is looked up through the activity.
                TextView tv = (TextView) getActivity().findViewById(R.id.tvThirdField_InputHeight);
                tv.setText(height_text);

                SharedPreferences pref = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);
                // commit writes synchronously, so UpdateStoreState on the next line reads the new
                // true value.
                pref.edit().putBoolean(USER_HEIGHT_EXIST, true).commit();
                UpdateStoreState();
            }

        });

        builder.show();
    }

    /**
     * Imperial weight dialog. It uses the same four-digit picker_weight layout as MetricWeight,
     * and only the unit label differs.
     */
    private void ImperialWeight() {
        LayoutInflater inflate = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View pickerView = inflate.inflate(R.layout.picker_weight, null);
        final TextView tvUnit = (TextView) pickerView.findViewById(R.id.tvPickerWeight_Uint);
        tvUnit.setText(getString(R.string.Units_Weight_units_lb));

        CustomNumberPicker mNpFirstField = (CustomNumberPicker) (pickerView.findViewById(R.id.npPicker_WeightFirst));
        mNpFirstField.setMaxValue(9);
        mNpFirstField.setMinValue(0);
        mNpFirstField.setValue(m_WeightFirst);
        mNpFirstField.setOnValueChangedListener(this);

        CustomNumberPicker mNpSecondField = (CustomNumberPicker) (pickerView.findViewById(R.id.npPicker_WeightSecond));
        mNpSecondField.setMaxValue(9);
        mNpSecondField.setMinValue(0);
        mNpSecondField.setValue(m_WeightSecond);
        mNpSecondField.setOnValueChangedListener(this);

        CustomNumberPicker mNpThirdField = (CustomNumberPicker) (pickerView.findViewById(R.id.npPicker_WeightThird));
        mNpThirdField.setMaxValue(9);
        mNpThirdField.setMinValue(0);
        mNpThirdField.setValue(m_WeightThird);
        mNpThirdField.setOnValueChangedListener(this);

        CustomNumberPicker mNpFourthField = (CustomNumberPicker) (pickerView.findViewById(R.id.npPicker_WeightFourth));
        mNpFourthField.setMaxValue(9);
        mNpFourthField.setMinValue(0);
        mNpFourthField.setValue(m_WeightFourth);
        mNpFourthField.setOnValueChangedListener(this);

        final TextView pickerTitle = new TextView(getActivity());
        pickerTitle.setHeight((int) (getResources().getDimension(R.dimen.height_alert_dialog_title)));
        pickerTitle.setText(getString(R.string.Field_Set_value));
        pickerTitle.setGravity(Gravity.CENTER);
        pickerTitle.setTextSize(16);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(pickerView);
        builder.setCustomTitle(pickerTitle);

        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.Field_OK), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Hundreds, tens and ones form the whole pounds, and the fourth digit becomes the
                // tenth: 1, 4, 3, 3 gives 143 and "143.3".
                int weight_whole = m_WeightFirst * 100 + m_WeightSecond * 10 + m_WeightThird;
                String weight_text = String.format("%d.%d", weight_whole, m_WeightFourth);

                TextView tv = (TextView) getActivity().findViewById(R.id.tvFourthField_InputWeight);
                tv.setText(weight_text);

                SharedPreferences pref = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);
                pref.edit().putBoolean(USER_WEIGHT_EXIST, true).commit();
                UpdateStoreState();
            }
        });

        builder.show();
    }

    /**
     * Loads the slot's stored centimetre height into the digit fields, in the unit the picker will
     * show. An empty stored value gives the defaults 165.0 cm or 5.41 ft, which describe about the
     * same height.
     */
    private void InitHeightPicker(int userID) {
        SharedPreferences prefs = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);
        // An unknown slot leaves the string empty, so the defaults apply.
        String height_str = "";
        if (userID == USER1)
            height_str = prefs.getString(USER1_HEIGHT, "");
        if (userID == USER2)
            height_str = prefs.getString(USER2_HEIGHT, "");
        if (userID == USER3)
            height_str = prefs.getString(USER3_HEIGHT, "");
        if (userID == USER4)
            height_str = prefs.getString(USER4_HEIGHT, "");

        // Any value other than "cm" selects imperial mode, and a missing key counts as "cm".
        // ShowDataPickerHeight repeats the same test, so the loaded digits and the dialog it opens
        // agree.
        String unit = prefs.getString("UNIT_HEIGHT", "cm");
        boolean isMetric = unit.equals("cm") ? true : false;
        if (height_str.isEmpty()) {
            if (isMetric) {
                m_HeightFirst = 1;
                m_HeightSecond = 6;
                m_HeightThird = 5;
                m_HeightFourth = 0;
            } else {
                m_HeightFirst = 5;
                m_HeightSecond = 4;
                m_HeightThird = 1;
                m_HeightFourth = 3;
            }
        } else {
            float height_val = Float.valueOf(height_str);
            if (isMetric) {
                // Splits the value by place with truncating casts: 172.5 gives 1.725 → 1, 17.25 %
                // 10 → 7, 172.5 % 10 = 2.5 → 2, and 1725 % 10 → 5. For values of 1000 cm or more
                // the thousands digit falls away.
                m_HeightFirst = (int) ((height_val / 100) % 10);
                m_HeightSecond = (int) ((height_val / 10) % 10);
                m_HeightThird = (int) (height_val % 10);
                m_HeightFourth = (int) ((height_val * 10) % 10);
            } else {
                // Converts the stored centimetres to decimal feet before splitting: "165.0"
                // becomes "5.41", whose ones, tenths and hundredths are 5, 4 and 1. m_HeightFourth
                // gets the thousandths digit, which the imperial dialog does not show.
                height_val = Float.valueOf(Metric2ImperialHeight(height_str));
                m_HeightFirst = (int) (height_val % 10);
                m_HeightSecond = (int) ((height_val * 10) % 10);
                m_HeightThird = (int) ((height_val * 100) % 10);
                m_HeightFourth = (int) ((height_val * 1000) % 10);
            }
        }
    }


    /**
     * Runs from onStart after the fragment's view exists. It binds this fragment as the click
     * listener for the function bar buttons, the four cards, the two gender buttons and the height
     * and weight rows, all found through the activity, and gives the card images and gender
     * buttons two-state backgrounds.
     */
    private void InitLayout() {
        ImageButton ibf_back = (ImageButton) getActivity().findViewById(R.id.ibFunctionBar_Back);
        ibf_back.setOnClickListener(this);
        ImageButton ibf_save = (ImageButton) getActivity().findViewById(R.id.ibFunctionBar_Save);
        ibf_save.setOnClickListener(this);

        RelativeLayout rl_card1 = (RelativeLayout) getActivity().findViewById(R.id.rlInfoScrollView_Card1);
        rl_card1.setOnClickListener(this);
        RelativeLayout rl_card2 = (RelativeLayout) getActivity().findViewById(R.id.rlInfoScrollView_Card2);
        rl_card2.setOnClickListener(this);
        RelativeLayout rl_card3 = (RelativeLayout) getActivity().findViewById(R.id.rlInfoScrollView_Card3);
        rl_card3.setOnClickListener(this);
        RelativeLayout rl_card4 = (RelativeLayout) getActivity().findViewById(R.id.rlInfoScrollView_Card4);
        rl_card4.setOnClickListener(this);

        // The selected state is added before the empty state set because StateListDrawable uses
        // the first matching entry, and an empty set matches every state; in the reverse order the
        // _press image would never show. ShowInfoList selects a card image when its slot has been
        // saved.
        StateListDrawable states = new StateListDrawable();
        // Above LOLLIPOP the drawables are loaded with the activity theme through the two-argument
        // getDrawable; otherwise the one-argument form is used.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            states.addState(new int[]{android.R.attr.state_selected},
                    getResources().getDrawable(R.drawable.bp_user1_press, getActivity().getTheme()));
            states.addState(new int[]{},
                    getResources().getDrawable(R.drawable.bp_user1, getActivity().getTheme()));
        } else {
            states.addState(new int[]{android.R.attr.state_selected},
                    getResources().getDrawable(R.drawable.bp_user1_press));
            states.addState(new int[]{},
                    getResources().getDrawable(R.drawable.bp_user1));
        }
        ImageButton ib_head1 = (ImageButton) getActivity().findViewById(R.id.ibCard1_User1Img);
        ib_head1.setBackground(states);

        states = new StateListDrawable();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            states.addState(new int[]{android.R.attr.state_selected},
                    getResources().getDrawable(R.drawable.bp_user2_press, getActivity().getTheme()));
            states.addState(new int[]{},
                    getResources().getDrawable(R.drawable.bp_user2, getActivity().getTheme()));
        } else {
            states.addState(new int[]{android.R.attr.state_selected},
                    getResources().getDrawable(R.drawable.bp_user2_press));
            states.addState(new int[]{},
                    getResources().getDrawable(R.drawable.bp_user2));
        }
        ImageButton ib_head2 = (ImageButton) getActivity().findViewById(R.id.ibCard2_User2Img);
        ib_head2.setBackground(states);

        states = new StateListDrawable();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            states.addState(new int[]{android.R.attr.state_selected},
                    getResources().getDrawable(R.drawable.bp_user3_press, getActivity().getTheme()));
            states.addState(new int[]{},
                    getResources().getDrawable(R.drawable.bp_user3, getActivity().getTheme()));
        } else {
            states.addState(new int[]{android.R.attr.state_selected},
                    getResources().getDrawable(R.drawable.bp_user3_press));
            states.addState(new int[]{},
                    getResources().getDrawable(R.drawable.bp_user3));
        }
        ImageButton ib_head3 = (ImageButton) getActivity().findViewById(R.id.ibCard3_User3Img);
        ib_head3.setBackground(states);

        states = new StateListDrawable();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            states.addState(new int[]{android.R.attr.state_selected},
                    getResources().getDrawable(R.drawable.bp_user4_press, getActivity().getTheme()));
            states.addState(new int[]{},
                    getResources().getDrawable(R.drawable.bp_user4, getActivity().getTheme()));
        } else {
            states.addState(new int[]{android.R.attr.state_selected},
                    getResources().getDrawable(R.drawable.bp_user4_press));
            states.addState(new int[]{},
                    getResources().getDrawable(R.drawable.bp_user4));
        }
        ImageButton ib_head4 = (ImageButton) getActivity().findViewById(R.id.ibCard4_User4Img);
        ib_head4.setBackground(states);

        // The gender buttons' selected state is the editor's gender choice: onClick toggles it and
        // SaveUserData reads it back with isSelected.
        StateListDrawable manStates = new StateListDrawable();
        manStates.addState(new int[]{android.R.attr.state_selected},
                getResources().getDrawable(R.drawable.bp_boy_icon_press));
        manStates.addState(new int[]{},
                getResources().getDrawable(R.drawable.bp_boy_icon));
        ImageButton man = (ImageButton) getActivity().findViewById(R.id.ibEditor_Man);
        man.setBackground(manStates);
        man.setOnClickListener(this);

        StateListDrawable womanStates = new StateListDrawable();
        womanStates.addState(new int[]{android.R.attr.state_selected},
                getResources().getDrawable(R.drawable.bp_girl_icon_press));
        womanStates.addState(new int[]{},
                getResources().getDrawable(R.drawable.bp_girl_icon));
        ImageButton woman = (ImageButton) getActivity().findViewById(R.id.ibEditor_Woman);
        woman.setBackground(womanStates);
        woman.setOnClickListener(this);

        // The third and fourth editor rows open the height and weight pickers for mUserID.
        RelativeLayout rlThirdField = (RelativeLayout) getActivity().findViewById(R.id.rlEditor_ThirdField);
        rlThirdField.setOnClickListener(this);
        RelativeLayout rlFourthField = (RelativeLayout) getActivity().findViewById(R.id.rlEditor_FourthField);
        rlFourthField.setOnClickListener(this);
    }


    private void InitResource() {

    }

    /**
     * Same as InitHeightPicker for weight. An empty stored weight gives the defaults 65.0 kg (0,
     * 6, 5, 0) or 143.3 lb (1, 4, 3, 3).
     */
    private void InitWeightPicker(int userID) {
        SharedPreferences prefs = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);
        String weight_str = "";
        if (userID == USER1)
            weight_str = prefs.getString(USER1_WEIGHT, "");
        if (userID == USER2)
            weight_str = prefs.getString(USER2_WEIGHT, "");
        if (userID == USER3)
            weight_str = prefs.getString(USER3_WEIGHT, "");
        if (userID == USER4)
            weight_str = prefs.getString(USER4_WEIGHT, "");

        // Only the exact text "Kg" counts as metric, and a missing key defaults to it;
        // ShowDataPickerWeight uses the same test.
        String unit = prefs.getString("UNIT_WEIGHT", "Kg");
        boolean isMetric = unit.equals("Kg") ? true : false;
        if (weight_str.isEmpty()) {
            if (isMetric) {
                m_WeightFirst = 0;
                m_WeightSecond = 6;
                m_WeightThird = 5;
                m_WeightFourth = 0;
            } else {
                m_WeightFirst = 1;
                m_WeightSecond = 4;
                m_WeightThird = 3;
                m_WeightFourth = 3;
            }
        } else {

            float weight_val = Float.valueOf(weight_str);

            if (isMetric) {
                // Place-value split with truncation: 65.0 gives 0.65 → 0, 6.5 → 6, 5 and 650 % 10
                // → 0.
                m_WeightFirst = (int) ((weight_val / 100) % 10);
                m_WeightSecond = (int) ((weight_val / 10) % 10);
                m_WeightThird = (int) (weight_val % 10);
                m_WeightFourth = (int) ((weight_val * 10) % 10);
            } else {
                // Converts the stored kilograms to pounds first ("65.0" × 2.20462 gives "143.3"),
                // then splits the pounds the same way as the metric case.
                weight_val = Float.valueOf(Metric2ImperialWeight(weight_str));
                m_WeightFirst = (int) ((weight_val / 100) % 10);
                m_WeightSecond = (int) ((weight_val / 10) % 10);
                m_WeightThird = (int) (weight_val % 10);
                m_WeightFourth = (int) ((weight_val * 10) % 10);
            }
        }
    }

    private String Metric2ImperialHeight(String Value) {
        // Centimetres to decimal feet with two decimals: 165 / 2.54 = 64.96 inches, / 12 = 5.413,
        // formatted as "5.41". Two decimals fit the imperial picker's three digits and the text
        // ImperialHeight composes.
        float height_val = Float.valueOf(Value);


        height_val = (height_val / 2.54f) / 12;

        return String.format(Locale.US, "%.2f", height_val);
    }

    private String Metric2ImperialWeight(String Value) {
        float weight_val = Float.valueOf(Value);

        // Kilograms to pounds with one decimal: "65.0" gives "143.3". Imperial2MetricWeight turns
        // "143.3" back into "65.0".
        weight_val = weight_val * 2.20462f;

        return String.format(Locale.US, "%.1f", weight_val);
    }

    /**
     * Metric height dialog: shows the four-digit metric row with the centimetre label, starting
     * from the digits InitHeightPicker loaded.
     */
    private void MetricHeight() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View pickerView = inflater.inflate(R.layout.picker_height, null);

        pickerView.findViewById(R.id.llPickerHeight_MetricPicker).setVisibility(View.VISIBLE);
        pickerView.findViewById(R.id.llPickerHeight_ImperialPicker).setVisibility(View.GONE);

        TextView tv = (TextView) pickerView.findViewById(R.id.tvPickerHeight_Uint);
        tv.setText(getString(R.string.Units_Height_units_cm));

        CustomNumberPicker npicker_first = (CustomNumberPicker) pickerView.findViewById(R.id.npMetricPicker_HeightFirst);
        npicker_first.setMaxValue(9);
        npicker_first.setMinValue(0);
        npicker_first.setValue(m_HeightFirst);
        npicker_first.setOnValueChangedListener(this);

        CustomNumberPicker npicker_second = (CustomNumberPicker) pickerView.findViewById(R.id.npMetricPicker_HeightSecond);
        npicker_second.setMaxValue(9);
        npicker_second.setMinValue(0);
        npicker_second.setValue(m_HeightSecond);
        npicker_second.setOnValueChangedListener(this);

        CustomNumberPicker npicker_third = (CustomNumberPicker) pickerView.findViewById(R.id.npMetricPicker_HeightThird);
        npicker_third.setMaxValue(9);
        npicker_third.setMinValue(0);
        npicker_third.setValue(m_HeightThird);
        npicker_third.setOnValueChangedListener(this);

        CustomNumberPicker npicker_fourth = (CustomNumberPicker) pickerView.findViewById(R.id.npMetricPicker_HeightFourth);
        npicker_fourth.setMaxValue(9);
        npicker_fourth.setMinValue(0);
        npicker_fourth.setValue(m_HeightFourth);
        npicker_fourth.setOnValueChangedListener(this);

        final TextView pickerTitle = new TextView(getActivity());
        pickerTitle.setHeight((int) (getResources().getDimension(R.dimen.height_alert_dialog_title)));
        pickerTitle.setText(getString(R.string.Field_Set_value));
        pickerTitle.setGravity(Gravity.CENTER);
        pickerTitle.setTextSize(16);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(pickerView);
        builder.setCustomTitle(pickerTitle);

        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.Field_OK), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Rebuilds centimetres from the digits, with the fourth digit as tenths: 1, 7, 2,
                // 5 gives 172.5 and "172.5", and 1, 6, 5, 0 gives "165.0".
                float height_val = m_HeightFirst * 100 + m_HeightSecond * 10 + m_HeightThird + ((float) m_HeightFourth / 10);
                String height_text = String.format(Locale.US, "%.1f", height_val);


                TextView tv = (TextView) getActivity().findViewById(R.id.tvThirdField_InputHeight);
                tv.setText(height_text);

                SharedPreferences pref = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);
                pref.edit().putBoolean(USER_HEIGHT_EXIST, true).commit();
                UpdateStoreState();
            }

        });

        builder.show();

    }

    /**
     * Metric weight dialog. It matches ImperialWeight except for the kilogram unit label.
     */
    private void MetricWeight() {
        LayoutInflater inflate = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View pickerView = inflate.inflate(R.layout.picker_weight, null);
        TextView tvUnit = (TextView) pickerView.findViewById(R.id.tvPickerWeight_Uint);
        tvUnit.setText(getString(R.string.Units_Weight_units_Kg));

        CustomNumberPicker mNpFirstField = (CustomNumberPicker) (pickerView.findViewById(R.id.npPicker_WeightFirst));
        mNpFirstField.setMaxValue(9);
        mNpFirstField.setMinValue(0);
        mNpFirstField.setValue(m_WeightFirst);
        mNpFirstField.setOnValueChangedListener(this);

        CustomNumberPicker mNpSecondField = (CustomNumberPicker) (pickerView.findViewById(R.id.npPicker_WeightSecond));
        mNpSecondField.setMaxValue(9);
        mNpSecondField.setMinValue(0);
        mNpSecondField.setValue(m_WeightSecond);
        mNpSecondField.setOnValueChangedListener(this);

        CustomNumberPicker mNpThirdField = (CustomNumberPicker) (pickerView.findViewById(R.id.npPicker_WeightThird));
        mNpThirdField.setMaxValue(9);
        mNpThirdField.setMinValue(0);
        mNpThirdField.setValue(m_WeightThird);
        mNpThirdField.setOnValueChangedListener(this);

        CustomNumberPicker mNpFourthField = (CustomNumberPicker) (pickerView.findViewById(R.id.npPicker_WeightFourth));
        mNpFourthField.setMaxValue(9);
        mNpFourthField.setMinValue(0);
        mNpFourthField.setValue(m_WeightFourth);
        mNpFourthField.setOnValueChangedListener(this);

        final TextView pickerTitle = new TextView(getActivity());
        pickerTitle.setHeight((int) (getResources().getDimension(R.dimen.height_alert_dialog_title)));
        pickerTitle.setText(getString(R.string.Field_Set_value));
        pickerTitle.setGravity(Gravity.CENTER);
        pickerTitle.setTextSize(16);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(pickerView);
        builder.setCustomTitle(pickerTitle);

        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.Field_OK), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The first three digits form whole kilograms and the fourth becomes the tenth: 0,
                // 6, 5, 0 gives 65 and "65.0". The format contains only integers and a literal
                // '.', so the locale does not change it.
                int weight_whole = m_WeightFirst * 100 + m_WeightSecond * 10 + m_WeightThird;
                String weight_text = String.format("%d.%d", weight_whole, m_WeightFourth);

                TextView tv = (TextView) getActivity().findViewById(R.id.tvFourthField_InputWeight);
                tv.setText(weight_text);

                SharedPreferences pref = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);
                pref.edit().putBoolean(USER_WEIGHT_EXIST, true).commit();
                UpdateStoreState();
            }
        });

        builder.show();
    }

    @Override
    public void onClick(View v) {
        // Single dispatcher for every view bound in InitLayout, keyed by view id.
        switch (v.getId()) {
            case R.id.ibFunctionBar_Back:
                // The toolbar back button takes the same path as the back key: back to the list if
                // the editor is open, otherwise off this screen.
                UpdateLayoutWhenBackkeyPressed();
                break;
            case R.id.ibFunctionBar_Save:
                // The slot is written from the editor views before ShowInfoList re-reads
                // preferences and hides the editor, so the cards show the values just saved.
                SaveUserData(mUserID);
                ShowInfoList();
                break;
            case R.id.rlInfoScrollView_Card1:
                // mUserID stays set while the editor is open, because the height and weight rows
                // and Save all act on it.
                mUserID = USER1;
                ShowEditor(mUserID);
                break;
            case R.id.rlInfoScrollView_Card2:
                mUserID = USER2;
                ShowEditor(mUserID);
                break;
            case R.id.rlInfoScrollView_Card3:
                mUserID = USER3;
                ShowEditor(mUserID);
                break;
            case R.id.rlInfoScrollView_Card4:
                mUserID = USER4;
                ShowEditor(mUserID);
                break;
            case R.id.rlEditor_ThirdField:
                ShowDataPickerHeight(mUserID);
                break;
            case R.id.rlEditor_FourthField:
                ShowDataPickerWeight(mUserID);
                break;
            case R.id.ibEditor_Man:
                // The two buttons are kept mutually exclusive by hand, so after a tap exactly one
                // is selected, and that selection is what SaveUserData stores.
                getActivity().findViewById(R.id.ibEditor_Man).setSelected(true);
                getActivity().findViewById(R.id.ibEditor_Woman).setSelected(false);

                SharedPreferences prefs = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);
                // Either choice sets the gender flag to true. The flag only records that a gender
                // is chosen, not which one.
                prefs.edit().putBoolean(USER_GENDER_EXIST, true).commit();
                UpdateStoreState();
                break;
            case R.id.ibEditor_Woman:
                getActivity().findViewById(R.id.ibEditor_Man).setSelected(false);
                getActivity().findViewById(R.id.ibEditor_Woman).setSelected(true);

                prefs = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);
                prefs.edit().putBoolean(USER_GENDER_EXIST, true).commit();
                UpdateStoreState();
                break;
            default:
                Log.d(LOG_TAG, "un-Implement");
                break;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated without attaching; the container attaches it. The other methods later find
        // these views through getActivity().findViewById, which works once the view is in the
        // activity's hierarchy.
        return inflater.inflate(R.layout.menu_user_define, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Marks the pause so the next onStart and onResume leave the current screen as it is.
        mPause = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume after creation the list is shown. After a pause the flag is cleared
        // and the method returns, so an editor that was open stays open.
        if (!mPause) {

        } else {
            mPause = false;
            return;
        }

        ShowInfoList();
    }

    @Override
    public void onStart() {
        super.onStart();

        // InitLayout runs on the first start only. Every later start follows an onPause that left
        // mPause set, so it is skipped.
        if (!mPause) {
            InitResource();
            InitLayout();
        } else {
            return;
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

        // Metric and imperial height pickers write the same fields. The imperial row has no fourth
        // picker, so in that mode m_HeightFourth keeps the value InitHeightPicker gave it. Weight
        // pickers have one set of ids for both units.
        switch (picker.getId()) {
            case R.id.npMetricPicker_HeightFirst:
                m_HeightFirst = newVal;
                break;
            case R.id.npMetricPicker_HeightSecond:
                m_HeightSecond = newVal;
                break;
            case R.id.npMetricPicker_HeightThird:
                m_HeightThird = newVal;
                break;
            case R.id.npMetricPicker_HeightFourth:
                m_HeightFourth = newVal;
                break;
            case R.id.npImperialPicker_HeightFirst:
                m_HeightFirst = newVal;
                break;
            case R.id.npImperialPicker_HeightSecond:
                m_HeightSecond = newVal;
                break;
            case R.id.npImperialPicker_HeightThird:
                m_HeightThird = newVal;
                break;
            case R.id.npPicker_WeightFirst:
                m_WeightFirst = newVal;
                break;
            case R.id.npPicker_WeightSecond:
                m_WeightSecond = newVal;
                break;
            case R.id.npPicker_WeightThird:
                m_WeightThird = newVal;
                break;
            case R.id.npPicker_WeightFourth:
                m_WeightFourth = newVal;
                break;
            default:
                Log.d(LOG_TAG, "un-Implement");
                break;
        }
    }

    /**
     * Copies the editor into the slot's keys and converts imperial display values back, so the
     * height and weight it writes are always centimetres and kilograms whatever the display unit.
     * It reads the editor views, so it must run while the editor is filled, before ShowInfoList.
     */
    private void SaveUserData(int UserID) {
        SharedPreferences prefs = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);
        // The unit tests match those in ShowEditor, so text shown in feet or pounds is converted
        // back here.
        String unit = prefs.getString("UNIT_HEIGHT", "cm");
        boolean isMetric = unit.equals("cm") ? true : false;
        unit = prefs.getString("UNIT_WEIGHT", "Kg");
        boolean isMetric_w = unit.equals("Kg") ? true : false;


        if (UserID == USER1) {
            // _SAVE is set for the slot; ShowInfoList uses it to select the card image.
            prefs.edit().putBoolean(USER1_SAVE, true).commit();

            // The name is stored as shown. If the field still holds the default slot label that
            // ShowEditor put there, that label becomes the stored name.
            String name = ((EditText) getActivity().findViewById(R.id.etFirstField_InputName)).getText().toString();
            String height = ((TextView) getActivity().findViewById(R.id.tvThirdField_InputHeight)).getText().toString();
            // In imperial mode the displayed decimal feet are converted back, for example "5.41"
            // to "164.9".
            height = isMetric ? height : Imperial2MetricHeight(height);
            String weight = ((TextView) getActivity().findViewById(R.id.tvFourthField_InputWeight)).getText().toString();
            weight = isMetric_w ? weight : Imperial2MetricWeight(weight);

            prefs.edit().putString(USER1_NAME, name).commit();
            prefs.edit().putString(USER1_HEIGHT, height).commit();
            prefs.edit().putString(USER1_WEIGHT, weight).commit();

            // -1 is written first and then overwritten by whichever gender button is selected, so
            // if neither is selected the value stays -1.
            prefs.edit().putInt(USER1_GENDER, -1).commit();
            if (getActivity().findViewById(R.id.ibEditor_Man).isSelected())
                prefs.edit().putInt(USER1_GENDER, 1).commit();
            if (getActivity().findViewById(R.id.ibEditor_Woman).isSelected())
                prefs.edit().putInt(USER1_GENDER, 0).commit();
        }

        if (UserID == USER2) {
            prefs.edit().putBoolean(USER2_SAVE, true).commit();

            String name = ((EditText) getActivity().findViewById(R.id.etFirstField_InputName)).getText().toString();
            String height = ((TextView) getActivity().findViewById(R.id.tvThirdField_InputHeight)).getText().toString();
            height = isMetric ? height : Imperial2MetricHeight(height);
            String weight = ((TextView) getActivity().findViewById(R.id.tvFourthField_InputWeight)).getText().toString();
            weight = isMetric_w ? weight : Imperial2MetricWeight(weight);

            prefs.edit().putString(USER2_NAME, name).commit();
            prefs.edit().putString(USER2_HEIGHT, height).commit();
            prefs.edit().putString(USER2_WEIGHT, weight).commit();

            prefs.edit().putInt(USER2_GENDER, -1).commit();
            // Slots 2 to 4 store man as 0 and woman as 1, matching their branches in ShowEditor.
            if (getActivity().findViewById(R.id.ibEditor_Man).isSelected())
                prefs.edit().putInt(USER2_GENDER, 0).commit();
            if (getActivity().findViewById(R.id.ibEditor_Woman).isSelected())
                prefs.edit().putInt(USER2_GENDER, 1).commit();
        }

        if (UserID == USER3) {
            prefs.edit().putBoolean(USER3_SAVE, true).commit();

            String name = ((EditText) getActivity().findViewById(R.id.etFirstField_InputName)).getText().toString();
            String height = ((TextView) getActivity().findViewById(R.id.tvThirdField_InputHeight)).getText().toString();
            height = isMetric ? height : Imperial2MetricHeight(height);
            String weight = ((TextView) getActivity().findViewById(R.id.tvFourthField_InputWeight)).getText().toString();
            weight = isMetric_w ? weight : Imperial2MetricWeight(weight);

            prefs.edit().putString(USER3_NAME, name).commit();
            prefs.edit().putString(USER3_HEIGHT, height).commit();
            prefs.edit().putString(USER3_WEIGHT, weight).commit();

            prefs.edit().putInt(USER3_GENDER, -1).commit();
            if (getActivity().findViewById(R.id.ibEditor_Man).isSelected())
                prefs.edit().putInt(USER3_GENDER, 0).commit();
            if (getActivity().findViewById(R.id.ibEditor_Woman).isSelected())
                prefs.edit().putInt(USER3_GENDER, 1).commit();
        }

        if (UserID == USER4) {
            prefs.edit().putBoolean(USER4_SAVE, true).commit();

            String name = ((EditText) getActivity().findViewById(R.id.etFirstField_InputName)).getText().toString();
            String height = ((TextView) getActivity().findViewById(R.id.tvThirdField_InputHeight)).getText().toString();
            height = isMetric ? height : Imperial2MetricHeight(height);
            String weight = ((TextView) getActivity().findViewById(R.id.tvFourthField_InputWeight)).getText().toString();
            weight = isMetric_w ? weight : Imperial2MetricWeight(weight);

            prefs.edit().putString(USER4_NAME, name).commit();
            prefs.edit().putString(USER4_HEIGHT, height).commit();
            prefs.edit().putString(USER4_WEIGHT, weight).commit();

            prefs.edit().putInt(USER4_GENDER, -1).commit();
            if (getActivity().findViewById(R.id.ibEditor_Man).isSelected())
                prefs.edit().putInt(USER4_GENDER, 0).commit();
            if (getActivity().findViewById(R.id.ibEditor_Woman).isSelected())
                prefs.edit().putInt(USER4_GENDER, 1).commit();
        }
    }


    private void ShowDataPickerHeight(int nUserID) {
        // Loads the digits before the dialog is built, because the dialog's pickers copy the digit
        // fields with setValue as they are created.
        InitHeightPicker(nUserID);

        SharedPreferences prefs = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);
        String unit = prefs.getString("UNIT_HEIGHT", "cm");
        boolean isMetric = unit.equals("cm") ? true : false;
        if (isMetric) {
            MetricHeight();
        } else {
            ImperialHeight();
        }
    }

    private void ShowDataPickerWeight(int nUserID) {
        // Same order as ShowDataPickerHeight: digits first, then the weight dialog for the unit
        // preference.
        InitWeightPicker(nUserID);

        SharedPreferences prefs = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);
        String unit = prefs.getString("UNIT_WEIGHT", "Kg");
        boolean ismetric = unit.equals("Kg") ? true : false;
        if (ismetric) {
            MetricWeight();
        } else {
            ImperialWeight();
        }
    }

    private void ShowEditor(int nUserID) {

        // A visible Save button is how UpdateLayoutWhenBackkeyPressed tells that the editor is
        // open. The list is made INVISIBLE, not GONE.
        getActivity().findViewById(R.id.ibFunctionBar_Save).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.svUserDefine_InfoScrollView).setVisibility(View.INVISIBLE);
        getActivity().findViewById(R.id.rlUserDefine_Editor).setVisibility(View.VISIBLE);

        // Unit labels are resolved once from the two unit preferences and shared by whichever slot
        // branch runs.
        SharedPreferences prefs = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);
        String unit = prefs.getString("UNIT_HEIGHT", "cm");
        boolean isMetric = true;
        if (unit.equals("cm")) {
            unit = getString(R.string.Units_Height_units_cm);
        } else {
            isMetric = false;
            unit = getString(R.string.Units_Height_units_foot);
        }
        String unit_weight = prefs.getString("UNIT_WEIGHT", "Kg");
        boolean isMetric_w = true;
        if (unit_weight.equals("Kg")) {
            unit_weight = getString(R.string.Units_Weight_units_Kg);
        } else {
            isMetric_w = false;
            unit_weight = getString(R.string.Units_Weight_units_lb);
        }

        if (nUserID == USER1) {
            String user_name = prefs.getString(USER1_NAME, "");
            // An empty stored name falls back to the slot's default label, which then sits in the
            // editable name field.
            user_name = user_name.isEmpty() ? getString(R.string.Dialog_User1) : user_name;
            String user_birthday = prefs.getString(USER1_BIRTHDAY, "");
            String user_height = prefs.getString(USER1_HEIGHT, "");
            // The flags are shared by all slots, so each open resets them from this slot's stored
            // values. Without this, flags left by the previously edited slot would decide whether
            // Save is enabled.
            if (user_height.isEmpty()) {
                prefs.edit().putBoolean(USER_HEIGHT_EXIST, false).commit();
            } else {
                // Stored values are metric and are converted only for display: "165.0" shows as
                // "5.41" with the foot label.
                user_height = isMetric ? user_height : Metric2ImperialHeight(user_height);
                prefs.edit().putBoolean(USER_HEIGHT_EXIST, true).commit();
            }
            String user_weight = prefs.getString(USER1_WEIGHT, "");
            if (user_weight.isEmpty()) {
                prefs.edit().putBoolean(USER_WEIGHT_EXIST, false).commit();
            } else {
                user_weight = isMetric_w ? user_weight : Metric2ImperialWeight(user_weight);
                prefs.edit().putBoolean(USER_WEIGHT_EXIST, true).commit();
            }

            EditText first = (EditText) getActivity().findViewById(R.id.etFirstField_InputName);
            first.setText(user_name);
            // Puts the cursor after the last character of the name.
            first.setSelection(user_name.length(), user_name.length());
            TextView second = (TextView) getActivity().findViewById(R.id.tvSecondField_InputBirthday);
            // The birthday is shown as stored, and as empty text when the key is missing.
            second.setText(user_birthday);
            TextView third = (TextView) getActivity().findViewById(R.id.tvThirdField_InputHeight);
            third.setText(user_height);
            TextView unit_h = (TextView) getActivity().findViewById(R.id.tvThirdField_HeightUnit);
            unit_h.setText(unit);
            TextView fourth = (TextView) getActivity().findViewById(R.id.tvFourthField_InputWeight);
            fourth.setText(user_weight);
            TextView unit_w = (TextView) getActivity().findViewById(R.id.tvFourthField_WeightUnit);
            unit_w.setText(unit_weight);

            // User 1 stores male as 1, the other users store male as 0
            int gender = prefs.getInt(USER1_GENDER, -1);
            // -1 means no gender was saved. Only the matching button is selected here; this relies
            // on ShowInfoList having cleared both buttons before the editor opened.
            if (gender != -1) {
                if (gender == 1)
                    getActivity().findViewById(R.id.ibEditor_Man).setSelected(true);
                else
                    getActivity().findViewById(R.id.ibEditor_Woman).setSelected(true);
                prefs.edit().putBoolean(USER_GENDER_EXIST, true).commit();
            } else {
                prefs.edit().putBoolean(USER_GENDER_EXIST, false).commit();
            }
        } else if (nUserID == USER2) {
            String user_name = prefs.getString(USER2_NAME, "");
            user_name = user_name.isEmpty() ? getString(R.string.Dialog_User2) : user_name;
            String user_birthday = prefs.getString(USER2_BIRTHDAY, "");
            String user_height = prefs.getString(USER2_HEIGHT, "");
            if (user_height.isEmpty()) {
                prefs.edit().putBoolean(USER_HEIGHT_EXIST, false).commit();
            } else {
                user_height = isMetric ? user_height : Metric2ImperialHeight(user_height);
                prefs.edit().putBoolean(USER_HEIGHT_EXIST, true).commit();
            }
            String user_weight = prefs.getString(USER2_WEIGHT, "");
            if (user_weight.isEmpty()) {
                prefs.edit().putBoolean(USER_WEIGHT_EXIST, false).commit();
            } else {
                user_weight = isMetric_w ? user_weight : Metric2ImperialWeight(user_weight);
                prefs.edit().putBoolean(USER_WEIGHT_EXIST, true).commit();
            }

            EditText first = (EditText) getActivity().findViewById(R.id.etFirstField_InputName);
            first.setText(user_name);
            first.setSelection(user_name.length(), user_name.length());
            TextView second = (TextView) getActivity().findViewById(R.id.tvSecondField_InputBirthday);
            second.setText(user_birthday);
            TextView third = (TextView) getActivity().findViewById(R.id.tvThirdField_InputHeight);
            third.setText(user_height);
            TextView unit_h = (TextView) getActivity().findViewById(R.id.tvThirdField_HeightUnit);
            unit_h.setText(unit);
            TextView fourth = (TextView) getActivity().findViewById(R.id.tvFourthField_InputWeight);
            fourth.setText(user_weight);
            TextView unit_w = (TextView) getActivity().findViewById(R.id.tvFourthField_WeightUnit);
            unit_w.setText(unit_weight);

            int gender = prefs.getInt(USER2_GENDER, -1);
            if (gender != -1) {
                // Slots 2 to 4 decode 0 as man, the reverse of slot 1.
                if (gender == 0)
                    getActivity().findViewById(R.id.ibEditor_Man).setSelected(true);
                else
                    getActivity().findViewById(R.id.ibEditor_Woman).setSelected(true);
                prefs.edit().putBoolean(USER_GENDER_EXIST, true).commit();
            } else {
                prefs.edit().putBoolean(USER_GENDER_EXIST, false).commit();
            }
        } else if (nUserID == USER3) {
            String user_name = prefs.getString(USER3_NAME, "");
            user_name = user_name.isEmpty() ? getString(R.string.Dialog_User3) : user_name;
            String user_birthday = prefs.getString(USER3_BIRTHDAY, "");
            String user_height = prefs.getString(USER3_HEIGHT, "");
            if (user_height.isEmpty()) {
                prefs.edit().putBoolean(USER_HEIGHT_EXIST, false).commit();
            } else {
                user_height = isMetric ? user_height : Metric2ImperialHeight(user_height);
                prefs.edit().putBoolean(USER_HEIGHT_EXIST, true).commit();
            }
            String user_weight = prefs.getString(USER3_WEIGHT, "");
            if (user_weight.isEmpty()) {
                prefs.edit().putBoolean(USER_WEIGHT_EXIST, false).commit();
            } else {
                user_weight = isMetric_w ? user_weight : Metric2ImperialWeight(user_weight);
                prefs.edit().putBoolean(USER_WEIGHT_EXIST, true).commit();
            }

            EditText first = (EditText) getActivity().findViewById(R.id.etFirstField_InputName);
            first.setText(user_name);
            first.setSelection(user_name.length(), user_name.length());
            TextView second = (TextView) getActivity().findViewById(R.id.tvSecondField_InputBirthday);
            second.setText(user_birthday);
            TextView third = (TextView) getActivity().findViewById(R.id.tvThirdField_InputHeight);
            third.setText(user_height);
            TextView unit_h = (TextView) getActivity().findViewById(R.id.tvThirdField_HeightUnit);
            unit_h.setText(unit);
            TextView fourth = (TextView) getActivity().findViewById(R.id.tvFourthField_InputWeight);
            fourth.setText(user_weight);
            TextView unit_w = (TextView) getActivity().findViewById(R.id.tvFourthField_WeightUnit);
            unit_w.setText(unit_weight);

            int gender = prefs.getInt(USER3_GENDER, -1);
            if (gender != -1) {
                if (gender == 0)
                    getActivity().findViewById(R.id.ibEditor_Man).setSelected(true);
                else
                    getActivity().findViewById(R.id.ibEditor_Woman).setSelected(true);
                prefs.edit().putBoolean(USER_GENDER_EXIST, true).commit();
            } else {
                prefs.edit().putBoolean(USER_GENDER_EXIST, false).commit();
            }
        } else if (nUserID == USER4) {
            String user_name = prefs.getString(USER4_NAME, "");
            user_name = user_name.isEmpty() ? getString(R.string.Dialog_User4) : user_name;
            String user_birthday = prefs.getString(USER4_BIRTHDAY, "");
            String user_height = prefs.getString(USER4_HEIGHT, "");
            if (user_height.isEmpty()) {
                prefs.edit().putBoolean(USER_HEIGHT_EXIST, false).commit();
            } else {
                user_height = isMetric ? user_height : Metric2ImperialHeight(user_height);
                prefs.edit().putBoolean(USER_HEIGHT_EXIST, true).commit();
            }
            String user_weight = prefs.getString(USER4_WEIGHT, "");
            if (user_weight.isEmpty()) {
                prefs.edit().putBoolean(USER_WEIGHT_EXIST, false).commit();
            } else {
                user_weight = isMetric_w ? user_weight : Metric2ImperialWeight(user_weight);
                prefs.edit().putBoolean(USER_WEIGHT_EXIST, true).commit();
            }

            EditText first = (EditText) getActivity().findViewById(R.id.etFirstField_InputName);
            first.setText(user_name);
            first.setSelection(user_name.length(), user_name.length());
            TextView second = (TextView) getActivity().findViewById(R.id.tvSecondField_InputBirthday);
            second.setText(user_birthday);
            TextView third = (TextView) getActivity().findViewById(R.id.tvThirdField_InputHeight);
            third.setText(user_height);
            TextView unit_h = (TextView) getActivity().findViewById(R.id.tvThirdField_HeightUnit);
            unit_h.setText(unit);
            TextView fourth = (TextView) getActivity().findViewById(R.id.tvFourthField_InputWeight);
            fourth.setText(user_weight);
            TextView unit_w = (TextView) getActivity().findViewById(R.id.tvFourthField_WeightUnit);
            unit_w.setText(unit_weight);

            int gender = prefs.getInt(USER4_GENDER, -1);
            if (gender != -1) {
                if (gender == 0)
                    getActivity().findViewById(R.id.ibEditor_Man).setSelected(true);
                else
                    getActivity().findViewById(R.id.ibEditor_Woman).setSelected(true);
                prefs.edit().putBoolean(USER_GENDER_EXIST, true).commit();
            } else {
                prefs.edit().putBoolean(USER_GENDER_EXIST, false).commit();
            }
        }

        // Recomputes whether Save is enabled from the three flags this method just wrote.
        UpdateStoreState();
    }

    private void ShowInfoList() {
        // Hides the keyboard the name field may have left open. This only runs when some view has
        // focus, since it needs that view's window token.
        View current_focus_view = this.getActivity().getCurrentFocus();
        if (current_focus_view != null) {
            InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(current_focus_view.getWindowToken(), 0);
        }
        // Clears the gender selection so the next ShowEditor starts with neither button selected,
        // because ShowEditor only ever selects one.
        getActivity().findViewById(R.id.ibEditor_Man).setSelected(false);
        getActivity().findViewById(R.id.ibEditor_Woman).setSelected(false);

        // Hiding Save marks list mode for UpdateLayoutWhenBackkeyPressed.
        getActivity().findViewById(R.id.ibFunctionBar_Save).setVisibility(View.INVISIBLE);
        getActivity().findViewById(R.id.svUserDefine_InfoScrollView).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.rlUserDefine_Editor).setVisibility(View.INVISIBLE);

        SharedPreferences prefs = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);
        String unit = prefs.getString("UNIT_HEIGHT", "cm");
        boolean isMetric = true;
        if (unit.equals("cm")) {
            unit = getString(R.string.Units_Height_units_cm);
        } else {
            isMetric = false;
            unit = getString(R.string.Units_Height_units_foot);
        }
        String unit_weight = prefs.getString("UNIT_WEIGHT", "Kg");
        boolean isMetric_w = true;
        if (unit_weight.equals("Kg")) {
            unit_weight = getString(R.string.Units_Weight_units_Kg);
        } else {
            unit_weight = getString(R.string.Units_Weight_units_lb);
            isMetric_w = false;
        }
        // A card image shows its selected (_press) drawable only when that slot has been saved.
        boolean user_exist = prefs.getBoolean(USER1_SAVE, false);
        if (user_exist)
            getActivity().findViewById(R.id.ibCard1_User1Img).setSelected(true);
        else
            getActivity().findViewById(R.id.ibCard1_User1Img).setSelected(false);

        String user_name_text = "";
        String user_birthday_text = "";
        String user_height_text = "";
        String user_weight_text = "";
        String user_name = prefs.getString(USER1_NAME, "");
        user_name = user_name.isEmpty() ? getString(R.string.Dialog_User1) : user_name;
        // Each card is four lines, each a resource label, the value and a newline. Height and
        // weight add a space and the unit only when a value exists: stored "172.5" in metric mode
        // gives the height label, "172.5", a space and the cm label, while an empty value gives
        // the label alone.
        user_name_text = String.format("%s%s\n", getString(R.string.User_define_Name), user_name);
        String user_birthday = prefs.getString(USER1_BIRTHDAY, "");
        user_birthday_text = String.format("%s%s\n", getString(R.string.User_define_Birthday), user_birthday);
        String user_height = prefs.getString(USER1_HEIGHT, "");
        if (!user_height.isEmpty()) {
            // Conversion for display only; the preferences keep the metric text.
            user_height = isMetric ? user_height : Metric2ImperialHeight(user_height);
            user_height_text = String.format("%s%s %s\n", getString(R.string.User_define_Height), user_height, unit);
        } else
            user_height_text = String.format("%s%s\n", getString(R.string.User_define_Height), user_height);
        String user_weight = prefs.getString(USER1_WEIGHT, "");
        if (!user_weight.isEmpty()) {
            user_weight = isMetric_w ? user_weight : Metric2ImperialWeight(user_weight);
            user_weight_text = String.format("%s%s %s\n", getString(R.string.User_define_Weight), user_weight, unit_weight);
        } else
            user_weight_text = String.format("%s%s\n", getString(R.string.User_define_Weight), user_weight);

        TextView info1 = (TextView) getActivity().findViewById(R.id.tvCard1_User1Info);
        // The four lines are joined into this card's text.
        info1.setText(user_name_text + user_birthday_text + user_height_text + user_weight_text);

        // Slots 2 to 4 repeat slot 1's steps and reuse the same text variables; each slot
        // overwrites all four before joining them.
        user_exist = prefs.getBoolean(USER2_SAVE, false);
        if (user_exist)
            getActivity().findViewById(R.id.ibCard2_User2Img).setSelected(true);
        else
            getActivity().findViewById(R.id.ibCard2_User2Img).setSelected(false);

        user_name = prefs.getString(USER2_NAME, "");
        user_name = user_name.isEmpty() ? getString(R.string.Dialog_User2) : user_name;
        user_name_text = String.format("%s%s\n", getString(R.string.User_define_Name), user_name);
        user_birthday = prefs.getString(USER2_BIRTHDAY, "");
        user_birthday_text = String.format("%s%s\n", getString(R.string.User_define_Birthday), user_birthday);
        user_height = prefs.getString(USER2_HEIGHT, "");
        if (!user_height.isEmpty()) {
            user_height = isMetric ? user_height : Metric2ImperialHeight(user_height);
            user_height_text = String.format("%s%s %s\n", getString(R.string.User_define_Height), user_height, unit);
        } else
            user_height_text = String.format("%s%s\n", getString(R.string.User_define_Height), user_height);
        user_weight = prefs.getString(USER2_WEIGHT, "");
        if (!user_weight.isEmpty()) {
            user_weight = isMetric_w ? user_weight : Metric2ImperialWeight(user_weight);
            user_weight_text = String.format("%s%s %s\n", getString(R.string.User_define_Weight), user_weight, unit_weight);
        } else
            user_weight_text = String.format("%s%s\n", getString(R.string.User_define_Weight), user_weight);

        TextView info2 = (TextView) getActivity().findViewById(R.id.tvCard2_User2Info);
        info2.setText(user_name_text + user_birthday_text + user_height_text + user_weight_text);

        user_exist = prefs.getBoolean(USER3_SAVE, false);
        if (user_exist)
            getActivity().findViewById(R.id.ibCard3_User3Img).setSelected(true);
        else
            getActivity().findViewById(R.id.ibCard3_User3Img).setSelected(false);

        user_name = prefs.getString(USER3_NAME, "");
        user_name = user_name.isEmpty() ? getString(R.string.Dialog_User3) : user_name;
        user_name_text = String.format("%s%s\n", getString(R.string.User_define_Name), user_name);
        user_birthday = prefs.getString(USER3_BIRTHDAY, "");
        user_birthday_text = String.format("%s%s\n", getString(R.string.User_define_Birthday), user_birthday);
        user_height = prefs.getString(USER3_HEIGHT, "");
        if (!user_height.isEmpty()) {
            user_height = isMetric ? user_height : Metric2ImperialHeight(user_height);
            user_height_text = String.format("%s%s %s\n", getString(R.string.User_define_Height), user_height, unit);
        } else
            user_height_text = String.format("%s%s\n", getString(R.string.User_define_Height), user_height);
        user_weight = prefs.getString(USER3_WEIGHT, "");
        if (!user_weight.isEmpty()) {
            user_weight = isMetric_w ? user_weight : Metric2ImperialWeight(user_weight);
            user_weight_text = String.format("%s%s %s\n", getString(R.string.User_define_Weight), user_weight, unit_weight);
        } else
            user_weight_text = String.format("%s%s\n", getString(R.string.User_define_Weight), user_weight);

        TextView info3 = (TextView) getActivity().findViewById(R.id.tvCard3_User3Info);
        info3.setText(user_name_text + user_birthday_text + user_height_text + user_weight_text);

        user_exist = prefs.getBoolean(USER4_SAVE, false);
        if (user_exist)
            getActivity().findViewById(R.id.ibCard4_User4Img).setSelected(true);
        else
            getActivity().findViewById(R.id.ibCard4_User4Img).setSelected(false);

        user_name = prefs.getString(USER4_NAME, "");
        user_name = user_name.isEmpty() ? getString(R.string.Dialog_User4) : user_name;
        user_name_text = String.format("%s%s\n", getString(R.string.User_define_Name), user_name);
        user_birthday = prefs.getString(USER4_BIRTHDAY, "");
        user_birthday_text = String.format("%s%s\n", getString(R.string.User_define_Birthday), user_birthday);
        user_height = prefs.getString(USER4_HEIGHT, "");
        if (!user_height.isEmpty()) {
            user_height = isMetric ? user_height : Metric2ImperialHeight(user_height);
            user_height_text = String.format("%s%s %s\n", getString(R.string.User_define_Height), user_height, unit);
        } else
            user_height_text = String.format("%s%s\n", getString(R.string.User_define_Height), user_height);
        user_weight = prefs.getString(USER4_WEIGHT, "");
        if (!user_weight.isEmpty()) {
            user_weight = isMetric_w ? user_weight : Metric2ImperialWeight(user_weight);
            user_weight_text = String.format("%s%s %s\n", getString(R.string.User_define_Weight), user_weight, unit_weight);
        } else
            user_weight_text = String.format("%s%s\n", getString(R.string.User_define_Weight), user_weight);

        TextView info4 = (TextView) getActivity().findViewById(R.id.tvCard4_User4Info);
        info4.setText(user_name_text + user_birthday_text + user_height_text + user_weight_text);
    }

    public boolean UpdateLayoutWhenBackkeyPressed() {
        boolean result_flag = false;
        // isShown is true only when Save and all its ancestors are visible, which is the case in
        // the editor that ShowEditor opens and not in the list that ShowInfoList shows.
        result_flag = getActivity().findViewById(R.id.ibFunctionBar_Save).isShown();

        if (result_flag) {
            // Editor to list without saving. The edits are not written, and the next ShowEditor
            // reloads the slot from preferences.
            ShowInfoList();
        } else {
            // From the list, a local broadcast carries MainActivity.CODE_RUN_UPDATE_USER_NAME
            // under the request-code extra, and then this fragment is popped off the back stack.
            Intent intent = new Intent("torvinor.apk.interaction.request");
            intent.putExtra("torvinor.apk.interaction.request.code", MainActivity.CODE_RUN_UPDATE_USER_NAME);
            LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(intent);

            getFragmentManager().popBackStack();
        }

        // true means the press only switched from the editor to the list; false means the screen
        // was left.
        return result_flag;
    }

    private void UpdateStoreState() {
        SharedPreferences prefs = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);
        // Checks the flags in order gender, height and weight; the first false one disables Save,
        // and Save is enabled only when all three are true. The button is disabled, not hidden;
        // ShowEditor and ShowInfoList control its visibility.
        boolean isEnable = prefs.getBoolean(USER_GENDER_EXIST, false);
        if (!isEnable) {
            getActivity().findViewById(R.id.ibFunctionBar_Save).setEnabled(false);
        } else {
            isEnable = prefs.getBoolean(USER_HEIGHT_EXIST, false);
            if (!isEnable) {
                getActivity().findViewById(R.id.ibFunctionBar_Save).setEnabled(false);
            } else {
                isEnable = prefs.getBoolean(USER_WEIGHT_EXIST, false);
                if (!isEnable) {
                    getActivity().findViewById(R.id.ibFunctionBar_Save).setEnabled(false);
                } else {
                    getActivity().findViewById(R.id.ibFunctionBar_Save).setEnabled(true);
                }
            }
        }
    }
}
