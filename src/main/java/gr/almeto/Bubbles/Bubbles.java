/*
 * Runs a tap game on a grid of 42 bubble images, timing how long it takes to break them all.
 * onCreate binds the views, starts two threads that load four pop sounds, reads the vibration and
 * sound preferences, and starts a loop that shows or hides the ad every two seconds. Each tap on
 * an unbroken bubble swaps in a random break image, may vibrate and play a random pop, and stores
 * the view id in viewList. The first tap starts a timer thread and the 42nd sets the shared
 * volatile stop flag. The timer thread then computes the elapsed milliseconds and shows a dialog
 * whose buttons come back through onClick, either to reset the grid or to finish the activity.
 */
package gr.almeto.Bubbles;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 
 * The main class of Break The Bubbles
 * 
 * with which you have to break / pop the bubbles in any order.
 * After you break all the bubbles, you see how much time
 * it took you, and if you want to start again, or not!
 * 
 * With vibration when a bubble is broken, where you can enable/disable it.
 *
 */
public class Bubbles extends Activity  implements OnClickListener {
    /**
     * Resource ids of the six break drawables, filled in onCreate; onClick picks one at random for
     * each newly broken bubble.
     */
    private int[]       breaks;
    private Random      randomGen;
    //Ids of the bubbles already broken.
    private List<Integer> viewList; 
    
    /**
     * One notification object is reused for every vibration, and it is always posted under id 1,
     * so each tap replaces the previous one.
     */
    private NotificationManager notMan;
    private Notification        notification;
    private boolean             vibrate          = true; //From sharedPreferences when created
    private boolean             playsound        = true; //From sharedPreferences when created
    private SharedPreferences   settings;          //Preferences
    private Editor              editor;            //Editor for the preferences
    private final String        VIBRATION_OPTION = "vibration";
    private final String        PREFS_NAME       = "BreakTheBubbles";
    private final String        SOUND_OPTION     = "sound";

    /**
     * Created with this activity and started as the last step of onCreate.
     */
    private UpdateCheck             updateCheck;
    /**
     * Read by the ad loop after each two-second sleep; onCreate sets it true and onPause sets it
     * false.
     */
    private boolean                 running=true;
    LinearLayout linearLayout;
    
    //The images of the bubbles
    ImageView image01,image02,image03,image04,image05,image06;
    ImageView image11,image12,image13,image14,image15,image16;
    ImageView image21,image22,image23,image24,image25,image26;
    ImageView image31,image32,image33,image34,image35,image36;
    ImageView image41,image42,image43,image44,image45,image46;
    ImageView image51,image52,image53,image54,image55,image56;
    ImageView image61,image62,image63,image64,image65,image66;
    
    /**
     * Looked up from the layout in onCreate and only touched on the UI thread, from inside the ad
     * loop's posted runnable.
     */
    private AdView    adv;
    
    //Variables for dialog after each complete.
    private TextView            dialogYesNoText;
    private ImageView           dialogYesNoImage;
    private Dialog              dialogYesNo;
    /**
     * Reassigned each time the dialog is built, so onClick's identity checks match only the
     * buttons of the most recent dialog.
     */
    private Button              dialogYesNob1;
    private Button              dialogYesNob2;

    //Used for current time.
    private volatile boolean stop=false;
    /**
     * time holds the last round's result in milliseconds, t0 the first tap's clock reading and t1
     * the reading when the timer loop ended.
     */
    int time=0;
    long t0,t1;
    
    //Sounds
    private MediaPlayer mp0; 
    /**
     * The four players are assigned by the loader threads started in onCreate and stay null until
     * loaded, or for good if loading throws, so every use checks for null first.
     */
    private MediaPlayer mp1; 
    private MediaPlayer mp2;
    private MediaPlayer mp3;
    float volume=100;
    /**
     * Used by onKeyDown to change the music stream, which is the stream that every pop player is
     * set to use.
     */
    private AudioManager mAudioManager;
    
