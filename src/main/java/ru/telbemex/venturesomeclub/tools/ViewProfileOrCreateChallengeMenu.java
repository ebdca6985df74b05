/*
 * Shows a cancelable list dialog for one player, with rows for viewing the profile and sending a
 * message, plus an offer-game row when canOfferChallenge is true, and routes the picked row to a
 * SelectListener. Each call to show builds a new instance holding that player's data, and the
 * click listener reads those fields when a row is clicked. The row labels are static and are read
 * from the first host's strings only once. Messaging or challenging oneself, or challenging an
 * offline player, shows an informational TimerDialog instead of calling the listener.
 */
package ru.telbemex.venturesomeclub.tools;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.telbemex.venturesomeclub.P;
import ru.telbemex.venturesomeclub.R;

public class ViewProfileOrCreateChallengeMenu {

	public static void show(Fragment host, long userId, String userTitle, boolean isOnline, boolean canOfferChallenge, SelectListener selectListener) {
		ViewProfileOrCreateChallengeMenu mnu = new ViewProfileOrCreateChallengeMenu();
		mnu.host = host;
		mnu.userId = userId;
		mnu.userTitle = userTitle;
		mnu.isOnline= isOnline;
		mnu.canOfferChallenge = canOfferChallenge;
		mnu.selectListener = selectListener;

		// Only menuItems is checked, but both arrays are filled in the same step, so later calls
		// reuse the cached labels without reading resources again.
		if (menuItems==null) {
			menuItems = new String[] {host.getString(R.string.player_menu_item_show_profile), host.getString(R.string.player_menu_item_send_message)};
			menuItemsChallenge = new String[] {host.getString(R.string.player_menu_item_show_profile), host.getString(R.string.player_menu_item_send_message), host.getString(R.string.player_menu_item_offer_game)};
		}

		// Only the three-item array has a row at index 2, so the challenge branch in dioclMenu can
		// be reached only when canOfferChallenge is true.
		ArrayAdapter<String> aas = new ArrayAdapter<String>(host.getActivity(), android.R.layout.simple_list_item_1, (canOfferChallenge ? menuItemsChallenge : menuItems));

		AlertDialog.Builder adb = new AlertDialog.Builder(host.getActivity());
		adb.setCancelable(true);
		// Adapter positions 0, 1 and 2 arrive in dioclMenu as the value of which, so the order of
		// labels in the arrays must match the branches there.
		adb.setAdapter(aas, mnu.dioclMenu);

		adb.create().show();
	}

	/**
	 * This field initializer runs before show assigns the fields, which is harmless because
	 * onClick reads them only when a row is clicked.
	 */
	DialogInterface.OnClickListener	dioclMenu = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Any exception thrown while handling the click ends it silently, including the
			// checked JSONException declared by JSONObject.put and anything thrown by the
			// listener.
			try {
				if (which==0) {
					selectListener.onViewProfile(userId);
				} else if (which==1) {
					// When userId equals P.USERDATA.USER_ID, an explanatory TimerDialog is shown
					// and onSendMessage is not called.
					if (userId==P.USERDATA.USER_ID) {
						new TimerDialog(host.getActivity(), host.getString(R.string.information_cap), host.getString(R.string.player_menu_item_send_pm_yourself_msg), null, host.getString(R.string.ok_time_btn), TimerDialog.NO_ACTION, TimerDialog.DEFAULT_DURATION);
					} else {
						selectListener.onSendMessage(userId);
					}
				} else if (which==2){
					if (userId==P.USERDATA.USER_ID) {
						new TimerDialog(host.getActivity(), host.getString(R.string.information_cap), host.getString(R.string.player_menu_item_offer_game_yourself_msg), null, host.getString(R.string.ok_time_btn), TimerDialog.NO_ACTION, TimerDialog.DEFAULT_DURATION);
					} else if (isOnline) {
						// The invite is a one-element array, e.g. for userId 42 it is
						// [{"id":42,"title":userTitle}].
						JSONArray jaInvite = new JSONArray();
						jaInvite.put(new JSONObject().put("id", userId).put("title", userTitle));
						selectListener.onCreateChallenge(jaInvite);
					} else {
						new TimerDialog(host.getActivity(), host.getString(R.string.information_cap), host.getString(R.string.player_menu_item_offer_game_player_offline_msg), null, host.getString(R.string.ok_time_btn), TimerDialog.NO_ACTION, TimerDialog.DEFAULT_DURATION);
					}
				}
			} catch (Exception e) {
			}
		}
	};

	Fragment host;
	long userId;
	String userTitle;
	boolean isOnline;
	boolean canOfferChallenge;
	SelectListener selectListener;
	/**
	 * These static arrays are shared by every instance and are filled only by show.
	 */
	static String[] menuItems = null;
	static String[] menuItemsChallenge = null;

	public interface SelectListener {
		void onViewProfile(long uid);
		void onSendMessage(long uid);
		void onCreateChallenge(JSONArray jaInvite);
	}
}
