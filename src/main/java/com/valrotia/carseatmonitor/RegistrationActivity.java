/*
 * Collects owner and child registration details for a car seat, validates them, and returns the
 * updated seat to the caller. onCreate takes the seat from the launching intent, fills the string
 * fields from its stored registration, lets saved instance state replace them, and then initUI
 * writes the fields into the views. Tapping send reads the views back into the fields and checks
 * them in a fixed order. It then writes any changes to the Parse "CarSeat" class in the
 * background, copies the fields onto mCarSeat, and finishes with RESULT_OK.
 */
package com.valrotia.carseatmonitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valrotia.carseatmonitor.util.CarSeatApp;
import com.valrotia.iAlert.R;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.regex.Pattern;

public class RegistrationActivity extends Activity {

	private static final String TAG = RegistrationActivity.class.getSimpleName();
	
	public static String EXTRA_CAR_SEAT = "RegistrationActivity_Carseat";

	private CarSeatApp mApp;
	/**
	 * Never null after onCreate. It keeps the pre-edit values until saveRegistration, and the send
	 * handler's change check compares against those old values.
	 */
	public CarSeat mCarSeat;
	
	private EditText edName;
	private EditText edMobile;
	private EditText edEmail;
	private EditText edZip;
	private EditText edChildName;
	private EditText edChildBD;

	private ToggleButton mBtnEmailList;

	private boolean emailPref = false;

	/**
	 * These are working copies of the form. They are filled by getRegistration, by restored state
	 * or by getEditTextText, and read by initUI, the validators, the Parse save and
	 * saveRegistration.
	 */
	private String name;
	private String mobile;
	private String email;
	private String zip;
	private String childName;
	private String childBD;
	
	private static final String AWS_ACCESS_KEY = "YOUR_AWS_ACCESS_KEY";
	private static final String AWS_SECRET_KEY = "YOUR_AWS_SECRET_KEY";
	private String parseObjectID;

	private static String nameToast = "Please Enter a Valid Name (Must be at least 5 characters)";
	private static String zipToast = "Please Enter a Valid Zip Code";
	private static String mobileToast = "Please Enter a Valid Phone Number (Must be at least 10 characters)";
	private static String emailToast = "Please Enter a Valid Email Address";
	private static String childNameToast = "Please Enter a Valid Child Name (Must be at least 5 characters)";
	private static String bdayToast = "Please Enter a Valid Birthday";
	private static String regSent = "Registration Info Saved to Database";
	private static String regWait = "Registration Info Will Be Saved Upon Connection to Network";
	
