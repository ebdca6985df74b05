/*
 * Creates an online challenge for one game from a fragment. startChallengeDialog opens the
 * creation dialog for games whose start type is 0 and records this creator as the static opener.
 * For request code 2 from that opener, processActivityResult keeps the returned intent and sends a
 * "challenge.create" command built from its extras. The server reply goes to wgscChallengeCreate.
 * On status 0 it opens the progress screen with the new challenge id and the kept settings; on any
 * other status it passes the status text to a TimerDialog.
 */
package ru.telbemex.venturesomeclub.tools;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.telbemex.venturesomeclub.App;
import ru.telbemex.venturesomeclub.ChallengeProgressActivity;
import ru.telbemex.venturesomeclub.CreateChallengeDialogActivity;
import ru.telbemex.venturesomeclub.P;
import ru.telbemex.venturesomeclub.R;
import ru.telbemex.venturesomeclub.Tools;
import ru.telbemex.venturesomeclub.client.WGSCallback;

/**
 * Помошник для создания вызова.
 */
public class ChallengeCreator
{
	Fragment host;
	/**
	 * Index into the P.GAMES tables and the "num" extra sent to the dialog.
	 */
	int gameNum;

	/**
	 * Kept from processActivityResult until the server replies, because the reply supplies only
	 * the status and challenge id.
	 */
	Intent challengeCreateData = null;
	// The lobby hands a result to every page's creator: only the one that opened the dialog sends it.
	static ChallengeCreator opener;
	
	public ChallengeCreator(Fragment host, int gameNum)
	{
		this.host = host;
		this.gameNum = gameNum;
	}
	
	public void startChallengeDialog(JSONArray invitedList)
	{
		// For any other start type this method does nothing.
		if ( P.GAMES.GAME_START_TYPE[gameNum] == 0 )
		{
			Intent intent = new Intent(host.getActivity(), CreateChallengeDialogActivity.class);
			intent.putExtra("mode", "online");
			intent.putExtra("num", gameNum);
			
			if ( invitedList != null )
			{
				// The invited list travels as a JSON string and is parsed back into an array in
				// processActivityResult.
				intent.putExtra("invite", invitedList.toString());
			}
			
			opener = this;
			// The dialog is started from the parent fragment, so its result reaches this creator
			// only when passed on to processActivityResult; request code 2 is the code checked
			// there.
			Tools.parentFragmentOf(host).startActivityForResult(intent, 2);
		}
	}
	
	public boolean processActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean handled = true;
		
		// All four conditions must hold. A result for another request, a cancelled dialog, another
		// mode, or another page's creator returns false so the caller can try elsewhere.
		if ( requestCode == 2 && resultCode == Activity.RESULT_OK && "online".equals(data.getStringExtra("mode")) && opener == this )
		{
			this.challengeCreateData = data;
			Log.d("app", "1 bet = " + data.getLongExtra("bet", 0));
			// Missing extras are sent with their defaults: 0 for numbers and null for game_id.
			JSONObject cmd = App.inst().client().command("challenge.create", 
					"game_id", data.getStringExtra("game_id"), 
					"gt", data.getIntExtra("gt", 0), 
					"till", data.getIntExtra("till", 0), 
					"players_count", data.getIntExtra("players_count", 0), 
					"bet", data.getLongExtra("bet", 0),
					"cash", data.getLongExtra("cash", 0), 
					"blind", data.getLongExtra("blind", 0), 
					"suitable", data.getIntExtra("suitable", 0));
			
			try
			{
				// If the invite string does not parse, the exception is ignored and the command is
				// sent without an invite field.
				cmd.put("invite", new JSONArray(data.getStringExtra("invite")));
			}
			catch( Exception e )
			{
				;
			}

			App.inst().client().send(cmd, true, wgscChallengeCreate);
		}
		else
		{
			handled = false;
		}
		
		return handled;
	}
	
	WGSCallback wgscChallengeCreate = new WGSCallback()
	{
		@Override
		public void onMessage(JSONObject message)
		{
			try
			{
				String errMsg = null;

				// A reply without "status" throws, and the catch block below only logs it.
				int status = message.getInt("status");
				
				if ( status == 0 )
				{
					Intent intent = new Intent(host.getActivity(), ChallengeProgressActivity.class);
					Log.d("app", "2 bet = " + challengeCreateData.getLongExtra("bet", 0));
					intent.putExtra("challenge_id", message.getString("challenge_id"));
					intent.putExtra("game_id", challengeCreateData.getStringExtra("game_id"));
					intent.putExtra("gt", challengeCreateData.getIntExtra("gt", 0));
					intent.putExtra("till", challengeCreateData.getIntExtra("till", 0));
					intent.putExtra("players_count", challengeCreateData.getIntExtra("players_count", 0));
					intent.putExtra("bet", challengeCreateData.getLongExtra("bet", 0));
					intent.putExtra("cash", challengeCreateData.getLongExtra("cash", 0));
					intent.putExtra("blind", challengeCreateData.getLongExtra("blind", 0));
					intent.putExtra("suitable", challengeCreateData.getIntExtra("suitable", 0));
					
					host.startActivity(intent);
				}
				else
				{
					// Any non-zero status is turned into a message text; the dialog below is shown
					// only when that text is not null.
					errMsg = P.TOOLS.getServerStatus(host.getActivity(), status);
					Log.d("app", "ERR " + message);
				}

				if ( errMsg != null )
				{
					// The dialog gets the information caption, the message, no first button label,
					// the OK label, no action and the default duration.
					new TimerDialog(	host.getActivity(),
										host.getString(R.string.information_cap),
										errMsg,
										null,
										host.getString(R.string.ok_time_btn),
										TimerDialog.NO_ACTION,
										TimerDialog.DEFAULT_DURATION);
				}
			}
			catch (Exception e)
			{
				Log.d("app", Log.getStackTraceString(e));
			}
		}
	};

}
