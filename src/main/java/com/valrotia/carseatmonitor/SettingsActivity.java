/*
 * Edits alert settings: a reminder interval picked from a spinner, plus up to six phone numbers
 * and six email addresses, each list behind an on/off toggle. onCreate wires the views, reads a
 * private SharedPreferences file into fields, and rebuilds one row per stored entry; each row is a
 * text view with a "-" button that removes it. The settings are written back only by
 * saveUserPrefs, which the Save button and a confirmed reset call; Save then closes the screen.
 * What gets saved is the live row lists edTextAlerts and edEmailAlerts, not the string lists
 * loaded at start, so adds and removals persist through those rows.
 */
package com.valrotia.carseatmonitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valrotia.carseatmonitor.util.CarSeatApp;
import com.valrotia.iAlert.R;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class SettingsActivity extends Activity{

	/**
	 * Cap per list, checked against the current row count in each add handler and quoted in the
	 * limit toasts.
	 */
	private static final int MAX_ENTRIES = 6;
	/**
	 * Name of the private preferences file that getUserPrefs reads and saveUserPrefs writes.
	 */
	private static final String PREFS_NAME = "com.valrotia.carseatmonitor.preferences";
	/**
	 * Application object that receives the new reminder interval on each save.
	 */
	private CarSeatApp mApp;
	
	/**
	 * Fallbacks that onCreate replaces with the display's pixel size; only screenHeight is used,
	 * to size the spacer below each list.
	 */
	private int screenWidth = 200;
	private int screenHeight = 300;
	
	private ToggleButton textToggle;
	private ToggleButton emailToggle;
	
	/**
	 * ta and ea hold the text and email rows; tsf and esf each hold one blank spacer whose height
	 * shrinks as rows are added.
	 */
	public LinearLayout ta, ea, tsf, esf;
	
	/**
	 * Loaded and saved back unchanged; no control in this class edits it.
	 */
	private boolean vibrate;
	/**
	 * Reminder interval in minutes, always spinner position plus one; saved as is and handed to
	 * the app in milliseconds.
	 */
	private long alertTime;
	private int spinnerSelection;
	
	/**
	 * Read from prefs and written back as loaded; nothing here changes them.
	 */
	private String textAlert1;
	private String emailAlert1;
	
	public String textAlerts = "";
	public String emailAlerts = "";
	
	/**
	 * Mirror the two toggles; the toggle listeners flip these, then set the widgets to match.
	 */
	private boolean isTextAlertChecked;
	private boolean isEmailAlertChecked;
	
	/**
	 * One TextView per visible row, in display order; their texts are what saveUserPrefs writes.
	 */
	private ArrayList<TextView> edTextAlerts;
	private ArrayList<TextView> edEmailAlerts;
	
	/**
	 * Filled by getUserPrefs and used only to build the rows in onCreate; cleared on reset.
	 */
	public ArrayList<String> alTextAlerts;
	public ArrayList<String> alEmailAlerts;
	
	/**
	 * Row containers paired with the TextViews above; their size drives the MAX_ENTRIES check and
	 * the spacer height on add.
	 */
	private ArrayList<LinearLayout> lvTextAlerts;
	private ArrayList<LinearLayout> lvEmailAlerts;
	
	private Spinner spWaitTimes;
	
	private LinearLayout textAlertCover, emailAlertCover;

	/**
	 * Request code for ResetDefaultActivity, matched in onActivityResult.
	 */
	public static final int ACTIVITY_RESET_DEFAULT = 1;
	 
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		// initUI must run first: it assigns the toggles and containers that the rest of onCreate
		// uses.
		initUI();
        
        mApp = ((CarSeatApp)getApplication());
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);     
        this.screenHeight = dm.heightPixels;
        this.screenWidth = dm.widthPixels;
        
        spWaitTimes = (Spinner) findViewById(R.id.spWaitTimes);
        
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> wtAdapter = ArrayAdapter.createFromResource(this, R.array.wait_times, android.R.layout.simple_spinner_item);
        
        // Specify the layout to use when the list of choices appears
        wtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        // Apply the adapter to the spinner
        spWaitTimes.setAdapter(wtAdapter);
        
        spWaitTimes.setOnItemSelectedListener(spWaitTimesOnItemSelectedListener);
        
        // The lists must exist before getUserPrefs, which appends to the string lists, and before
        // rows are built, which append to the view lists.
        this.edTextAlerts = new ArrayList<TextView>();
        this.edEmailAlerts = new ArrayList<TextView>();
        
        this.lvTextAlerts = new ArrayList<LinearLayout>();
        this.lvEmailAlerts = new ArrayList<LinearLayout>();
        
        this.alTextAlerts = new ArrayList<String>();
        this.alEmailAlerts = new ArrayList<String>();
        
        getUserPrefs();
        
        this.textToggle.setChecked(isTextAlertChecked);
        this.emailToggle.setChecked(isEmailAlertChecked);
        
        // The single input field is usable only while its alert type is on; when off, a red hint
        // asks the user to enable it first.
        if(isTextAlertChecked){
        	((EditText)findViewById(R.id.text_alert_1)).setEnabled(true);
        	((EditText)findViewById(R.id.text_alert_1)).setHint("Enter phone number");
        	((EditText)findViewById(R.id.text_alert_1)).setHintTextColor(getResources().getColor(R.color.light_gray));
        }
        else{
        	((EditText)findViewById(R.id.text_alert_1)).setEnabled(false);
        	((EditText)findViewById(R.id.text_alert_1)).setHint("Enable text alerts to enter");
        	((EditText)findViewById(R.id.text_alert_1)).setHintTextColor(getResources().getColor(R.color.red));
        }
        if(isEmailAlertChecked){
        	((EditText)findViewById(R.id.email_alert_1)).setEnabled(true);
        	((EditText)findViewById(R.id.email_alert_1)).setHint("Enter email of contact");
        	((EditText)findViewById(R.id.email_alert_1)).setHintTextColor(getResources().getColor(R.color.light_gray));
        }
        else{
        	((EditText)findViewById(R.id.email_alert_1)).setEnabled(false);
        	((EditText)findViewById(R.id.email_alert_1)).setHint("Enable email alerts to enter");
        	((EditText)findViewById(R.id.email_alert_1)).setHintTextColor(getResources().getColor(R.color.red));
        }
        
        // With stored numbers, whatever ta already holds is cleared and one row is built per
        // number.
        if(this.alTextAlerts.size() != 0){
        	this.ta.removeAllViews();
	        for(String t : this.alTextAlerts){
	        	// Stored digits are reformatted for display, e.g. "15551234567" shows as "1 (555)
	        	// 123-4567".
	        	LinearLayout ll = createNewTextAlert(parseTextViewText(t, true));
	        	this.ta.addView(ll);
	    		lvTextAlerts.add(ll);
	        }
	        
	        // Spacer height is screenHeight/(rows+5): on a 1920-pixel screen two rows give 1920/7
	        // = 274 pixels, while the else branch with no rows gives 1920/5 = 384.
	        this.tsf.removeAllViews();
	        this.tsf.addView(createSpaceFill
	        		(getApplicationContext(), screenHeight / (this.lvTextAlerts.size() + 5)));
        }
        else
    		this.tsf.addView(createSpaceFill
    				(getApplicationContext(), screenHeight / 5));
        
        if(this.alEmailAlerts.size() != 0){
        	this.ea.removeAllViews();
	        for(String e : this.alEmailAlerts){
	        	// Emails are shown exactly as stored.
	        	LinearLayout ll = createNewEmailAlert(e);
	        	this.ea.addView(ll);
				lvEmailAlerts.add(ll);
	        }
	        
	        this.esf.removeAllViews();
	        this.esf.addView(createSpaceFill
	        		(getApplicationContext(), screenHeight / (this.lvEmailAlerts.size() + 5)));
        }
        else
        	this.esf.addView(createSpaceFill
        			(getApplicationContext(), screenHeight / 5));
        
        // Restores the saved spinner position, 0 when none was stored.
        this.spWaitTimes.setSelection(spinnerSelection);
        
        ((Button)findViewById(R.id.btnAddTextAlert)).setOnClickListener(btnAddTextAlertOnClickListener);
        
        ((Button)findViewById(R.id.btnAddEmailAlert)).setOnClickListener(btnAddEmailAlertOnClickListener);
        
        ((Button)findViewById(R.id.btnDefault)).setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		// The reset is confirmed on a separate screen; the answer comes back through
        		// onActivityResult.
        		startActivityForResult(new Intent(SettingsActivity.this, ResetDefaultActivity.class), ACTIVITY_RESET_DEFAULT);
        	}
        });
        
        ((Button)findViewById(R.id.btnSave)).setOnClickListener(btnSaveOnClickListener);
	}
	
	/**
	 * Applies bundled fonts to the header, label and both bottom buttons, and caches the toggles
	 * and containers as fields.
	 */
	private void initUI() {		
		Typeface tfAvenirBlack = Typeface.createFromAsset(getAssets(), "fonts/AvenirLTStd-Black.otf");
		Typeface tfAvenirRoman = Typeface.createFromAsset(getAssets(), "fonts/AvenirLTStd-Roman.otf");
		Typeface tfAvenirMedium = Typeface.createFromAsset(getAssets(), "fonts/AvenirLTStd-Medium.otf");
		((TextView)findViewById(R.id.tvAlertSettings)).setTypeface(tfAvenirBlack);
		((TextView)findViewById(R.id.tvReminderInterval)).setTypeface(tfAvenirRoman);
		((Button)findViewById(R.id.btnDefault)).setTypeface(tfAvenirMedium);
		((Button)findViewById(R.id.btnSave)).setTypeface(tfAvenirMedium);		

		this.textToggle = ((ToggleButton) findViewById(R.id.btnTextAlertToggle));
		this.textToggle.setOnClickListener(btnTextAlertToggleListener);
		
		this.emailToggle = ((ToggleButton) findViewById(R.id.btnEmailAlertToggle));
		this.emailToggle.setOnClickListener(btnEmailAlertToggleListener);

		this.ta = (LinearLayout)findViewById(R.id.llTextAlerts);
		this.ea = (LinearLayout)findViewById(R.id.llEmailAlerts);
		
        this.tsf = (LinearLayout)findViewById(R.id.llTextSpaceFill);
        this.esf = (LinearLayout)findViewById(R.id.llEmailSpaceFill);
	}
	
	/**
	 * Loads every setting into fields; missing keys give interval 1, spinner position 0, both
	 * toggles off and empty strings.
	 */
	private void getUserPrefs(){
		
        SharedPreferences userPrefs = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        
        this.vibrate = userPrefs.getBoolean("PREF_VIBRATE", false);
        this.alertTime = userPrefs.getLong("PREFS_ALERT_INTERVAL", 1l);
        this.spinnerSelection = userPrefs.getInt("PREF_SPINNER_SELECTION", 0);
        this.textAlert1 = userPrefs.getString("PREF_TEXT_ALERT_1", "");
        this.emailAlert1 = userPrefs.getString("PREF_EMAIL_ALERT_1", "");
        this.isTextAlertChecked = userPrefs.getBoolean("PREF_TEXT_CHECKED", false);
        this.isEmailAlertChecked = userPrefs.getBoolean("PREF_EMAIL_CHECKED", false);
        
        String getTA = userPrefs.getString("PREF_TEXT_ALERTS", "");
        String getEA = userPrefs.getString("PREF_EMAIL_ALERTS", "");
        
        // An empty string means no entries; otherwise each ':'-separated piece becomes one entry,
        // so "15551234567:15557654321" gives two numbers.
        if(!getTA.equals("")){
        	String [] texts = getTA.split(":");
        	for(int i = 0; i < texts.length; i++)
        		this.alTextAlerts.add(texts[i]);
        }
        if(!getEA.equals("")){
        	String [] emails = getEA.split(":");
        	for(int i = 0; i < emails.length; i++)
        		this.alEmailAlerts.add(emails[i]);
        }
	}
	
	private void saveUserPrefs(){
		// Joins the rows with ':' and puts no separator after the last one. Text rows are stored
		// as digits only and reformatted for display on load. indexOf is by identity here, so each
		// row finds its own position. Both strings are built anew on each save.
		this.textAlerts = "";
		this.emailAlerts = "";
		for(TextView et : edTextAlerts){
			if(edTextAlerts.indexOf(et) != edTextAlerts.size()-1)
				this.textAlerts += parseTextViewText(et.getText().toString(), false) + ":";
			else this.textAlerts += parseTextViewText(et.getText().toString(), false);
		}
		for(TextView et : edEmailAlerts){
			if(edEmailAlerts.indexOf(et) != edEmailAlerts.size()-1)
				this.emailAlerts += et.getText().toString() + ":";
			else this.emailAlerts += et.getText().toString();
		}
		SharedPreferences userPrefs = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = userPrefs.edit();
		editor.putString("PREF_TEXT_ALERT_1", this.textAlert1);
		editor.putString("PREF_EMAIL_ALERT_1", this.emailAlert1);
		editor.putString("PREF_TEXT_ALERTS", this.textAlerts);
		editor.putString("PREF_EMAIL_ALERTS", this.emailAlerts);
		editor.putBoolean("PREF_VIBRATE", this.vibrate);
		editor.putLong("PREFS_ALERT_INTERVAL", this.alertTime);
		// Minutes become milliseconds for the app: alertTime 3 gives 3*60*1000 = 180000.
		mApp.setAlarmRepeatInterval(this.alertTime * 60 * 1000);
		editor.putInt("PREF_SPINNER_SELECTION", this.spinnerSelection);
		editor.putBoolean("PREF_TEXT_CHECKED", this.isTextAlertChecked);
		editor.putBoolean("PREF_EMAIL_CHECKED", this.isEmailAlertChecked);
		// commit writes synchronously, so the values are on disk before Save calls finish().
		editor.commit();
	}
	
	/**
	 * Position maps to minutes as pos+1: position 0 stores 1, position 4 stores 5; the position
	 * itself is kept to restore the spinner.
	 */
	private final OnItemSelectedListener spWaitTimesOnItemSelectedListener = 
			new AdapterView.OnItemSelectedListener()
	{
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			alertTime = pos+1;
			spinnerSelection = pos;
			spWaitTimes.setSelection(spinnerSelection);
		}
		
		public void onNothingSelected(AdapterView<?> parent) {
			// Falls back to the first entry.
			spWaitTimes.setSelection(0);
		}
	};
	
	private final OnClickListener btnAddTextAlertOnClickListener 
		= new OnClickListener() {
		
		public void onClick(View v) {
			// The limit counts current rows, so removing a row frees a slot.
			if(lvTextAlerts.size()<MAX_ENTRIES){
				String text = ((EditText)findViewById(R.id.text_alert_1)).getText().toString();
				
				// Needs a non-empty value that passes checkProperMobile; the field is cleared only
				// when the row is added.
				if(!text.equals("") && text != null && checkProperMobile(text)){

	    			// The entry is normalized to "1 (XXX) XXX-XXXX" for display; saveUserPrefs
	    			// strips it back to digits.
	    			LinearLayout ll = createNewTextAlert(parseTextViewText(text, true));
	    			lvTextAlerts.add(ll);
	    			ta.addView(ll);
	    			((EditText)findViewById(R.id.text_alert_1)).setText("");
	    			
	    			// The spacer shrinks only while there are fewer than four rows; from the
	    			// fourth row on it keeps its previous height.
	    			if(lvTextAlerts.size()<4){
	    				tsf.removeAllViews();
	    				tsf.addView(createSpaceFill(getApplicationContext(), screenHeight/(lvTextAlerts.size()+5)));	
	    			}
	    		}else{
	    			Context context = getApplicationContext();
	    			CharSequence toastText;
	    			// With text alerts off the field is disabled, so the toast asks to enable them
	    			// rather than reporting a bad number.
	    			if(isTextAlertChecked)
	    				toastText = "Please Enter Valid Mobile Number";
	    			else
	    				toastText = "Please Enable Text Alerts";
	    			int duration = Toast.LENGTH_SHORT;

	    			Toast toast = Toast.makeText(context, toastText, duration);
	    			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	    			toast.show();
	    		}
			}
			else{
				Context context = getApplicationContext();
    			CharSequence toastText = "You may only have " + MAX_ENTRIES + " active alert numbers";
    			int duration = Toast.LENGTH_SHORT;

    			Toast toast = Toast.makeText(context, toastText, duration);
    			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    			toast.show();
			}
		}
	};
	
	private final OnClickListener btnAddEmailAlertOnClickListener 
		= new OnClickListener() {
		
		public void onClick(View v) {
			// Same flow as the text add handler, but the address is checked with checkProperEmail
			// and kept exactly as typed.
			if(lvEmailAlerts.size()<MAX_ENTRIES){
				String email = ((EditText)findViewById(R.id.email_alert_1)).getText().toString();
				
				if(!email.equals("") && email != null && checkProperEmail(email)){
	    			LinearLayout ll = createNewEmailAlert(email);		
					lvEmailAlerts.add(ll);
					ea.addView(ll);
	    			((EditText)findViewById(R.id.email_alert_1)).setText("");
	    			
	    			if(lvEmailAlerts.size()<4){
	    				esf.removeAllViews();
		    			esf.addView(createSpaceFill(getApplicationContext(), screenHeight/(lvEmailAlerts.size()+5)));
	    			}
	    		}else{
	    			Context context = getApplicationContext();
	    			CharSequence toastText;
	    			if(isEmailAlertChecked)
	    				toastText = "Please Enter Valid Email Address";
	    			else
	    				toastText = "Please Enable Email Alerts";
	    			int duration = Toast.LENGTH_SHORT;
	
	    			Toast toast = Toast.makeText(context, toastText, duration);
	    			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	    			toast.show();
	    		}
			}
			else{
				Context context = getApplicationContext();
    			CharSequence toastText = "You may only have " + MAX_ENTRIES + " active alert email addresses";
    			int duration = Toast.LENGTH_SHORT;

    			Toast toast = Toast.makeText(context, toastText, duration);
    			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    			toast.show();
			}
		}
	};
	
	private final OnClickListener btnTextAlertToggleListener = new OnClickListener() {
		
		public void onClick(View v) {
			// The flag, not the widget's checked state, decides the new state; setChecked then
			// mirrors it, and the input field is enabled or disabled with a matching hint.
			if(!isTextAlertChecked){
				textToggle.setChecked(true);
				isTextAlertChecked = true;
				((EditText)findViewById(R.id.text_alert_1)).setEnabled(true);
				((EditText)findViewById(R.id.text_alert_1)).setHint("Enter phone number");
				((EditText)findViewById(R.id.text_alert_1)).setHintTextColor(getResources().getColor(R.color.light_gray));
			}
			else{
				textToggle.setChecked(false);
				isTextAlertChecked = false;
				((EditText)findViewById(R.id.text_alert_1)).setEnabled(false);
				((EditText)findViewById(R.id.text_alert_1)).setHint("Enable text alerts to enter");
				((EditText)findViewById(R.id.text_alert_1)).setHintTextColor(getResources().getColor(R.color.red));
			}
		}
	};
	
	private final OnClickListener btnEmailAlertToggleListener = new OnClickListener() {
		
		public void onClick(View v) {
			// Same switching as the text toggle, applied to the email flag and field.
			if(!isEmailAlertChecked){
				emailToggle.setChecked(true);
				isEmailAlertChecked = true;
				((EditText)findViewById(R.id.email_alert_1)).setEnabled(true);
				((EditText)findViewById(R.id.email_alert_1)).setHint("Enter email of contact");
				((EditText)findViewById(R.id.email_alert_1)).setHintTextColor(getResources().getColor(R.color.light_gray));
			}
			else{
				emailToggle.setChecked(false);
				isEmailAlertChecked = false;
				((EditText)findViewById(R.id.email_alert_1)).setEnabled(false);
				((EditText)findViewById(R.id.email_alert_1)).setHint("Enable email alerts to enter");
				((EditText)findViewById(R.id.email_alert_1)).setHintTextColor(getResources().getColor(R.color.red));
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply carrying ACTIVITY_RESET true triggers the reset; any other reply
		// leaves settings untouched.
		if (requestCode == ACTIVITY_RESET_DEFAULT && resultCode == RESULT_OK
				&& data.getBooleanExtra("ACTIVITY_RESET", false)) {
			// Runs the reset listener directly; its onClick never reads the view, so null is
			// passed.
			btnDefaultOnClickListener.onClick(null);
		}
	}
	
	/**
	 * Run when ResetDefaultActivity confirms: resets the interval, both toggles and both lists,
	 * redraws empty containers with full-size spacers, and saves at once. The activity stays open.
	 */
	private final OnClickListener btnDefaultOnClickListener = new OnClickListener() {
		
		public void onClick(View v) {
			// Spinner back to its first entry and interval back to 1, the same values getUserPrefs
			// uses when nothing is stored.
			spWaitTimes.setSelection(0);
			alertTime = 1l;
			spinnerSelection = 0;
			emailToggle.setChecked(false);
			isEmailAlertChecked = false;
			textToggle.setChecked(false);
			isTextAlertChecked = false;
			
			alTextAlerts.clear();
			alEmailAlerts.clear();
			
			lvTextAlerts.clear();
			lvEmailAlerts.clear();
			
			// Emptying the view lists makes the following save write empty strings for both alert
			// lists.
			edTextAlerts.clear();
			edEmailAlerts.clear();
			
			ta.removeAllViews();
			tsf.removeAllViews();
			tsf.addView(createSpaceFill(getApplicationContext(), screenHeight/5));
			ea.removeAllViews();
			esf.removeAllViews();
			esf.addView(createSpaceFill(getApplicationContext(), screenHeight/5));
			
			((EditText)findViewById(R.id.text_alert_1)).setEnabled(false);
			((EditText)findViewById(R.id.email_alert_1)).setEnabled(false);
			
			saveUserPrefs();
		}
	};
	
	private final OnClickListener btnSaveOnClickListener = new OnClickListener() {
		
		public void onClick(View v) {
			// Settings are committed before the screen closes.
			saveUserPrefs();
			finish();
		}
	};
	
	/**
	 * Builds one row: an 80%-wide text view showing the number and a 20%-wide "-" button. The text
	 * view joins edTextAlerts here; the caller adds the row to lvTextAlerts and ta.
	 */
	private LinearLayout createNewTextAlert(String text){
		int size = edTextAlerts.size();
		Context context = getApplicationContext();
		final LinearLayout newLL = new LinearLayout(context);
		LinearLayout.LayoutParams lp = 
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = 5;
		newLL.setLayoutParams(lp);
		newLL.setOrientation(LinearLayout.HORIZONTAL);
		
		final TextView newET = new TextView(context);
		newET.setLayoutParams
			(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.8f));
		newET.setText(text);
		newET.setTextColor(getResources().getColor(R.color.dark_gray));
		newET.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
		// Text rows get odd ids from the current count, email rows even ones: the third text row,
		// with size 2, gets id 5.
		newET.setId((size*2)+1);
		newET.setGravity(Gravity.CENTER);	
		newET.setBackgroundResource(R.color.light_gray);
		edTextAlerts.add(newET);
		newLL.addView(newET);
		
		final Button newBT = new Button(context);
		newBT.setLayoutParams
			(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.2f));
		newBT.setText("-");
		newBT.setTextColor(getResources().getColor(R.color.white));
		newBT.setTextSize(20);
		newBT.setBackgroundResource(R.drawable.button_background_gray);
		newBT.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// The row and text view are captured as finals and removed by object, so this
				// still works after earlier rows were removed and positions shifted.
				edTextAlerts.remove(newET);
				ta.removeView(lvTextAlerts.get(lvTextAlerts.indexOf(newLL)));
				lvTextAlerts.remove(lvTextAlerts.get(lvTextAlerts.indexOf(newLL)));
				
				tsf.removeAllViews();
				// Spacer recomputed from the rows left, e.g. 1920/(2+5) = 274 pixels with two
				// remaining.
				tsf.addView(createSpaceFill(getApplicationContext(), screenHeight/(edTextAlerts.size()+5)));	
			}
		});
		newLL.addView(newBT);
		
		return newLL;
	}
	
	/**
	 * Same row layout as createNewTextAlert, with the text shown as given and the view registered
	 * in edEmailAlerts.
	 */
	private LinearLayout createNewEmailAlert(String text){
		int size = edEmailAlerts.size();
		Context context = getApplicationContext();
		final LinearLayout newLL = new LinearLayout(context);
		LinearLayout.LayoutParams lp = 
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = 5;
		newLL.setLayoutParams(lp);
		newLL.setOrientation(LinearLayout.HORIZONTAL);
		
		final TextView newET = new TextView(context);
		newET.setLayoutParams
			(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.8f));
		newET.setText(text);
		newET.setTextColor(getResources().getColor(R.color.dark_gray));
		newET.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
		newET.setGravity(Gravity.CENTER);
		newET.setId((size*2)+0);
		newET.setBackgroundResource(R.color.light_gray);
		edEmailAlerts.add(newET);
		newLL.addView(newET);
		
		final Button newBT = new Button(context);
		newBT.setLayoutParams
			(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.2f));
		newBT.setText("-");
		newBT.setTextColor(getResources().getColor(R.color.white));
		newBT.setTextSize(20);
		newBT.setBackgroundResource(R.drawable.button_background_gray);
		newBT.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				edEmailAlerts.remove(newET);
				ea.removeView(lvEmailAlerts.get(lvEmailAlerts.indexOf(newLL)));
				lvEmailAlerts.remove(lvEmailAlerts.get(lvEmailAlerts.indexOf(newLL)));
				
				esf.removeAllViews();
				esf.addView(createSpaceFill(getApplicationContext(), screenHeight/(edEmailAlerts.size()+5)));	
			}
		});
		newLL.addView(newBT);

		return newLL;
	}

	/**
	 * Blank full-width view of a fixed pixel height, used as the spacer under each list.
	 */
	public TextView createSpaceFill(Context context, int height){
		TextView spaceFill = new TextView(context);
		spaceFill.setLayoutParams
			(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		spaceFill.setText("");
		return spaceFill;
	}
	
	public boolean checkProperMobile(String mobile){
		// Accepts ten digits, optionally led by 1, with optional parentheses around the area code
		// and optional dashes after the area code and exchange; spaces are not allowed.
		// "(555)123-4567" and "15551234567" pass, "555 123 4567" fails.
		boolean p = Pattern.matches("1?\\(?[0-9][0-9][0-9]\\)?-?[0-9][0-9][0-9]-?[0-9][0-9][0-9][0-9]", mobile);
		if(mobile.length() < 10)
			return false;
		else
			return p;
	}
	
	public boolean checkProperEmail(String email){
		boolean p = Pattern.matches("[a-zA-Z_0-9-\\.]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z]+)+", email);
		return p;
	}
	
	/**
	 * Removes the formatting chars from a phone number and prefixes a 1 to
	 * 10-digit numbers, optionally formatting the result for display.
	 * @param text the phone number as entered or displayed
	 * @param forTextView true to format as "1 (XXX) XXX-XXXX", false for digits only
	 * @return the parsed phone number
	 */
	public String parseTextViewText(String text, boolean forTextView){
		String num = "";
		// Drops '(', ')', '-' and spaces; every other character is kept.
		for(int i = 0; i < text.length(); i++)
			if((text.charAt(i) != '(' && text.charAt(i) != ')' && text.charAt(i) != '-' && text.charAt(i) != ' '))
				num += text.charAt(i);
		
		// Exactly ten digits get a leading 1 and other lengths are left alone, so "5551234567" and
		// "15551234567" both become "15551234567".
		num = (num.length() == 10) ? "1" + num : num;
		
		// The display form needs at least 11 characters after stripping; numbers accepted by
		// checkProperMobile, and the digits saved from them, always have exactly 11.
		if(forTextView)	num = num.substring(0,1) + " (" + num.substring(1,4) + ") " + num.substring(4, 7) + "-" + num.substring(7,11);
		
		return num;
		
	}
}
