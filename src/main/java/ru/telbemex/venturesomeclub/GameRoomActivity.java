/*
 * Hosts a game's lobby as a ViewPager of four pages with a row of ToggleButton tabs held in a
 * RadioGroup. A tab tap and a page swipe both go through onTabToggle, which syncs the tab, the
 * pager and lastPageNum, and clears unread chat ids when entering or leaving the chat page. A
 * ChatUpdatedEvent registered in P.alChatUpdatedEvent redraws the chat tab label with an unread
 * count and is removed in onDestroy. Game index 4 swaps the tables page for a quiz list and hides
 * the ratings tab.
 */
package ru.telbemex.venturesomeclub;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nigrqvng.jasvvxfu233391.Main;

import java.util.ArrayList;

import ru.telbemex.quiz.QuizListFragment;
import ru.telbemex.venturesomeclub.tools.AirPushHolder;
import ru.telbemex.venturesomeclub.tools.ChatUpdatedEvent;
import ru.telbemex.venturesomeclub.tools.WGSSecondaryActivity;

public class GameRoomActivity extends WGSSecondaryActivity implements AirPushHolder{
	ToggleButton tbTabChat;	
	
	public int num;
	String sTabChat;
	ViewPager mPager;
	GameRoomPagerAdapter grpa;
	RadioGroup rgTabs;
	public Main airpush;

	View.OnClickListener oclArrowBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
    
