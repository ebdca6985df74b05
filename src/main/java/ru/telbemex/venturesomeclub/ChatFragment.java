/*
 * Shows a chat as an endlessly scrolling list backed by EndlessBidirectionalController.
 * onCreateView registers push handlers and asks the server for the message count. The count reply
 * initialises the controller, which then calls onLoadMore. Each load sends "chat.get_messages2",
 * and the reply is handed to the stored lastLoadFinished callback. Pushed "message" events grow
 * the count and are appended only when the list is at its end, and "online.info" flips online
 * flags on loaded items. Tapping a message opens a menu to view a profile, send a private message,
 * or create a challenge when the location is a playable game.
 */
package ru.telbemex.venturesomeclub;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.telbemex.venturesomeclub.client.WGSCallback;
import ru.telbemex.venturesomeclub.client.WGSClient;
import ru.telbemex.venturesomeclub.tools.ChallengeCreator;
import ru.telbemex.venturesomeclub.tools.ChatItem;
import ru.telbemex.venturesomeclub.tools.ChatItemViewHolder;
import ru.telbemex.venturesomeclub.tools.EndlessBidirectionalController;
import ru.telbemex.venturesomeclub.tools.ViewProfileOrCreateChallengeMenu;

public class ChatFragment extends Fragment{
	/**
	 * Location argument. It is looked up as a game ID in P.GAMES and used as the key when marking
	 * messages read.
	 */
	String loc;
	boolean canOfferChallenge;
	WGSClient client;
	
	public ListView lv;
	
	EditText etMessage;
	Button bSend;
	EndlessBidirectionalController<ChatItem> ebc;
	/**
	 * Backing list given to the controller. The online handler edits its items in place and then
	 * calls ebc.update.
	 */
	ArrayList<ChatItem> alciData = new ArrayList<ChatItem>();
	
	/**
	 * Taken from the "mark_read" argument, default true. When set, every item that is rendered is
	 * marked read.
	 */
	boolean markRead = true;
	
	ChallengeCreator challengeCreator = null;
	//---------------------------------------------------------------------------------------------------------------
	WGSCallback wgscChatGetMessagesCount = new WGSCallback(){
		public void onMessage(JSONObject data){
			Log.d("app", "getWgscChatGetMessagesCount data = " + data);
			try{
				int cnt = data.getInt("count");
				// Passes the total and the last message's index, e.g. 120 messages give init(120,
				// 119), and an empty chat gives init(0, -1).
				ebc.init(cnt, cnt - 1);
			}
			catch(Exception e){}
		}
	};
	//---------------------------------------------------------------------------------------------------------------
	WGSCallback wgscOnlineInfo = new WGSCallback(){
		public void onMessage(JSONObject message){
			// Counts only items whose flag actually flipped, so the list is redrawn only on a real
			// change. A user with several loaded messages flips each of them.
			int listChangesCount = 0;
			
			try{
				if(message.has("online")){
					JSONArray ja = message.getJSONArray("online");
					for(int i = 0; i < ja.length(); i++){
						long userId = ja.getLong(i);
						for(ChatItem ci: alciData)
							if(ci.userId == userId && !ci.isOnline){
								ci.isOnline = true;
								listChangesCount++;
							}
					}
				}
				
				if(message.has("offline")){
					JSONArray ja = message.getJSONArray("offline");
					for(int i = 0; i < ja.length(); i++){
						long userId = ja.getLong(i);
						for(ChatItem ci: alciData)
							if(ci.userId == userId && ci.isOnline){
								ci.isOnline = false;
								listChangesCount++;
							}
					}
				}
				
				if(listChangesCount > 0)
					ebc.update();
			}
			catch(Exception e){}
		}
	};
	//---------------------------------------------------------------------------------------------------------------
	EndlessBidirectionalController.Callback lastLoadFinished;
	
