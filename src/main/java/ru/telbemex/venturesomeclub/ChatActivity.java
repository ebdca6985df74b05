/*
 * Opens a secondary screen with the chat icon and title whose content is a ChatFragment for the
 * "root" location.
 */
package ru.telbemex.venturesomeclub;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.telbemex.venturesomeclub.tools.WGSCommonSecondaryActivity;

//-------------------------------------------------------------------------------------------------
public class ChatActivity extends WGSCommonSecondaryActivity{
	@Override
	protected int getHeaderResourceId(){ return R.drawable.icon_chat; }
	
	@Override
	protected int getHeaderTitleId(){ return R.string.common_chat_cap; }
	
	@Override
	protected Fragment createContentFragment(){
		Bundle args = new Bundle();
		// "root" is also the fragment's fallback when no location is given.
		args.putString("location", "root");
		ChatFragment chat =  new ChatFragment();
		chat.setArguments(args);
 		return chat;
	}
	//--------------------------------------------------------------------------------------------
}
//-------------------------------------------------------------------------------------------------
