/*
 * Confirmation screen for deleting a seat, which plays an alert sound when it opens. Confirm
 * returns RESULT_OK with ACTIVITY_DELETED set to true; Reject and Back return without setting a
 * result. Every exit goes through dismiss, which plays a click sound and then runs the base back
 * handling to close the screen.
 */
package com.valrotia.carseatmonitor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valrotia.iAlert.R;

public class DeleteSeatActivity extends Activity implements
		MediaPlayer.OnCompletionListener {

	private BroadcastReceiver closeReceiver;
	public static final String PREFERENCE_ALERT_FLAG = "preference_alert_flag";
	public static final String CLOSE_ACTION = "com.valrotia.carseatmonitor.CLOSE_ACTION";
	public static final String START_ACTION = "com.valrotia.carseatmonitor.START_ACTION";
	MediaPlayer mMediaPlayer;
	Vibrator vibrator;
	Bitmap ScaledImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_seat);
		Button btnCD = (Button) findViewById(R.id.btnConfirmDelete);
		btnCD.setOnClickListener(btnConfirmOnClickListener);
		Button btnRD = (Button) findViewById(R.id.btnRejectDelete);
		btnRD.setOnClickListener(btnRejectOnClickListener);	
		initUI();
		
		// Play sound
		try {
			AudioManager audioManager = (AudioManager) this
					.getSystemService(Context.AUDIO_SERVICE);
			float actualVolume = (float) audioManager
					.getStreamVolume(AudioManager.STREAM_RING);
			float maxVolume = (float) audioManager
					.getStreamMaxVolume(AudioManager.STREAM_RING);
			// The ring volume as a fraction of its maximum, so the sound follows the ringer level:
			// 5 of 7 gives about 0.71.
			float volume = actualVolume / maxVolume;

			MediaPlayer player = MediaPlayer.create(this, R.raw.connection_alert);
			player.setVolume(volume, volume);
			// This player is only a local, so onCompletion stops and releases it but does not
			// finish, since it is not mMediaPlayer.
			player.setOnCompletionListener(this);
			player.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final View.OnClickListener btnConfirmOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			// CarSeatSettingsActivity reads this flag in its delete-seat branch, either directly
			// or by falling through from registration.
			i.putExtra("ACTIVITY_DELETED", true);
			setResult(RESULT_OK, i);
			dismiss();
		}
	};
	
	private final View.OnClickListener btnRejectOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Sets no result, so the caller sees RESULT_CANCELED.
			dismiss();
		}
	};
	
	private void initUI() {
		Typeface tfAvenirRoman = Typeface.createFromAsset(getAssets(), "fonts/AvenirLTStd-Roman.otf");
		
		((Button) findViewById(R.id.btnConfirmDelete)).setTypeface(tfAvenirRoman);
		((Button) findViewById(R.id.btnRejectDelete)).setTypeface(tfAvenirRoman);
		((TextView) findViewById(R.id.textView1)).setTypeface(tfAvenirRoman);
	}

	private void dismiss() {
		try {
			AudioManager audioManager = (AudioManager) this
					.getSystemService(Context.AUDIO_SERVICE);
			float actualVolume = (float) audioManager
					.getStreamVolume(AudioManager.STREAM_RING);
			float maxVolume = (float) audioManager
					.getStreamMaxVolume(AudioManager.STREAM_RING);
			float volume = actualVolume / maxVolume;

			// Kept in a field so that onCompletion can recognise the click player.
			mMediaPlayer = MediaPlayer.create(this, R.raw.click);
			mMediaPlayer.setVolume(volume, volume);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.start();
		} catch (Exception e) {			
		}
		// Calls the base back handling directly, because calling this class's onBackPressed would
		// re-enter dismiss.
		super.onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		dismiss();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.stop();
		mp.release();
		// Only the click player clears the field and calls finish; the alert player is just
		// released.
		if (mp.equals(mMediaPlayer)) {
			mMediaPlayer = null;
			finish();
		}
	}

}