	/**
	 * Matches month/day/year with optional leading zeros and a 19xx or 20xx year: "7/4/2015" and
	 * "07/04/1999" match, while "13/01/2000" fails because the month group stops at 12. Day is not
	 * checked against month, so "2/31/2020" matches.
	 */
	private String valid_bday = "(0?[1-9]|1[012])/(0?[1-9]|[12][0-9]|3[01])/((19|20)\\d\\d)";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);
		
		mApp = (CarSeatApp) this.getApplication();

		// Check the extras to see if this launch is from registering new device
		getIntent().getExtras().getBoolean("EXTRA_NEW_DEVICE");
		
		// A missing extra yields a fresh CarSeat, so mCarSeat is non-null for the rest of the
		// activity.
		CarSeat cs = getIntent().getParcelableExtra(DashboardActivity.EXTRA_CAR_SEAT);
		if (cs != null) {
			mCarSeat = cs;
		} else {
			mCarSeat = new CarSeat();
		}
		
		edName = (EditText) findViewById(R.id.edName);
		edMobile = (EditText) findViewById(R.id.edMobile);
		edEmail = (EditText) findViewById(R.id.edEmail);
		edZip = (EditText) findViewById(R.id.edZip);
		edChildName = (EditText) findViewById(R.id.edChildName);
		edChildBD = (EditText) findViewById(R.id.edChildBD);

		// The stored registration is loaded first so that the saved instance state below can
		// replace it when the activity is recreated.
		if (mCarSeat != null) {
			if (mCarSeat.isRegSet())
				getRegistration();
		}
		
		// If the savedInstanceState is not null, there is state data there to override
		if (savedInstanceState != null) {
			name = savedInstanceState.getString("ET_EDNAME");
			mobile = savedInstanceState.getString("ET_EDMOBILE");
			email = savedInstanceState.getString("ET_EDEMAIL");
			zip = savedInstanceState.getString("ET_EDZIP");
			childName = savedInstanceState.getString("ET_EDCHILDNAME");
			childBD = savedInstanceState.getString("ET_EDCHILDBD");
			// Passing emailPref as the default keeps the value from getRegistration if the key is
			// absent.
			emailPref = savedInstanceState.getBoolean("EMAIL_PREF", emailPref);
		}
		
		// Must come after the fields are settled, since it copies them into the views.
		initUI();
	}
	
	protected void onResume(Bundle savedInstanceState) {
		super.onResume();
		
		if (mCarSeat != null) {
			if (mCarSeat.isRegSet())
				getRegistration();
		}
		
		// If the savedInstanceState is not null, there is state data there to override
		if (savedInstanceState != null) {
			name = savedInstanceState.getString("ET_EDNAME");
			mobile = savedInstanceState.getString("ET_EDMOBILE");
			email = savedInstanceState.getString("ET_EDEMAIL");
			zip = savedInstanceState.getString("ET_EDZIP");
			childName = savedInstanceState.getString("ET_EDCHILDNAME");
			childBD = savedInstanceState.getString("ET_EDCHILDBD");
		}
		
		initUI();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle b) {
		// Reads the views rather than the fields, so unsent edits survive recreation. The keys
		// must match the ones onCreate reads.
		b.putString("ET_EDNAME", edName.getText().toString());
		b.putString("ET_EDMOBILE", edMobile.getText().toString());
		b.putString("ET_EDEMAIL", edEmail.getText().toString());
		b.putString("ET_EDZIP", edZip.getText().toString());
		b.putString("ET_EDCHILDNAME", edChildName.getText().toString());
		b.putString("ET_EDCHILDBD", edChildBD.getText().toString());
		b.putBoolean("EMAIL_PREF", emailPref);
		super.onSaveInstanceState(b);

	}

	private void initUI() {
		Typeface tfAvenirMedium = Typeface.createFromAsset(this.getAssets(),
				"fonts/AvenirLTStd-Medium.otf");

		Button btn;
		
		btn = (Button) findViewById(R.id.btnSendRegistration);
		btn.setOnClickListener(btnSendOnClickListener);
		btn.setTypeface(tfAvenirMedium);
		
		mBtnEmailList = (ToggleButton) findViewById(R.id.btnEmailList);
		mBtnEmailList.setOnClickListener(mEmailListOnClickListener);
		// Setting the check state from emailPref keeps the toggle and the field in agreement.
		mBtnEmailList.setChecked(emailPref);
		
		edName.setText(name, TextView.BufferType.EDITABLE);
		edMobile.setText(mobile, TextView.BufferType.EDITABLE);
		edEmail.setText(email, TextView.BufferType.EDITABLE);
		edZip.setText(zip, TextView.BufferType.EDITABLE);
		edChildName.setText(childName, TextView.BufferType.EDITABLE);
		edChildBD.setText(childBD, TextView.BufferType.EDITABLE);
		
	}

	private void getRegistration() {
		// Reads values by position, so indices 9–14 and 16 must stay in step with the order
		// produced by toStringArray. Boolean.parseBoolean gives false for any text other than
		// "true" (ignoring case).
		String[] data = mCarSeat.toStringArray();
		name = data[9];
		mobile = data[10];
		email = data[11];
		zip = data[12];
		childName = data[13];
		childBD = data[14];
		emailPref = Boolean.parseBoolean(data[16]);
	}

	private void saveRegistration() {
		// Must run after the send handler's change check, because that check compares against the
		// values this overwrites.
		mCarSeat.username = name;
		mCarSeat.mobileNumber = mobile;
		mCarSeat.emailAddress = email;
		mCarSeat.zipCode = zip;
		mCarSeat.childName = childName;
		mCarSeat.childBD = childBD;
		mCarSeat.emailPref = emailPref;
	}

	private final View.OnClickListener mEmailListOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Sets both the check state and emailPref explicitly so they cannot drift apart.
			if (emailPref) {
				mBtnEmailList.setChecked(false);
				emailPref = false;
			} else {
				mBtnEmailList.setChecked(true);
				emailPref = true;
			}
		}
	};

	private final View.OnClickListener btnSendOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Refreshes the fields from the views so the checks below see the current text.
			getEditTextText();
			
			// The application context lets the toast still show after finish(), when the Parse
			// callbacks arrive.
			Context context = getApplicationContext();
			CharSequence text = "Default Text";
			int duration = Toast.LENGTH_SHORT;

			final Toast toast = Toast.makeText(context, text, duration);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			
			// CHECK IF REGISTRATION FIELDS ARE VALID
			if (!checkProperName()) {
				// Only the first failing check shows a toast; the later checks are not evaluated.
				toast.setText(setNameToast());
				toast.show();
			} else if (!checkProperZip()) {
				toast.setText(setZipToast());
				toast.show();
			} else if (!checkProperMobile()) {
				toast.setText(setMobileToast());
				toast.show();
			} else if (!checkProperEmail()) {
				toast.setText(setEmailToast());
				toast.show();
			} else if (!childName.matches("") && !checkProperChildName()) {
				toast.setText(setChildNameToast());
				toast.show();
			} else if (!childBD.matches("") && !checkProperBirthday()) {
				toast.setText(setBirthdayToast());
				toast.show();
			} else {
				// ONLY UPDATE DATABASE IF FIELDS HAVE CHANGED
				boolean updateParse = true;
				
				// TextUtils.equals treats two nulls as equal. When nothing changed, no network
				// call is made and regSent is shown directly.
				if (TextUtils.equals(mCarSeat.username, name) &&
					TextUtils.equals(mCarSeat.mobileNumber, mobile) &&
					TextUtils.equals(mCarSeat.emailAddress, email) &&
					TextUtils.equals(mCarSeat.zipCode, zip) &&
					TextUtils.equals(mCarSeat.childName, childName) &&
					TextUtils.equals(mCarSeat.childBD, childBD) &&
					mCarSeat.emailPref == emailPref) {
						updateParse = false;
				}
				
				// UPDATE PARSE DATABASE
				if (updateParse) {
					// ANDROID_ID identifies this phone; it is both a query filter and the stored
					// "UUID" value.
					final String udid = Settings.Secure.getString(RegistrationActivity.this.getBaseContext().getContentResolver(),
							android.provider.Settings.Secure.ANDROID_ID);
					// This phone's latest CarSeat object for the seat is updated; only a first
					// registration builds a new one.
					ParseQuery<ParseObject> query = ParseQuery.getQuery("CarSeat");
					query.whereEqualTo("carSeatID", mCarSeat.bluetoothDeviceName);
					query.whereEqualTo("UUID", udid);
					query.orderByDescending("updatedAt");
					query.getFirstInBackground(new GetCallback<ParseObject>() {
						@Override
						public void done(ParseObject found, ParseException error) {
							// Any lookup error, including no match, produces a new object, so a
							// failed query adds a row instead of stopping the save.
							final ParseObject carSeatInstance = found != null ? found : new ParseObject("CarSeat");
							carSeatInstance.put("name", name);
							carSeatInstance.put("mobile", mobile);
							carSeatInstance.put("email", email);
							carSeatInstance.put("zip", zip);
							carSeatInstance.put("babyName", childName);
							carSeatInstance.put("birthdate", childBD);
							carSeatInstance.put("carSeatID", mCarSeat.bluetoothDeviceName);
							carSeatInstance.put("platform", "android");
							carSeatInstance.put("emailPref", emailPref);
							carSeatInstance.put("UUID", udid);
							// The toast tells the outcome: saved, or saved once the network is back.
							carSeatInstance.saveInBackground(new SaveCallback() {
								@Override
								public void done(ParseException e) {
									if (e == null) {
										toast.setText(regSent);
									} else {
										toast.setText(regWait);
										// saveEventually queues the same object to be saved once a
										// connection is available.
										carSeatInstance.saveEventually();
									}
									toast.show();
								}
							});
						}
					});
				} else {
					toast.setText(regSent);
					toast.show();
				}
				
				// UPDATE LOCAL DATA
				saveRegistration();

				// The caller receives the updated seat with EXTRA_NEW_DEVICE set to true.
				Intent intent = new Intent();
				intent.putExtra(DashboardActivity.EXTRA_CAR_SEAT, mCarSeat);
				intent.putExtra("EXTRA_NEW_DEVICE", true);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	};

	public void getEditTextText() {
		name = edName.getText().toString();
		mobile = edMobile.getText().toString();
		email = edEmail.getText().toString();
		zip = edZip.getText().toString();
		childName = edChildName.getText().toString();
		childBD = edChildBD.getText().toString();
	}

	public boolean checkProperName() {
		// Letters, spaces, underscores and hyphens only, and at least 5 characters: "Ann Lee"
		// passes, "Ann" fails on length, and "J0hn Smith" fails the pattern.
		Boolean foundMatch = Pattern.matches("[ a-zA-Z_-]+", name);
		if ((name.length() >= 5) && foundMatch) {
			return true;
		} else {
			return false;
		}
	}

	public boolean checkProperZip() {
		// Only the length is checked, so "abcde" passes.
		if (zip.length() >= 5) {
			return true;
		} else {
			return false;
		}
	}

	public boolean checkProperMobile() {
		// Whole-string match with an optional leading digit, optional parentheses around the area
		// code and optional dashes: "5551234567" and "1(555)123-4567" pass, while "555 123 4567"
		// fails because of the spaces.
		Boolean foundMatch = Pattern.matches(
						"[0-9]?\\(?[0-9][0-9][0-9]\\)?-?[0-9][0-9][0-9]-?[0-9][0-9][0-9][0-9]", mobile);
		if ((mobile.length() >= 10) && foundMatch) {
			return true;
		} else {
			return false;
		}
	}

	public boolean checkProperEmail() {
		Boolean foundMatch = Pattern
				.matches("[a-zA-Z_0-9-\\.]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z]+)+",
						email);

		if (foundMatch) {
			return true;
		} else {
			return false;
		}
	}

	public boolean checkProperChildName() {
		// Same rule as checkProperName, applied to the child's name.
		Boolean foundMatch = Pattern.matches("[ a-zA-Z_-]+", childName);
		if ((childName.length() >= 5) && foundMatch) {
			return true;
		} else {
			return false;
		}
	}

	public boolean checkProperBirthday() {
		Boolean foundMatch = Pattern.matches(valid_bday, childBD);
		if (foundMatch) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * These return fixed message strings for the send handler's toast.
	 */
	public CharSequence setNameToast() {
		return nameToast;
	};

	public CharSequence setZipToast() {
		return zipToast;
	};

	public CharSequence setEmailToast() {
		return emailToast;
	};

	public CharSequence setMobileToast() {
		return mobileToast;
	};

	public CharSequence setChildNameToast() {
		return childNameToast;
	};

	public CharSequence setBirthdayToast() {
		return bdayToast;
	};
}
