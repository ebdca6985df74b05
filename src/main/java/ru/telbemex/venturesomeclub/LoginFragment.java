/*
 * Shows the connection or login state passed as type and status arguments, with a matching action.
 * setTypeStatus picks the message text, then shows the reconnect or update button or the sign-in
 * button for that type.
 */
package ru.telbemex.venturesomeclub;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.SignInButton;

public class LoginFragment extends Fragment {

	/**
	 * Type codes; their values are also used to build the message resource name in setTypeStatus.
	 */
	public static final int	S_CONNECTING		= 0;
	public static final int	S_SERVER_UNREACHABLE	= 1;
	public static final int	S_CONNECT_ERROR		= 2;
	public static final int	S_NEED_UPDATE		= 3;
	public static final int	S_DISCONNECTED		= 4;

	public static final int S_NEED_GOOGLE_SIGN_IN	= 5;

	Button			bAction;
	TextView		tvMessage;

	SignInButton	sibGoogle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		Log.d("app", "BuildConfig.APPLICATION_ID = ru.telbemex.poker");
		View v = inflater.inflate(R.layout.fragment_login, container, false);
		bAction = (Button) v.findViewById(R.id.bAction);
		sibGoogle = (SignInButton) v.findViewById(R.id.sign_in_button);
		tvMessage = (TextView) v.findViewById(R.id.tvMessage);

		Bundle args = getArguments();
		// Missing arguments default to -1, which matches no type, so only the message shows.
		int type = args.getInt("type", -1);
		int status = args.getInt("status", -1);
		setTypeStatus(type, status);
		return v;
	}

	public void setTypeStatus(int type, int status) {
		// The resource name is built from the type, for example login_fragment_type_2, and
		// login_fragment_type_unknown is passed as the fallback.
		String sText = App.resourceStr("login_fragment_type_" + type,
			R.string.login_fragment_type_unknown);
		if (type == S_CONNECT_ERROR) {
			// Only the connect-error text gets the status code; with status 503, ${code} becomes
			// "503".
			sText = sText.replace("${code}", "" + status);
		}
		tvMessage.setText(sText);
		// Both controls are hidden first, so only the branch below decides what shows; connecting
		// and unknown types show only the message.
		bAction.setVisibility(View.GONE);
		sibGoogle.setVisibility(View.GONE);
		if (type == S_SERVER_UNREACHABLE || type == S_CONNECT_ERROR
			|| type == S_DISCONNECTED) {
			bAction.setVisibility(View.VISIBLE);
			bAction.setOnClickListener(oclReconnect);
			bAction.setText(R.string.login_fragment_action_reconnect);
		}
		else if (type == S_NEED_UPDATE) {
			bAction.setVisibility(View.VISIBLE);
			bAction.setOnClickListener(oclGooglePlay);
			bAction.setText(R.string.login_fragment_action_update);
		}
		else if (type == S_NEED_GOOGLE_SIGN_IN) {
			sibGoogle.setVisibility(View.VISIBLE);
			sibGoogle.setOnClickListener(oclGoogleSignIn);
		}
	}

	View.OnClickListener	oclReconnect	= new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													// Starts a new connection, then hides the button so
													// the same attempt isn't started twice from this
													// screen.
													App.inst().client()
														.connect();
													bAction
														.setVisibility(View.GONE);
												}
											};

	View.OnClickListener	oclGooglePlay	= new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													bAction
														.setVisibility(View.GONE);
													Intent intent = new Intent(
														Intent.ACTION_VIEW);
													// Opens the store page for the app, then finishes
													// the host activity.
													intent
														.setData(Uri
															.parse("market://details?id=ru.telbemex.poker"));
													startActivity(intent);
													getActivity().finish();
												}
											};

	View.OnClickListener	oclGoogleSignIn	= new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													// Shows the type-0 message while sign-in runs; the
													// cast requires the host activity to be
													// MainActivity.
													tvMessage.setText(R.string.login_fragment_type_0);
													sibGoogle
														.setVisibility(View.GONE);
													((MainActivity) getActivity())
														.doGoogleSignIn();
												}
											};

}
