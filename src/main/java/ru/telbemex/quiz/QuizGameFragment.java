/*
 * Runs one quiz room: onCreateView registers a handler for "quiz.update" pushes and sends
 * auth.location with the quiz id, and onDestroyView removes the handler. Each push is applied on
 * the UI thread to either a wait panel with the last result or a question panel with the attempts
 * list. One Handler-driven Runnable counts down on whichever label the latest push chose, through
 * fields both panels share. The answer and get-answer buttons send "quiz.say" and
 * "quiz.get_answer", whose replies go through one status callback.
 */
package ru.telbemex.quiz;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.telbemex.poker.R;
import ru.telbemex.venturesomeclub.App;
import ru.telbemex.venturesomeclub.P;
import ru.telbemex.venturesomeclub.client.WGSCallback;
import ru.telbemex.venturesomeclub.tools.ImageLoader;
import ru.telbemex.venturesomeclub.tools.ImageLoaderToImageView;

public class QuizGameFragment extends Fragment {
	QuizGameActivity activity;
	String quiz_id;
	Handler handler = new Handler();
	RelativeLayout rlWait;
	ImageView ivLastWinnerUserpic;
	TextView tvLastWinnerCap;
	TextView tvLastWinnerTitle;
	TextView tvLastJackpot;

	TextView tvNextQuestionAfter; 

	RelativeLayout rlQuestion;
	TextView tvTime;
	TextView tvQuestion;
	ListView lvAnswers;

	TextView tvBank;
	TextView tvBet;
	TextView tvPlayers;
	TextView tvBalance;

	// object for work with answers listview
	ArrayList<AnswerItem> alai;
	AnswerAdapter aa;

