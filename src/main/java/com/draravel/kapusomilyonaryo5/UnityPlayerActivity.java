/*
 * Hosts a UnityPlayer view full-screen and forwards lifecycle, configuration, focus, key and
 * motion events to it, registering itself with the KMApplication singleton as its game-data
 * callback. On pause it schedules a reminder alarm two days ahead and saves game state. On resume
 * it checks game state unless fbFlag or isSaving is set. fbFlag is set through setFbFlag and
 * cleared on every resume, so each set skips one check. Non-null errors passed to onError are
 * relayed to Unity as a fixed message.
 */
package com.draravel.kapusomilyonaryo5;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UnityPlayerActivity extends Activity implements KMApplication.IGameDataCallback
{	
	protected UnityPlayer mUnityPlayer;
	
	/**
	 * When true, the next onResume skips checkGameState; onResume then resets it to false.
	 */
	boolean fbFlag;
	/**
	 * Set only for the duration of onPause, so a resume arriving while it is true skips the game
	 * state check.
	 */
	boolean isSaving;
	
	public static final String NOTIF_PREFS = "notif_prefs";
    public static final String LAST_DATE_PLAYED = "last_date_played";
    
    KMApplication app;
    HomeWatcher mHomeWatcher;

    @Override	
	protected void onCreate(Bundle savedInstanceState)
	{
        // Must run before setContentView below, or Android throws when the feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        app = KMApplication.getInstance();
        // Registering here lets the application call onError on this activity.
        app.gameDataCallback = this;

        fbFlag = false;
        isSaving = false;
		
		getWindow().takeSurface(null);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		getWindow().setFormat(PixelFormat.RGBX_8888);


      	mUnityPlayer = new UnityPlayer(this);
      	// The setting defaults to true when absent, so the status bar is hidden unless Unity
      	// disables it.
      	if (mUnityPlayer.getSettings ().getBoolean ("hide_status_bar", true))
			getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			                       WindowManager.LayoutParams.FLAG_FULLSCREEN);
      	
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();

        mHomeWatcher = new HomeWatcher(this);
        mHomeWatcher.setOnHomePressedListener(new OnHomePressedListener() {

            @Override
            public void onHomePressed() {
            }

            @Override
            public void onHomeLongPressed() {
            }
        });
        mHomeWatcher.startWatch();
	}

    public void setNotifications(String detailsString){
        KMApplication.getInstance().parseNotifications(detailsString);
    }
	
	public void setFbFlag(boolean value) {
        Log.i("setFbFlag()", String.valueOf(value));
        fbFlag = value;
    }

    @Override
    protected void onDestroy() {
        mHomeWatcher.stopWatch();
        mUnityPlayer.quit();
        super.onDestroy();
    }
 
    @Override 
    protected void onPause()	
    {
        isSaving = true;

        try {
            // The current time is formatted and parsed back into a Calendar, then moved two days
            // on: paused at 10:00 on the 30th of a 30-day month, the alarm is set for 10:00 on the
            // 2nd of the next month.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar calendar = app.dateStringToCalendar(formatter.format(new Date()));
            calendar.add(Calendar.DAY_OF_MONTH, 2);

            String msg = "Kapuso! Keep on collecting Digital Entries with Tobz for more chances of winning! Don\u2019t forget to send in your Proof-of-Purchase Entries for a chance to win even bigger prizes!";
            int notifId = 3333;
            // A ParseException skips only the alarm; the game state is still saved below.
            app.setAlarm(msg, calendar.getTimeInMillis(), notifId, 0L, KMApplication.NOTIF_REQUEST_CODE_3);

        }catch (ParseException e){

        }


        super.onPause();
        mUnityPlayer.pause();

        // Saved after the player is paused, so the save does not run alongside a running game.
        app.saveGameState();
        isSaving = false;

        Log.e("onPause()","saveGameState()");
    }
    
    @Override 
    protected void onResume()
    {
        super.onResume();
        if(!fbFlag && !isSaving) {
            app.checkGameState();
            Log.e("onResume()","checkGameState()");
        }

        fbFlag = false;
        mUnityPlayer.resume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("onStop()","saveGameState()");
        // Saves again because onStop can follow a pause whose save was already done, keeping the
        // latest state.
        app.saveGameState();
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}
 
    @Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}
 
    @Override public boolean dispatchKeyEvent(KeyEvent event)	
    {
    	// Only ACTION_MULTIPLE events go straight to Unity here; the rest take normal dispatch,
    	// which reaches onKeyDown and onKeyUp below.
    	if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
    }
 
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)		
    { 
    	return mUnityPlayer.injectEvent(event);
    }
 
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)		
    { 
    	return mUnityPlayer.injectEvent(event);
    }
 
    @Override public boolean onTouchEvent(MotionEvent event)		
    { 
    	return mUnityPlayer.injectEvent(event);
    }

    /*API12*/ @Override public boolean onGenericMotionEvent(MotionEvent event)	
    { 
    	return mUnityPlayer.injectEvent(event);
    }

    @Override
    public void onError(String error) {
        // A null error is ignored; any other value sends the same fixed message to method
        // fromAndroid on object WarningClass.
        if(error!=null)
             UnityPlayer.UnitySendMessage("WarningClass", "fromAndroid", "changedSharedPrefs");
    }
}
