/*
 * Runs a timed safe-cracking game in one activity: the player drags a dial, and a lock registers
 * one second after the dial enters a ±3 degree window around a random target angle, unless the
 * dial reaches a tick zone first. Touch moves on safe_layout update angle and call clickSafe,
 * which plays tick and target sounds and schedules clickRun. clickRun turns the lock green, calls
 * checkSafe and newSafe to draw the next target, and calls openSafe once the last lock of the
 * current safe is done. nextSafe resets every per-round flag and view for the safe at index
 * nextSafe (0 to 4), and the round's CountDownTimer starts on the first touch. Win, retry, next
 * and back paths also make alternating adv/WAStat calls, and a finished safe can be snapshotted
 * and shared to VK, sent to other apps or saved to the picture folder.
 */
package com.mireza.safe2;

import android.animation.AnimatorSet;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKCaptchaDialog;
import com.vk.sdk.dialogs.VKShareDialog;
import com.wazzapps.sendstatlib.SendStat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MainActivity extends ActionBarActivity {
	
	private static String TAG = "Safe2";
	private String VK_ID = "";
	private String FOLDER = "";
    private String share_link = "";
	private RelativeLayout rellayout;
    MediaPlayer click1;
    MediaPlayer click2;
    MediaPlayer click3;
    MediaPlayer lose;
    MediaPlayer win;
    MediaPlayer totalwin;
    MediaPlayer unlock_step;
    private int layoutX;
    private int layoutY;
    private int displayW;
    private int displayH;
    
    private boolean yesClick = true;

    /**
     * Image resources indexed by nextSafe, so each of these three lists needs an entry for every
     * safe index from 0 to 4.
     */
    private ArrayList<Integer> safe_bg = new ArrayList<Integer>();
    private ArrayList<Integer> safe_bg_open = new ArrayList<Integer>();
    private ArrayList<Integer> safe_open = new ArrayList<Integer>();
    /**
     * Item pools shown after a safe opens: openSafe draws from safe_inner2 with probability 0.4,
     * otherwise from safe_inner1.
     */
    private ArrayList<Integer> safe_inner1 = new ArrayList<Integer>();
    private ArrayList<Integer> safe_inner2 = new ArrayList<Integer>();
    private ArrayList<Integer>		 openedInner = new ArrayList<Integer>();

    public Vibrator vibro;
    private int safeScreenX;
    private int safeScreenY;
    private int safeW;
    private int safeH;
    Bitmap bitmap;
    Bitmap bitmap_share;
    private Bitmap vk_bitmap;
    private File imageFile;
    private String vk_text = "";
    private String vk_title = "";
    private String vk_link = "";
    private SharedPreferences sPref;
    public GAdv adv;
    public SendStat WAStat;
    int startAD = 0;
    

	int safeCount = 0;
	/**
	 * Round length in milliseconds for safes 0 to 3; safe index 4 uses timeToEnd2 instead. Divided
	 * by 1000 it gives the seconds shown on the labels.
	 */
	int timeToEnd = 90000;
	int timeToEnd2 = 60000;
	/**
	 * Lock the dial is currently aimed at, 1 to 3; newSafe increments it, and openSafe, nextSafe
	 * and repeat set it back to 0.
	 */
	int countToOpen = 0;
    /**
     * Zero-based index of the current safe, 0 to 4; it selects images, timer length, tolerance and
     * sound set, and button_next shows the final screen once it is 4.
     */
    int nextSafe = 0;
    float tempAngle = 0;
    /**
     * startAngle is the finger's angle in whole degrees at ACTION_DOWN; endAngle is the dial angle
     * at the last ACTION_UP, so a new drag continues from where the dial was left.
     */
    float startAngle=0;
    float endAngle=0;
    /**
     * True once a round is won or lost; while set, drags snap the dial to 0 and ACTION_DOWN does
     * not start a timer.
     */
    boolean endGame = false;
    /**
     * Two latches: newClick lets a tick sound play once per 6 degree step, and newClick2 lets the
     * target sound and clickRun fire once per entry into the target window.
     */
    boolean newClick = true;
    boolean newClick2 = true;
    /**
     * Current dial rotation in degrees, kept within -180 to 180 and applied to safe_open with
     * setRotation.
     */
    float angle = 0;
	/**
	 * Set by checkSafe when the dial lies inside its wider tolerance at the moment each lock is
	 * checked.
	 */
	boolean oneOpen = false;
	boolean twoOpen = false;
	boolean threeOpen = false;
    /**
     * Mark locks already handled by clickRun, so each lock is processed once, lock 2 only after
     * lock 1 and lock 3 only after lock 2.
     */
    boolean oneClick = false;
    boolean twoClick = false;
    boolean threeClick = false;
    boolean checkClick = true;
    /**
     * True until the first touch of a round starts its timer; nextSafe and onStop set it again.
     */
    boolean newGame = true;
    /**
     * Drawn at random per round; it decides whether odd-numbered locks get negative targets and
     * even ones positive, or the reverse.
     */
    boolean leftArrow = true;
    boolean hurryTimer = true;
    /**
     * While true, ACTION_MOVE is ignored; ACTION_DOWN clears it, and clickSafe sets it when the
     * second tutorial card appears.
     */
    boolean tutorial = true;
    
	/**
	 * Target angle of the current lock, drawn by newSafe from [0, 180) or (-180, 0].
	 */
	float newPoint;
    /**
     * Press counters for repeat2, openSafe, button_next and repeat; their parity decides whether
     * adv.showAD or WAStat.showAD is called.
     */
    int countRepeat = 0;
    int countShare = 0;
    int countNext = 0;
    /**
     * Once set, none of the four counter paths calls WAStat.showAD again, so it runs at most once
     * per activity instance.
     */
    private boolean showAdv = false;
    
    /**
     * clickHdl posts clickRun 1000 ms after the dial enters the target window; clickSafe removes
     * it when the dial reaches the next tick zone, so a lock registers only if the dial stays near
     * the target.
     */
    final Handler clickHdl = new Handler();
    final Runnable clickRun = new Runnable() {
        public void run() {
        	
        	
        	// First lock; checkSafe(1) has already drawn lock 2's target through newSafe, on the
        	// opposite side, so the arrow flips: with leftArrow true it now points right.
        	if (countToOpen == 1) {
        		
        		// The oneClick guard keeps a second posting of clickRun from checking lock 1
        		// again.
        		if (!oneClick) {
        			checkSafe(1);
        			oneClick = true;

        			((ImageView) findViewById(R.id.one)).setImageResource(R.mipmap.lock_green);
                	YoYo.with(Techniques.RubberBand)
                    .duration(800)
                    .playOn(findViewById(R.id.one_form));
                	if (leftArrow) {
                		((ImageView) findViewById(R.id.safe_arrow)).setImageResource(R.mipmap.safe_arrow_right);
                	} else {
                		((ImageView) findViewById(R.id.safe_arrow)).setImageResource(R.mipmap.safe_arrow_left);
                	}
        		}
        	}
	        else if (countToOpen == 2) {
	        	// Lock 2 is accepted only after lock 1; checkSafe(2) advances countToOpen to 3,
	        	// which does not affect this branch since it was already chosen.
	        	if (oneClick == true && twoClick == false) {
	        		checkSafe(2);
	        		twoClick = true;

	        		((ImageView) findViewById(R.id.two)).setImageResource(R.mipmap.lock_green);
	        		YoYo.with(Techniques.RubberBand)
                    .duration(800)
                    .playOn(findViewById(R.id.two_form));
	        		
	        	}
	        	// Safe index 0 has only two locks (nextSafe hides three_form for it), so it opens
	        	// here; other safes flip the arrow toward the third lock's side.
	        	if (nextSafe == 0) {
	        		openSafe();
	        	} else {
	            	if (leftArrow) {
	            		((ImageView) findViewById(R.id.safe_arrow)).setImageResource(R.mipmap.safe_arrow_left);
	            	} else {
	            		((ImageView) findViewById(R.id.safe_arrow)).setImageResource(R.mipmap.safe_arrow_right);
	            	}
	        	}
	        	
		    } else if (countToOpen == 3) {

		    	// checkSafe(3) does not call newSafe, so countToOpen stays 3 until openSafe clears
		    	// it.
		    	if (twoClick == true && threeClick == false) {
	        		checkSafe(3);
	        		threeClick = true;
			    	
	        		((ImageView) findViewById(R.id.three)).setImageResource(R.mipmap.lock_green);
		    	}

			    // Safe 0 never reaches this because it opened after lock 2.
			    if (nextSafe > 0) {
	        		YoYo.with(Techniques.RubberBand)
                    .duration(800)
                    .playOn(findViewById(R.id.three_form));
	        		openSafe();
			    }

		    }

    		// Pause, rewind and start, so the unlock sound restarts from the beginning even if it
    		// was still playing.
    		if (unlock_step.isPlaying()) {
    			unlock_step.pause();
    		}
    		unlock_step.seekTo(0);
    		unlock_step.start();
        	
        }

    };
	private int countBack = 0;

   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this precedes
        // setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        
        share_link = getResources().getString(R.string.share_link);
    	adv = new GAdv(this);
    	WAStat = new SendStat(this);
    	WAStat.setLayout(R.id.inflate_layout);
        WAStat.requestData();
        
		rellayout = (RelativeLayout) findViewById(R.id.rootView);
		// Keeps the display awake while the activity's root view is on screen.
		rellayout.setKeepScreenOn(true);
		vibro = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		
		// Screen size in pixels; setSizes and nextSafe scale views as fractions of these values.
		DisplayMetrics displaymetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    displayH = displaymetrics.heightPixels;
	    displayW = displaymetrics.widthPixels;
	    
	    VK_ID = getResources().getString(R.string.vk_id);
	    FOLDER = getResources().getString(R.string.folder);

	    // One player per sound, reused for the activity's whole life and released in onDestroy.
	    click1 = MediaPlayer.create(this, R.raw.click1);
	    click2 = MediaPlayer.create(this, R.raw.click2);
	    click3 = MediaPlayer.create(this, R.raw.click3);
	    lose = MediaPlayer.create(this, R.raw.lose);
	    win = MediaPlayer.create(this, R.raw.win);
	    totalwin = MediaPlayer.create(this, R.raw.totalwin);
	    unlock_step = MediaPlayer.create(this, R.raw.unlock_step);
	    
	    safe_bg.add(R.mipmap.safe_close_01);
	    safe_bg.add(R.mipmap.safe_close_02);
	    safe_bg.add(R.mipmap.safe_close_03);
	    safe_bg.add(R.mipmap.safe_close_04);
	    safe_bg.add(R.mipmap.safe_close_05);

	    
	    safe_bg_open.add(R.mipmap.safe_open_01);
	    safe_bg_open.add(R.mipmap.safe_open_02);
	    safe_bg_open.add(R.mipmap.safe_open_03);
	    safe_bg_open.add(R.mipmap.safe_open_04);
	    safe_bg_open.add(R.mipmap.safe_open_05);
	    
	    
	    safe_open.add(R.mipmap.safe_close_01_01);
	    safe_open.add(R.mipmap.safe_close_02_01);
	    safe_open.add(R.mipmap.safe_close_03_01);
	    safe_open.add(R.mipmap.safe_close_04_01);
	    safe_open.add(R.mipmap.safe_close_05_01);
	    

	    safe_inner1.add(R.mipmap.bita);
	    safe_inner1.add(R.mipmap.bomb);
	    safe_inner1.add(R.mipmap.boot);
	    safe_inner1.add(R.mipmap.box);
	    safe_inner1.add(R.mipmap.fish);
	    safe_inner1.add(R.mipmap.football);
	    safe_inner1.add(R.mipmap.guitar);
	    safe_inner1.add(R.mipmap.obod);
	    safe_inner1.add(R.mipmap.paper);
	    safe_inner1.add(R.mipmap.tikva);
	    safe_inner1.add(R.mipmap.vedro);
	    safe_inner1.add(R.mipmap.wheel);

	    safe_inner2.add(R.mipmap.coints);
	    safe_inner2.add(R.mipmap.disk);
	    safe_inner2.add(R.mipmap.gold);
	    safe_inner2.add(R.mipmap.liza);
	    safe_inner2.add(R.mipmap.machinegun);
	    safe_inner2.add(R.mipmap.money);
	    safe_inner2.add(R.mipmap.oscar);

	    ((TextView) findViewById(R.id.timer)).setText(getString(R.string.timer) +" "+String.valueOf(timeToEnd/1000)+" "+getString(R.string.seconds));
	    
        // init vk
       	VKUIHelper.onCreate(this);
       	// sdkListener handles authorization callbacks; a new token resumes a pending postVKWall.
       	VKSdk.initialize(sdkListener, VK_ID);

    	// Link attached to VK posts: this app's store page, built from its package name.
    	vk_link = "https://play.google.com/store/apps/details?id="+getPackageName();

       	
    	setSizes();


    	// User Interface handlers
        findViewById(R.id.vk).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	shareButtons("vk");
            }
        });
        
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	shareButtons("share");
            }
        });

        findViewById(R.id.in).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	shareButtons("in");
            }
        });

        findViewById(R.id.gal).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	shareButtons("save");
            }
        });

        findViewById(R.id.repeat).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                repeat();
            }
        });
        
        // Retry after a lost round: replays the same safe, since nextSafe is not incremented here.
        findViewById(R.id.repeat2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	final Handler handler = new Handler(); 
            	handler.postDelayed(new Runnable() { 
            	  @Override 
            	  public void run() { 
     		    	// countRepeat is incremented right after posting, so it is already 1 when this
     		    	// runs for the first press; adv.showAD therefore runs on the 2nd, 4th and
     		    	// later even presses.
     		    	if(countRepeat%2 == 0)
     		    	{
     		    		adv.showAD();
     		    	}
            	  } 
            	}, 100);
            	
            	countRepeat++;

    			// Applies the current angle to the dial now; nextSafe then sets its rotation back
    			// to 0.
    			findViewById(R.id.safe_open).setPivotX(findViewById(R.id.safe_open).getWidth() / 2);  
    			findViewById(R.id.safe_open).setPivotY(findViewById(R.id.safe_open).getHeight() / 2);  
    			findViewById(R.id.safe_open).setRotation(angle);
    			
            	findViewById(R.id.repeat_lauout).setVisibility(View.INVISIBLE);
            	findViewById(R.id.police).setVisibility(View.INVISIBLE);
            	findViewById(R.id.hurry).setVisibility(View.INVISIBLE);
            	hurryTimer = true;
                startAngle=0;
                endAngle=0;
                
            	if (lose.isPlaying()) {
            		lose.pause();
            	}
            	
                nextSafe();
        	}
        });
        
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                repeat();
        	}
        });
        
        findViewById(R.id.button_back2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                repeat();
        	}
        });
        
        // Fades out the tutorial card and hides it when the fade ends; ACTION_DOWN starts the
        // timer only once tutorial is INVISIBLE.
        findViewById(R.id.button_next2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                YoYo.with(Techniques.FadeOut)
                .duration(500)
                .withListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animator animation) {
					}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						findViewById(R.id.tutorial).setVisibility(View.INVISIBLE);
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {
					}
				})
                .playOn(findViewById(R.id.tutorial));
        	}
        });

        // Empty listeners make these overlays clickable, so taps are consumed by them instead of
        // reaching the views underneath.
        findViewById(R.id.tutorial).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
        	}
        });
        
        findViewById(R.id.start_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
        	}
        });

        // Dismisses the intro card; on a first run, with no "firststart" value saved, it also
        // shows the first tutorial image.
        findViewById(R.id.start_but).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
            	findViewById(R.id.start_layout).setVisibility(View.INVISIBLE);
            	
				if(getVar("firststart").equals(""))
            	{
            		((ImageView) findViewById(R.id.tutor_img)).setImageResource(R.mipmap.tutor_01);
                	findViewById(R.id.tutorial).setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.FadeIn)
                    .duration(500)
                    .playOn(findViewById(R.id.tutorial));
            	}
        	}
        });

        findViewById(R.id.button_next).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Safes 0 to 3 advance to the next index; after safe 4 the final screen with the
            	// total-win sound is shown.
            	if (nextSafe < 4) {
            		nextSafe++;
                	nextSafe();
            	} else {
            		if (totalwin.isPlaying()) {
            			totalwin.pause();
            		}
            		totalwin.seekTo(0);
            		totalwin.start();
            		
                	findViewById(R.id.repeat).setVisibility(View.VISIBLE);
                	findViewById(R.id.button_next).setVisibility(View.GONE);
                	findViewById(R.id.share_safe).setVisibility(View.INVISIBLE);
                	((TextView) findViewById(R.id.share_text)).setText(getString(R.string.opensafe_finish));
                	findViewById(R.id.share_finish).setVisibility(View.VISIBLE);
                	findViewById(R.id.timer).setVisibility(View.INVISIBLE);
                	findViewById(R.id.hurry).setVisibility(View.INVISIBLE);
            	}
            	

            	final Handler handler = new Handler(); 
            	handler.postDelayed(new Runnable() { 
            	  @Override 
            	  public void run() { 
         		    // countNext is incremented inside the runnable: press 1 (0) does nothing,
         		    // press 2 (1) calls adv.showAD, press 3 (2) calls WAStat.showAD if not yet
         		    // shown, press 4 (3) calls adv.showAD again.
         		    if(countNext%2 != 0)
     		    	{
         		    		adv.showAD();
     		    	}
         		    else if(countNext>1 && !showAdv)
 		    		{
     		    		showAdv = true;
             			WAStat.showAD(200);
 		    		}
     		        countNext++;
            	  } 
            	}, 100);

            }
        });

        findViewById(R.id.startscreen).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View arg0) {
	    	}
        });
        
        findViewById(R.id.loading).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View arg0) {
	    	}
        });
        
        findViewById(R.id.startscreen).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View arg0) {
	    	}
        });
        
        findViewById(R.id.menu_more).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View arg0) {
	    		if (yesClick) {
	    			try {
						// Opens a publisher search in the store app, falling back to the web
						// address when no activity handles the market: scheme.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:SampleStudio")));
					} catch (ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:SampleStudio")));
					}
	    		}
	    	}
        });
        
        findViewById(R.id.menu_start).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View arg0) {
	    		// yesClick blocks further taps while the start screen slides out; it is set back
	    		// when the animation ends.
	    		if (yesClick) {
	    			yesClick = false;
	            	nextSafe = 0;
	            	nextSafe();
		        	YoYo.with(Techniques.SlideOutLeft)
		            .duration(500)
	                .withListener(new Animator.AnimatorListener() {
						
						@Override
						public void onAnimationStart(Animator arg0) {
						}
						
						@Override
						public void onAnimationRepeat(Animator arg0) {
						}
						
						@Override
						public void onAnimationEnd(Animator arg0) {
			    			yesClick = true;
			    			findViewById(R.id.startscreen).setVisibility(View.INVISIBLE);
			    			findViewById(R.id.button_back).setVisibility(View.VISIBLE);
						}
						
						@Override
						public void onAnimationCancel(Animator arg0) {
						}
					})
		            .playOn(findViewById(R.id.startscreen));
	    		}
	    	}
        });

       	// Requires the police image's drawable to be an AnimationDrawable; it is started when time
       	// runs out.
       	policeAnimation = (AnimationDrawable) ((ImageView) findViewById(R.id.police)).getDrawable();

       	// Counts timeToEnd down in 1 s ticks; started by the first ACTION_DOWN of a round and
       	// cancelled by openSafe, repeat and onStop.
       	startGame = new CountDownTimer(timeToEnd, 1000) {
		     public void onTick(long millisUntilFinished) {
		    	 
		    	 String myTime;
		    	 
		    	 // Below 10 s a leading zero keeps two digits and the label flashes, e.g. 7400 ms
		    	 // gives 7 and shows "07".
		    	 if (millisUntilFinished<10000) {
		    		 myTime = "0"+String.valueOf(millisUntilFinished/1000);
			        	YoYo.with(Techniques.Flash)
			            .duration(800)
			            .playOn(findViewById(R.id.timer));
		    	 } else {
		    		 // Integer division truncates, e.g. 89500 ms shows "89".
		    		 myTime = String.valueOf(millisUntilFinished/1000);
		    	 }

		    	 // Shows the hurry badge once per round, the first time less than 20 s remain;
		    	 // hurryTimer is set back to true when a round ends or restarts.
		    	 if (millisUntilFinished < 20000 && hurryTimer) {
		    		 hurryTimer = false;
		    		 findViewById(R.id.hurry).setVisibility(View.VISIBLE);
		        	 YoYo.with(Techniques.ZoomIn)
		            .duration(500)
		            .playOn(findViewById(R.id.hurry));
		    	 }


		    	 findViewById(R.id.timer).setVisibility(View.VISIBLE);
			     ((TextView) findViewById(R.id.timer)).setText(getString(R.string.timer) +" "+myTime+" "+getString(R.string.seconds));
		     }

		     // Round lost: police animation, lose sound and the retry layer; endGame then holds
		     // the dial at 0.
		     public void onFinish() {
	    		 findViewById(R.id.police).setVisibility(View.VISIBLE);
	    		 policeAnimation.start();
	        	 
	        	 if (lose.isPlaying()) {
	        		 lose.pause();
	        	 }
	        	 lose.seekTo(0);
	        	 lose.start();
	        	 findViewById(R.id.repeat_lauout).setVisibility(View.VISIBLE);
	        	 hurryTimer = true;
	        	 endGame = true;

			     ((TextView) findViewById(R.id.timer)).setText(getString(R.string.timer) +" 00 "+getString(R.string.seconds));
		     }
    	};
 
    	
       	// Same as startGame but for the last safe, index 4, with timeToEnd2; unlike startGame its
       	// ticks do not make the timer label visible.
       	startGame2 = new CountDownTimer(timeToEnd2, 1000) {
      		    public void onTick(long millisUntilFinished) {
      		    	 
      		    	 
      		    	 String myTime;
      		    	 
      		    	 if (millisUntilFinished<10000) {
      		    		 myTime = "0"+String.valueOf(millisUntilFinished/1000);
      			        	YoYo.with(Techniques.Flash)
      			            .duration(800)
      			            .playOn(findViewById(R.id.timer));
      		    	 } else {
      		    		 myTime = String.valueOf(millisUntilFinished/1000);
      		    	 }

      		    	 if (millisUntilFinished < 20000 && hurryTimer) {
      		    		 hurryTimer = false;
      		    		 findViewById(R.id.hurry).setVisibility(View.VISIBLE);
      		        	 YoYo.with(Techniques.ZoomIn)
      		            .duration(500)
      		            .playOn(findViewById(R.id.hurry));
      		    	 }
      		    	 
      		    	 
      					     ((TextView) findViewById(R.id.timer)).setText(getString(R.string.timer) +" "+myTime+" "+getString(R.string.seconds));

      		     }

      		     public void onFinish() {
      		    	    
      		    	 findViewById(R.id.police).setVisibility(View.VISIBLE);
      		    	 policeAnimation.start();
      		    	 
      		    	 if (lose.isPlaying()) {
      		    		 lose.pause();
      		    	 }
      		    	 lose.seekTo(0);
      		    	 lose.start();
      		    	 
      	        	 findViewById(R.id.repeat_lauout).setVisibility(View.VISIBLE);
      	        	 hurryTimer = true;
      	        	 endGame = true;
      	        	 
      			     ((TextView) findViewById(R.id.timer)).setText(getString(R.string.timer) +" 00 "+getString(R.string.seconds));
      		     }
      	};
      	
       	// Touches on the safe area drive the dial; returning true keeps the gesture so MOVE and UP
       	// events keep arriving here.
       	findViewById(R.id.safe_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
            	int action = motionEvent.getActionMasked();
            	
            	switch(action) {
	            	case MotionEvent.ACTION_DOWN:
	            		
	            		
	            		// Starts the round's timer on the first touch, only while the round is
	            		// live and the tutorial card is hidden.
	            		if (newGame && !endGame && findViewById(R.id.tutorial).getVisibility() == View.INVISIBLE) {
	            			if (nextSafe == 4) {
	            				startGame2.start();
	            			} else {
	            				startGame.start();
	            			}
	            			newGame = false;
	            		}
	            		
	            		
	                	tutorial = false;
	                	
	                    // atan2(dx, -dy) measures the finger's angle from straight up, clockwise
	                    // positive, matching setRotation: above centre gives 0, right 90, left
	                    // -90, below ±180.
	                    double rad = Math.atan2(motionEvent.getX() - (view.getWidth() / 2),
	                    		(view.getHeight() / 2) - motionEvent.getY());
	                    startAngle = (int) Math.toDegrees(rad);
	                    break;
	                case MotionEvent.ACTION_UP:
	                	
	                    // Stores the dial position so the next drag adds to it instead of jumping
	                    // back.
	                    endAngle=angle;


	                    break;
	                case MotionEvent.ACTION_MOVE:
	                	
	                	if (!tutorial) {
	                    double rad2 = Math.atan2(motionEvent.getX() - (view.getWidth() / 2),
	                    		(view.getHeight() / 2) - motionEvent.getY());
	                    
	                    if (!endGame) {
		                    // New rotation is the previous dial angle plus how far the finger has
		                    // turned since ACTION_DOWN, e.g. endAngle 170, startAngle 30 and the
		                    // finger now at 60 give 200, which wraps to -160.
		                    angle = endAngle + (int) Math.toDegrees(rad2) - startAngle;
		                    if (angle < -180) {
		                    	angle+=360;
		                    }
		                    if (angle > 180) {
		                    	angle-=360;
		                    }
		                    clickSafe();
	                    } else {
		                    // After a win or loss the dial snaps back to 0 on any drag.
		                    angle = 0;
	                    }
	                    
	                    Log.d("rotation0", String.valueOf(angle));
	                    
	        			findViewById(R.id.safe_open).setPivotX(findViewById(R.id.safe_open).getWidth() / 2);  
	        			findViewById(R.id.safe_open).setPivotY(findViewById(R.id.safe_open).getHeight() / 2);  
	        			findViewById(R.id.safe_open).setRotation(angle);
	                	}
						break;

	            	}
                return true;
            }

        });

    }

	/**
	 * Sizes the menu, panels, timer and start button as fractions of the screen width, with the
	 * menu's top margin taken from the height; on a 1080 px wide screen, for example, safe_inner
	 * becomes 756 px square and the timer text 75.6 px. share_inner and share_finish_inner use the
	 * width for both sides, so they stay square.
	 */
	private void setSizes(){

	    //menu width
	    RelativeLayout.LayoutParams menu = (android.widget.RelativeLayout.LayoutParams) 
	    		findViewById(R.id.menu).getLayoutParams();
	    menu.width = (int) (displayW*0.6);
	    menu.topMargin = (int) (displayH*0.05);
	    findViewById(R.id.menu).setLayoutParams(menu);

	    RelativeLayout.LayoutParams share_inner = (android.widget.RelativeLayout.LayoutParams) 
	    		findViewById(R.id.share_inner).getLayoutParams();
	    share_inner.width = (int) (displayW*0.6);
	    share_inner.height = (int) (displayW*0.6);
	    findViewById(R.id.share_inner).setLayoutParams(share_inner);

	    RelativeLayout.LayoutParams safe_inner = (android.widget.RelativeLayout.LayoutParams) 
	    		findViewById(R.id.safe_inner).getLayoutParams();
	    safe_inner.width = (int) (displayW*0.7);
	    safe_inner.height = (int) (displayW*0.7);
	    findViewById(R.id.safe_inner).setLayoutParams(safe_inner);

	    RelativeLayout.LayoutParams share_finish_inner = (android.widget.RelativeLayout.LayoutParams) 
	    		findViewById(R.id.share_finish_inner).getLayoutParams();
	    share_finish_inner.width = (int) (displayW*0.44);
	    share_finish_inner.height = (int) (displayW*0.44);
	    findViewById(R.id.share_finish_inner).setLayoutParams(share_finish_inner);
	    
	    RelativeLayout.LayoutParams timer = (android.widget.RelativeLayout.LayoutParams) 
	    		findViewById(R.id.timer).getLayoutParams();
	    timer.topMargin = (int) (displayW*0.02);
		findViewById(R.id.timer).setLayoutParams(timer);
		((TextView) findViewById(R.id.timer)).setTextSize(TypedValue.COMPLEX_UNIT_PX,(float) (displayW*0.07));

		findViewById(R.id.start_but).getLayoutParams().width = (int) (displayW*0.35);
		findViewById(R.id.start_but).getLayoutParams().height = (int) (displayW*0.35);
		findViewById(R.id.tutor_img).getLayoutParams().width = (int) (displayW*0.7);
	}
	
	/**
	 * Tests the dial against a wider tolerance than clickSafe's ±3 degrees: ±12 for safes 0 and 1
	 * and ±10 for the rest, e.g. newPoint -47.3 on safe 0 accepts angles in (-59.3, -35.3). For
	 * locks 1 and 2 it then calls newSafe, which increments countToOpen and draws the next target;
	 * the parameter shadows the field and holds its value from before that increment.
	 */
	public void checkSafe(int countToOpen) {
		float pointV;
		if (nextSafe == 0 || nextSafe ==1) {
			pointV = 12;
		} else {
			pointV = 10;
		}
		float oneAr = newPoint - pointV;
		float twoAr = newPoint + pointV;

		if (countToOpen == 1) {
				if (angle > oneAr && angle < twoAr) {
					oneOpen = true;
				}
				newSafe();
		} else if (countToOpen == 2) {
			if (angle > oneAr && angle < twoAr) {
				twoOpen = true;
			}
			newSafe();
		} else if (countToOpen == 3) {
			if (angle > oneAr && angle < twoAr) {
				threeOpen = true;
			}

		}
		Log.d("checkSafe", String.valueOf(countToOpen));

	}
	
	/**
	 * Increments countToOpen and draws newPoint for that lock. With leftArrow true, locks 1 and 3
	 * get a target in (-180, 0] and lock 2 one in [0, 180); with leftArrow false the signs swap.
	 * For example, leftArrow true, countToOpen 1 and nextFloat 0.26 give -46.8.
	 */
	public void newSafe() {
		Log.d("leftArrow", String.valueOf(leftArrow));
		Log.d("leftArrow", String.valueOf(countToOpen));
		

		countToOpen++;
        Random r = new Random();
        if (leftArrow) {
            if ((countToOpen % 2) == 0) {
            	newPoint  = r.nextFloat()*180;
            } else {
            	newPoint  = r.nextFloat()*(-180);
            } 
        } else {
            if ((countToOpen % 2) == 0) {
            	newPoint  = r.nextFloat()*(-180);
            } else {
            	newPoint  = r.nextFloat()*180;
            }
        }
        
        Log.d("newPoint", String.valueOf(newPoint));
	}
    
	/**
	 * Called on every move of a live round. Inside newPoint ± 3 degrees it plays the target sound,
	 * vibrates on safes 0 and 1 and schedules clickRun, once per entry; outside it plays a tick
	 * each time the angle moves into the outer half of a 6 degree step.
	 */
	public void clickSafe() {
		
		float oneAr = newPoint-3;
		float twoAr = newPoint+3;
		
		
		Log.d("tempAngle", String.valueOf(angle%6));
		// Exclusive target window, e.g. newPoint -46.8 gives (-49.8, -43.8).
		if (angle > oneAr && angle < twoAr) {

			if (newClick2 == true) {


				// First play: show the second tutorial card, save "firststart" so tutorials do not
				// appear again, and set tutorial so drags are ignored until the next finger down.
				if(getVar("firststart").equals(""))
            	{
            		tutorial = true;
            		setVar("firststart", "1");
            		((ImageView) findViewById(R.id.tutor_img)).setImageResource(R.mipmap.tutor_02);
                	findViewById(R.id.tutorial).setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.FadeIn)
                    .duration(500)
                    .playOn(findViewById(R.id.tutorial));
            	}
            	
            	
	            if (nextSafe == 0 || nextSafe ==1) {
	            	vibro.vibrate(300);
	            }
			    // clickRun fires after 1 s unless the dial reaches a tick zone first.
			    clickHdl.postDelayed(clickRun, 1000);
			    newClick2 = false;


			    // Target sound per safe: click3 for 0 and 1, click2 for 2 and 4, click1 for 3; the
			    // other click players are paused first so two clicks do not play together.
			    if (nextSafe == 0) {
			    	if (click1.isPlaying()) {
			    		click1.pause();
			    	}
			    	if (click3.isPlaying()) {
			    		click3.pause();
			    	}
			    	RefreshPlayer(this,click3, R.raw.click3);
			    } else if (nextSafe == 1) {
			    	if (click1.isPlaying()) {
			    		click1.pause();
			    	}
			    	if (click3.isPlaying()) {
			    		click3.pause();
			    	}
			    	RefreshPlayer(this,click3, R.raw.click3);
			    	
			    } else if (nextSafe == 2) {
			    	if (click1.isPlaying()) {
			    		click1.pause();
			    	}
			    	if (click2.isPlaying()) {
			    		click2.pause();
			    	}
			    	RefreshPlayer(this,click2, R.raw.click2);
			    	
			    } else if (nextSafe == 3) {
			    	if (click2.isPlaying()) {
			    		click2.pause();
			    	}
			    	if (click1.isPlaying()) {
			    		click1.pause();
			    	}
			    	RefreshPlayer(this,click1, R.raw.click1);
			    	
			    } else if (nextSafe == 4) {
			    	if (click1.isPlaying()) {
			    		click1.pause();
			    	}
			    	if (click2.isPlaying()) {
			    		click2.pause();
			    	}
			    	RefreshPlayer(this,click2, R.raw.click2);
			    	
			    }

			}
			
			
		    // Arms the tick, so leaving the window into a tick zone cancels the pending clickRun.
		    newClick = true;
		} 
		else {

			// Java's float % keeps the dividend's sign, so angle % 6 lies in (-6, 6); values from
			// -3 to 3 rearm the tick and the rest play it, e.g. 13 gives 1 and rearms, 10 gives 4
			// and ticks, -10 gives -4 and ticks.
			if (!((angle%6)>3) && !((angle%6)<(-3))) {
				newClick = true;
			} else {
				if (newClick == true) {
	               // Reaching a tick zone cancels a pending clickRun, so the lock registers only
	               // if the dial stayed near the target for 1 s.
	               clickHdl.removeCallbacks(clickRun);
	                newClick = false;
	                
	                // Tick sound per safe: click1 for safes 0, 1, 2 and 4 and click2 for safe 3,
	                // each one different from that safe's target sound.
	                if (nextSafe == 0) {
	                	if (click3.isPlaying()) {
	                		click3.pause();
	                	}
	                	if (click1.isPlaying()) {
	                		click1.pause();
	                	}
		            	RefreshPlayer(this,click1, R.raw.click1);

				    } else if (nextSafe == 1) {
                    	if (click3.isPlaying()) {
                    		click3.pause();
                    	}
                    	if (click1.isPlaying()) {
                    		click1.pause();
                    	}
		            	RefreshPlayer(this,click1, R.raw.click1);
				    } else if (nextSafe == 2) {
				    	if (click2.isPlaying()) {
				    		click2.pause();
				    	}
				    	if (click1.isPlaying()) {
				    		click1.pause();
				    	}
		            	RefreshPlayer(this,click1, R.raw.click1);
				    } else if (nextSafe == 3) {
				    	if (click1.isPlaying()) {
				    		click1.pause();
				    	}
				    	if (click2.isPlaying()) {
				    		click2.pause();
				    	}
					    RefreshPlayer(this,click2, R.raw.click2);
				    } else if (nextSafe == 4) {
				    	if (click2.isPlaying()) {
				    		click2.pause();
				    	}
				    	if (click1.isPlaying()) {
				    		click1.pause();
				    	}
		            	RefreshPlayer(this,click1, R.raw.click1);
				    }
				} 
				// Rearms the target window, so returning to it can schedule clickRun again.
				newClick2 = true;

			}
			
			
		}
	}
	
	/**
	 * Ends a won round: clears lock progress and drag angles, cancels both timers and sets
	 * endGame, then fades the dial and closed door into the open image and reveals a random item.
	 * Later steps are timed from here: a snapshot at 1.5 s, the result panel at 2.5 s and the ad
	 * call at 2.6 s, while the win sound starts at once.
	 */
	public void openSafe(){
		countToOpen = 0;
        startAngle=0;
        endAngle=0;
        
    	if (startGame!=null) {
    		startGame.cancel();
    	}
    	if (startGame2!=null) {
    		startGame2.cancel();
    	}
    	
    	endGame = true;
    	
		findViewById(R.id.safe_arrow).setVisibility(View.INVISIBLE);
		
		((ImageView) findViewById(R.id.safe_bg_open)).setImageResource(safe_bg_open.get(nextSafe));
    	findViewById(R.id.safe_bg_open).setVisibility(View.VISIBLE);
    	findViewById(R.id.opened).setVisibility(View.VISIBLE);
	
		YoYo.with(Techniques.FadeOut)
        .duration(500)
        .withListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
		    	findViewById(R.id.safe_open).setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		})
        .playOn(findViewById(R.id.safe_open));
		
		YoYo.with(Techniques.FadeOut)
        .duration(500)
        .withListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
		    	findViewById(R.id.safe_bg).setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		})
        .playOn(findViewById(R.id.safe_bg));

		// A 40% chance picks from safe_inner2, otherwise from safe_inner1; the same image goes to
		// safe_inner and to the view whose id name is "surprise" plus the safe index, e.g.
		// surprise2 for safe 2.
		if (Math.random() <=0.4) {
	        Random surprise = new Random();
	        Log.d("surprise", String.valueOf(surprise.nextInt(safe_inner2.size()))); 
	        int sp = surprise.nextInt(safe_inner2.size());
	        ((ImageView) findViewById(R.id.safe_inner)).setImageResource(safe_inner2.get(sp));
	        
	        int safeSurprise = getResources().getIdentifier("surprise"+nextSafe,"id", getPackageName());
	        ((ImageView) findViewById(safeSurprise)).setImageResource(safe_inner2.get(sp));

		} else {
	        Random surprise = new Random();
	        Log.d("surprise", String.valueOf(surprise.nextInt(safe_inner1.size()))); 
	        int sp = surprise.nextInt(safe_inner1.size());
            ((ImageView) findViewById(R.id.safe_inner)).setImageResource(safe_inner1.get(sp));
            
	        int safeSurprise = getResources().getIdentifier("surprise"+nextSafe,"id", getPackageName());
	        ((ImageView) findViewById(safeSurprise)).setImageResource(safe_inner1.get(sp));
		}
        
        findViewById(R.id.safe_inner).setVisibility(View.VISIBLE);
        YoYo.with(Techniques.ZoomIn)
        .duration(500)
        .playOn(findViewById(R.id.safe_inner));


		// Copies safe_layout's drawing cache into share_safe 1.5 s in, after the 0.5 s fades and
		// zoom have finished.
		Handler safeHdl1 = new Handler();
		safeHdl1.postDelayed(new Runnable() {
            @Override
            public void run() {
        		findViewById(R.id.safe_layout).setDrawingCacheEnabled(true);
        		Bitmap tempbitmap =  Bitmap.createBitmap(findViewById(R.id.safe_layout).getDrawingCache());
        		findViewById(R.id.safe_layout).setDrawingCacheEnabled(false);
                
            	findViewById(R.id.share_safe).setVisibility(View.VISIBLE);


                ((ImageView) findViewById(R.id.share_safe)).setImageBitmap(tempbitmap);

            }


        }, 1500);
		
		// At 2.5 s the safe is replaced by the result panel and the next button.
		Handler safeHdl = new Handler();
		safeHdl.postDelayed(new Runnable() {
            @Override
            public void run() {
		    	findViewById(R.id.safe_layout).setVisibility(View.INVISIBLE);
		    	findViewById(R.id.check_layout).setVisibility(View.INVISIBLE);
		    	findViewById(R.id.opened).setVisibility(View.INVISIBLE);
		    	Log.d("nextSafe", String.valueOf(nextSafe));
            	findViewById(R.id.button_next).setVisibility(View.VISIBLE);
                YoYo.with(Techniques.ZoomIn)
                .duration(500)
                .playOn(findViewById(R.id.button_next));
                
               
            	((TextView) findViewById(R.id.share_text)).setText(getString(R.string.opensafe));
            	findViewById(R.id.share_layout).setVisibility(View.VISIBLE);
            }

        }, 2500);
		

    	
    	final Handler handler = new Handler(); 
    	handler.postDelayed(new Runnable() { 
    	  @Override 
    	  public void run() { 
		    	// countShare: win 1 (0) calls adv.showAD, win 2 (1) calls WAStat.showAD if not yet
		    	// shown, win 3 (2) calls adv.showAD, and so on.
		    	if(countShare%2 == 0)
		    	{
		    		adv.showAD();
		    	}
		    	else if(countShare>0 && !showAdv)
	    		{
               			showAdv = true;
            			WAStat.showAD(200);
	    		}
		    	
		        countShare++;
			  
    	  } 
    	}, 2600);

    	if (win.isPlaying()) {
    		win.pause();
    	}
		win.seekTo(0);
		win.start();
	}

    /**
     * startGame serves safes 0 to 3 and startGame2 safe 4; both are assigned in onCreate, and
     * callers check them for null.
     */
    CountDownTimer startGame;
    CountDownTimer startGame2;
    AnimationDrawable policeAnimation;
    AnimatorSet animSetXY;  

    
    
	/**
	 * Prepares the round for the safe at index nextSafe: a new arrow direction and first target,
	 * all lock flags cleared, orange lock icons, the intro card with that safe's stats, resized
	 * dial and arrow, and that safe's images. The timer is not started here; newGame lets the next
	 * ACTION_DOWN start it.
	 */
	public void nextSafe() {
		
		Random rb = new Random();
		leftArrow = rb.nextBoolean();
		
		countToOpen = 0;

		// Must follow countToOpen = 0 so the first target is drawn for lock 1.
		newSafe();
		if (leftArrow) {
			((ImageView) findViewById(R.id.safe_arrow)).setImageResource(R.mipmap.safe_arrow_left);
		} else {
			((ImageView) findViewById(R.id.safe_arrow)).setImageResource(R.mipmap.safe_arrow_right);
		}

		findViewById(R.id.safe_arrow).setVisibility(View.VISIBLE);
		findViewById(R.id.check_layout).setVisibility(View.VISIBLE);
		
		findViewById(R.id.safe_open).setPivotX(findViewById(R.id.safe_open).getWidth() / 2);  
		findViewById(R.id.safe_open).setPivotY(findViewById(R.id.safe_open).getHeight() / 2);  
		findViewById(R.id.safe_open).setRotation(0);
		
       checkClick = true;
       oneOpen = false;
	   twoOpen = false;
	   threeOpen = false;
       oneClick = false;
       twoClick = false;
       threeClick = false;
       newClick = true;
       newClick2 = true;
       newGame = true;
       findViewById(R.id.start_layout).setVisibility(View.VISIBLE);
		
       // Safe 0 has two locks, so its third lock indicator is removed from the layout.
       if (nextSafe == 0) {
    		findViewById(R.id.three_form).setVisibility(View.GONE);
       } else {
    		findViewById(R.id.three_form).setVisibility(View.VISIBLE);
       }
       
       if (nextSafe == 0) {
		((TextView) findViewById(R.id.start_text_safe)).setText("1");
		((TextView) findViewById(R.id.start_text_key)).setText("2");
		((TextView) findViewById(R.id.start_text_diff)).setText(getString(R.string.max));
		((TextView) findViewById(R.id.start_text_vibro)).setText(getString(R.string.on));
		((TextView) findViewById(R.id.start_text_time)).setText(String.valueOf(timeToEnd/1000)+" "+getString(R.string.seconds));
       } else if (nextSafe == 1) {
   		((TextView) findViewById(R.id.start_text_safe)).setText("2");
   		((TextView) findViewById(R.id.start_text_key)).setText("3");
   		((TextView) findViewById(R.id.start_text_diff)).setText(getString(R.string.max));
   		((TextView) findViewById(R.id.start_text_vibro)).setText(getString(R.string.on));
   		((TextView) findViewById(R.id.start_text_time)).setText(String.valueOf(timeToEnd/1000)+" "+getString(R.string.seconds));
       } else if (nextSafe == 2) {
   		((TextView) findViewById(R.id.start_text_safe)).setText("3");
   		((TextView) findViewById(R.id.start_text_key)).setText("3");
   		((TextView) findViewById(R.id.start_text_diff)).setText(getString(R.string.min));
   		((TextView) findViewById(R.id.start_text_vibro)).setText(getString(R.string.off));
   		((TextView) findViewById(R.id.start_text_time)).setText(String.valueOf(timeToEnd/1000)+" "+getString(R.string.seconds));
       } else if (nextSafe == 3) {
      		((TextView) findViewById(R.id.start_text_safe)).setText("4");
      		((TextView) findViewById(R.id.start_text_key)).setText("3");
      		((TextView) findViewById(R.id.start_text_diff)).setText(getString(R.string.min));
      		((TextView) findViewById(R.id.start_text_vibro)).setText(getString(R.string.off));
      		((TextView) findViewById(R.id.start_text_time)).setText(String.valueOf(timeToEnd/1000)+" "+getString(R.string.seconds));
       } else if (nextSafe == 4) {
     		((TextView) findViewById(R.id.start_text_safe)).setText("5");
     		((TextView) findViewById(R.id.start_text_key)).setText("3");
     		((TextView) findViewById(R.id.start_text_diff)).setText(getString(R.string.min));
     		((TextView) findViewById(R.id.start_text_vibro)).setText(getString(R.string.off));
     		((TextView) findViewById(R.id.start_text_time)).setText(String.valueOf(timeToEnd2/1000)+" "+getString(R.string.seconds));
       }


	   
	   ((ImageView) findViewById(R.id.one)).setImageResource(R.mipmap.lock_orange);
	   ((ImageView) findViewById(R.id.two)).setImageResource(R.mipmap.lock_orange);
	   ((ImageView) findViewById(R.id.three)).setImageResource(R.mipmap.lock_orange);
	   
    	RelativeLayout.LayoutParams newOpenLp = (android.widget.RelativeLayout.LayoutParams) 
    			findViewById(R.id.safe_open).getLayoutParams();

    	RelativeLayout.LayoutParams safe_arrow = (android.widget.RelativeLayout.LayoutParams) 
    			findViewById(R.id.safe_arrow).getLayoutParams();

	    boolean tablet = isTablet(getApplicationContext());
	
	    if (tablet) {
	    	
	    } else {
	    	
	    }
  		// The dial is a square half the screen width with a 20% width left margin, e.g. 540 px
  		// square and a 216 px margin on a 1080 px wide screen.
  		newOpenLp.width = (int) (displayW*0.5);
  		newOpenLp.height = (int) (displayW*0.5);

	    newOpenLp.leftMargin = (int) (displayW*0.2);
	    
  		// Arrow is 25% by 15% of the width, e.g. 270 by 162 px on a 1080 px wide screen, placed 5%
  		// of the height from the top.
  		safe_arrow.width = (int) (displayW*0.25);
  		safe_arrow.height = (int) (displayW*0.15);

	    
	    safe_arrow.topMargin = (int) (displayH*0.05);

	    if (nextSafe == 4) {
	    	findViewById(R.id.button_next).setVisibility(View.INVISIBLE);
	    }
	    
	    findViewById(R.id.safe_arrow).setLayoutParams(safe_arrow);
	    findViewById(R.id.safe_open).setLayoutParams(newOpenLp);
	    
    	((ImageView) findViewById(R.id.safe_bg)).setImageResource(safe_bg.get(nextSafe));
    	((ImageView) findViewById(R.id.safe_bg_open)).setImageResource(safe_bg_open.get(nextSafe));
    	((ImageView) findViewById(R.id.safe_open)).setImageResource(safe_open.get(nextSafe));
    	findViewById(R.id.safe_bg_open).setVisibility(View.INVISIBLE);
    	findViewById(R.id.safe_bg).setVisibility(View.VISIBLE);
    	
    	// Very short FadeIn and ZoomIn plays restore the alpha and scale that openSafe's fade-out
    	// and zoom left behind before the new round.
    	YoYo.with(Techniques.FadeIn)
    	.duration(10)
    	.playOn(findViewById(R.id.safe_bg));
    	
    	findViewById(R.id.safe_inner).setVisibility(View.INVISIBLE);
        YoYo.with(Techniques.ZoomIn)
        .duration(10)
        .playOn(findViewById(R.id.safe_inner));
    	
    	findViewById(R.id.safe_open).setVisibility(View.VISIBLE);
    	YoYo.with(Techniques.FadeIn)
    	.duration(10)
    	.playOn(findViewById(R.id.safe_open));
    	
    	findViewById(R.id.safe_layout).setVisibility(View.VISIBLE);
    	
    	findViewById(R.id.share_layout).setVisibility(View.INVISIBLE);
    	findViewById(R.id.share_finish).setVisibility(View.INVISIBLE);


        
        if (nextSafe == 4) {
    		((TextView) findViewById(R.id.timer)).setText(getString(R.string.timer) +" "+String.valueOf(timeToEnd2/1000)+" "+getString(R.string.seconds));
        } else {
    		((TextView) findViewById(R.id.timer)).setText(getString(R.string.timer) +" "+String.valueOf(timeToEnd/1000)+" "+getString(R.string.seconds));
        }


        
        findViewById(R.id.button_next).setVisibility(View.INVISIBLE);
        findViewById(R.id.safe_open).setPivotX(findViewById(R.id.safe_open).getWidth() / 2);  
		findViewById(R.id.safe_open).setPivotY(findViewById(R.id.safe_open).getHeight() / 2);  
		findViewById(R.id.safe_open).setRotation(0);
        
        // Re-enables dragging; a win in openSafe or a loss in a timer's onFinish had set endGame.
        endGame = false;
		
    }
	
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Stops the round timer when the activity leaves the screen; newGame lets the next touch start
     * it again, and CountDownTimer.start counts from the full duration.
     */
    @Override
    protected void onStop() {
        super.onStop();
    	if (startGame!=null) {
    		startGame.cancel();
    	}
    	
    	if (startGame2!=null) {
    		startGame2.cancel();
    	}
        newGame = true;
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void onDestroy() {
        super.onDestroy();
        // A pending lock would play a released sound; the seven players from onCreate are freed.
        clickHdl.removeCallbacks(clickRun);
        click1.release();
        click2.release();
        click3.release();
        lose.release();
        win.release();
        totalwin.release();
        unlock_step.release();
    }

/**
 * Consumes the hardware menu key so it has no effect.
 */
@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	 if (keyCode == KeyEvent.KEYCODE_MENU)
         {
             return true;
         }
         return super.onKeyDown(keyCode, event);
	}
    
    /**
     * During play, when the start screen is hidden, back returns to the start screen; on the start
     * screen it behaves as usual.
     */
    @Override
    public void onBackPressed() {
    	
    	if (findViewById(R.id.startscreen).getVisibility() ==  View.INVISIBLE) {
			repeat();
    	} else {
    		super.onBackPressed();
    	}
    	
    }
    
	/**
	 * Aborts the current round and slides the start screen back in; yesClick blocks re-entry until
	 * the slide ends. It cancels the timers and clears lock and drag state but leaves nextSafe as
	 * it is; menu_start sets it to 0.
	 */
	private void repeat() {
		
		if (yesClick) {

	    	final Handler handler = new Handler(); 
	    	handler.postDelayed(new Runnable() { 
	    	  @Override 
	    	  public void run() { 
            		// countBack: the first call runs adv.showAD, the second WAStat.showAD if it
            		// has not run yet, and later calls adv.showAD.
            		if(countBack>0 && !showAdv)
		    		{
	               			showAdv = true;
	            			WAStat.showAD(200);
		    		}
		    		else
		    		{
		    			adv.showAD();
		    		}
	        	    
			         countBack++;

			  
	    	  } 
	    	}, 100);

			findViewById(R.id.safe_open).setPivotX(findViewById(R.id.safe_open).getWidth() / 2);  
			findViewById(R.id.safe_open).setPivotY(findViewById(R.id.safe_open).getHeight() / 2);  
			findViewById(R.id.safe_open).setRotation(0);
			
			yesClick = false;

           newClick = true;
           newClick2 = true;
           hurryTimer = true;
           startAD = 0;
           countToOpen = 0;
           startAngle=0;
           endAngle=0;
           
		    if(startGame!=null) {
		    	startGame.cancel();
		    }
		    
		    if(startGame2!=null) {
		    	startGame2.cancel();
		    }
		    
           findViewById(R.id.police).setVisibility(View.INVISIBLE);
           findViewById(R.id.opened).setVisibility(View.INVISIBLE);
           findViewById(R.id.hurry).setVisibility(View.INVISIBLE);

           endGame = false;
			findViewById(R.id.startscreen).setVisibility(View.VISIBLE);
			
			
           YoYo.with(Techniques.SlideInLeft)
           .duration(500)
           .withListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator arg0) {
				}
				
				@Override
				public void onAnimationRepeat(Animator arg0) {
				}
				
				@Override
				public void onAnimationEnd(Animator arg0) {
	    			yesClick = true;

				    findViewById(R.id.safe_open).setPivotX(findViewById(R.id.safe_open).getWidth() / 2);  
					findViewById(R.id.safe_open).setPivotY(findViewById(R.id.safe_open).getHeight() / 2);  
					findViewById(R.id.safe_open).setRotation(0);
				   
				   
				   findViewById(R.id.repeat).setVisibility(View.GONE); 
				   findViewById(R.id.start_layout).setVisibility(View.INVISIBLE);
				   findViewById(R.id.tutorial).setVisibility(View.INVISIBLE);
				}
				
				@Override
				public void onAnimationCancel(Animator arg0) {
				}
			})
           .playOn(findViewById(R.id.startscreen));
		}
		
	}

	/**
	 * Reads a string from the private preferences file named "var_" plus the package name; returns
	 * "" when the key is absent or the lookup throws, which is how "firststart" marks a first run.
	 */
	private String getVar(String key) {
		String ret = "";
		try {
			sPref = getSharedPreferences(
					"var_" + getPackageName(),
					MODE_PRIVATE);
			ret = sPref.getString(key, "");
		} catch(Exception e) {
			
		}
		return ret;
	}
  
	/**
	 * commit writes synchronously; any exception is swallowed.
	 */
	private void setVar(String key, String val) {
		try {
			sPref = getSharedPreferences("var_" + getPackageName(), MODE_PRIVATE);
			SharedPreferences.Editor ed = sPref.edit();
			ed.putString(key, val);
			ed.commit();
		} catch(Exception e) {
			
		}
	}
	
  
  
	
	/**
	 * Permissions requested whenever this activity authorizes with VK: wall posts and photos.
	 */
	private static final String[] sMyScope = new String[] {
		VKScope.WALL,
	    VKScope.PHOTOS
	};
	
	private final VKSdkListener sdkListener = new VKSdkListener() {
		@Override
		public void onCaptchaError(VKError captchaError) {
			new VKCaptchaDialog(captchaError).show();
		}

		@Override
		public void onTokenExpired(VKAccessToken expiredToken) {
			// Reauthorizes with the same scopes; the new token then arrives in onReceiveNewToken.
			VKSdk.authorize(sMyScope);
		}

		@Override
		public void onAccessDenied(VKError authorizationError) {
		}

		@Override
		public void onReceiveNewToken(VKAccessToken newToken) {
			// With a new token, posting resumes 200 ms later using the fields shareButtons stored.
			vkHandler.postDelayed(vkRunnable, 200);
		}

		@Override
		public void onAcceptUserToken(VKAccessToken token) {
		}
	};
	
	private Handler vkHandler = new Handler();

	private Runnable vkRunnable = new Runnable() {
		@Override
		public void run() {
			postVKWall();
		}
	};
		
	/**
	 * Opens the VK share dialog with vk_text, a link attachment titled vk_title pointing to
	 * vk_link and, when set, vk_bitmap as a PNG. Without a session it starts authorization and
	 * returns; the post is retried from onReceiveNewToken.
	 */
	private void postVKWall() {

	    if (!VKSdk.wakeUpSession()) {
	        VKSdk.authorize(sMyScope);
	        return;
	    } 
	    
		VKShareDialog sh = new VKShareDialog();
		
		if (vk_bitmap != null){
			sh.setAttachmentImages(
					new VKUploadImage[]{
							new VKUploadImage(vk_bitmap, VKImageParameters.pngImage())
					}
					);
		}
		
		sh.setText(vk_text)
			.setAttachmentLink(vk_title, vk_link)
			.setShareDialogListener(new VKShareDialog.VKShareDialogListener() {

			@Override
			public void onVkShareComplete(int postId) {
			}

			@Override
			public void onVkShareCancel() {
			}
		}).show(getSupportFragmentManager(), "VK_SHARE_DIALOG");
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards results so VKSdk can complete the authorization started by VKSdk.authorize.
        VKUIHelper.onActivityResult(requestCode, resultCode, data);
    }
	

    /**
     * Sends the image with a caption; if an installed handler's package name starts with the
     * listed prefix, the intent goes straight to it, otherwise a chooser is shown.
     */
    private void createInstagramIntent(Uri uri, String caption) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_TEXT, caption);
        boolean sel = false;
		List<ResolveInfo> matches = getPackageManager().queryIntentActivities(share, 0);
		for (ResolveInfo info : matches) {
		    if (info.activityInfo.packageName.toLowerCase().startsWith("com.instagram.android")) {
		        share.setPackage(info.activityInfo.packageName);
		        sel = true;
		        break;
		    }
		}
        if(!sel) {
            startActivity(Intent.createChooser(share, "Share to"));
        } else
        {
            startActivity(share);
        }
    }

    /**
     * Sends the image and caption to whichever activity the system resolves, without an explicit
     * chooser.
     */
    private void createShareIntent(Uri uri, String caption) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_TEXT, caption);
        startActivity(share);
    }

    /**
     * Asks the media scanner to index the saved file so gallery apps list it, then confirms with a
     * dismissable dialog.
     */
    private void createGalleryIntent(Uri uri) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(uri);
        this.sendBroadcast(mediaScanIntent);
        
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.saved));
		builder.setCancelable(true);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.create().show();
    }




	/**
	 * Snapshots share_inner into bitmap; the share colour is set only for the capture so the image
	 * has an opaque background, and createBitmap copies the cache before disabling it destroys the
	 * cache.
	 */
	public void sharePic(){
		findViewById(R.id.share_inner).setBackgroundColor(getResources().getColor(R.color.share_color));

		findViewById(R.id.share_inner).setDrawingCacheEnabled(true);
		bitmap =  Bitmap.createBitmap(findViewById(R.id.share_inner).getDrawingCache());
		findViewById(R.id.share_inner).setDrawingCacheEnabled(false);
		
		findViewById(R.id.share_inner).setBackgroundColor(Color.TRANSPARENT);
	}
	
	/**
	 * The "vk" tag hands the snapshot and texts to postVKWall; other tags save the snapshot as a
	 * JPEG at quality 80 to Pictures/FOLDER/safe_<millis>.jpg, then send it on, showing not_saved
	 * on a write error.
	 */
	public void shareButtons(String share){
		String sharerText =  getString(R.string.iplay)+" "+getString(R.string.inapp)+" "+getString(R.string.app_name)+" "+getString(R.string.hash)+" "+share_link;
		String vkText = getString(R.string.post_desc);
		String vkTitle = getString(R.string.iplay);
		
		sharePic();
		// The "sh" tag replaces the snapshot with the launcher icon.
		if (share == "sh") {
			bitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher);
		}

		if (share == "vk") {
			vk_bitmap = bitmap;
			vk_text = vkText;
			vk_title = vkTitle;
			postVKWall();

		} else {
			if(bitmap!= null)
			{
				File pictureDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + FOLDER + "/");
				// mkdirs returns false when the folder already exists; a real failure shows up as
				// an exception when the file is opened.
				pictureDirectory.mkdirs();
				
				String fileName = "safe_"+String.valueOf(System.currentTimeMillis())+".jpg";
				imageFile = new File(pictureDirectory, fileName);
				
				try
				{
				    OutputStream fout = new FileOutputStream(imageFile);
				    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout); // saving the Bitmap to a file as a JPEG with quality 80
				    fout.flush();
				    fout.close();
				    
				    if (share == "sh") {
				        createShareIntent(Uri.fromFile(imageFile), sharerText);
				    } else if (share == "share") {
				        createShareIntent(Uri.fromFile(imageFile), sharerText);
				    } else if (share == "in") {
				        createInstagramIntent(Uri.fromFile(imageFile), sharerText);
				    } else if (share == "save") {
				    	createGalleryIntent(Uri.fromFile(imageFile));
				    }
				}
				catch (FileNotFoundException e)
				{
				    e.printStackTrace();
				    Toast.makeText(this, R.string.not_saved, Toast.LENGTH_LONG).show();
				}
				catch (IOException e)
				{
				    e.printStackTrace();
				    Toast.makeText(this, R.string.not_saved, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	
	/**
	 * True for large and xlarge screen size classes, found by masking the size bits of
	 * screenLayout.
	 */
	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	
    /**
     * Reloads a raw resource into an existing player and plays it: stop and reset return it to the
     * idle state, setDataSource uses the descriptor's offset and length because the raw file sits
     * inside the package, and prepare runs synchronously before start. Errors are printed and
     * leave the player unstarted.
     */
    public void RefreshPlayer(Context context,MediaPlayer mediaPlayer,int resid) {

         // stop and reset the media player
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }

        AssetFileDescriptor afd = context.getResources().openRawResourceFd(resid);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (afd != null) {
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed once setDataSource has taken it.
                afd.close();
                mediaPlayer.prepare();
                
                mediaPlayer.start();
                

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }




}
