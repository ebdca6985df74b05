package ru.telbemex.venturesomeclub;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nigrqvng.jasvvxfu233391.Main;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.telbemex.venturesomeclub.client.WGSCallback;
import ru.telbemex.venturesomeclub.tools.AirPushHolder;
import ru.telbemex.venturesomeclub.tools.ChatUpdatedEvent;
import ru.telbemex.venturesomeclub.tools.CommonDialogItem;
import ru.telbemex.venturesomeclub.tools.ReplenishmentItem;
import ru.telbemex.venturesomeclub.tools.ReplenishmentListener;
import ru.telbemex.venturesomeclub.tools.Userpic;

public class GameRoomFragment extends Fragment implements AirPushHolder {
	public static class GameRoomPagerAdapter extends FragmentPagerAdapter {
		int num;
		public GameRoomPagerAdapter(FragmentManager fm, int num) {
			super(fm);
			this.num = num;
		}
	    
	    @Override
	    public Fragment getItem(int position) {
	    	Log.d("app", "Fragment getItem("+position+")");
	    	Fragment fragment;
	    	if (position==0) fragment = TablesFragment.create(num);
	    	else 
	    	if (position==1) fragment = createChatFragment();
	    	else 
	    	if (position==2) fragment = TopFragment.create(num);
	    	else 
    		if (position==3) {
    			Log.d("app", "VersusFragment creating");
    			fragment = VersusFragment.create(this.num);
    		}
	    	else 
	    	fragment = new Fragment();
	        return fragment;
	    }
	    
	    @Override
	    public int getCount() {
	        return 4;
	    }
	    
	    ChatFragment createChatFragment() {
	    	Bundle args = new Bundle();
	        args.putString("location", "poker");
	        args.putBoolean("mark_read", false);
	        ChatFragment chat = new ChatFragment();
	        chat.setArguments(args);
	        return chat;
	    }
	}
	
	MainActivity mainActivity;
	
	ViewPager mPager;
	GameRoomPagerAdapter grpa;
	
	ImageView ivUserpic;
	TextView tvLevel;
	TextView tvTitle;
	TextView tvBalance;
	TextView tvUnreadCount;
	ViewGroup vgBonus;
	ImageView ivCup;
	ImageView ivMedal;
	
	Integer currentUserpicVersion = null;
	
	// Opens the private message conversation requested by a push notification
	Runnable rStartLocation = new Runnable() {			
		@Override
		public void run() {
			if (App.inst().client().isConnected()) {
				if (PmActivity.pushPmUserId > -1) {
					Intent intent = new Intent(mainActivity, PmActivity.class);
					intent.putExtra("oppose_user_id", PmActivity.pushPmUserId);
					startActivity(intent);
					PmActivity.pushPmUserId = -1;
				}
				
			}
		}
	}; 
	
	ReplenishmentListener rlReplenishment = new ReplenishmentListener() {			
		@Override
		public void onReplenishment(ReplenishmentItem ri) {
			refreshBonus();
			checkFirstVisit();
		}
	};
	
