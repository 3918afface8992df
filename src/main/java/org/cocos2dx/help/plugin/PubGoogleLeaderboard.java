/*
 * Connects a host activity to Google Play Games leaderboards through a GameHelper sign-in helper,
 * submitting scores and opening the leaderboard screens. Public calls post messages to myHandler,
 * whose handler runs sign-in, leaderboard display or a single score submit. The host is expected
 * to forward its start, stop and activity results here. When an action needs sign-in first, it is
 * recorded in ggs_connect_succ_do, plus current_index and current_score for a submit, and
 * onSignInSucceeded replays it after first submitting every score the listener supplies.
 */
package org.cocos2dx.help.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.common.util.GameHelper;
import com.common.util.GameHelperListener;
import com.google.android.gms.games.Games;

import java.util.ArrayList;

public class PubGoogleLeaderboard implements GameHelperListener{
	/**
	 * Supplies parallel lists, where score i goes to leaderboard id i. Ids are read once in the
	 * constructor, and scores are read again on every successful sign-in.
	 */
	public interface LeaderListener
	{
		public ArrayList<String> of_get_ids_list();
		public ArrayList<Long> of_get_score_list();
	}
	
	
	public final static int MESSAGE_SUBMIT_SCORE = 80001;
	public final static int MESSAGE_SIGNIN = 80002;
	public final static int MESSAGE_SHOW_LEADERBOARD = 80003;
	
	public ArrayList<String> id_list;
	public ArrayList<Long>score_list;
	/**
	 * Hold the last submit deferred until sign-in. They start at -1 and are never reset after
	 * replay.
	 */
	public int current_index = -1;
	public long current_score = -1;
	
	public  GameHelper mHelper;
	
	LeaderListener  listener;
	
