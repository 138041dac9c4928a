/*
 * Sets up the game activity: on creation it hands itself to jniBridge and FGLConnector, starts
 * Flurry analytics when the manifest metadata supplies a key, and lays a white full-screen splash
 * image from the assets over the content. The lifecycle callbacks forward to jniBridge, and they
 * open or close a Flurry session only when a key was found, so a null mFlurryApiKey turns every
 * analytics call into a no-op. Activity results go to jniBridge first and reach the superclass
 * only when jniBridge does not claim them. removeSplashscreen fades the overlay out and then
 * detaches it, while StretchyImageView sets the splash height from the image's aspect ratio.
 */
package com.dg.puzzlebrothers.artcapitalist;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.bigfishgames.kanji.KanjiActivity;
import com.fgl.connector.FGLConnector;
import com.flurry.android.FlurryAgent;

import java.io.InputStream;
import java.util.HashMap;

//=============================================================================
// Main Activity
//=============================================================================
public class MainActivity extends KanjiActivity {
    //-------------------------------------------------------------------------
    // class constants
    //-------------------------------------------------------------------------
    private static final String CLASS_TAG = "FGL::ArtCapitalist::MainActivity";

    //-------------------------------------------------------------------------
    // instance members
    //-------------------------------------------------------------------------
    private String mFlurryApiKey = null;
    /**
     * White layout that covers the screen while the splash shows; it is set to null once detached,
     * so later removal code skips it.
     */
    RelativeLayout m_splashImageOuterLayout;
    StretchyImageView m_splashImageView;
    /**
     * Becomes true only after the overlay has been added, so a failed splash setup leaves it false
     * and removeSplashscreen does nothing.
     */
    boolean m_splashVisible;

    //-------------------------------------------------------------------------
    // called when MainActivity is first created
    //-------------------------------------------------------------------------
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 

		// Initialize onCreate on every module
		jniBridge.onCreate(this);
        FGLConnector.initialize(this);

        // initialize Flurry
        try {
            // If the metadata bundle or the key is missing, get or toString throws a
            // NullPointerException, and the catch below leaves mFlurryApiKey null.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Object value = ai.metaData.get("dgkey1");
            mFlurryApiKey = value.toString();
            
            // initialize Flurry
            FlurryAgent.init(this, mFlurryApiKey);
        } catch (Exception e) {
        	// The key is reset here as well, because FlurryAgent.init may throw after the key was
        	// already assigned, and a non-null key would start sessions that were never set up.
        	mFlurryApiKey = null;
        }