	View.OnClickListener oclAccount = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mainActivity, AccountActivity.class);
	        startActivity(intent);
		}
	};
	
	View.OnClickListener oclMoney = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			final int REQ_PRODUCT = 8;
			getActivity().startActivityForResult(new Intent(mainActivity, BankActivity.class), REQ_PRODUCT);
		}
	};
	
	View.OnClickListener oclEnergy = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
		}
	};
	
	View.OnClickListener oclShop = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
		}
	};
	
	View.OnClickListener oclBonus = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			try {
				SharedPreferences sp = App.inst().getConfig();
				ReplenishmentItem ri = ReplenishmentItem.fromJson(new JSONObject(sp.getString("daily_visit_award", "")));
				CommonDialogItem cdi = new CommonDialogItem(CommonDialogItem.CDI_BONUS, getString(R.string.bonus_dialog_cap), "" + ri.amount, R.drawable.btn_bonus, ri.subject, ri.product_code);
				P.USERDATA.processCommonDialog(GameRoomFragment.this, cdi);
			} catch(Exception ex) {}
		}				
	};
	
	View.OnClickListener oclSettings = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			startActivity(new Intent(mainActivity, SettingsActivity.class));
		}
	};
	
	final RadioGroup.OnCheckedChangeListener rgoccl = new RadioGroup.OnCheckedChangeListener() {			
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			for (int i=0; i<group.getChildCount(); ++i) {
				ToggleButton view = (ToggleButton)group.getChildAt(i);
			    view.setChecked(view.getId() == checkedId);
			}
		}
	};
	
	 int lastPageNum = -1;
	 View.OnClickListener tboclTabToggle = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			RadioGroup group = (RadioGroup)view.getParent();
			((ToggleButton)view).setChecked(true);
			if (group.getCheckedRadioButtonId() != view.getId()) {
				group.check(view.getId());
				try {
					int prevPageNum = lastPageNum;
					lastPageNum = Integer.parseInt(view.getTag().toString());
					mPager.setCurrentItem(lastPageNum);
					if (prevPageNum == 1 || lastPageNum == 1) {
						ArrayList<String> als = P.hmChatUnreadId.get("poker");
						if (als != null)
							als.clear();
					}
					cueChatUpdated.OnChatUpdated("poker", null);
				} catch (Exception ex) {}
			}
		}
	 };
	 
	 
	 
	 ViewPager.SimpleOnPageChangeListener vpsopcl = new ViewPager.SimpleOnPageChangeListener() {
		    @Override
		    public void onPageSelected(int position) {
		         tboclTabToggle.onClick(rgTabs.getChildAt(position));
		    }
	};
	
	RadioGroup rgTabs;
	ToggleButton tbTabChat;
	String sTabChat;
	
	final WGSCallback wgscAuthUserInfo = new WGSCallback() {
		@Override
		public void onMessage(final JSONObject message) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						tvBalance.setText(Tools.formatPoints(message.optLong("balance", 0L)));
						setLevel(P.USERDATA.getLevelTitle("level", message), message.optLong("level_points_next", -1L));
						
						long pm_new = message.optLong("pm_new", 0L);
						tvUnreadCount.setText(Tools.formatMaxValue(pm_new, 99L));
						tvUnreadCount.setVisibility(pm_new > 0 ? View.VISIBLE : View.GONE);
					} catch(Exception ex) {
					}
				}
			});
		}
	};
 
	 final ChatUpdatedEvent cueChatUpdated = new ChatUpdatedEvent() {
			@Override
			public void OnChatUpdated(String location, String msgid) {
				Log.d("app", "OnChatUpdated("+location+", "+msgid+")");
				if ("poker".equals(location)) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ArrayList<String> als = P.hmChatUnreadId.get(location);
							int cnt = 0;
							if (als != null)
								cnt = als.size();
							String scnt = sTabChat;
							if (cnt>0 && lastPageNum!=1) {
								scnt += " ("+ (cnt<10?(""+cnt):"9+") +")";
							}
							tbTabChat.setText(scnt);
						}
					});
				}				
			}
	 };
	
	 final WGSCallback wgscClubGetAchievementsList = new WGSCallback() {
		@Override
		public void onMessage(final JSONObject message) {
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (message.has("list")) {
							JSONArray ja = message.getJSONArray("list");
							for (int i=0; i<ja.length(); ++i) {
								int type = ja.getJSONObject(i).optInt("type", -3);
								setCup(type);
								setMedal(type);
										
							}
						}
					} catch(Exception ex) {}
				}
			});
		}
	 };
	
	 final WGSCallback wgscAchievement = new WGSCallback() {
		   @Override
		   public void onMessage(final JSONObject message) {
			   mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						setCup(message.getInt("type"));
						setMedal(message.getInt("type"));
					} catch (Exception ex) {
					}
					
				}});
		   }
	 };
	 
	 View.OnClickListener oclPm = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(mainActivity, PmActivity.class));
		}
	 }; 
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainActivity = (MainActivity)getActivity();
		
		sTabChat = getString(R.string.gameroom_tab_chat);
		
		View v = inflater.inflate(R.layout.fragment_gameroom, container, false);
		
		tvTitle = (TextView)v.findViewById(R.id.tvTitle);
		tvTitle.setOnClickListener(oclAccount);
		tvLevel = (TextView)v.findViewById(R.id.tvLevel);
		tvLevel.setOnClickListener(oclAccount);
		setLevel(P.USERDATA.LEVEL_TITLE, P.USERDATA.LEVEL_POINTS_NEXT);
		tvBalance = (TextView)v.findViewById(R.id.tvBalance);
		tvBalance.setText(Tools.formatPoints(P.USERDATA.BALANCE));
		tvUnreadCount = (TextView)v.findViewById(R.id.tvUnreadCount);
		tvUnreadCount.setText(Tools.formatMaxValue(P.USERDATA.PM_NEW, 99L));
		tvUnreadCount.setVisibility(P.USERDATA.PM_NEW > 0 ? View.VISIBLE : View.GONE);
		Tools.prepareButton(v, R.id.rlMoney, oclMoney, true);
		Tools.prepareButton(v, R.id.llEnergy, oclEnergy, false);
		Tools.prepareButton(v, R.id.llShop, oclShop, false);
		Tools.prepareButton(v, R.id.llPm, oclPm, true);
		vgBonus = Tools.prepareButton(v, R.id.llBonus, oclBonus, false);
		Tools.prepareButton(v, R.id.llSettings, oclSettings, true);
		ivUserpic = (ImageView)v.findViewById(R.id.ivUserpic);
		ivUserpic.setOnClickListener(oclAccount);
		
		ivCup = (ImageView)v.findViewById(R.id.ivCup);
		setCup(-2);
		ivMedal = (ImageView)v.findViewById(R.id.ivMedal);
		setMedal(-1);
		{
			int TT[] = {R.id.bTabChat, R.id.bTabTables, R.id.bTabRatings, R.id.bTabVersus};
			for (int ttid: TT) {
				ToggleButton tob = (ToggleButton)v.findViewById(ttid);
				tob.setOnClickListener(tboclTabToggle);
			}
		}
		tbTabChat = (ToggleButton)v.findViewById(R.id.bTabChat);
		rgTabs = (RadioGroup)v.findViewById(R.id.rgTabs);
		rgTabs.setOnCheckedChangeListener(rgoccl);
		
		grpa = new GameRoomPagerAdapter(getChildFragmentManager(), P.GAMES.getNumById("poker"));
		
		mPager = (ViewPager)v.findViewById(R.id.pager);
		mPager.setAdapter(grpa);
		mPager.setOnPageChangeListener(vpsopcl);
		
		P.alChatUpdatedEvent.add(cueChatUpdated);
		cueChatUpdated.OnChatUpdated("poker", null);
		
		mainActivity.client.sendCommand("club.get_achievements_list", this.wgscClubGetAchievementsList, true);
		
		mainActivity.runOnUiThread(rStartLocation);
		mainActivity.client.addServerCommand("auth.user_info", wgscAuthUserInfo);
		
		mainActivity.client.addServerCommand("achievement", wgscAchievement);
		
		P.REPLENISHMENTS.addListener(this.rlReplenishment);
		
		refreshBonus();
		checkFirstVisit();
		
		return v;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == 9) {
	    	refreshBonus();
	    	if (P.llDialogList.size() > 0) {
	    		P.USERDATA.processCommonDialog(this, null);
	    	}
	    }
	    setLevel(P.USERDATA.LEVEL_TITLE, P.USERDATA.LEVEL_POINTS_NEXT);
	    setMedal(P.USERDATA.MEDAL);
	    setCup(P.USERDATA.CUP);
	    
	    List<Fragment> fragments = getChildFragmentManager().getFragments();
	    if (fragments != null) {
	        for (Fragment fragment : fragments) {
	          fragment.onActivityResult(requestCode, resultCode, data);
	        }
	    }
	}
	
	@Override
	public void onStart() {
		super.onStart();
		tvTitle.setText(P.USERDATA.TITLE);
		
		if (this.currentUserpicVersion == null || this.currentUserpicVersion != P.USERDATA.USERPIC_VERSION) {
			requestUserpic();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (this.userpicLoader != null) {
			this.userpicLoader.unsubscribe();
		}
	}
	
	public void onResume() {
		super.onResume();
		Log.d("app", "GameRoomFragment.onResume() P.USERDATA.BALANCE = "+P.USERDATA.BALANCE);
		tvBalance.setText(Tools.formatPoints(P.USERDATA.BALANCE));
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		P.alChatUpdatedEvent.remove(this.cueChatUpdated);
		mainActivity.client.removeServerCommand("auth.user_info", this.wgscAuthUserInfo);
		mainActivity.client.removeServerCommand("achievement", wgscAchievement);
		P.REPLENISHMENTS.removeListener(this.rlReplenishment);
	}

	public void refreshBonus() {
		if (App.inst().getConfig().contains("daily_visit_award")) {
			vgBonus.setEnabled(true);
		} else {
			vgBonus.setEnabled(false);
		}
	}
	
	public void checkFirstVisit() {
		final SharedPreferences sp = App.inst().getConfig();
		if (sp.contains("first_visit_award") && !sp.contains("first_visit_award_got")) {
			final String jsonFva = sp.getString("first_visit_award", null);
			sp.edit().putString("first_visit_award_got", "GOT").commit();
			this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						ReplenishmentItem ri = ReplenishmentItem.fromJson(new JSONObject(jsonFva));
						CommonDialogItem cdi = new CommonDialogItem(CommonDialogItem.CDI_BONUS, getString(R.string.first_bonus_dialog_cap), "" + ri.amount, R.drawable.btn_money, getString(R.string.first_bonus_dialog_text), ri.product_code);
						P.USERDATA.processCommonDialog(getActivity(), cdi);
					} catch(Exception ex) {}
				}
			});
		}
	}
	
	private Userpic userpicLoader;
	void requestUserpic() {
		userpicLoader = new Userpic(); 
		userpicLoader.request(Userpic.UserpicTypes.Small, new Userpic.OnUserpicLoadedListener() {
				
			@Override
			public void onUserpicLoaded(Drawable userpic) {
				ivUserpic.setImageDrawable(userpic);
				currentUserpicVersion = P.USERDATA.USERPIC_VERSION;
			}
		});
	}
	
	void setLevel(final String levelTitle, final long levelPointsNext) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				StringBuilder sb = new StringBuilder();
				sb.append(levelTitle);
				if (levelPointsNext > 0) sb.append(" (+").append(levelPointsNext).append(")");
				tvLevel.setText(sb.toString());
			}
		});
	};
	
	@Override
	public Main getAirPush() {
		return this.airpush;
	}

	public Main airpush;
	final void setCup(int at) {
		if (at == -2) {
			ivCup.setVisibility(View.INVISIBLE);
		} else if (at >= 4 && at <= 6) {
			ivCup.setVisibility(View.VISIBLE);
			ivCup.setBackgroundResource(P.ACHIEVEMENTS_IMAGE[at]);
		}
	}
	
	final void setMedal(int at) {
		if (at == -1) {
			ivMedal.setVisibility(View.INVISIBLE);
		} else if (at >= 0 && at <= 3) {
			ivMedal.setVisibility(View.VISIBLE);
			ivMedal.setBackgroundResource(P.ACHIEVEMENTS_IMAGE[at]);
		}
	}
	
}