	Activity  activity;
	/**
	 * Request code for the leaderboard screens. onActivityResult forwards every result to
	 * GameHelper whatever its code.
	 */
	final static int RC_REQUEST = 9002222;
	public PubGoogleLeaderboard(Activity activity,LeaderListener listener)
	{
		this.activity = activity;
		this.listener = listener;
		
		// Ids are read only here, so of_set_listener later changes where scores come from but not
		// the ids.
		id_list = listener.of_get_ids_list();
		
		// If GameHelper construction throws, mHelper stays null and every method that touches it
		// returns early or does nothing.
		try {
			// 1 selects the games client
			mHelper = new GameHelper(activity, 1);
			mHelper.setup(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Built without a Looper argument, so it binds to the thread constructing this object, and
	 * messages run on that thread.
	 */
	public Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle b;
			switch (msg.what) {
			case MESSAGE_SUBMIT_SCORE:
				b = msg.getData();
				of_private_submit_score(b);
				break;
			case MESSAGE_SIGNIN:
				of_private_signin();
				break;
			case MESSAGE_SHOW_LEADERBOARD:
				of_private_show_leaderboard();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Set to 1 by show and 2 by submit when not signed in, and cleared only on sign-in success. A
	 * failed sign-in leaves it set, so a later success still replays it.
	 */
	public int ggs_connect_succ_do = 0;  //0 nothing, 1 show , 2 submit 
	public int ggs_signin_count = 0;
	public boolean ggs_connect_succed = false;
		
	/**
	 * Returns true as soon as any network reports CONNECTED, and false for a null or empty array.
	 */
	public static boolean isConnectedToInternet(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfos = connectivityManager.getAllNetworkInfo();
		
		if(netInfos != null)
		{
			for (NetworkInfo netinfo : netInfos) 
					if (netinfo.getState() == NetworkInfo.State.CONNECTED)
						return true;
		}
		return false;
	}
	
	public void OnStart()
	{
		try {
			if(mHelper != null)
				mHelper.onStart(activity);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void OnStop()
	{
		if(mHelper != null)
			mHelper.onStop();
	}
	
	
	private void of_private_show_leaderboard()
	{
		if(mHelper == null)
			return;
		if (!mHelper.isSignedIn()) {
			ggs_connect_succ_do = 1;
			of_signin();
			return;
		}
	
		of_private_show_leaderboard_only_show();
	    
	}
	
	//显示 
	private void of_private_show_leaderboard_only_show()
	{
		try {
			// More than one id opens the all-leaderboards screen, exactly one opens that board
			// directly, and no ids fall back to all.
			if(id_list.size() > 1)
				activity.startActivityForResult(
						Games.Leaderboards.getAllLeaderboardsIntent(mHelper
								.getApiClient()), RC_REQUEST);
			else if(id_list.size() >0)
			{
				String id = id_list.get(0);
				activity.startActivityForResult(
						Games.Leaderboards.getLeaderboardIntent(mHelper
								.getApiClient(),id), RC_REQUEST);
			}
			else
				activity.startActivityForResult(
						Games.Leaderboards.getAllLeaderboardsIntent(mHelper
								.getApiClient()), RC_REQUEST);
		
		} catch (Exception e) {
			Log.e("XXXXX", "XXXXX of_show_leaderboard_private " + e.toString());
			e.printStackTrace();
		}	
	}
	
	private void of_private_signin()
	{
		if(mHelper != null)
		try {
			mHelper.beginUserInitiatedSignIn();
		} catch (Exception e) {
			Log.e("XXXXX", "XXXXX of_signin " + e.toString());
			e.printStackTrace();
		}
	}
	
	private void of_private_submit_score(Bundle b)
	{
		if(mHelper == null)
			return;
		
		int index = b.getInt("index");
		long value = b.getLong("score");
		// An out-of-range index drops the score silently, e.g. index 2 with two ids.
		if(index < 0 || index >= id_list.size())
			return ;
		
		String strId = id_list.get(index);
		
		try {
			Games.Leaderboards.submitScore(mHelper.getApiClient(),
					strId, value);
			Log.i("XXXXX", "XXXXX of_submit_score -   " + strId + " score = " + value);
		} catch (Exception e) {
			Log.e("XXXXX", "XXXXX of_submit_score " + e.toString());
			e.printStackTrace();
		}	
	}
	
	private void of_private_submit_score_all()
	{
		if(mHelper == null)
			return;

		score_list = listener.of_get_score_list();
		
		// Nothing is sent if either list is null, ids are empty, or lengths differ, e.g. three ids
		// and two scores. An exception stops the loop, leaving earlier entries already submitted.
		if(id_list == null ||score_list == null)
			return ;
		if(id_list.size() < 1)
			return ;
		if(id_list.size() != score_list.size())
			return ;

		try {
			for (int i = 0; i < id_list.size(); i++) {
				String strId = id_list.get(i);
				Long value = score_list.get(i);
				Games.Leaderboards.submitScore(mHelper.getApiClient(),
						strId, value);
			}
		} catch (Exception e) {
			Log.e("XXXXX", "XXXXX of_submit_score_all " + e.toString());
			e.printStackTrace();
		}	
	}
	
	
	//~~~~~~~~~~~~~~~~~~~~~~~~~~ public method
	
	
	public void of_set_listener(LeaderListener listener) {
		this.listener = listener;
	}
	
	public void of_signin()
	{
		myHandler.sendEmptyMessage(MESSAGE_SIGNIN);
	}
	
	public void of_show()
	{
		myHandler.sendEmptyMessage(MESSAGE_SHOW_LEADERBOARD);
	}
		
	public void of_submit(int index,Long score)
	{
		if(mHelper == null)
			return;
		
		if (!mHelper.isSignedIn()) {
			// Only one pending submit is kept; a later call before sign-in completes overwrites
			// the earlier index and score. Unboxing score throws if it is null.
			current_index = index;
			current_score = score;
			ggs_connect_succ_do = 2;
			of_signin();
			return;
		}
		Bundle b = new Bundle();
		b.putInt("index", index);
		b.putLong("score", score);
		Message m = new Message();
		m.setData(b);
		m.what = MESSAGE_SUBMIT_SCORE;
		myHandler.sendMessage(m);
	}
	
	/**
	 * Unlike of_submit, drops the score instead of queuing it when not signed in.
	 */
	public void of_submit_without_signin(int index,Long score)
	{
		if(mHelper == null)
			return;
		
		if (!mHelper.isSignedIn()) {
			return;
		}
		Bundle b = new Bundle();
		b.putInt("index", index);
		b.putLong("score", score);
		Message m = new Message();
		m.setData(b);
		m.what = MESSAGE_SUBMIT_SCORE;
		myHandler.sendMessage(m);
	}
	// submits only when already signed in
	public void of_submit_without_login(int index,Long score)
	{
		if(mHelper == null)
			return;
		
		if (!mHelper.isSignedIn())
			return;
		
		// Signed in here, so of_submit takes its direct path and posts the message.
		of_submit(index,score);
	}
	
	public boolean of_is_signed()
	{
		if(mHelper == null)
			return false;
		return mHelper.isSignedIn();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(mHelper != null)
			mHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	

	@Override
	public void onSignInFailed() {
		Log.i("XXXXX", "XXXXX  onSignInFailed () called " + ggs_signin_count);
		ggs_connect_succed = false;
		// Counted and logged only, with no retry limit.
		ggs_signin_count++;
	}

	@Override
	public void onSignInSucceeded() {
		Log.i("XXXXX", "XXXXX  onSignInSucceeded () called ");
		// Every listener score is submitted before the deferred action is replayed.
		of_private_submit_score_all();
		if(ggs_connect_succ_do ==1)
		{
			of_private_show_leaderboard_only_show();
			Log.i("XXXXX", "XXXXX  onSignInSucceeded () called: of_submit_score_all of_show_leaderboard_private ");
		}
		if(ggs_connect_succ_do ==2)
		{
			// of_submit now sees a signed-in helper and posts the stored index and score.
			of_submit(current_index,current_score);
		}
		
		ggs_connect_succ_do = 0;
		ggs_connect_succed = true;
	}

	public void OnGoogleDialog(float v, int type, Object data) {
		
	}

}