    public Bubbles() {
    	// Six slots, one for each break drawable that onCreate assigns; nextInt(breaks.length)
    	// relies on this length.
    	breaks = new int[6];
    	randomGen = new Random();
    	viewList=new ArrayList<Integer>();
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Two threads create the players in parallel so onCreate does not wait for them. If create
        // or setAudioStreamType throws, the catch ends that thread and leaves its later player
        // null.
        new Thread() {
			public void run() {
				try{
					mp0 = MediaPlayer.create(Bubbles.this, R.raw.pop1); 
					mp0.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mp1 = MediaPlayer.create(Bubbles.this, R.raw.pop2); 
					mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
				}
				catch (Exception e) {}
			}
		}.start();
		
		new Thread() {
			public void run() {
				try{
					mp2 = MediaPlayer.create(Bubbles.this, R.raw.popa);
					mp2.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mp3 = MediaPlayer.create(Bubbles.this, R.raw.popb);
					mp3.setAudioStreamType(AudioManager.STREAM_MUSIC);
				}
		        catch (Exception e) {}
			}
		}.start();
        
        adv=(AdView)findViewById(R.id.ad);
        // The grid is locked to portrait orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mAudioManager=(AudioManager) getSystemService (Context.AUDIO_SERVICE);
        
        /*Sound or Vibration?*/
        settings = getSharedPreferences(PREFS_NAME,MODE_PRIVATE); 
        editor = settings.edit();
        // Both preferences default to true when they have never been saved.
        vibrate=settings.getBoolean(VIBRATION_OPTION, true);
        playsound=settings.getBoolean(SOUND_OPTION, true);
        
        notMan = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE);
        notification = new Notification();
        // Standard vibrate pattern of off/on durations in milliseconds: wait 5, buzz 50, then two
        // zero-length steps, so each tap gives one short buzz.
        notification.vibrate=new long[]{5,50,0,0};
        
        // Seeding with the clock makes the sequence of break images and sounds differ between
        // launches.
        randomGen.setSeed(System.currentTimeMillis());
        
        linearLayout=(LinearLayout)findViewById(R.id.Linear01);
        linearLayout.setBackgroundResource(R.drawable.no);
        
        // Must be true before the ad thread starts, or its while loop would exit at once.
        running=true;
        startAdvThread();
        
        breaks[0]=R.drawable.break1;
        breaks[1]=R.drawable.break2;
        breaks[2]=R.drawable.break3;
        breaks[3]=R.drawable.break4;
        breaks[4]=R.drawable.break5;
        breaks[5]=R.drawable.break6;
        
        // Seven rows of six views, 42 in all. onClick treats a count of 42 broken ids as a
        // finished round, so adding or removing a view here means changing that number too.
        image01=(ImageView)findViewById(R.id.ImageView01);
        image02=(ImageView)findViewById(R.id.ImageView02);
        image03=(ImageView)findViewById(R.id.ImageView03);
        image04=(ImageView)findViewById(R.id.ImageView04);
        image05=(ImageView)findViewById(R.id.ImageView05);
        image06=(ImageView)findViewById(R.id.ImageView06);
        
        image11=(ImageView)findViewById(R.id.ImageView11);
        image12=(ImageView)findViewById(R.id.ImageView12);
        image13=(ImageView)findViewById(R.id.ImageView13);
        image14=(ImageView)findViewById(R.id.ImageView14);
        image15=(ImageView)findViewById(R.id.ImageView15);
        image16=(ImageView)findViewById(R.id.ImageView16);
        
        image21=(ImageView)findViewById(R.id.ImageView21);
        image22=(ImageView)findViewById(R.id.ImageView22);
        image23=(ImageView)findViewById(R.id.ImageView23);
        image24=(ImageView)findViewById(R.id.ImageView24);
        image25=(ImageView)findViewById(R.id.ImageView25);
        image26=(ImageView)findViewById(R.id.ImageView26);
        
        image31=(ImageView)findViewById(R.id.ImageView31);
        image32=(ImageView)findViewById(R.id.ImageView32);
        image33=(ImageView)findViewById(R.id.ImageView33);
        image34=(ImageView)findViewById(R.id.ImageView34);
        image35=(ImageView)findViewById(R.id.ImageView35);
        image36=(ImageView)findViewById(R.id.ImageView36);
        
        image41=(ImageView)findViewById(R.id.ImageView41);
        image42=(ImageView)findViewById(R.id.ImageView42);
        image43=(ImageView)findViewById(R.id.ImageView43);
        image44=(ImageView)findViewById(R.id.ImageView44);
        image45=(ImageView)findViewById(R.id.ImageView45);
        image46=(ImageView)findViewById(R.id.ImageView46);
        
