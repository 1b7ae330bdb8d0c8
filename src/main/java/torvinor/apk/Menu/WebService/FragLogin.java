/*
 * Runs a login screen that takes a country from a spinner, a phone number and a password, joins
 * them into an "isoCode-phone" account string, stores the credentials through Utils and asks the
 * hosting WSActivity to log in. The account passed through the arguments picks the start-up path.
 * If it splits into two parts on "-", the country and phone are prefilled. Otherwise the country
 * is matched to the SIM. The selected country sets accountLength, which caps the phone field and
 * is the exact length login requires. A configuration change is only recorded, then handled on the
 * next onResume.
 */
package torvinor.apk.Menu.WebService;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import torvinor.apk.MainActivity;
import torvinor.apk.R;

public class FragLogin extends Fragment implements
        View.OnClickListener
{
    private static final String TAG = FragLogin.class.getSimpleName();
    /**
     * Key for the account string that newInstance stores and that onViewCreated, the spinner
     * callback and onResume read back.
     */
    private static String BKEY_ACCOUNT = "account";
    private RelativeLayout rlBack, rlSingup;
    private Spinner spinCountry;
    private EditText etPhone, etPassword;
    private Button btnLogin;
    private CountryAdapter countryAdapter;
    /**
     * Phone length of the selected country, set by updateCountryItem; both the input filter and
     * the login check use it.
     */
    private int accountLength;
    /**
     * Set by onConfigurationChanged and consumed once by the next onResume.
     */
    private boolean isConfigurationChanged = false;
    /**
     * True only from the prefill in onViewCreated until the next spinner selection callback, so
     * that callback restores the given phone instead of clearing it.
     */
    private boolean isUpdateRegisterInfo = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        return inflater.inflate(R.layout.frag_login,container,false);
    }

    /**
     * The account is parsed as "isoCode-phone"; an empty string leads onResume to show the account
     * notify dialog.
     */
    public static FragLogin newInstance(String account)
    {
        FragLogin frag = new FragLogin();
        Bundle b = new Bundle();
        b.putString(BKEY_ACCOUNT, account);
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rlBack = (RelativeLayout) view.findViewById(R.id.rl_top_left);
        rlSingup = (RelativeLayout) view.findViewById(R.id.rl_login_signup);
        spinCountry = (Spinner) view.findViewById(R.id.spin_country);
        etPhone = (EditText) view.findViewById(R.id.et_account);
        etPassword = (EditText) view.findViewById(R.id.et_password);
        btnLogin = (Button) view.findViewById(R.id.btn_login);
        rlBack.setOnClickListener(this);
        rlSingup.setOnClickListener(this);
        btnLogin.setOnClickListener(this);

        //---------- Country spinner set-up
        countryAdapter =  new CountryAdapter(getActivity(), Utils.getSupportCountryCodeList(), 14);
        spinCountry.setAdapter(countryAdapter);
        // The setSelection calls further down also reach this listener, which is why the prefill
        // sets isUpdateRegisterInfo first.
        spinCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The position indexes the same list that was handed to the adapter.
                Utils.CountryItem item = Utils.getSupportCountryCodeList().get(position);
                updateCountryItem(item);
                if (isUpdateRegisterInfo){
                    // For an account of "12-345678" the split gives ["12", "345678"], and "345678"
                    // goes back into the phone field after the country change.
                    String[] arr = getArguments().getString(BKEY_ACCOUNT).split("-");
                    etPhone.setText(arr[1]);
                    isUpdateRegisterInfo = false;
                }else{
                    //---------- Reset when change country
                    etPhone.setText("");
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        etPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //---------- If no country is selected yet, pop up the country select
                Utils.CountryItem item = (Utils.CountryItem)spinCountry.getSelectedItem();
                // ISO_NONE marks the placeholder entry, which makes the phone field non-focusable,
                // so a tap opens the country list instead.
                if (item.isoStr.equals(Utils.ISO_NONE))
                    spinCountry.performClick();
            }
        });

        Bundle b = getArguments();
        if (b!=null) {
            // An empty account splits into [""], whose length is 1, so it takes the SIM branch
            // below.
            String[] arr = b.getString(BKEY_ACCOUNT).split("-");

            if (arr.length==2){
                //------------------------------ Prefill with the given account
                isUpdateRegisterInfo = true;

                //---------- default select country
                for (int i=0; i<Utils.getSupportCountryCodeList().size(); i++){
                    Utils.CountryItem item = Utils.getSupportCountryCodeList().get(i);
                    // The numeric isoCode is compared as text with the first part of the account;
                    // if nothing matches, the spinner keeps its initial position.
                    if (String.valueOf(item.isoCode).equals(arr[0])) {
                        spinCountry.setSelection(i);
                        break;
                    }
                }

                //-- phone number
                etPhone.setText(arr[1]);
            }else{
                //------------------------------ Normal launch
                //---------- default select country from the SIM
                TelephonyManager teleMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                // getSimCountryIso gives a lowercase two-letter code, which is compared exactly
                // with each isoStr.
                String phoneCountry = teleMgr.getSimCountryIso();
                for (int i=0; i<Utils.getSupportCountryCodeList().size(); i++){
                    Utils.CountryItem item = Utils.getSupportCountryCodeList().get(i);
                    if (item.isoStr.equals(phoneCountry)) {
                        spinCountry.setSelection(i);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        isConfigurationChanged = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isConfigurationChanged){
            isConfigurationChanged = false;
            // Detaching and reattaching destroys and rebuilds the view, so onCreateView and
            // onViewCreated run again for the new configuration.
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        }

        if (getArguments()!=null){
            // Any visible dialog under the shared "dialogTag", including the sign-up dialog, is
            // dismissed before the notify dialog is shown under that tag.
            if ("".equals(getArguments().getString(BKEY_ACCOUNT))){
                DialogFragment f = (DialogFragment)     getFragmentManager().findFragmentByTag("dialogTag");
                if (f != null && f.isVisible())
                    f.dismiss();
                DFragAccountNotify.newInstance().show(getFragmentManager(),"dialogTag");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.rl_top_left: {
                Intent i = new Intent(getActivity(), MainActivity.class);
                // Together these flags clear the current task, so MainActivity starts as the root
                // of a fresh task.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                           Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                break;
            }

            case R.id.rl_login_signup: {
                DFragLoginAction.newInstance(true).show(getFragmentManager(), "dialogTag");
                break;
            }

            case R.id.btn_login: {
                Utils.CountryItem item = (Utils.CountryItem) spinCountry.getSelectedItem();
                // Builds the same "isoCode-phone" form that onViewCreated parses.
                String account = String.valueOf(item.isoCode) + "-" + etPhone.getText().toString();
                String password = etPassword.getText().toString();

                if (Utils.isConnected(getActivity())) {
                    // The phone must be exactly accountLength long, and the > 0 test also rejects
                    // the case where accountLength is 0. The password length must fall within the
                    // inclusive min..max range.
                    if (
                            (etPhone.getText().toString().length() > 0 &&  etPhone.getText().toString().length() == accountLength) &&
                            (password.length() >= Utils.CONST_PASSWORD_LENGTH_MIN && password.length() <= Utils.CONST_PASSWORD_LENGTH_MAX)
                            ) {
                        // The login flag is cleared and the new account and password are stored
                        // before requestLogin is called.
                        Utils.setLogin(getActivity(), false);
                        Utils.setAccount(getActivity(), account);
                        Utils.setPassword(getActivity(), password);
                        ((WSActivity) getActivity()).requestLogin();
                        WSActivity.showToast(getActivity(), getString(R.string.Toast_login_please_wait));
                    } else {
                        WSActivity.showToast(getActivity(), getString(R.string.Toast_login_input_not_complete));
                    }
                } else
                    WSActivity.showToast(getActivity(), getString(R.string.Toast_service_internet_err));
                break;
            }
        }
    }

    /**
     * Runs on every spinner selection and sets the phone field's length, hint and focusability
     * from the chosen country.
     */
    private void updateCountryItem(Utils.CountryItem item){

        accountLength=item.phoneLength;

        //---------- updatte hint by country selection
        if (item.isoStr==Utils.ISO_NONE){
            etPhone.setHint(getString(R.string.Reginfo_Phone_number));
            etPhone.setFocusable(false);
            etPhone.setFocusableInTouchMode(false);
        }else{
            etPhone.setHint(getString(R.string.Reginfo_Password_character,String.format("%d",accountLength)));
            etPhone.setFocusable(true);
            etPhone.setFocusableInTouchMode(true);
        }

        //---------- the length(maximum) of input edittext
        etPhone.setFilters(new InputFilter[] { new InputFilter.LengthFilter(accountLength) });
    }
}
