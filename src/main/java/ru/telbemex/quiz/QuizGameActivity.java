/*
 * Secondary screen for one quiz game: onCreate shows the "quiz_title" intent extra in the header,
 * and createContentFragment copies the "quiz_id" extra into the arguments of a new
 * QuizGameFragment, which reads it in its own onCreate.
 */
package ru.telbemex.quiz;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import ru.telbemex.poker.R;
import ru.telbemex.venturesomeclub.tools.WGSCommonSecondaryActivity;

public class QuizGameActivity extends WGSCommonSecondaryActivity {
	@Override 
	public void onCreate(Bundle sis) {
		super.onCreate(sis);
		TextView tx = (TextView)findViewById(R.id.header_title);
		tx.setText(getIntent().getStringExtra("quiz_title"));
	}
	
	@Override
	protected int getHeaderResourceId() {
		return R.drawable.logo_quiz;
	}

	@Override
	protected Fragment createContentFragment() {
		Bundle args = new Bundle();
		args.putString("quiz_id", getIntent().getStringExtra("quiz_id"));
		QuizGameFragment fragment = new QuizGameFragment();
		fragment.setArguments(args);
		return fragment;
	}
}
