/*
 * Shows a level-up dialog using the level title and the points needed for the next level, both
 * read from the intent extras. The button and the cross icon both just finish the activity.
 */
package ru.telbemex.venturesomeclub;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.telbemex.venturesomeclub.tools.WGSSecondaryActivity;

public class LevelDialogActivity extends WGSSecondaryActivity {

	TextView	tvNewLevelTitle;
	TextView	tvNextPoints;
	Button		bClose;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_level_dialog);
		tvNewLevelTitle = (TextView) findViewById(R.id.tvNewLevelTitle);
		tvNextPoints = (TextView) findViewById(R.id.tvNextPoints);

		bClose = (Button) findViewById(R.id.bClose);
		bClose.setOnClickListener(oclClose);
		ImageView iv = (ImageView) findViewById(R.id.ivCross);
		iv.setOnClickListener(oclClose);

		try {
			Intent ip = getIntent();
			tvNewLevelTitle.setText(ip.getStringExtra("next_level_title"));
			// Puts next_level_points in place of ${points} in the string; a missing extra gives 0,
			// so 1500 becomes "1500". Any exception closes the dialog.
			tvNextPoints.setText(getString(R.string.level_next_points)
				.replace("${points}",
					ip.getLongExtra("next_level_points", 0) + ""));
		} catch (Exception ig) {
			finish();
		}

	}

	View.OnClickListener	oclClose	= new View.OnClickListener() {

										@Override
										public void onClick(View view) {
											finish();
										}
									};
}