        image51=(ImageView)findViewById(R.id.ImageView51);
        image52=(ImageView)findViewById(R.id.ImageView52);
        image53=(ImageView)findViewById(R.id.ImageView53);
        image54=(ImageView)findViewById(R.id.ImageView54);
        image55=(ImageView)findViewById(R.id.ImageView55);
        image56=(ImageView)findViewById(R.id.ImageView56);
        
        image61=(ImageView)findViewById(R.id.ImageView61);
        image62=(ImageView)findViewById(R.id.ImageView62);
        image63=(ImageView)findViewById(R.id.ImageView63);
        image64=(ImageView)findViewById(R.id.ImageView64);
        image65=(ImageView)findViewById(R.id.ImageView65);
        image66=(ImageView)findViewById(R.id.ImageView66);

        // Every bubble starts full; the Yes button calls this again to reset the grid between
        // rounds.
        setImagestoFull();
        
        // All bubbles share this listener, and the dialog buttons are later given it too. onClick
        // tells them apart by reference, so any view it does not recognise is cast to ImageView.
        image01.setOnClickListener(this);
        image02.setOnClickListener(this);
        image03.setOnClickListener(this);
        image04.setOnClickListener(this);
        image05.setOnClickListener(this);
        image06.setOnClickListener(this);
        image11.setOnClickListener(this);
        image12.setOnClickListener(this);
        image13.setOnClickListener(this);
        image14.setOnClickListener(this);
        image15.setOnClickListener(this);
        image16.setOnClickListener(this);
        image21.setOnClickListener(this);
        image22.setOnClickListener(this);
        image23.setOnClickListener(this);
        image24.setOnClickListener(this);
        image25.setOnClickListener(this);
        image26.setOnClickListener(this);
        image31.setOnClickListener(this);
        image32.setOnClickListener(this);
        image33.setOnClickListener(this);
        image34.setOnClickListener(this);
        image35.setOnClickListener(this);
        image36.setOnClickListener(this);
        image41.setOnClickListener(this);
        image42.setOnClickListener(this);
        image43.setOnClickListener(this);
        image44.setOnClickListener(this);
        image45.setOnClickListener(this);
        image46.setOnClickListener(this);
        image51.setOnClickListener(this);
        image52.setOnClickListener(this);
        image53.setOnClickListener(this);
        image54.setOnClickListener(this);
        image55.setOnClickListener(this);
        image56.setOnClickListener(this);
        image61.setOnClickListener(this);
        image62.setOnClickListener(this);
        image63.setOnClickListener(this);
        image64.setOnClickListener(this);
        image65.setOnClickListener(this);
        image66.setOnClickListener(this);
        
