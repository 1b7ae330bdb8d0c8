/*
 * Drives a screen that moves an account from an old phone number to a new one. The user picks a
 * country and enters the old number, then requests a first code. Next they enter that code and the
 * new number, and request a second code for the new number. Finally they enter the second code and
 * a password twice, then submit. Text watchers recheck which buttons are enabled on each edit, and
 * a PauseHandler applies the second send button's state changes, including its countdown, as
 * messages. Each country spinner rebuilds its number field's length filter, hint and watcher on
 * selection. Layout listeners collect three view heights to size a bottom padding. Requests go
 * through the hosting activity, which is cast to WSActivity.
 */
package torvinor.apk.Menu.WebService;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import torvinor.apk.R;

public class FragReplaceAccount extends Fragment implements IFragFlow, View.OnClickListener, View.OnFocusChangeListener
{
	private RelativeLayout rlBack, rlTop;
	private LinearLayout llShiftHeight, llSmsCode1, llSmsCode2;
	private ScrollView scrollView;
	private View scrollPadding;
	private Spinner spinCountry1, spinCountry2;
	private TextView tvSmsCode1, tvSmsCode2, tvOldPhone, tvNewPhone, tvPassword, tvConfirmPassword;
	private EditText etSmsCode1, etSmsCode2, etOldPhone, etNewPhone, etPassword, etConfirmPassword;
	private Button btnSendVerifyCode1, btnSendVerifyCode2, btnReplace;
	private CountryAdapter countryAdapter;
	/**
	 * The current per-country watchers are kept so the previous one can be removed before a new
	 * one is added on the next country selection; otherwise the watchers would pile up on the
	 * field.
	 */
	private TextWatcher accountWatcher1, accountWatcher2;
	
	/**
	 * Set by onConfigurationChanged and consumed by onResume, which detaches and reattaches the
	 * fragment so its view is rebuilt.
	 */
	private boolean isConfigurationChanged = false;
	/**
	 * True until the second send button first starts a request; while true, that button first
	 * checks the first code with Utils.isVerified. Nothing in this class sets it back to true, so
	 * later resends skip that check.
	 */
	private boolean isVerifyEmailCode = true;
	private static final String TAG = FragReplaceAccount.class.getSimpleName();
	/**
	 * Pixel heights gathered by the layout listeners. Each starts at zero, so setSrollPadding
	 * computes with whatever has arrived so far and is rerun as each height is filled in.
	 */
	private int topHeight = 0, shiftHeight = 0, buttonHeight = 0;
	/**
	 * The required length of the new number for the country chosen in the second spinner; written
	 * by updateCountryItem2 and read by checkSendSmsEnable.
	 */
	private int newPhoneNumLength;
	
	/**
	 * Message codes for mHandler, which sets the enabled state and text colour of the second send
	 * button.
	 */
	private static final int MSG_ENABLE_SMS_VERIFY = 1;
	private static final int MSG_DISABLE_SMS_VERIFY = 2;
	private static final int MSG_COUNTDOWN_SMS_VERIFY = 3;
	/**
	 * Button updates arrive here as messages; onPause pauses the handler and onResume resumes it
	 * with the current activity.
	 */
	private PauseHandler mHandler = new PauseHandler() {
		
		@Override
		protected void processMessage(Activity a_activity, Message a_msg) {

			switch (a_msg.what) {
			case MSG_ENABLE_SMS_VERIFY:
				// Clearing pending countdown ticks first stops a delayed tick from disabling the
				// button again after it has been enabled.
				removeMessages(MSG_COUNTDOWN_SMS_VERIFY);
				btnSendVerifyCode2.setEnabled(true);
				btnSendVerifyCode2.setTextColor(getResources().getColor(R.color.ws_button_text));
				break;
				
			case MSG_DISABLE_SMS_VERIFY:
				removeMessages(MSG_COUNTDOWN_SMS_VERIFY);
				btnSendVerifyCode2.setEnabled(false);
				btnSendVerifyCode2.setTextColor(getResources().getColor(R.color.ws_button_text_disable));
				break;
				
			case MSG_COUNTDOWN_SMS_VERIFY: {
				
				// Keep the resend button disabled until the countdown runs out
				int countNum = a_msg.arg1;
				btnSendVerifyCode2.setEnabled(false);
				btnSendVerifyCode2.setTextColor(getResources().getColor(R.color.ws_button_text_disable));
				// arg1 holds the ticks left. With a starting value of 3, this step leaves 2 and
				// schedules another tick 1000 * 60 ms later. A value of 1 leaves 0, which restores
				// the resend text and re-enables the button.
				countNum--;
				if (countNum > 0) {
					sendMessageDelayed(Message.obtain(mHandler, MSG_COUNTDOWN_SMS_VERIFY, 0, 0), 1000 * 60);
				} else {
					btnSendVerifyCode2.setText(R.string.Reginfo_Resend_verification_code);
					// Enabling goes through the handler as a new message rather than inline, so it
					// also clears any countdown ticks still pending.
					sendEmptyMessage(MSG_ENABLE_SMS_VERIFY);
				}
				
			}	break;
			default:
				break;
			}
		}
	};

