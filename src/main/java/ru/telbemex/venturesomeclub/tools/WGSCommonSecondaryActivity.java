/*
 * Builds a secondary screen on one shared layout: a back arrow, a header icon and title taken from
 * resource ids that subclasses supply, and one content fragment placed in content_frame. onCreate
 * sets the layout first, then wires the arrow, the header and the content, because each of these
 * looks up views in that layout. If the content fragment implements Listener, it can block both
 * the arrow and the system back button by returning false from onBack.
 */
package ru.telbemex.venturesomeclub.tools;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.telbemex.venturesomeclub.R;

public class WGSCommonSecondaryActivity extends WGSSecondaryActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_with_content_frame);
		addBackHandler();
		setupHeader();
		initContent();
	}

	/**
	 * The arrow calls finish directly rather than onBackPressed, so the Listener is asked only
	 * once per tap.
	 */
	View.OnClickListener oclArrowBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (onBack()) {
				finish();
			}
		}
	};
	protected void addBackHandler() {
		ImageView iv = (ImageView) findViewById(R.id.ivArrowBack);
		iv.setOnClickListener(oclArrowBack);
	}

	@Override
	public void onBackPressed() {
		if (onBack()) {
			super.onBackPressed();
		}
	}

	protected boolean onBack() {
		// With no listener, going back is always allowed.
		return listener==null || listener.onBack();
	}

	protected void setupHeader() {
		ImageView iv = (ImageView) findViewById(R.id.header_icon);
		TextView tx = (TextView) findViewById(R.id.header_title);
		setupHeader(iv, tx);
	}

	protected void setupHeader(ImageView iconView, TextView titleView) {
		int resId = getHeaderResourceId();
		// A resource id of 0 means none was supplied; the defaults return 0, so the header views
		// keep whatever the layout sets.
		if (resId!=0 && iconView!=null) {
			iconView.setImageResource(resId);
		}
		int textId = getHeaderTitleId();
		if (textId!=0 && titleView!=null) {
			titleView.setText(textId);
		}
	}

	protected int getHeaderTitleId() {
		return 0;
	}

	protected int getHeaderResourceId() {
		return 0;
	}

	protected void initContent() {
		// A fragment restored with the saved state is kept; a new one is added only on a fresh start.
		Fragment restored = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		Fragment contentFragment = restored!=null ? restored : createContentFragment();
		// If createContentFragment returns null, the frame stays empty and no listener is set.
		if (contentFragment!=null) {
			if (restored==null) {
				getSupportFragmentManager().beginTransaction().add(R.id.content_frame, contentFragment).commit();
			}
			// A fragment restored after recreation also becomes the listener, so blocking back
			// keeps working after a configuration change.
			if (contentFragment instanceof Listener) {
				listener = (Listener) contentFragment;
			}
		}
	}

	protected Fragment createContentFragment() {
		return null;
	}

	private Listener listener;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the reference keeps this activity from holding on to the content fragment after
		// it is destroyed.
		listener = null;
	}

	public interface Listener {
		public boolean onBack();
	}
}
