/*
 * Shows the portrait launch screen, with a now-playing strip that appears only while
 * PlayerConstants.SONG_PAUSED is false. New and Chicago each check the connection, store 1 or 2 in
 * PlayerConstants.Number_Sity, clear the shared artist text, then replace this screen with
 * MainActivity; offline, they only show a toast. Stop_player hides the strip and sends a STOP
 * action to PlayerService.
 */
package jaldarex.ukie;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Start extends Activity {
	
	
	private RelativeLayout Meta_Start_Rell;
	private TextView Trek_text;
	private String inf;
	ConnectionDetector cd;
    Boolean isInternetPresent = false;
    private TextView Artist_text;
    private ImageView img_log;
    private Animation animation,animation1;
    private String language;
    private String intag;
    
	@SuppressLint("ResourceType")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Window features must be requested before any content is set, so this has to come before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		inf=getResources().getString(R.string.INTERNET_CHECKER_TITLE2);	
		TextView textView7 = (TextView) findViewById(R.id.textView7);
	    textView7.setMovementMethod(LinkMovementMethod.getInstance());
	    
	    Artist_text = (TextView) findViewById(R.id.artist2);
		// Selecting the TextView is what lets a marquee-style text keep scrolling without focus.
		Artist_text.setSelected(true);
		Trek_text = (TextView) findViewById(R.id.treck2);
		Trek_text.setSelected(true);
		
		Meta_Start_Rell= (RelativeLayout) this.findViewById(R.id.Rel_Meta_Start);
		// The strip is hidden first and shown again only in the playing branch below.
		Meta_Start_Rell.setVisibility(View.GONE);
		if (PlayerConstants.SONG_PAUSED){
			Meta_Start_Rell.setVisibility(View.GONE);
		}else{
			Meta_Start_Rell.setVisibility(View.VISIBLE);
			
			// An empty artist means no metadata has been stored, so fixed captions are shown in
			// its place.
			if (PlayerConstants.Artist_meta.equals("")){
				Trek_text.setText("UKIE радіо");
				Artist_text.setText("Там, де ми є");
			}else{
				
				Artist_text.setText(PlayerConstants.Artist_meta);
				Trek_text.setText(PlayerConstants.Treck_meta);
				
			}
		}
	}
	
	

	public void New(View v){
		
		// A fresh detector is built on every click, so each tap checks the connection again.
		cd = new ConnectionDetector(getApplicationContext());
	    isInternetPresent = cd.ConnectingToInternet();
	    if (isInternetPresent) {
	    	PlayerConstants.Number_Sity=1;
	    	// Clearing it makes a later onCreate here show the default captions unless something
	    	// sets it again.
	    	PlayerConstants.Artist_meta = "";
			 Intent openApp = new Intent(this, MainActivity.class);
			 // Finishing before starting the new activity takes this screen off the back stack.
			 this.finish();
			 Log.d("ghv", "hhhhh");
			 startActivity(openApp);
			}else{

				// Uses the application context, so the toast does not depend on this activity.
				Toast.makeText(MyAppContext.getAppContext(), inf, Toast.LENGTH_SHORT).show();
			}
	}
	public void Chicago(View v){
		
		cd = new ConnectionDetector(getApplicationContext());
	    isInternetPresent = cd.ConnectingToInternet();
	    if (isInternetPresent) {
	    	PlayerConstants.Number_Sity=2;
	    	PlayerConstants.Artist_meta = "";
			 Intent openApp = new Intent(this, MainActivity.class);
			 this.finish();
			 Log.d("ghv", "hhhhh");
			 startActivity(openApp);
			}else{

				Toast.makeText(MyAppContext.getAppContext(), inf, Toast.LENGTH_SHORT).show();
			}
	}
	
	public void Stop_player(View v){
		
		// The strip is hidden at once, without waiting for the service to stop playback.
		Meta_Start_Rell.setVisibility(View.GONE);
		Intent alarmManagerIntent = new Intent(MyAppContext.getAppContext(), PlayerService.class);
       	 // The intent carries no extras; the STOP action is the only instruction it passes to
       	 // PlayerService.
       	 alarmManagerIntent.setAction("STOP");
       	 startService(alarmManagerIntent);
		
	}


}
