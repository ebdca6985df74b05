/*
 * Lists quiz rooms and opens the chosen one. While its view exists it listens for "location.info"
 * pushes and, when one is for the "quiz" location and has a quiz_list, replaces the list contents
 * on the UI thread. Tapping a row starts QuizGameActivity with that room's title and id, and
 * returning from it sends auth.location for "quiz" again.
 */
package ru.telbemex.quiz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.telbemex.poker.R;
import ru.telbemex.venturesomeclub.App;
import ru.telbemex.venturesomeclub.client.WGSCallback;

public class QuizListFragment extends Fragment {

	static final String LOCATION_NAME  = "quiz";
	
	ListView lvQuiz;
	QuizAdapter qa;
	ArrayList<QuizItem> alqi;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		App.inst().client().addServerCommand("location.info", wgscLocationInfo);

		View v = inflater.inflate(R.layout.fragment_quiz_list, container, false);
		
		alqi = new ArrayList<QuizItem>();
		qa = new QuizAdapter(getActivity(), alqi);
		
		lvQuiz = (ListView) v.findViewById(R.id.lvQuiz);
		lvQuiz.setEmptyView(v.findViewById(R.id.tvQuizEmpty));
		lvQuiz.setOnItemClickListener(oiclQuiz);
		lvQuiz.setAdapter(qa);
	
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Pairs with the registration in onCreateView, so no push updates a list whose view is
		// gone.
		App.inst().client().removeServerCommand("location.info", wgscLocationInfo);
	}
	
	AdapterView.OnItemClickListener oiclQuiz = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			QuizItem qi = qa.getItem(position);
			Intent intent = new Intent(getActivity(), QuizGameActivity.class);
			intent.putExtra("quiz_title", qi.quiz_title);
			intent.putExtra("quiz_id", qi.quiz_id);
			// Request code 6 is matched in onActivityResult, whatever result the game screen
			// returns.
			startActivityForResult(intent, 6);
		}
	};
	
	WGSCallback wgscLocationInfo = new WGSCallback() {
		@Override
		public void onMessage(final JSONObject message) {
			try {
				// Pushes for other locations, or without a quiz_list, are ignored, and any
				// exception here is swallowed.
				if (LOCATION_NAME.equals(message.optString("loc")) && message.has("quiz_list")) {
					final JSONArray ja = message.getJSONArray("quiz_list");
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							alqi.clear();
							for (int i=0; i < ja.length(); i++) {
								try {
									// fromJson returns null for an entry missing a field, so that
									// entry is left out rather than ending the loop.
									QuizItem qi = QuizItem.fromJson(ja.getJSONObject(i));
									if (qi != null) {
										alqi.add(qi);
									}
								} catch (Exception e){}
							}
							qa.notifyDataSetChanged();
						}
					});
				}
			} catch (Exception e) {
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from the game screen, including a cancel, resends auth.location for the quiz
		// location.
		if (requestCode == 6) 
			App.inst().client().sendCommand("auth.location", null, true, "loc", LOCATION_NAME);
	};
	
}