        // Only constructed and started here; nothing else in this class calls it.
        updateCheck=new UpdateCheck(this);
        updateCheck.start();
    }

    /** Stops the ad visibility loop. */
    public void onPause() {
        super.onPause();
        // The ad loop sees this after its current sleep, so it can post at most one more
        // visibility update.
        running=false;
    }

    /** Releases the pop players. */
    public void onDestroy() {
        super.onDestroy();
        // A null player either was never created or its loader thread has not reached it, so only
        // players that exist are released.
        if(mp0!=null) mp0.release();
        if(mp1!=null) mp1.release();
        if(mp2!=null) mp2.release();
        if(mp3!=null) mp3.release();
    }

    /**
     * Set the Images with the bubbles to full
     *
     */
    private void setImagestoFull() {
    	image01.setImageResource(R.drawable.full);
    	image02.setImageResource(R.drawable.full);
    	image03.setImageResource(R.drawable.full);
    	image04.setImageResource(R.drawable.full);
    	image05.setImageResource(R.drawable.full);
    	image06.setImageResource(R.drawable.full);
    	
    	image11.setImageResource(R.drawable.full);
    	image12.setImageResource(R.drawable.full);
    	image13.setImageResource(R.drawable.full);
    	image14.setImageResource(R.drawable.full);
    	image15.setImageResource(R.drawable.full);
    	image16.setImageResource(R.drawable.full);
    	
    	image21.setImageResource(R.drawable.full);
    	image22.setImageResource(R.drawable.full);
    	image23.setImageResource(R.drawable.full);
    	image24.setImageResource(R.drawable.full);
    	image25.setImageResource(R.drawable.full);
    	image26.setImageResource(R.drawable.full);
    	
    	image31.setImageResource(R.drawable.full);
    	image32.setImageResource(R.drawable.full);
    	image33.setImageResource(R.drawable.full);
    	image34.setImageResource(R.drawable.full);
    	image35.setImageResource(R.drawable.full);
    	image36.setImageResource(R.drawable.full);
    	
    	image41.setImageResource(R.drawable.full);
    	image42.setImageResource(R.drawable.full);
    	image43.setImageResource(R.drawable.full);
    	image44.setImageResource(R.drawable.full);
    	image45.setImageResource(R.drawable.full);
    	image46.setImageResource(R.drawable.full);
    	
    	image51.setImageResource(R.drawable.full);
    	image52.setImageResource(R.drawable.full);
    	image53.setImageResource(R.drawable.full);
    	image54.setImageResource(R.drawable.full);
    	image55.setImageResource(R.drawable.full);
    	image56.setImageResource(R.drawable.full);
    	
    	image61.setImageResource(R.drawable.full);
    	image62.setImageResource(R.drawable.full);
    	image63.setImageResource(R.drawable.full);
    	image64.setImageResource(R.drawable.full);
    	image65.setImageResource(R.drawable.full);
    	image66.setImageResource(R.drawable.full);
    }
    
    /**
     * On click to anything (image)
     */
    @Override
    public void onClick(View v) {
    	// Yes button: dismisses the dialog, puts every bubble back to full and empties viewList,
    	// so the next tap counts as the first and starts a new timer.
    	if( v==dialogYesNob1 ) {
        	 runOnUiThread(new Runnable() {
    		        public void run() {
		        	 	dialogYesNo.dismiss();
    		        }
             });
        	 stop=true;
        	 setImagestoFull();
        	 viewList.clear();
         }
         else if (v==dialogYesNob2) {
        	 runOnUiThread(new Runnable() {
    		        public void run() {
		        	 	dialogYesNo.dismiss();
    		        }
             });
        	 // No button: finishing also ends any running timer loop, because that loop checks
        	 // isFinishing().
        	 finish();
         }
         else {
        	 // Anything that is not a dialog button is taken to be a bubble.
        	 ImageView bubble=(ImageView) v;
        	 
    	 	 // Taps on an already broken bubble are ignored, so they add no sound, no vibration
    	 	 // and no count.
    	 	 if(!viewList.contains(v.getId())) {
    	 		// nextInt(breaks.length) gives 0 to 5, so any of the six break images can be shown.
    	 		bubble.setImageResource(breaks[randomGen.nextInt(breaks.length)]);
    	 		if(vibrate) notMan.notify(1, notification);
    	 		// mp1 and mp3 are assigned last in their loader threads, and a failed earlier
    	 		// create throws before them. Both being non-null therefore means all four players
    	 		// exist, and sound stays silent until then.
    	 		if(playsound && mp1!=null && mp3!=null) {
    	 			// Picks one of the four players with equal chance; for example a=2 plays mp2.
    	 			int a=randomGen.nextInt(4);
    	 			if(a==0) {if(mp0!=null) mp0.start();}
    	 			else if(a==1) {if(mp1!=null) mp1.start();}
    	 			else if(a==2) {if(mp2!=null) mp2.start();}
    	 			else if(a==3) {if(mp3!=null) mp3.start();}
    	 		}
    	 		// The id is recorded after the effects play, so the size check below counts this
    	 		// tap.
    	 		viewList.add(v.getId());
    	 		// Size 1 means the first bubble of a round, which starts the clock. Size 42 means
    	 		// every bubble is broken; setting stop lets the timer thread end its loop at its
    	 		// next poll and show the dialog.
    	 		if(viewList.size()==1) {
    	 			startCounterThread();
    	 		}
    	 		else if(viewList.size()==42) {
    	 			stop=true;
        	 	
    	 		}
    	 	 }
    	 }
     }
    
    /**
     * start the calculation of time
     *
     */
    public void startCounterThread() {
    	// stop is cleared before the thread starts. If it were left true from the previous round's
    	// end or from a Yes press, the new loop would exit at once and report a near-zero time.
    	time=0;
    	t0=System.currentTimeMillis();
    	stop=false;
    	
		new Thread() {
			public void run() {
				// The stop flag is polled once per second. t1 is read only after the loop ends, so
				// the reported time can run up to one sleep past the moment stop was set. Exiting
				// or going back mid-round also ends the loop, and then no dialog is shown.
				while (!stop && !isFinishing()) {
					try { Thread.sleep(1000);}
					catch (InterruptedException e) {}
				}
				if (isFinishing()) return;
				// Worked example: with the first tap at t0 = 10000 and the loop exiting at t1 =
				// 34000, time becomes 24000. Because exits happen on one-second polls after t0,
				// the value sits just above a whole number of seconds.
				t1=System.currentTimeMillis();
				time=(int)(t1-t0);
				
				// Called on this background thread; the method posts its work to the UI thread
				// itself.
				showDialogStartAgain();
			}
		}.start();
    }

    /**
     * Show a dialog asking if want to start again.
     *
     */
    public void showDialogStartAgain() {
    	// Built on the UI thread because it is called from the timer thread. A new Dialog is made
    	// each round, and the fields are repointed at its views and buttons, which onClick then
    	// compares against.
    	runOnUiThread(new Runnable() {
		        public void run() {
		        	dialogYesNo=new Dialog(Bubbles.this);
		        	dialogYesNo.setContentView(R.layout.dialogyesno);
		        	dialogYesNo.setTitle("Break The Bubbles!");
		        	dialogYesNoImage=(ImageView) dialogYesNo.findViewById(R.id.DialogYNImage);
		        	dialogYesNoImage.setImageResource(R.drawable.icon);
		        	dialogYesNoText=(TextView) dialogYesNo.findViewById(R.id.DialogYNText);
		        	// For time = 24000 this reads "You got 24000 milliseconds!" followed by "Start
		        	// again?" on a new line.
		        	dialogYesNoText.setText("You got "+String.valueOf(time)+" milliseconds!\nStart again?");
		        	dialogYesNob1=(Button) dialogYesNo.findViewById(R.id.DialogYNButton1);
		        	dialogYesNob1.setText("Yes!!!");
		        	// Routes both buttons back into onClick, which recognises them by reference to
		        	// these fields.
		        	dialogYesNob1.setOnClickListener(Bubbles.this);
		        	dialogYesNob2=(Button) dialogYesNo.findViewById(R.id.DialogYNButton2);
		        	dialogYesNob2.setText("No...");
		        	dialogYesNob2.setOnClickListener(Bubbles.this);
		        	dialogYesNo.show();
		        }
    	});
    }
    
    /**
     * Increase-Decrease the volume with the buttons.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        boolean handled = false; 
        // Volume keys adjust the music stream that the pop players use, show the system volume UI,
        // and return true so the default handling is skipped. All other keys go to the superclass.
        if(keyCode==KeyEvent.KEYCODE_VOLUME_UP){
        	mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 
					AudioManager.FLAG_SHOW_UI);
			handled=true;
        }
        else if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN){
        	mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 
					AudioManager.FLAG_SHOW_UI);
        	handled=true;
        }
        else {
        	handled = super.onKeyDown(keyCode, event);
        }
        
        return handled;
    }

	MenuItem startAgainItem;
	MenuItem vibrateItem;
	MenuItem playsoundItem;
	MenuItem donateItem;
	MenuItem exitItem;
	
	/**
	 * Menu ids start at Menu.FIRST and step by one, giving five distinct values for the switch in
	 * onOptionsItemSelected.
	 */
	private final int STARTAGAIN = Menu.FIRST;
	private final int VIBRATE    = Menu.FIRST + 1;
	private final int PLAYSOUND = Menu.FIRST + 2;
	private final int DONATE     = Menu.FIRST + 3;
	private final int EXIT       = Menu.FIRST + 4;
	
	/**
	 * Set the Menu Options
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// The items are kept in fields because onOptionsItemSelected swaps the vibration and sound
		// icons directly; it needs this method to have run first.
		startAgainItem=menu.add(0,STARTAGAIN,0,"Start Again");
		vibrateItem=menu.add(0,VIBRATE,0,"Vibration");
		playsoundItem=menu.add(0,PLAYSOUND,0,"Sound");
		donateItem=menu.add(0,DONATE,0,"Donate!");
    	exitItem=menu.add(0,EXIT,0,"Exit");
    	
    	startAgainItem.setIcon(android.R.drawable.ic_menu_rotate);
		donateItem.setIcon(android.R.drawable.ic_menu_send);
    	        
        // Preferences are read again here so the icons match the stored values rather than only
        // the fields read in onCreate.
        settings = getSharedPreferences(PREFS_NAME,MODE_PRIVATE); 
        editor = settings.edit();
        vibrate=settings.getBoolean(VIBRATION_OPTION, true);
        if(vibrate) vibrateItem.setIcon(android.R.drawable.button_onoff_indicator_on);
        else vibrateItem.setIcon(android.R.drawable.button_onoff_indicator_off);
        playsound=settings.getBoolean(SOUND_OPTION, true);
        if(playsound) playsoundItem.setIcon(android.R.drawable.ic_lock_silent_mode_off);
        else playsoundItem.setIcon(android.R.drawable.ic_lock_silent_mode);
       
        exitItem.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        
		return true;
	}
	

	/**
	 * Call the proper option
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);// Handle item selection
        
        // The vibration and sound cases each write the flipped value with a synchronous commit,
        // then update the field, the icon and a toast, so the next tap and the next launch both
        // see the change.
        switch (item.getItemId()) {
            case VIBRATE:{
            	if(vibrate){
            		editor.putBoolean(VIBRATION_OPTION, false).commit(); 
            		vibrateItem.setIcon(android.R.drawable.button_onoff_indicator_off);
            		vibrate=false;
            		runOnUiThread(new Runnable() {
        		        public void run() {
        		            Toast.makeText(Bubbles.this,"Vibration is disabled",Toast.LENGTH_SHORT).show();
        		        }
            		});
            	}
            	else{
            		editor.putBoolean(VIBRATION_OPTION, true).commit(); 
            		vibrate=true;
            		vibrateItem.setIcon(android.R.drawable.button_onoff_indicator_on);
            		runOnUiThread(new Runnable() {
        		        public void run() {
        		            Toast.makeText(Bubbles.this,"Vibration is enabled",Toast.LENGTH_SHORT).show();
        		        }
            		});
            	}
                return true;}
            case PLAYSOUND:{
            	if(playsound){
            		editor.putBoolean(SOUND_OPTION, false).commit(); 
            		playsoundItem.setIcon(android.R.drawable.ic_lock_silent_mode);
            		playsound=false;
            		runOnUiThread(new Runnable() {
        		        public void run() {
        		            Toast.makeText(Bubbles.this,"Sound is disabled",Toast.LENGTH_SHORT).show();
        		        }
            		});
            	}
            	else{
            		editor.putBoolean(SOUND_OPTION, true).commit(); 
            		playsound=true;
            		playsoundItem.setIcon(android.R.drawable.ic_lock_silent_mode_off);
            		runOnUiThread(new Runnable() {
        		        public void run() {
        		            Toast.makeText(Bubbles.this,"Sound is enabled",Toast.LENGTH_SHORT).show();
        		        }
            		});
            	}
                return true;}
            // Only sets stop. This ends a round only while a timer thread is looping; that thread
            // then shows the same start-again dialog without resetting the grid. With no round
            // running it has no visible effect, and the next first tap clears stop again.
            case STARTAGAIN:{
            	stop = true;
            	return true;}
            	
             
            case DONATE:{
            	showDonateDialog();
           	 	return true;}
            case EXIT: {
           	 	// Finishing also makes a running timer loop return without showing its dialog.
           	 	finish();
           	 	return true;
            }
            // Unknown ids return false so that other handlers may process them.
            default:
                return false;
        }
	}
	
	/**
     * Opens the donation page in a browser
     */
    private void showDonateDialog() {
    	// Opens a browser view intent whose query parameter is the app_name string resource.
    	startActivity(new Intent(Intent.ACTION_VIEW, 
    			Uri.parse("http://www.bubbles.example/donate/app.php?app=" + getString(R.string.app_name))));
    }
    
    /**
     * Every two seconds, while running is true, posts a UI-thread check that hides the ad view
     * when no ad has loaded and shows it once one has.
     */
    private void startAdvThread(){
        new Thread() {
    		public void run() {
    			while(running){
    				try {Thread.sleep(2000);} 
    	    		catch (InterruptedException e){}

    	    		runOnUiThread(new Runnable() {
    			        public void run() {
    		        		if(adv!=null){
    		        			if(adv.hasAd()==false) adv.setVisibility(View.GONE);
    		        			else adv.setVisibility(View.VISIBLE);
    		        		}
    		        		else adv.setVisibility(View.GONE);
    			        }
    	    		});
    			}
    		}
    	}.start();
    }
}
