/*
 * onResume and onPause call App only after the superclass call, one call each time. A screen that
 * does not extend this class is never counted.
 */
package ru.telbemex.venturesomeclub.tools;

import android.support.v4.app.FragmentActivity;

import ru.telbemex.venturesomeclub.App;

/**
 * Base of every screen of the app. It counts the screens in the foreground through App, which
 * decides from that count whether the app is in the background.
 */
public class WGSActivity extends FragmentActivity {

	@Override
	protected void onResume() {
		super.onResume();
		App.activityResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		App.activityPause();
	}
}
