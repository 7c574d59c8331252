/*
 * Shows an alert screen built from the launching intent's extras: message text, a picture read
 * from a file path or the default icon, an optional one-second vibration, and a sound scaled to
 * the ring volume. Every close request, whether the button, the back key or a CLOSE_ACTION
 * broadcast, goes through dismiss(), which starts a click sound and then runs the base back
 * handling. Both media players report to onCompletion, which releases each one; only the click
 * player's completion calls finish(). The receiver registered in onCreate is unregistered in
 * onDestroy.
 */
package com.valrotia.carseatmonitor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrotia.iAlert.R;

/**
 * Alert dialog raised by CarSeatService; it shows the alert with the seat's picture, plays the
 * seat's sound (or the alarm) on open and a click sound on close.
 */
public class IgnoreDialogActivity extends Activity implements MediaPlayer.OnCompletionListener
{
	/**
	 * Action a broadcast must carry for the receiver registered in onCreate to close this screen.
	 */
	public static final String CLOSE_ACTION = "com.valrotia.carseatmonitor.CLOSE_ACTION";
	private BroadcastReceiver closeReceiver;
	Vibrator vibrator;
	Bitmap ScaledImage;
	MediaPlayer mMediaPlayer;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ignore_dialog_layout);
		// The launching intent must carry extras, because every getString and getBoolean below
		// reads from this bundle without a null check.
		Bundle extras = getIntent().getExtras();
		
		initUI();
		final Button btnDismiss = (Button) findViewById( R.id.btnDismiss );
		btnDismiss.setOnClickListener( btnDismissOnClickListener );
		final TextView textLevel = (TextView) findViewById( R.id.textView1 );
		textLevel.setText( extras.getString("alert_message") );
		
		final ImageView image = (ImageView) findViewById( R.id.imageView1 );
		String pictureFile = extras.getString("picture_file");
		// A missing path and a file BitmapFactory cannot decode both leave ScaledImage null, so
		// the default icon is shown in either case.
		ScaledImage = pictureFile == null ? null : BitmapFactory.decodeFile(pictureFile);
		if (ScaledImage != null)
			image.setImageBitmap(ScaledImage);
		else
			image.setImageResource(R.drawable.car_seat_default_icon);
		
		closeReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				dismiss();
			}
		};
		// Registered for the activity's whole lifetime; onDestroy unregisters it, so the two calls
		// must stay paired.
		registerReceiver(closeReceiver, new IntentFilter(CLOSE_ACTION));
        
		if (extras.getBoolean("vibrate_enable")) {
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(1000);
		}
		
        try {
        	AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        	float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_RING);
        	float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        	// Ring stream level as a fraction from 0 to 1, used for both channels; for example, 5
        	// of 7 gives about 0.71.
        	float volume = actualVolume / maxVolume;
			String soundFile = extras.getString("sound_file");
			// With no sound_file extra the bundled alarm is used; if create returns null or
			// playback fails, the exception lands in the catch and the screen stays up without
			// sound.
			MediaPlayer player = soundFile != null
					? MediaPlayer.create(this, Uri.parse(soundFile))
					: MediaPlayer.create(this, R.raw.alarm);
			player.setVolume(volume, volume);
			player.setOnCompletionListener(this);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initUI()
	{
		Typeface tfAvenirRoman = Typeface.createFromAsset(getAssets(), "fonts/AvenirLTStd-Roman.otf");
		
		((Button) findViewById( R.id.btnDismiss )).setTypeface(tfAvenirRoman);
		((TextView) findViewById( R.id.textView1 )).setTypeface(tfAvenirRoman);
	}

    private final View.OnClickListener btnDismissOnClickListener = new View.OnClickListener()
    {
        public void onClick( final View v)
        {
    		dismiss();			    		
        }
    };
    
    /**
     * Shared close path for the button, back and the close broadcast.
     */
    private void dismiss()
    {
	    try 
    	{
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        	float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_RING);
        	float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        	float volume = actualVolume / maxVolume;
			mMediaPlayer = MediaPlayer.create(this, R.raw.click);
			mMediaPlayer.setVolume(volume, volume);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.start();
		} catch (Exception e) {
		}
	    
    	// Calls the base back handling, not this class's onBackPressed, because that method calls
    	// dismiss() and would loop.
    	super.onBackPressed();
    }
    
    @Override
	public void onBackPressed()
	{
	    dismiss();
	}
    
    @Override
    public void onDestroy()
    {
    	// The vibrator is set only when vibrate_enable was true.
    	if (vibrator != null)
    		vibrator.cancel();
    	unregisterReceiver(closeReceiver);      
    	super.onDestroy();
    }

	/**
	 * Both players report here; each is released, but only the click player ends the activity.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) 
	{
        mp.stop();
        mp.release(); 
		// Identity with mMediaPlayer separates the click player from the alert sound player, which
		// is only released.
		if (mp.equals(mMediaPlayer))
    	{
    		mMediaPlayer = null;
    		this.finish();
    	}
	}
}
