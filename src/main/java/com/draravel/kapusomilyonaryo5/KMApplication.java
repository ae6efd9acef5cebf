/*
 * Keeps a process-wide Application instance that schedules notifications from a JSON feed and
 * guards a preferences-backed game data file against outside edits. parseNotifications turns the
 * feed into maps, and setNotifications sets an alarm through setAlarm for each entry whose publish
 * time lies ahead; the alarm later starts NotifyService. saveGameState reads the data file and
 * stores a SHA-256 hash of its text, the earlier hash and both save times in a separate state
 * preferences file. checkGameState rereads the file and compares it with the stored hash, clearing
 * the record and telling gameDataCallback when they disagree.
 */
package com.draravel.kapusomilyonaryo5;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KMApplication extends Application
{
	public static final String TAG = KMApplication.class.getSimpleName();

	public static final boolean IS_DEBUG = false;

	public static final String APP_ID = "com.draravel.kapusomilyonaryo";
	public static final String GAME_PREFS_PATH = "/shared_prefs/";
	public static final String GAME_DATA_PREFS = "com.draravel.kapusomilyonaryo5.v2.playerprefs";
	public static final String GAME_DATA_FILE_NAME = GAME_DATA_PREFS + ".xml";
	public static final String GAME_DATA_PATH = GAME_PREFS_PATH + GAME_DATA_FILE_NAME;

	/**
	 * Suffix added to every state key name below before it is hex encoded.
	 */
	public static final String GAME_STATE_BASE_KEY = ".a18eb1eade0746e60fa2d0438ee22e08";
	/**
	 * String.hashCode can be negative, so this file name may carry a minus sign after the app id.
	 */
	public static final String GAME_STATE_PREFS = APP_ID + (GAME_DATA_PREFS + ".game_state.5802f7008097da2244d577529841ffa4").hashCode();
	public static final String GAME_STATE_FILE_NAME = GAME_STATE_PREFS + ".xml";
	public static final String GAME_STATE_PATH = GAME_PREFS_PATH + GAME_STATE_FILE_NAME;

	/**
	 * Each key is the uppercase hex of its name's bytes, two digits per byte.
	 */
	public static final String GAME_STATE_PREVIOUS_STATE = bin2hex((APP_ID + ".state_previous" + GAME_STATE_BASE_KEY).getBytes());
	public static final String GAME_STATE_LAST_STATE = bin2hex((APP_ID + ".state_last" + GAME_STATE_BASE_KEY).getBytes());
	public static final String GAME_STATE_PREVIOUS_STATE_TIME = bin2hex((APP_ID + ".state_timestamp_previous" + GAME_STATE_BASE_KEY).getBytes());
	public static final String GAME_STATE_LAST_STATE_TIME = bin2hex((APP_ID + ".state_timestamp_last" + GAME_STATE_BASE_KEY).getBytes());

	/**
	 * Unlike the four keys above, this one is stored in the data preferences, not the state
	 * preferences.
	 */
	public static final String GAME_DATA_LAST_STATE_FILE = bin2hex((APP_ID + ".data_state_file" + GAME_STATE_BASE_KEY).getBytes());

	/**
	 * Set in onCreate, so getInstance returns null until the Application has been created.
	 */
	private static KMApplication mInstance;

	@Override
	public void onTerminate()
	{
		// Hashes the current data file before shutdown so the next checkGameState has a reference
		// to compare with.
		saveGameState();

		super.onTerminate();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		mInstance = this;
	}

	public static synchronized KMApplication getInstance()
	{
		return mInstance;
	}
	
	/**
	 * Computed in int arithmetic and then widened; each product fits in an int, for example a week
	 * is 604800000 ms.
	 */
	public static final long ONE_DAY = 1000*60*60*24;
	public static final long TWO_DAYS = 1000*60*60*48;
	public static final long ONE_WEEK = 1000*60*60*24*7;
	
	 /**
	  * setNotifications adds the entry index to NOTIF_REQUEST_CODE_1, so entry 2 gets request code
	  * 1002 and its own PendingIntent.
	  */
	 public static final int NOTIF_REQUEST_CODE_1 = 1000;
	 public static final int NOTIF_REQUEST_CODE_2 = 2000;
	 public static final int NOTIF_REQUEST_CODE_3 = 3000;
 
	/**
	 * Sets an alarm only when the publish time is later than now; past entries are skipped, and a
	 * date that fails to parse drops the entry without any log.
	 */
	void setNotifications(HashMap<String, String> noti, int counter) {
		
		try {
			
			Calendar pub_date = dateStringToCalendar(noti.get(PUBLISH_ON));
			//check if time to publish has passed or not
			if(pub_date.getTimeInMillis()>dateNowToCalendar().getTimeInMillis()) { 
				// Every alarm uses notification id 1111 and a repeat interval of 0, so each newly
				// shown notification replaces the one before it.
				setAlarm(noti.get(CONTENT), pub_date.getTimeInMillis(), 1111, 0L, NOTIF_REQUEST_CODE_1+counter); 
			} 
			
		} catch (ParseException e) {
		}
	}
	
	/**
	 * Each element must be an object with string fields publish_on, content, modified_on and name.
	 * A missing field or malformed element throws JSONException and ends the loop, so later
	 * entries get no alarm while earlier ones keep theirs.
	 */
	public void parseNotifications(String results){
		try {		   
			   JSONArray jArr = new JSONArray(results);
			   for(int i=0; i<jArr.length(); i++) {
				   
				   HashMap<String, String> noti = new HashMap<String, String>();
				   JSONObject jObj = jArr.getJSONObject(i);		   
				   noti.put(PUBLISH_ON, jObj.getString("publish_on"));
				   noti.put(CONTENT, jObj.getString("content"));
				   noti.put(MODIFIED_ON, jObj.getString("modified_on"));
				   noti.put(NAME, jObj.getString("name"));
				   Log.i("NOTIFICATIONS", jObj.toString());
				   
				   // Running again with the same order reuses the same request codes, so the old
				   // alarms are overwritten instead of added to.
				   setNotifications(noti, i);
			   
				}
		 } catch (JSONException e) {
			 e.printStackTrace();
		 }		   
	}	
	
	static final String PUBLISH_ON = "publish_on";
	static final String CONTENT = "content";
	static final String MODIFIED_ON = "modified_on";
	static final String NAME = "name";
	
	/**
	 * The request code keys the PendingIntent; a matching one is reused and takes the new extras.
	 */
	public void setAlarm(String msg, long time, int msgid, long repeat, int notif_code) {	
		// msgid travels as the id that NotifyService passes to NotificationManager.notify.
		Intent notificationIntent = new Intent(this, NotifyService.class);
		notificationIntent.putExtra(NotifyService.INTENT_MSG, msg);
		notificationIntent.putExtra(NotifyService.INTENT_NOTIF_ID, msgid);
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		PendingIntent notifyIntent = PendingIntent.getService(this, notif_code, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the time arrives.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, repeat, notifyIntent);
	}
	
	/**
	 * Parses in the default time zone; text that does not match yyyy-MM-dd HH:mm:ss throws
	 * ParseException.
	 */
	public Calendar dateStringToCalendar(String strDate) throws ParseException {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  		Date date = formatter.parse(strDate);
  		Calendar cal = Calendar.getInstance();
  		cal.setTime(date);
  		return cal;
	}
	
	public Calendar dateNowToCalendar() throws ParseException {
  		Calendar cal = Calendar.getInstance();
  		cal.setTime(new Date());
  		return cal;
	}
	
	/**
	 * Each line is read back with a newline after it, matching how saveGameState builds its text;
	 * any change to this read changes the hash. A missing or empty file skips validation.
	 */
	public void checkGameState()
	{
		boolean isValid = true;

		StringBuilder text = new StringBuilder();
		String filePath = getGameDataPath();

		try
		{
			File file = new File(filePath);
			BufferedReader br = new BufferedReader(new FileReader(file));

			String line;

			while ((line = br.readLine()) != null)
			{
				text.append(line);
				text.append('\n');
			}

			br.close();
		}
		catch (IOException e)
		{
		}
		finally
		{
			// an empty or unreadable data file is not treated as compromised
			if (!TextUtils.isEmpty(text.toString()))
				isValid = isValidGamedata(text.toString());

			if (isValid == false)
			{
				resetGameState();
				// Goes through mInstance, so onCreate must already have run; the callback may be
				// null.
				if (mInstance.gameDataCallback != null)
					mInstance.gameDataCallback.onError("ALERT: It seems that your data has been compromised. For your security, You have been logged out to your current session.");
			}
		}
	}

	/**
	 * The stored last hash is compared with the current text only when three records exist: the
	 * state file with a last hash, a previous hash and a last time, and the marker in the data
	 * preferences. A marker with no state file or last hash is rejected. Any other partial case,
	 * including a first run with nothing stored, is accepted.
	 */
	private boolean isValidGamedata(String text)
	{
		File fileGameState = new File(getGameStatePath());
		SharedPreferences prefs = getSharedPreferences(GAME_STATE_PREFS, Context.MODE_PRIVATE);

		// state file
		String checksum = prefs.getString(GAME_STATE_LAST_STATE, "");
		// The hash saveGameState would produce for the same text.
		String currentHash = bin2hex(getSHA2Checksum(text));
		String previousState = prefs.getString(GAME_STATE_PREVIOUS_STATE, "");
		// Reads the last save time, not the previous one; -1 means none was stored.
		long previousTimeStamp  = prefs.getLong(GAME_STATE_LAST_STATE_TIME, -1);
		long currentTimeStamp  = new Date().getTime();

		// This marker lives in the same preferences file whose text was just hashed.
		prefs = getSharedPreferences(GAME_DATA_PREFS, Context.MODE_PRIVATE);
		String currentStatePrefs = prefs.getString(GAME_DATA_LAST_STATE_FILE, "");
		String hashStatePrefs = bin2hex(getSHA2Checksum(GAME_STATE_PREFS));

		boolean isGameStateFileExist = false;
		boolean isGameStateData = false;
		boolean isGameDataState = false;
		boolean isInitializedGameState = false;
		boolean isValidGamedata = true;

		isGameStateFileExist = (fileGameState.exists() && !TextUtils.isEmpty(checksum));
		isGameStateData = (!TextUtils.isEmpty(checksum) && !TextUtils.isEmpty(previousState) && previousTimeStamp != -1);
		isGameDataState = !TextUtils.isEmpty(currentStatePrefs);
		isInitializedGameState = (isGameStateFileExist && isGameDataState && isGameStateData);

		// check if we have our initial game state, else
		if (isInitializedGameState)
			isValidGamedata = checksum.equals(currentHash);
		else
		{
			// if we dont, check for the last file we've created, do we have our current state on our local data files
			if (isGameDataState && !isGameStateFileExist)
			{
				// state has been changed, we don't have a "last file saved" here.

				// just void this one
				isValidGamedata = false;

				if (mInstance.gameDataCallback != null)
				{
				}
			}
			else
				isValidGamedata = true;
		}

		return isValidGamedata;
	}

	/**
	 * Sets both hashes to empty and both times to -1, the values isValidGamedata treats as absent,
	 * and clears the marker. Each commit writes to disk before it returns.
	 */
	public void resetGameState()
	{
		SharedPreferences prefs = getSharedPreferences(GAME_STATE_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(GAME_STATE_PREVIOUS_STATE, "");
		editor.putString(GAME_STATE_LAST_STATE, "");
		editor.putLong(GAME_STATE_PREVIOUS_STATE_TIME, -1);
		editor.putLong(GAME_STATE_LAST_STATE_TIME, -1);
		editor.commit();

		prefs = getSharedPreferences(GAME_DATA_PREFS, Context.MODE_PRIVATE);
		editor = prefs.edit();

		editor.putString(GAME_DATA_LAST_STATE_FILE, "");
		editor.commit();
	}

	/**
	 * Uses the same read as checkGameState. An empty or missing data file clears the stored state
	 * instead of hashing nothing.
	 */
	public void saveGameState()
	{
		boolean isValid = true;

		StringBuilder text = new StringBuilder();
		String filePath = getGameDataPath();

		try
		{
			File file = new File(filePath);
			BufferedReader br = new BufferedReader(new FileReader(file));

			String line;

			while ((line = br.readLine()) != null)
			{
				text.append(line);
				text.append('\n');
			}

			br.close();
		}
		catch (IOException e)
		{
		}
		finally
		{
			isValid = !TextUtils.isEmpty(text.toString());

			if (isValid)
				resaveGameState(text.toString());
			else
				resetGameState();
		}
	}

	/**
	 * Moves the last hash and time into the previous slots and then records the new ones. For
	 * example, after saves of texts A and B, previous holds A's hash and last holds B's.
	 */
	private void resaveGameState(String text)
	{
		// state file
		SharedPreferences prefs = getSharedPreferences(GAME_STATE_PREFS, Context.MODE_PRIVATE);
		String newPreviousHash = prefs.getString(GAME_STATE_LAST_STATE, "");
		String newLastHash = bin2hex(getSHA2Checksum(text));
		long newPreviousTimeStamp  = prefs.getLong(GAME_STATE_LAST_STATE_TIME, -1);
		long newLastTimeStamp  = new Date().getTime();

		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(GAME_STATE_PREVIOUS_STATE, newPreviousHash);
		editor.putString(GAME_STATE_LAST_STATE, newLastHash);
		editor.putLong(GAME_STATE_PREVIOUS_STATE_TIME, newPreviousTimeStamp);
		editor.putLong(GAME_STATE_LAST_STATE_TIME, newLastTimeStamp);
		editor.commit();

		prefs = getSharedPreferences(GAME_DATA_PREFS, Context.MODE_PRIVATE);
		editor = prefs.edit();

		// The marker is the SHA-256 hex of the state preferences name, so it has the same value on
		// every save.
		String newStatePrefs = bin2hex(getSHA2Checksum(GAME_STATE_PREFS));
		editor.putString(GAME_DATA_LAST_STATE_FILE, newStatePrefs);
		editor.commit();
	}

	public String getGameDataPath()
	{
		// SharedPreferences keeps each file as shared_prefs/<name>.xml under the app's data
		// directory, which this path rebuilds.
		return getApplicationInfo().dataDir + GAME_DATA_PATH;
	}

	public String getGameStatePath()
	{
		return getApplicationInfo().dataDir + GAME_STATE_PATH;
	}

	/**
	 * Hashes the input's bytes in the platform's default charset; the result is 32 bytes.
	 */
	private byte[] getSHA2Checksum(String input)
	{
		MessageDigest digest = null;

		try
		{
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}

		digest.reset();

		return digest.digest(input.getBytes());
	}

	static String bin2hex(byte[] data)
	{
		// Signum 1 makes BigInteger treat the bytes as unsigned. Zero padding to twice the byte
		// count restores leading zeros that BigInteger drops, so bytes 0x00 0x0F give "000F".
		return String.format("%0" + (data.length * 2) + "X", new BigInteger(1, data));
	}

	/**
	 * Returns the unsigned CRC-32 of the input's bytes as a long between 0 and 4294967295.
	 */
	static long calculateCRC32Checksum(String input)
	{
		Checksum checksum = new CRC32();

		byte[] bytes = input.getBytes();
		checksum.update(bytes, 0, bytes.length);

		return checksum.getValue();
	}

	/**
	 * checkGameState reports a mismatch through this listener; when it is null, the reset happens
	 * silently.
	 */
	IGameDataCallback gameDataCallback;

	public interface IGameDataCallback
	{

		void onError(String message);

	}

}
