/*
 * Displays one queued dialog item. onCreate takes the next entry from P.llDialogList and finishes
 * at once if none is left. Otherwise it fills the title, icon and description views from that
 * entry, wires the close button to finish, and calls the entry's shown() with any exception
 * ignored.
 */
package ru.telbemex.venturesomeclub;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.telbemex.venturesomeclub.tools.CommonDialogItem;
import ru.telbemex.venturesomeclub.tools.WGSSecondaryActivity;

public class CommonDialogActivity extends WGSSecondaryActivity {
	CommonDialogItem cdi = null;
	View.OnClickListener oclClose = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// pollFirst removes the entry, so each queued item is displayed by at most one instance of
		// this activity.
		cdi = P.llDialogList.pollFirst();
		if(cdi == null) {
			finish();
		}
		else {
			setContentView(R.layout.activity_common_dialog);
			
			((TextView)findViewById(R.id.tvTitle1)).setText(cdi.title1);
			((TextView)findViewById(R.id.tvTitle2)).setText(cdi.title2);
			findViewById(R.id.ivIcon).setBackgroundResource(cdi.icon);
			((TextView)findViewById(R.id.tvDescription)).setText(cdi.description);
			
			findViewById(R.id.bClose).setOnClickListener(oclClose);
			try {
				cdi.shown();
			}
			catch (Exception e) { }
		}
	}	
}
