/*
 * Passes Home presses to a listener by registering a receiver for close-system-dialogs broadcasts
 * on the given context and reading each broadcast's reason extra. The listener must be set before
 * startWatch, and stopWatch only undoes a startWatch that has already run.
 */
package com.draravel.kapusomilyonaryo5;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener of Home presses, which Android announces as a close-system-dialogs broadcast
 * whose reason is "homekey" for a press and "recentapps" for a long press.
 */
public class HomeWatcher {
	static final String SYSTEM_DIALOG_REASON_KEY = "reason";
	static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
	static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

	private final Context mContext;
	private final IntentFilter mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	private OnHomePressedListener mListener;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives null, and calling equals on the constant keeps that safe. Null
			// or any other reason matches neither branch, so the broadcast is ignored.
			String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
			if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason))
				mListener.onHomePressed();
			else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason))
				mListener.onHomeLongPressed();
		}
	};

	public HomeWatcher(Context context) {
		mContext = context;
	}

	public void setOnHomePressedListener(OnHomePressedListener listener) {
		// onReceive calls this listener without a null check, so set it before startWatch.
		mListener = listener;
	}

	public void startWatch() {
		mContext.registerReceiver(mReceiver, mFilter);
	}

	public void stopWatch() {
		// Android throws IllegalArgumentException when the receiver is not registered, so call
		// this only after startWatch.
		mContext.unregisterReceiver(mReceiver);
	}
}