	/**
	 * Makes the ToggleButtons behave like radio buttons: only the child whose id matches checkedId
	 * stays checked. Every child must be a ToggleButton or the cast throws.
	 */
	final RadioGroup.OnCheckedChangeListener rgoccl =
		new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			for (int i = 0; i < group.getChildCount(); i++) {
				final ToggleButton view = (ToggleButton) group.getChildAt(i);
				view.setChecked(view.getId() == checkedId);
			}
		}
	};
		
	/**
	 * -1 means no tab has been chosen yet; 1 is the chat page.
	 */
	int lastPageNum = -1;
	ViewPager.SimpleOnPageChangeListener vpsopcl = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Tab children must be in the same order as the pager pages. A swipe goes through the
            // tab's own handler, so the chat's unread state follows it as a tap would.
            onTabToggle(rgTabs.getChildAt(position));
        }
    };

	ChatUpdatedEvent cueChatUpdated = new ChatUpdatedEvent() {
		@Override
		public void OnChatUpdated(String t, String id) {
            Log.d("app", "OnChatUpdated(" + t + ", " + id + ")");
			final String location = t;
			// Events for other locations are ignored, and the label is updated on the UI thread
			// because events may arrive from elsewhere.
			if(P.GAMES.ID[num].equals(location)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ArrayList<String> als = P.hmChatUnreadId.get(location);
						int cnt = 0;
						if(als != null) {
							cnt = als.size();
						}
						String scnt = sTabChat;
						// Unread counter is shown only while the chat tab is not active
						if(cnt > 0 && lastPageNum != 1) {
							// For example, 3 unread ids give the label plus " (3)", and 12 give "
							// (9+)".
							scnt = scnt + " (" + (cnt<10?("" + cnt):"9+") + ")";
						}
						tbTabChat.setText(scnt);
					}
				});
			}
		}
	};
	
    @Override
    public com.nigrqvng.jasvvxfu233391.Main getAirPush() {
        return airpush;
    }
    
	@Override
	public void onCreate(Bundle sis) {
		super.onCreate(sis);
		
		// Without the user's bet and cash tables the room cannot work, so it closes before any
		// layout is set.
		if(P.USERDATA.BETS == null || P.USERDATA.CASH_VALUES == null) {
			finish();
		}
		else {
            airpush = new com.nigrqvng.jasvvxfu233391.Main(this);

            setContentView(R.layout.activity_gameroom);
			App.currentActivity = this;

			sTabChat = getString(R.string.gameroom_tab_chat);
			
			num = getIntent().getIntExtra("num", 0);

			if(num == 4) {
				findViewById(R.id.bTabRatings).setVisibility(View.GONE);
				ToggleButton tb = (ToggleButton)findViewById(R.id.bTabTables);
				tb.setText(getString(R.string.gameroom_tab_quiz_list));
				tb.setTextOn(getString(R.string.gameroom_tab_quiz_list));
				tb.setTextOff(getString(R.string.gameroom_tab_quiz_list));
			}

			tbTabChat = (ToggleButton)findViewById(R.id.bTabChat);

			rgTabs = (RadioGroup)findViewById(R.id.rgTabs);
	        rgTabs.setOnCheckedChangeListener(rgoccl);
	        
	        
	        TextView tv = (TextView)findViewById(R.id.tvGameTitle);
	        tv.setText(P.GAMES.TITLE[num]);
	        
	        ImageView iv = (ImageView)findViewById(R.id.ivGameLogo);
	        iv.setBackgroundResource(P.GAMES.LOGO[num]);
	        
	        iv = (ImageView)findViewById(R.id.ivArrowBack);
	        iv.setOnClickListener(oclArrowBack);
	        
	        grpa = new GameRoomPagerAdapter(getSupportFragmentManager(), num);
	        
	        mPager = (ViewPager)findViewById(R.id.pager);
	        mPager.setAdapter(grpa);
	        mPager.setOnPageChangeListener(vpsopcl);

	        
	        // Registers for chat events, then calls the handler once so the label shows the
	        // current unread count straight away.
	        P.alChatUpdatedEvent.add(cueChatUpdated);
			cueChatUpdated.OnChatUpdated(P.GAMES.ID[num], null);
		}
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
		
		// Unregisters so later chat events don't update the views of a destroyed activity.
		P.alChatUpdatedEvent.remove(cueChatUpdated);

        if(App.currentActivity == this){
			App.currentActivity = null;
		}
    }
	
	/**
	 * Position 0 is tables (quiz list for game 4), 1 is chat, 2 ratings, 3 versus. For game 4,
	 * positions 2 and 3 return an empty Fragment, since getCount is always 4.
	 */
	public static class GameRoomPagerAdapter extends FragmentPagerAdapter {
		int num;
		
        public GameRoomPagerAdapter(FragmentManager fm, int num) {
            super(fm);
			this.num = num;
        }
	
        @Override
        public Fragment getItem(int pos) {
            Log.d("app", "Fragment getItem("+pos+")");
            if(num == 4) {
                if(pos == 0) {
                	return new QuizListFragment();
                }
                if(pos == 1) {
                	return createChatFragment();
                }
            }
            else {
	            if(pos == 0) {
	            	return TablesFragment.create(num);
	            }
	            if(pos == 1) {
	            	return createChatFragment();
	            }
	            if(pos == 2) {
	            	return TopFragment.create(num);
	            }
	            if(pos == 3) {
		            Log.d("app", "VersusFragment creating");
	            	return VersusFragment.create(num);
	            }
            }
        	return new Fragment();
        }
	
        @Override
	    public int getCount() {
	        return 4;
	    }
	    
	    ChatFragment createChatFragment() {
        	Bundle args = new Bundle();
        	args.putString("location", P.GAMES.ID[num]);
        	args.putBoolean("mark_read", false);
        	
        	ChatFragment chat = new ChatFragment();
        	chat.setArguments(args);
	    	return chat;
	    }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("app", getClass().getSimpleName() + ".onActivityResult("+requestCode+", "+resultCode+", "+data+")");

		App.currentActivity = this;

		// Request code 3 re-sends the room location and then handles a level-up.
		if(requestCode == 3) {
			client.sendCommand("auth.location", null, true, "loc", P.GAMES.ID[num]);
            P.USERDATA.processLevelup(this);
		}

		// Request code 9 shows the next queued common dialog while any remain.
		if(requestCode == 9 && P.llDialogList.size()>0) {
			P.USERDATA.processCommonDialog(this, null);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Works only when the tapped view is not yet the group's checked id. This stops a loop: a tap
	 * calls setCurrentItem, onPageSelected calls back here with the same view, and the check
	 * returns early.
	 */
	public void onTabToggle(View view) {
		final RadioGroup group = (RadioGroup)view.getParent();  // Получаем RG
		((ToggleButton)view).setChecked(true);
        if(group.getCheckedRadioButtonId() != view.getId()) {
            group.check(view.getId());
		    Log.d("app", "checked " + group.getCheckedRadioButtonId() + ", tag = " + view.getTag() + "(" + view.getTag().getClass().getSimpleName() + ")");
            try {
                int prevPageNum = lastPageNum;
                // The tab's tag must hold its page index as a number. A bad tag throws after the
                // tab is already checked, and the pager is left unchanged.
                lastPageNum = Integer.parseInt(view.getTag().toString());
                mPager.setCurrentItem(lastPageNum);
                // Entering or leaving the chat page clears this game's unread ids. The refresh
                // below then hides the counter while page 1 is shown.
                if(prevPageNum == 1 || lastPageNum == 1) {
                    ArrayList<String> als = P.hmChatUnreadId.get(P.GAMES.ID[num]);
                    if(als != null) {
                        als.clear();
                    }
                }
                cueChatUpdated.OnChatUpdated(P.GAMES.ID[num], null);
            }
            catch (Exception e) { }
        }
	}

}
