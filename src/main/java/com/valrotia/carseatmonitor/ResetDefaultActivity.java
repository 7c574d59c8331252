/*
 * Shows a reset confirmation screen that plays an alert sound when it opens. Confirm, reject and
 * the back key all go through dismiss, which plays a click sound and closes the screen. Only
 * confirm sets a result, RESULT_OK with ACTIVITY_RESET true, before dismissing. onCompletion
 * releases each finished player and calls finish when the player it completes is the one stored in
 * mMediaPlayer.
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

public class ResetDefaultActivity extends Activity implements MediaPlayer.OnCompletionListener {

	public static final String PREFERENCE_ALERT_FLAG = "preference_alert_flag";
	
	public static final String START_ACTION = "com.valrotia.carseatmonitor.START_ACTION";
	public static final String CLOSE_ACTION = "com.valrotia.carseatmonitor.CLOSE_ACTION";

	/**
	 * Assigned only in dismiss, because onCreate uses a local variable; onCompletion compares
	 * against it to recognise the click player.
	 */
	MediaPlayer mMediaPlayer;
	Vibrator vibrator;
	Bitmap ScaledImage;
	
	private BroadcastReceiver closeReceiver;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_default);

		Button btnCD = (Button) findViewById(R.id.btnConfirmReset);
		btnCD.setOnClickListener(btnConfirmOnClickListener);

		Button btnRD = (Button) findViewById(R.id.btnRejectReset);
		btnRD.setOnClickListener(btnRejectOnClickListener);
		
		initUI();
		
		try {

			AudioManager audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			float actVolume = (float) audio.getStreamVolume(AudioManager.STREAM_RING);
			float maxVolume = (float) audio.getStreamMaxVolume(AudioManager.STREAM_RING);
			// Scales playback to the ring stream's level, e.g. ring volume 5 of 7 gives about
			// 0.71.
			float volume = actVolume / maxVolume;
			
			// Held in a local variable, so when this sound completes, onCompletion releases it
			// without calling finish.
			MediaPlayer mMediaPlayer = MediaPlayer.create(this, R.raw.connection_alert);
			
			mMediaPlayer.setVolume(volume, volume);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.start();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initUI() {
		Typeface tfAvenirRoman = Typeface.createFromAsset(this.getAssets(),
				"fonts/AvenirLTStd-Roman.otf");
		
		Button btn;
		btn = (Button) findViewById(R.id.btnConfirmReset);
		btn.setTypeface(tfAvenirRoman);
		btn = (Button) findViewById(R.id.btnRejectReset);
		btn.setTypeface(tfAvenirRoman);

		TextView tv = (TextView) findViewById(R.id.textView1);
		tv.setTypeface(tfAvenirRoman);


	}

	private void dismiss() {

		try {
			
			AudioManager audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			float actVolume = (float) audio.getStreamVolume(AudioManager.STREAM_RING);
			float maxVolume = (float) audio.getStreamMaxVolume(AudioManager.STREAM_RING);
			float volume = actVolume / maxVolume;
			
			mMediaPlayer = MediaPlayer.create(this, R.raw.click);
			
			mMediaPlayer.setVolume(volume, volume);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.start();
		
		} catch (Exception e) {
			
		}
		
		// Calls the superclass version because this class's onBackPressed routes to dismiss, and
		// calling it here would recurse.
		super.onBackPressed();
	}
	
	private final View.OnClickListener btnConfirmOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// Callers read ACTIVITY_RESET from the result extras to learn that the reset was
			// confirmed.
			bundle.putBoolean("ACTIVITY_RESET", true);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			dismiss();
	}
	};
	
	private final View.OnClickListener btnRejectOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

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
        // Each player is stopped and released when its sound ends, and only the player stored in
        // mMediaPlayer clears the field and calls finish.
        mp.stop();
        mp.release();
        if(mp.equals(mMediaPlayer)) {
            mMediaPlayer = null;
            finish();
        }
    }
	
	
}