	/**
	 * Takes no arguments; the fragment keeps no state in its arguments bundle.
	 */
	public static FragReplaceAccount newInstance() {
		return new FragReplaceAccount();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching; the container only supplies layout params.
		View v = inflater.inflate(R.layout.frag_replace_account, container,
				false);
		
		scrollView = (ScrollView) v.findViewById(R.id.scroll_view);
		scrollPadding = v.findViewById(R.id.scroll_padding);
		rlBack = (RelativeLayout) v.findViewById(R.id.rl_top_left);
		rlTop = (RelativeLayout) v.findViewById(R.id.rl_toppanel);
		llShiftHeight = (LinearLayout) v.findViewById(R.id.ll_shift_height);
		llSmsCode1 = (LinearLayout) v.findViewById(R.id.ll_smscode1);
		llSmsCode2 = (LinearLayout) v.findViewById(R.id.ll_smscode2);
		spinCountry1 = (Spinner) v.findViewById(R.id.spin_country1);
		spinCountry2 = (Spinner) v.findViewById(R.id.spin_country2);
		tvSmsCode1 = (TextView) v.findViewById(R.id.tv_smscode1);
		tvSmsCode2 = (TextView) v.findViewById(R.id.tv_smscode2);
		tvOldPhone = (TextView) v.findViewById(R.id.tv_old_phone);
		tvNewPhone = (TextView) v.findViewById(R.id.tv_new_phone);
		tvPassword = (TextView) v.findViewById(R.id.tv_password);
		tvConfirmPassword = (TextView) v.findViewById(R.id.tv_confirm_password);
		etSmsCode1 = (EditText) v.findViewById(R.id.et_smscode1);
		etSmsCode2 = (EditText) v.findViewById(R.id.et_smscode2);
		etOldPhone = (EditText) v.findViewById(R.id.et_old_phone);
		etNewPhone = (EditText) v.findViewById(R.id.et_new_phone);
		etPassword = (EditText) v.findViewById(R.id.et_password);
		etConfirmPassword = (EditText) v.findViewById(R.id.et_confirm_password);
		btnSendVerifyCode1 = (Button) v.findViewById(R.id.btn_send_verify_code1);
		btnSendVerifyCode2 = (Button) v.findViewById(R.id.btn_send_verify_code2);
		btnReplace = (Button) v.findViewById(R.id.btn_replace);
		
		// Clicks on the code rows and focus on the code fields all scroll a section to the top;
		// see onClick and onFocusChange.
		rlBack.setOnClickListener(this);
		llSmsCode1.setOnClickListener(this);
		llSmsCode2.setOnClickListener(this);
		etSmsCode1.setOnFocusChangeListener(this);
		etSmsCode2.setOnFocusChangeListener(this);
		btnSendVerifyCode1.setOnClickListener(this);
		btnSendVerifyCode2.setOnClickListener(this);
		btnReplace.setOnClickListener(this);
		
		// Edits to the first code field decide whether the second send button may be enabled,
		// since that button needs both the first code and a complete new number.
		TextWatcher watcherSec1 = new TextWatcher() {

            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged (Editable s) {
            	checkSendSmsEnable();
            }
        };
        
        // One watcher is shared by the second code field and both password fields, so a change in
        // any of them rechecks whether the replace button may be enabled.
        TextWatcher watcherSec2 = new TextWatcher() {

            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged (Editable s) {
                checkReplaceEnable();
            }
        };
        
        etSmsCode1.addTextChangedListener(watcherSec1);
        etSmsCode2.addTextChangedListener(watcherSec2);
        // The hint shows the password length range as text; the limits actually applied are Utils
        // constants in checkReplaceEnable.
        etPassword.setHint(getString(R.string.Reginfo_Password_character, "4-8"));
        etPassword.addTextChangedListener(watcherSec2);
        etConfirmPassword.addTextChangedListener(watcherSec2);
        
        // Changes the text colour while pressed. Returning false leaves click handling to onClick.
        btnSendVerifyCode1.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    btnSendVerifyCode1.setTextColor(getResources().getColor(R.color.white));
                } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    btnSendVerifyCode1.setTextColor(getResources().getColor(R.color.ws_button_text));
                }
                
                return false;
            }
        });
        
        btnSendVerifyCode2.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    btnSendVerifyCode2.setTextColor(getResources().getColor(R.color.white));
                } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    btnSendVerifyCode2.setTextColor(getResources().getColor(R.color.ws_button_text));
                }
                
                return false;
            }
        });
        
        // Each of the three layout listeners waits until its view has a nonzero height. It then
        // unregisters itself so it runs only once, stores the height and recomputes the scroll
        // padding.
        rlTop.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				int height = rlTop.getHeight();
				if (height > 0) {
					rlTop.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					topHeight = height;
					setSrollPadding();
				}
			  
			}
		});
        
        llShiftHeight.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				int height = llShiftHeight.getHeight();
				if (height > 0) {
					llShiftHeight.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					shiftHeight = height;
					setSrollPadding();
				}
			  
			}
		});
        
        btnReplace.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				int height = btnReplace.getHeight();
				if (height > 0) {
					btnReplace.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					buttonHeight = height;
					setSrollPadding();
				}
			  
			}
		});
        
        // Each required label gets a leading asterisk, and the red span covers range 0 to 1, which
        // is the asterisk only.
        Spannable oldPhoneLabel= new SpannableString("*"+ getString(R.string.Reginfo_Original_Phone));
        oldPhoneLabel.setSpan(new ForegroundColorSpan(Color.RED), 0, 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvOldPhone.setText(oldPhoneLabel);
        
        Spannable newPhoneLabel= new SpannableString("*"+ getString(R.string.Reginfo_New_Phone));
        newPhoneLabel.setSpan(new ForegroundColorSpan(Color.RED), 0, 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvNewPhone.setText(newPhoneLabel);
        
        Spannable smsCodeLabel= new SpannableString("*"+ getString(R.string.Reginfo_Enter_the_code));
        smsCodeLabel.setSpan(new ForegroundColorSpan(Color.RED), 0, 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvSmsCode1.setText(smsCodeLabel);
        // Both code labels share one Spannable.
        tvSmsCode2.setText(smsCodeLabel);
        
        Spannable passwordLabel= new SpannableString("*"+ getString(R.string.Reginfo_Password));
        passwordLabel.setSpan(new ForegroundColorSpan(Color.RED), 0, 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvPassword.setText(passwordLabel);
        
        Spannable confirmPasswordLabel= new SpannableString("*"+ getString(R.string.Reginfo_Confrim_password));
        confirmPasswordLabel.setSpan(new ForegroundColorSpan(Color.RED), 0, 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvConfirmPassword.setText(confirmPasswordLabel);
        
        // One adapter backs both spinners. The listeners index Utils.getSupportCountryCodeList by
        // position, so they rely on the adapter showing that list in the same order.
        countryAdapter = new CountryAdapter(getActivity(), Utils.getSupportCountryCodeList());
		spinCountry1.setAdapter(countryAdapter);
		spinCountry2.setAdapter(countryAdapter);
		
		// Any selection rebuilds the old-number field's filter and watcher and clears its text, so
		// a number typed for another country's length is not kept.
		spinCountry1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Utils.CountryItem item = Utils.getSupportCountryCodeList().get(position);
				updateCountryItem1(item);
				etOldPhone.setText("");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		
		spinCountry2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Utils.CountryItem item = Utils.getSupportCountryCodeList().get(position);
				updateCountryItem2(item);
				etNewPhone.setText("");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		
		// When no real country is chosen the field is not focusable, so a tap opens the spinner
		// instead of the keyboard.
		etOldPhone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Utils.CountryItem item = (Utils.CountryItem) spinCountry1.getSelectedItem();
				if (item.isoStr.equals(Utils.ISO_NONE)) {
					spinCountry1.performClick();
				}
				
			}
		});
		
		etNewPhone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Utils.CountryItem item = (Utils.CountryItem) spinCountry2.getSelectedItem();
				if (item.isoStr.equals(Utils.ISO_NONE)) {
					spinCountry2.performClick();
				}
				
			}
		});
		
		return v;
	}
	
	@Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        isConfigurationChanged = true;
    }

	@Override
    public void onResume () {
        super.onResume();
        
        if(isConfigurationChanged) {
            isConfigurationChanged = false;
            
            // Detach then attach recreates the view hierarchy, so layouts for the new
            // configuration are inflated and the height listeners run again.
            getFragmentManager().beginTransaction().detach(FragReplaceAccount.this)
                .attach(FragReplaceAccount.this).commit();
        }
        
        mHandler.resume(getActivity());
    }
	
	@Override
    public void onPause () {
        // Leaving the screen cancels the countdown and queues a message enabling the second send
        // button before the handler is paused.
        mHandler.removeMessages(MSG_COUNTDOWN_SMS_VERIFY);
        mHandler.sendEmptyMessage(MSG_ENABLE_SMS_VERIFY);
        
        mHandler.pause();
        super.onPause();
    }
	
	/**
	 * Back presses forwarded from the host through IFragFlow pop this fragment off the back stack.
	 */
	@Override
	public void onBackPressed() {
		getFragmentManager().popBackStack();
	}

	@Override
	public void onClick(View view) {
		
		switch(view.getId()) {
        	
            case R.id.rl_top_left:
                getFragmentManager().popBackStack();
                break;
                
            // The checks run in order: second code format, password match, then connectivity. The
            // first failure shows a toast and stops the rest.
            case R.id.btn_replace:
            	
            	if (!Utils.isVerified(etSmsCode2.getText().toString())) {
            		
            		WSActivity.showToast(getActivity(), getString(R.string.Toast_Verification_code_error));
            		break;
            	}
            	
            	// Only equality is checked here; the length limits are kept by checkReplaceEnable,
            	// which disables the button.
            	if (!etPassword.getText().toString().equals(etConfirmPassword.getText().toString())) {
            		
            		WSActivity.showToast(getActivity(), getString(R.string.Data_Verify_Message_password_error));
            		break;
            	}
            	
            	if (Utils.isConnected(getActivity())) {
            		
            		String oldAccount, newAccount;
            		Utils.CountryItem item = (Utils.CountryItem) spinCountry1.getSelectedItem();
            		// Accounts are built as the country's isoCode, a hyphen and the typed digits,
            		// so an isoCode C and number N give C-N.
            		oldAccount = item.isoCode + "-" + etOldPhone.getText().toString();
            		item = (Utils.CountryItem) spinCountry2.getSelectedItem();
            		newAccount = item.isoCode + "-" + etNewPhone.getText().toString();
            		((WSActivity) getActivity()).requestReplaceAccount(
							oldAccount,
							newAccount,
							etSmsCode1.getText().toString(),
							etPassword.getText().toString());
            		
            	} else {
            		
					WSActivity.showToast(getActivity(), getString(R.string.Toast_service_internet_err));
				}
            	
            	break;
            	
            case R.id.btn_send_verify_code1:
            	
            	// Passes EMAIL_WHEN_ACCOUNT_EXIST to the host's existence check for the old
            	// account. What follows is handled by WSActivity.
            	if (Utils.isConnected(getActivity())) {
            		
            		String account;
    				Utils.CountryItem item = (Utils.CountryItem) spinCountry1.getSelectedItem();
    				account = item.isoCode + "-" + etOldPhone.getText().toString();
    				((WSActivity) getActivity()).requestCheckAccountExist(
							account,
							WSAsyncTask.CHECK_ACCOUNT_ACTION.EMAIL_WHEN_ACCOUNT_EXIST);
            		
            	} else {
            		
					WSActivity.showToast(getActivity(), getString(R.string.Toast_service_internet_err));
				}
                
                break;
                
            case R.id.ll_smscode1:
            	
            	// Posting defers the scroll to the view's message queue, so the first code row is
            	// placed at the top using its laid-out position.
            	scrollView.post(new Runnable() {

					@Override
					public void run() {
						scrollView.scrollTo(0, llSmsCode1.getTop());
					}
				});
            	
            	break;
                
            case R.id.btn_send_verify_code2:
            	
            	// Only the first press validates the first code; once a request has started,
            	// isVerifyEmailCode stays false.
            	if (isVerifyEmailCode) {
            		
            		if (!Utils.isVerified(etSmsCode1.getText().toString())) {
                		
                		WSActivity.showToast(getActivity(), getString(R.string.Toast_Verification_code_error));
                		break;
                	}
            	}
            	
	            if (Utils.isConnected(getActivity())) {
	            	
	            	isVerifyEmailCode = false;
	            	// Starts the countdown with Utils.CONST_SMS_VERIFY_COUNTDOWN_TIMER ticks. The
	            	// first tick is sent without delay and disables the button.
	            	mHandler.obtainMessage(MSG_COUNTDOWN_SMS_VERIFY, Utils.CONST_SMS_VERIFY_COUNTDOWN_TIMER, 0).sendToTarget();
	            	
	            	String account;
    				Utils.CountryItem item = (Utils.CountryItem) spinCountry2.getSelectedItem();
    				// The new account uses the second spinner and is checked with
    				// SMS_WHEN_ACCOUNT_NOT_EXIST.
    				account = item.isoCode + "-" + etNewPhone.getText().toString();
    				((WSActivity) getActivity()).requestCheckAccountExist(
							account,
							WSAsyncTask.CHECK_ACCOUNT_ACTION.SMS_WHEN_ACCOUNT_NOT_EXIST);
	            	
	            } else {
	            	
					WSActivity.showToast(getActivity(), getString(R.string.Toast_service_internet_err));
				}
                
                break;
                
            case R.id.ll_smscode2:
            	
            	scrollView.post(new Runnable() {

					@Override
					public void run() {
						// This row scrolls to the top of llShiftHeight rather than its own top,
						// which brings the whole shifted section into view.
						scrollView.scrollTo(0, llShiftHeight.getTop());
					}
				});
            	
            	break;
            	
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasfocus) {
		
		// This runs on both gaining and losing focus, since hasfocus is not checked.
		switch(view.getId()) {
        
			case R.id.et_smscode1:
            	
            	scrollView.post(new Runnable() {

					@Override
					public void run() {
						scrollView.scrollTo(0, llSmsCode1.getTop());
					}
				});
            	
            	break;
                
            case R.id.et_smscode2:
            	
            	scrollView.post(new Runnable() {

					@Override
					public void run() {
						scrollView.scrollTo(0, llShiftHeight.getTop());
					}
				});
            	
            	break;
            	
		}
		
	}
	
	// Sizes the bottom padding so the shifted section can be scrolled up to the top
	private void setSrollPadding() {
		
		// The padding is the screen height minus the top bar, the replace button and the shifted
		// section. For a 1920 px screen with heights 150, 120 and 900, it is 1920 - 150 - 120 -
		// 900 = 750 px.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int screenHeight = metrics.heightPixels;
		int paddingHeight = screenHeight - topHeight - buttonHeight;
		paddingHeight -= shiftHeight;
		
		ViewGroup.LayoutParams layoutParams = scrollPadding.getLayoutParams();  
		// Heights that are not measured yet count as zero, so early calls give a larger padding
		// that later calls shrink.
		layoutParams.height = paddingHeight;
		scrollPadding.setLayoutParams(layoutParams);
		
	}
	
	/**
	 * Enables the second send button only when the new number has exactly the chosen country's
	 * length and the first code has exactly CONST_SMS_VERIFY_CODE_LENGTH characters. The length >
	 * 0 test rules out a country whose phoneLength is 0. Both outcomes are handler messages, so
	 * each one also cancels any pending countdown tick.
	 */
	private void checkSendSmsEnable() {
		
		if (etNewPhone.getText().toString().length() > 0 
				&& etNewPhone.getText().toString().length() == newPhoneNumLength
				&& etSmsCode1.getText().toString().length() == Utils.CONST_SMS_VERIFY_CODE_LENGTH) {
			
			mHandler.sendEmptyMessage(MSG_ENABLE_SMS_VERIFY);
			
		} else {
			
			mHandler.sendEmptyMessage(MSG_DISABLE_SMS_VERIFY);
		}
	}
	
	/**
	 * Both password fields must fall within the minimum and maximum lengths, inclusive, and the
	 * second code must have the exact code length. A disabled button also gets a plain colour
	 * background instead of the selector.
	 */
	private void checkReplaceEnable() {
			
		if(etSmsCode2.getText().toString().length() == Utils.CONST_SMS_VERIFY_CODE_LENGTH && etPassword.length() >= Utils.CONST_PASSWORD_LENGTH_MIN &&
			etPassword.length() <= Utils.CONST_PASSWORD_LENGTH_MAX && etConfirmPassword.length() >= Utils.CONST_PASSWORD_LENGTH_MIN && etConfirmPassword.length() <= Utils.CONST_PASSWORD_LENGTH_MAX){
			
			btnReplace.setEnabled(true);
			btnReplace.setBackgroundResource(R.drawable.selector_ws_button);
		} else {
			
			btnReplace.setEnabled(false);
			btnReplace.setBackgroundResource(R.color.ws_button_disable);
		}
	}
	
	private void updateCountryItem1(Utils.CountryItem item) {
		
		// phoneLength drives both the watcher's exact-length test and the LengthFilter, so the
		// field cannot hold more characters than required.
		final int accountLength = item.phoneLength;
		
		if (accountWatcher1 != null) {
			etOldPhone.removeTextChangedListener(accountWatcher1);
		}
		
		accountWatcher1 = new TextWatcher() {

            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged (Editable s) {
            	
            	// Enables the first send button only at exactly accountLength characters; with the
            	// filter in place, typing stops at that length.
            	if (s.toString().length() > 0 
            			&& s.toString().length() == accountLength) {
            		
            		btnSendVerifyCode1.setEnabled(true);
        			btnSendVerifyCode1.setTextColor(getResources().getColor(R.color.ws_button_text));
        			
            	} else {
            		
            		btnSendVerifyCode1.setEnabled(false);
            		btnSendVerifyCode1.setTextColor(getResources().getColor(R.color.ws_button_text_disable));
            	}
            }
        };
		
		// The no-country entry makes the field unfocusable. This pairs with the click listener,
		// which opens the spinner instead.
		if (item.isoStr == Utils.ISO_NONE) {
			etOldPhone.setHint(getString(R.string.Reginfo_Phone_number));
			etOldPhone.setFocusable(false);
			etOldPhone.setFocusableInTouchMode(false);
		} else {
			// The hint reuses the password format string, filled with the required digit count.
			etOldPhone.setHint(getString(R.string.Reginfo_Password_character, String.format("%d", accountLength)));
			etOldPhone.setFocusable(true);
			etOldPhone.setFocusableInTouchMode(true);
		}
		etOldPhone.addTextChangedListener(accountWatcher1);
		// Filters are replaced, not added to, so the previous country's limit is dropped.
		etOldPhone.setFilters(new InputFilter[] {new InputFilter.LengthFilter(accountLength)});
	}
	
	/**
	 * Works like updateCountryItem1 for the new number. It also records the length in
	 * newPhoneNumLength, and its watcher defers to checkSendSmsEnable, because the second send
	 * button also depends on the first code.
	 */
	private void updateCountryItem2(Utils.CountryItem item) {
		
		final int accountLength = item.phoneLength;
		newPhoneNumLength = accountLength;
		
		if (accountWatcher2 != null) {
			etNewPhone.removeTextChangedListener(accountWatcher2);
		}
		
		accountWatcher2 = new TextWatcher() {

            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged (Editable s) {
                checkSendSmsEnable();
            }
        };
		
		if (item.isoStr == Utils.ISO_NONE) {
			etNewPhone.setHint(getString(R.string.Reginfo_Phone_number));
			etNewPhone.setFocusable(false);
			etNewPhone.setFocusableInTouchMode(false);
		} else {
			etNewPhone.setHint(getString(R.string.Reginfo_Password_character, String.format("%d", accountLength)));
			etNewPhone.setFocusable(true);
			etNewPhone.setFocusableInTouchMode(true);
		}
		etNewPhone.addTextChangedListener(accountWatcher2);
		etNewPhone.setFilters(new InputFilter[] {new InputFilter.LengthFilter(accountLength)});
	}
	
}