	EditText etAnswer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// Every quiz.update push is matched against this id.
		quiz_id = args.getString("quiz_id");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (QuizGameActivity)getActivity();
		// Pixel side used both for the scaled default userpic and as the side parameter of the
		// winner userpic request.
		lastWinnerUserpicSide = activity.getResources().getDimensionPixelSize(R.dimen.quiz_winner_userpic_wh);
		// Passed to the image loader target as its default bitmap for the last winner's userpic.
		defBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.def_userpic), lastWinnerUserpicSide, lastWinnerUserpicSide, true);

		View v = inflater.inflate(R.layout.fragment_quiz_game, container, false);

		rlWait = (RelativeLayout)v.findViewById(R.id.rlWait);
		ivLastWinnerUserpic = (ImageView)v.findViewById(R.id.ivLastWinnerUserpic);
		tvLastWinnerCap = (TextView)v.findViewById(R.id.tvLastWinnerCap);
		tvLastWinnerTitle = (TextView)v.findViewById(R.id.tvLastWinnerTitle);
		tvLastJackpot = (TextView)v.findViewById(R.id.tvLastJackpot);
		tvNextQuestionAfter = (TextView)v.findViewById(R.id.tvNextQuestionAfter);
		rlQuestion = (RelativeLayout)v.findViewById(R.id.rlQuestion);
		tvTime = (TextView)v.findViewById(R.id.tvTime);
		tvQuestion = (TextView)v.findViewById(R.id.tvQuestion);
		lvAnswers = (ListView)v.findViewById(R.id.lvAnswers);

		alai = new ArrayList<AnswerItem>();
		aa = new AnswerAdapter(getActivity(), alai);
		lvAnswers.setAdapter(aa);
		lvAnswers.setClickable(false);

		etAnswer = (EditText)v.findViewById(R.id.etAnswer);
		Button bAnswer = (Button)v.findViewById(R.id.bAnswer);
		bAnswer.setOnClickListener(oclAnswer);

		tvBank = (TextView)v.findViewById(R.id.tvBank);
		tvBet = (TextView)v.findViewById(R.id.tvBet);
		tvPlayers = (TextView)v.findViewById(R.id.tvPlayers);
		tvBalance = (TextView)v.findViewById(R.id.tvBalance);

		Button bGetAnswer = (Button)v.findViewById(R.id.bGetAnswer);
		bGetAnswer.setOnClickListener(oclGetAnswer);

		// Both panels start hidden; the first quiz.update push decides which one is shown.
		rlWait.setVisibility(View.GONE);
		rlQuestion.setVisibility(View.GONE);
		
		// Registered here and removed in onDestroyView, so pushes reach this fragment only while
		// its views exist; the auth.location command that follows carries the quiz id as "loc".
		activity.client.addServerCommand("quiz.update", wgscQuizUpdate);
		activity.client.sendCommand("auth.location", null, true, "loc", quiz_id);

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		activity.client.removeServerCommand("quiz.update", wgscQuizUpdate);
	}

	/**
	 * Set in onCreateView before the update handler is registered, so they are ready when the
	 * first push arrives.
	 */
	int lastWinnerUserpicSide;
	Bitmap defBitmap;
	/**
	 * Handles quiz.update pushes; the work is posted to the UI thread because it touches views,
	 * and any JSON error inside it is caught and logged.
	 */
	WGSCallback wgscQuizUpdate = new WGSCallback() {
		@Override
		public void onMessage(final JSONObject message) {
			Log.d("app", "wgscQuizUpdate message = " + message);
			activity.runOnUiThread(new Runnable() {
				@Override 
				public void run() {
					try {
						// A push for a different quiz id closes the activity instead of updating
						// the screen.
						if (quiz_id.equals(message.getString("quiz_id"))) {
							String status = message.getString("status");
							if ("wait".equalsIgnoreCase(status)) {
								rlWait.setVisibility(View.VISIBLE);
								rlQuestion.setVisibility(View.GONE);
								// Three cases for the wait panel: a previous winner shows name,
								// jackpot, answer and userpic; an answer alone shows the captioned
								// answer; otherwise the whole result block is hidden.
								if (message.has("last_winner")) {
									tvLastWinnerCap.setVisibility(View.VISIBLE);
									ivLastWinnerUserpic.setVisibility(View.VISIBLE);
									tvLastWinnerTitle.setVisibility(View.VISIBLE);
									tvLastJackpot.setVisibility(View.VISIBLE);
									JSONObject jo = message.getJSONObject("last_winner");
									tvLastWinnerTitle.setText(jo.optString("title", ""));
									// Example: jackpot 500 and answer "cat" give "+500, cat"; a
									// missing jackpot reads as 0.
									tvLastJackpot.setText("+" + jo.optLong("jackpot", 0)+", "+jo.optString("answer"));
									// Requests the winner's userpic by user id at
									// lastWinnerUserpicSide pixels with a zero max-age cache
									// header; the target also gets the default bitmap and a fifth
									// of the side.
									ImageLoader.getImage("http://userpics.example:19210/upic/d?id="
											+ jo.optLong("user_id", 0L)
											+ "&side=" + lastWinnerUserpicSide
											+ "&noborder=0",
											App.inst().uiHandler(),
											new ImageLoaderToImageView(getResources(), ivLastWinnerUserpic, defBitmap, lastWinnerUserpicSide / 5),
											"Cache-Control", "max-age="+0);
								} else if (message.has("answer")){
									tvLastWinnerCap.setVisibility(View.GONE);
									ivLastWinnerUserpic.setVisibility(View.GONE);
									tvLastWinnerTitle.setVisibility(View.GONE);
									tvLastJackpot.setVisibility(View.VISIBLE);
									tvLastJackpot.setText(activity.getString(R.string.quiz_last_answer_cap) + " " + message.getString("answer"));
								} else {
									tvLastWinnerCap.setVisibility(View.GONE);
									ivLastWinnerUserpic.setVisibility(View.GONE);
									tvLastWinnerTitle.setVisibility(View.GONE);
									tvLastJackpot.setVisibility(View.GONE);
								}

								// The countdown moves to the next-question label; timeout becomes
								// an absolute end time, e.g. a pushed timeout of 15000 at time T
								// ends at T+15000 ms.
								tvTimeout = tvNextQuestionAfter;
								timeout = System.currentTimeMillis() + message.getLong("timeout");
								// Posting again is harmless because rTimeout first removes its own
								// pending copies, keeping one chain of ticks.
								handler.post(rTimeout);
							} else if ("question".equalsIgnoreCase(status)) {
								rlWait.setVisibility(View.GONE);
								rlQuestion.setVisibility(View.VISIBLE);

								// only a new question resets the answer field and the timer
								if (!message.getString("question_ts").equals(quizQuestionTs)) {
									etAnswer.setText("");
									// Remembered so later pushes for the same question only
									// refresh the attempts and stats.
									quizQuestionTs = message.getString("question_ts");
									String q = message.getString("question");
									// The answer, when present, is appended to the question text;
									// otherwise the answer length, when present, is appended after
									// the letter-count caption.
									if (message.has("answer")) 
										q += " (" + getResources().getString(R.string.quiz_answer) + ": " + message.getString("answer")+")";
									else if (message.has("answer_len")){
										q += " (" + getResources().getString(R.string.quiz_letter_count) + " " + message.getLong("answer_len")+")";
									}
									tvQuestion.setText(q);
									tvTimeout = tvTime;
									// Same countdown as the wait panel, but shown in tvTime and
									// restarted only for a new question.
									timeout = System.currentTimeMillis() + message.getLong("timeout");
									handler.post(rTimeout);
								}
								// update list of attempts
								alai.clear();
								// The attempt list is rebuilt on every question push; an entry
								// missing any AnswerItem key is skipped without notice.
								JSONArray jaAttempts = message.optJSONArray("attempts");
								if (jaAttempts != null) {
									for (int i=0; i < jaAttempts.length(); i++) {
										try {
											AnswerItem ai = new AnswerItem(jaAttempts.getJSONObject(i));
											alai.add(ai);
										} catch (Exception e) {
										}
									}
								}
								aa.notifyDataSetChanged();
								
							}
							// Stats are refreshed for both statuses, and missing keys show 0.
							tvBank.setText(""+message.optInt("bank", 0));
							tvBet.setText(""+message.optInt("bet", 0));
							tvPlayers.setText(""+message.optInt("player_count", 0));
							tvBalance.setText(""+message.optInt("balance", 0));
						} else
							activity.finish();
					} catch (Exception e) {
						Log.d("app", Log.getStackTraceString(e));
					}
				}
			});
		}
	};

	/**
	 * Shared countdown state: tvTimeout is the label being ticked, timeout the absolute end time
	 * in ms, and -1 means no countdown.
	 */
	TextView tvTimeout = null;
	long timeout = -1;
	/**
	 * question_ts of the question on screen; null until the first question push, so that push
	 * always counts as new.
	 */
	String quizQuestionTs = null;
	Runnable rTimeout = new Runnable() {
		@Override
		public void run() {
			// Removing pending copies of itself first makes any extra post fold into a single
			// chain of 100 ms ticks.
			handler.removeCallbacks(this);
			if (timeout > -1 && tvTimeout != null) {			
				// Shows whole seconds left by integer division, e.g. 2999 ms shows "2" and 999 ms
				// shows "0"; once negative, the label is cleared and the countdown stops.
				long curtmsec = timeout - System.currentTimeMillis();
				if (curtmsec > -1) {
					tvTimeout.setText("" + curtmsec/1000);
					handler.postDelayed(this, 100);
				} else {
					tvTimeout.setText("");
					tvTimeout = null;
					timeout = -1;
				}
			}
		}
	};

	View.OnClickListener oclAnswer = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Blank or whitespace-only input is not sent; a toast asks for an answer instead.
			String text = etAnswer.getText().toString().trim();
			if (text.length() > 0) {
				activity.client.sendCommand("quiz.say", wgscQuizSay, true, "answer", text);
			} else 
				Toast.makeText(activity, getString(R.string.quiz_no_answer), Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Shared reply handler for quiz.say and quiz.get_answer. Status 0 clears the answer field only
	 * when the reply's "m" is quiz.say; 1 and 2 are thrown and logged; 1000, 3100 and 3103 close
	 * the activity; any other status shows the text from P.TOOLS.getServerStatus if that is not
	 * null.
	 */
	WGSCallback wgscQuizSay = new WGSCallback() {
		@Override
		public void onMessage(final JSONObject message) {
			try {
				int status = message.getInt("status");
				if (status == 0) {
					if ("quiz.say".equals(message.get("m"))) {
						activity.runOnUiThread(new Runnable() {
							@Override 
							public void run() {
								etAnswer.setText("");
							}							
						});

					}
				} else if (status == 1 || status == 2) {
					throw new Exception(message.toString());
				} else if (status == 1000 || status == 3100 || status == 3103)
					activity.finish();
				else {
					String toastMsg = P.TOOLS.getServerStatus(activity, status);
					if (toastMsg != null)
						Toast.makeText(activity, toastMsg, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Log.d("app", e.getMessage());
			}
		}
	};
	
	View.OnClickListener oclGetAnswer = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Shares wgscQuizSay, so its reply goes through the same status handling.
			activity.client.sendCommand("quiz.get_answer", wgscQuizSay, true);
		}
	};
}