        // If the asset can't be opened or decoded, the exception is logged and the splash is never
        // added.
        try {
        	// initialize the splashscreen
	    	LayoutParams splashRound = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    	splashRound.addRule(RelativeLayout.CENTER_IN_PARENT);
	    	m_splashImageView = new StretchyImageView(this);
	    	// A weight of 1.0 keeps the full width that the layout gives the image, so only the
	    	// height is derived.
	    	m_splashImageView.setWeight(1.0f);
	    	m_splashImageView.setLayoutParams(splashRound);
	    	AssetManager mgr = getAssets();
	    	
	    	InputStream splashStream = mgr.open("splash.jpg");
	    	// createFromStream returns null for data it can't decode, and then setFilterBitmap
	    	// throws a NullPointerException, which the catch below handles.
	    	Drawable d = Drawable.createFromStream(splashStream, null);
	    	splashStream.close();
	    	d.setFilterBitmap(true);
	    	m_splashImageView.setImageDrawable(d);
	        m_splashImageView.setScaleType(ScaleType.FIT_CENTER);
	
	    	LayoutParams splashOuter = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	        m_splashImageOuterLayout = new RelativeLayout(this);
	        m_splashImageOuterLayout.setLayoutParams(splashRound);
	        m_splashImageOuterLayout.setBackgroundColor(Color.WHITE);
	        m_splashImageOuterLayout.addView(m_splashImageView, splashRound);
	        // addContentView adds the overlay after the existing content, so it draws above the
	        // game view until it is removed.
	        addContentView(m_splashImageOuterLayout, splashOuter);
	        m_splashVisible = true;
        } catch (Exception e) {
            Log.e(CLASS_TAG, "exception adding splashscreen view: " + e.toString());
            e.printStackTrace();
        }
    }
    
    //-------------------------------------------------------------------------
    // called when MainActivity is getting destroyed
    //-------------------------------------------------------------------------
    @Override
    public void onDestroy() {
		// Clean-up Android Store components
		jniBridge.onDestroy();
        
        super.onDestroy();
    }
	
    //-------------------------------------------------------------------------
    // called when MainActivity is started from idle
    //-------------------------------------------------------------------------
    @Override
    protected void onStart() 
    {
        super.onStart();

        // A session is started only when Flurry was set up in onCreate.
        if (mFlurryApiKey != null) {
	        // log the Flurry session
	        Log.d(CLASS_TAG, "start Flurry session");
	        FlurryAgent.onStartSession(this, mFlurryApiKey);
        }
        jniBridge.onStart(view);
    }
 
    //-------------------------------------------------------------------------
    // called when MainActivity is stopping
    //-------------------------------------------------------------------------
    @Override
    protected void onStop()
    {
    	// The Flurry session ends before jniBridge and the superclass are stopped, which mirrors
    	// the order used in onStart.
    	if (mFlurryApiKey != null) {
	    	// terminate the Flurry session
	        Log.d(CLASS_TAG, "stop Flurry session");
	        FlurryAgent.onEndSession(this);
    	}
        // Stop Android Store components
        jniBridge.onStop();
    	
        super.onStop();
    }
	
    @Override
    protected void onPause() {
		// Pause Android Store components
		jniBridge.onPause();
        super.onPause();
    }
	
    @Override
    protected void onResume() {
    	super.onResume();
		// Resume Android Store components
		jniBridge.onResume(); 
    }

	@Override
  public void onBackPressed() {
     super.onBackPressed();
  }
	
	// called when the system detects that the user has pressed down a key
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	// called when the system detects that the user has released a key
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// see if this was either an entry back from Google Play or a store 
    	// transaction
    	if (!jniBridge.onActivityResult(requestCode, resultCode, data)) {
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }

    /**
     * Logs with parameters when a map is given and without them when it is null; nothing is sent
     * when no Flurry key was found.
     */
    public void logFlurryEvent(String eventName, HashMap<String, String> parameters) {
        if (mFlurryApiKey != null) {
            if (parameters != null) {
                FlurryAgent.logEvent(eventName, parameters);
            }
            else {
                FlurryAgent.logEvent(eventName);
            }
        }
    }
    
    public void removeSplashscreen() {
        // The flag is cleared on the calling thread before the work is posted, so a second call
        // made before the runnable runs is ignored.
        if (m_splashVisible) {
        	m_splashVisible = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
					if (m_splashImageOuterLayout != null && m_splashImageView != null) {
						// Fades the opacity from 1 to 0 over 250 ms at a constant rate, and
						// setFillAfter keeps the layout transparent until it is detached.
						AlphaAnimation a = new AlphaAnimation(1, 0); // fade out
						a.setDuration(250);
						a.setInterpolator(new LinearInterpolator());
						a.setFillAfter(true);
						a.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(Animation arg0) {
								// Detaching is posted as a new message on the UI thread's looper,
								// so the view is not removed from inside the animation callback.
								new Handler().post(new Runnable() {
									@Override
									public void run() {
										try {
											if (m_splashImageOuterLayout != null) {
												// If the layout already has no parent, getParent
												// returns null and removeView throws; the catch
												// below logs this and leaves the fields set.
												ViewGroup vg = (ViewGroup)m_splashImageOuterLayout.getParent();
												vg.removeView(m_splashImageOuterLayout);
												m_splashImageOuterLayout = null;
												m_splashImageView = null;
											}
										}
	    								catch (Exception e) {
	    		                            Log.d("venicemystery", "exception in removeSplashscreen: " + e.toString());
	    		                            e.printStackTrace();
	    								}
									}
								});
							}
							@Override
							public void onAnimationRepeat(Animation arg0) {
							}
							@Override
							public void onAnimationStart(Animation arg0) {
							}
						});

						// fade out the splashscreen layout
				    	m_splashImageOuterLayout.startAnimation(a);
					}
                }
            });
        }
    }
    
	class StretchyImageView extends ImageView 
	{
        private float mWeight;

        public StretchyImageView(Context context) {
            super(context);
            mWeight = 1;
        }
        public StretchyImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
            mWeight = 1;
        }
        public StretchyImageView (Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            mWeight = 1;
        }
        public void setWeight (float weight) {
            mWeight = weight;
        }

        /**
         * Keeps the width chosen by super.onMeasure, scaled by mWeight, and derives the height
         * from the image aspect. For example, a 1000x500 image gives an aspect of 2.0, so a
         * measured width of 720 with 10 px left and right padding gives (720-20)/2 = 350, plus the
         * top and bottom padding.
         */
        @Override protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (getDrawable() == null) return;

            int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
            int w = getDrawable().getIntrinsicWidth();
            int h = getDrawable().getIntrinsicHeight();
            // Drawables without an intrinsic size report -1, and clamping to 1 avoids dividing by
            // zero or by a negative number.
            w = (w <= 0) ? 1 : w;
            h = (h <= 0) ? 1 : h;

            float desiredAspect = (float) w / h;
            int pleft = getPaddingLeft();
            int pright = getPaddingRight();
            int ptop = getPaddingTop();
            int pbottom = getPaddingBottom();

            int widthSize = (int)(getMeasuredWidth() * mWeight);
            
            // The padding is taken off the width before dividing, so the aspect applies only to
            // the image area, and the vertical padding is added back afterwards.
            int heightSize = (int)(((widthSize - pleft - pright) / desiredAspect)) + ptop + pbottom;

            setMeasuredDimension(widthSize, heightSize);
        }
	}
}

/* vim:set ts=4 sw=4 sts=4 et cindent: */