	EndlessBidirectionalController.Events ebce = new EndlessBidirectionalController.Events(){
		// There is a single view type, so every position returns 0.
		public int getItemViewType(int position){ return getViewTypeCount() - 1; }
		//-----------------------------------------
		public int getViewTypeCount(){ return 1; }
		//-----------------------------------------
		public View onGetView(Adapter adapter, int position, View convertView, ViewGroup parent){
			View v = convertView;
			// Recycled rows are reused, and only a missing one is inflated.
			if(v == null)
				v = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_chat, null);
			
			onUpdateView(adapter.getItem(position), v);
			return v;
		}
		//-----------------------------------------
		public void onUpdateView(Object _item, View view){
			ChatItem item = (ChatItem)_item;
			if(markRead) P.markChatMessageRead(loc, item.msgid);

			// The holder is cached in the row's tag, so views are looked up once per row.
			ChatItemViewHolder civh = (ChatItemViewHolder) view.getTag();
			if (civh == null) {
				civh = new ChatItemViewHolder(view);
				view.setTag(civh);
			}
			civh.update(item);
		}
		//-----------------------------------------
		public void onLoadMore(EndlessBidirectionalController.Callback loadFinished, int first, int count){
			lastLoadFinished = loadFinished;
			Log.d("app", "client.sendCommand(\"chat.get_messages2\", wgscChatGetMessages, true, \"type\", \"location\", \"first\", " + first + ", \"count\", " + count + ");");
			client.sendCommand("chat.get_messages2", wgscChatGetMessages, true, "type", "location", "first", first, "count", count);
		}
	};
	//---------------------------------------------------------------------------------------------------------------
	WGSCallback wgscChatGetMessages = new WGSCallback(){
		public void onMessage(JSONObject data){
			Log.d("app", "wgscChatGetMessages data = " + data);
			
			ArrayList<ChatItem> alci = new ArrayList<ChatItem>();
			//-----
			try{
				// Malformed entries and null results from fromJSON are skipped one by one. If the
				// array is missing, an empty list is still passed on.
				JSONArray jaList = data.getJSONArray("messages");
				for(int i = 0; i < jaList.length(); i++){
					try{
						ChatItem ci = ChatItem.fromJSON(jaList.getJSONObject(i));
						if(ci != null)
							alci.add(ci);
					}
					catch(Exception e){}
				}
			}
			catch(Exception e){}
			//-----
			try{
				lastLoadFinished.onLoadFinished(alci);
			}
			catch(Exception e){}
			//-----
			ebc.update(data.optInt("count", ebc.getAllItemsCount()));
		}
	};
	//---------------------------------------------------------------------------------------------------------------
	WGSCallback wgscServerChatMessage = new WGSCallback(){ // new item sent by server
		public void onMessage(final JSONObject message){
			// The push is applied through the controller's postOnIdle rather than at once.
			ebc.postOnIdle(new Runnable(){
				public void run(){
					try{
						// The total always grows by one, but the item is appended only when the
						// list shows its end. E.g. total 120 gives update(121), and pointTo(120)
						// targets the new item.
						int lastItem = ebc.getAllItemsCount();
						ebc.update(lastItem + 1);
						
						if(ebc.isEndOfList()){
							ChatItem ci = ChatItem.fromJSON(message);
							ebc.appendToEnd(ci);
							ebc.pointTo(lastItem);
						}
					}
					catch(Exception e){
						Log.d("app", Log.getStackTraceString(e));
					}
				}
			});
		}
	};
	//---------------------------------------------------------------------------------------------------------------
	View.OnClickListener oclSend = new View.OnClickListener(){
		public void onClick(View v){
			String text = etMessage.getText().toString();
			
			// Whitespace-only text is not sent, and the box clears only when the server answers
			// through wgscChatMessage.
			if(text.trim().length() > 0)
				client.sendCommand("chat.message", wgscChatMessage, true, "text", text);
		}
	};
	//---------------------------------------------------------------------------------------------------------------
	WGSCallback wgscChatMessage = new WGSCallback(){
		public void onMessage(JSONObject message){
			// The clearing is posted to the app's UI handler.
			App.inst().uiHandler().post(new Runnable(){
				public void run(){
					etMessage.setText("");
				}
			});
		}
	};
	//---------------------------------------------------------------------------------------------------------------
	AdapterView.OnItemClickListener oiclChat = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			ChatItem ci = (ChatItem)parent.getAdapter().getItem(position);
			// The menu gets the sender's online flag and whether challenges are allowed here.
			ViewProfileOrCreateChallengeMenu.show(ChatFragment.this, ci.userId, ci.title, ci.isOnline, canOfferChallenge, vpoccmsl);
		}
	};
	//---------------------------------------------------------------------------------------------------------------
	ViewProfileOrCreateChallengeMenu.SelectListener vpoccmsl = new ViewProfileOrCreateChallengeMenu.SelectListener(){
		public void onViewProfile(long userId){
			try{
				AccountActivity.start(getActivity(), userId);
			}
			catch(Exception e){}
		}
		//-----------------------------------------
		public void onSendMessage(long userId){
			Intent intent = new Intent(getActivity(), PmActivity.class);
			intent.putExtra("oppose_user_id", userId);
			startActivity(intent);
		}
		//-----------------------------------------
		public void onCreateChallenge(JSONArray jaInvite){
			// challengeCreator is null outside a playable game or after onDestroyView, so the
			// request is then ignored.
			if(challengeCreator != null) challengeCreator.startChallengeDialog(jaInvite);
		}
	};
	//---------------------------------------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		loc = getArguments().getString("location", "root");
		int num = P.GAMES.getNumById(loc);
		// An index above -1 means the location is a known game, and challenges also need that game
		// to have a play class.
		canOfferChallenge = (num > - 1 && P.GAMES.PLAY_CLASSES[num] != null);
		
		if(canOfferChallenge)
			challengeCreator = new ChallengeCreator(this, num);
		//----------------------
		markRead = getArguments().getBoolean("mark_read", true);
		//--------------------------
		client = App.inst().client();
		client.addServerCommand("message", wgscServerChatMessage);
		//--------------------------
		View v = inflater.inflate(R.layout.fragment_chat, container, false);
		
		etMessage = (EditText)v.findViewById(R.id.etMessage);
		bSend = (Button)v.findViewById(R.id.bSend);
		bSend.setOnClickListener(oclSend);
		
		lv = (ListView)v.findViewById(R.id.lvChat);
		lv.setEmptyView(v.findViewById(R.id.tvChatEmpty));
		lv.setOnItemClickListener(oiclChat);
		//-----------------------------------------
		ebc = new EndlessBidirectionalController<ChatItem>(
			getActivity(),
			lv,
			v.findViewById(R.id.pbLoadingTop), v.findViewById(R.id.pbLoadingBottom),
			ebce,
			50, 100,
			alciData
		);
		
		Log.d("app", "initial client.sendCommand(\"chat.get_messages_count\", wgscChatGetMessagesCount, true, \"type\", \"location\");");
		// The count request starts the loading chain, because its reply calls ebc.init.
		client.sendCommand("chat.get_messages_count", wgscChatGetMessagesCount, true, "type", "location");
		client.addServerCommand("online.info", wgscOnlineInfo);
		//-----------------------------------------
		return v;
	}
	//---------------------------------------------------------------------------------------------------------------
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Both push handlers are unregistered with the view, so no events reach the destroyed
		// list.
		client.removeServerCommand("message", wgscServerChatMessage);
		client.removeServerCommand("online.info", wgscOnlineInfo);
		challengeCreator = null;
	}
	//--------------------------------------------------------------------------------------------------
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		Log.d("app", "ChatFragment onActivityResult("+requestCode+", "+resultCode+", "+data+")");
		// Results are forwarded so ChallengeCreator can finish flows it started.
		if (challengeCreator != null)
			challengeCreator.processActivityResult(requestCode, resultCode, data);
	}
}
