/*
 * Shows a prompt offering to turn Bluetooth on and plays an alert tone when it opens, at a volume
 * scaled to the ringer. Yes, No, Back and a CLOSE_ACTION broadcast all close it through dismiss().
 * dismiss() plays a click sound in mMediaPlayer and then runs the default Back handling.
 * onCompletion releases whichever player finished, but calls finish() only for the click player.
 * The close receiver is registered in onCreate and must be unregistered in onDestroy.
 */
package com.valrotia.carseatmonitor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

public class BluetoothDialogActivity extends Activity implements MediaPlayer.OnCompletionListener
{
	public static final String START_ACTION = "com.valrotia.carseatmonitor.START_ACTION";
	public static final String CLOSE_ACTION = "com.valrotia.carseatmonitor.CLOSE_ACTION";
	public static final String PREFERENCE_ALERT_FLAG = "preference_alert_flag";
	/**
	 * Calls dismiss() when a CLOSE_ACTION broadcast arrives. It is registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver closeReceiver;
	Vibrator vibrator;
	Bitmap ScaledImage;
	/**
	 * Holds the click player started by dismiss(). onCompletion compares the finished player
	 * against it to decide whether to end the activity, then clears it.
	 */
	MediaPlayer mMediaPlayer;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth_dialog_layout);
		
		final Button btnYes = (Button) findViewById( R.id.btnYes );
		btnYes.setOnClickListener( btnYesOnClickListener );
		final Button btnNo = (Button) findViewById( R.id.btnNo );
		btnNo.setOnClickListener( btnNoOnClickListener );
		
		initUI();
		final TextView textLevel = (TextView) findViewById( R.id.textView1 );
		
		closeReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				dismiss();
			}
		};
		// Any component that sends CLOSE_ACTION closes this dialog the same way pressing No does.
		registerReceiver(closeReceiver, new IntentFilter(CLOSE_ACTION));
        
        try {
        	AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        	float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_RING);
        	float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        	// Gain is the ring stream's share of its maximum. A ring volume of 3 out of 7 plays at
        	// about 0.43 on both channels, and a silenced ringer plays at 0.
        	float volume = actualVolume / maxVolume;
			// The alert sound is kept separate from mMediaPlayer so its completion does not close the dialog
			MediaPlayer player = MediaPlayer.create(this, R.raw.connection_alert);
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
		
		final TextView textLevel = (TextView) findViewById( R.id.textView1 );
		textLevel.setTypeface(tfAvenirRoman);	
		
	}

    private final View.OnClickListener btnYesOnClickListener = new View.OnClickListener()
    {
        public void onClick( final View v)
        {
        	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        	// Asks for the default adapter to be turned on before the dialog closes.
        	mBluetoothAdapter.enable();	
    		dismiss();			    		
        }
    };
    
    private final View.OnClickListener btnNoOnClickListener = new View.OnClickListener()
    {
        public void onClick( final View v)
        {
    		dismiss();			    		
        }
    };
 
    
    private void dismiss()
    {
		
	    // A failure to create or start the click is swallowed, so closing still goes ahead without
	    // the sound.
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
	    
    	// Calls the base Back handling directly. onBackPressed is overridden to call dismiss(), so
    	// calling it here would loop.
    	super.onBackPressed();
    }
    
    @Override
	public void onBackPressed()
	{
	    // Routes Back through dismiss() so the click plays just as it does for a button press.
	    dismiss();
	}
    
    @Override
	public void onPause()
	{
		super.onPause();
    	
	}
    
    @Override
    public void onDestroy()
    {
    	// Pairs with registerReceiver in onCreate; the receiver must not outlive the activity.
    	unregisterReceiver(closeReceiver);      
    	super.onDestroy();
    }


	@Override
	public void onCompletion(MediaPlayer mp) 
	{
        // Both the alert and the click players end here, and each is released once it finishes.
        mp.stop();
        mp.release(); 
		// Only the click player's completion calls finish(), so the alert tone ending leaves the
		// dialog open.
		if (mp.equals(mMediaPlayer))
    	{
    		mMediaPlayer = null;
    		this.finish();
    	}
		
	}
}
