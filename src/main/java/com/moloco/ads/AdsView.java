package com.moloco.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * AdsView class that is responsible for loading ads.
 */
public class AdsView extends FrameLayout {

    private AdsViewController adsViewController;
    private int screenVisibility;
    private Context context;
    private String adUnitId;
    private BroadcastReceiver screenStateReceiver;

    public AdsView(Context context) {
    	this(context, null);
    }
    
    /**
     * Used when inflated from XML. Reads adUnitId from the AdsAttrs styleable; adUnitId stays null
     * when the attribute is absent.
     */
    public AdsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AdsAttrs);
        CharSequence adUnitIdString = ta.getString(R.styleable.AdsAttrs_adUnitId);
        if (adUnitIdString != null) {
          adUnitId = adUnitIdString.toString();
        }
        // The TypedArray must be recycled once its values are read and must not be used
        // afterwards.
        ta.recycle();
        
        initialize();
    }
    
    private void initialize() {
    	// Read once here. The receiver checks this stored value, not the current visibility, so a
    	// view hidden at construction ignores screen broadcasts.
    	screenVisibility = getVisibility();
    	
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        // No controller exists in the layout editor, so every use of adsViewController has to
        // allow for null.
        if (!isInEditMode()) {
        	adsViewController = new AdsViewController(context, this);
        }
        // Registered even in edit mode. destroy() unregisters it.
        registerScreenStateBroadcastReceiver();
    }
  
    /**
     * Register the screen state receiver. This will enable and disable 
     * AdsView auto-refresh logic based on the screen status.
     */
    private void registerScreenStateBroadcastReceiver() {
      this.screenStateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
          if (!isScreenVisible(screenVisibility) || intent == null) {
            return;
          }

          String action = intent.getAction();
          // USER_PRESENT fires after the keyguard is dismissed, so refresh resumes on unlock
          // rather than when the screen turns on.
          if (Intent.ACTION_USER_PRESENT.equals(action)) {
            setAdVisibility(View.VISIBLE);
          } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            setAdVisibility(View.GONE);
          }
        }
      };

      IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
      filter.addAction(Intent.ACTION_USER_PRESENT);
      context.registerReceiver(screenStateReceiver, filter);
    }
    
    /**
     * Starts the auto-refresh when the given visibility is visible and stops it otherwise.
     */
    private void setAdVisibility(final int visibility) {
      if (adsViewController == null) {
        return;
      }

      if (isScreenVisible(visibility)) {
        // compareAndSet runs start or cancel only when the state actually changes, so repeated
        // broadcasts do not re-arm the timer.
        if (adsViewController.refreshHandler.running.compareAndSet(false, true)) {
          adsViewController.refreshHandler.start();
        }
      } else {
        if (adsViewController.refreshHandler.running.compareAndSet(true, false)) {
          adsViewController.refreshHandler.cancel();
        }
      }
    }

    /**
     * A util method that returns true if the incoming visibility status represents a visible state.
     */
    private boolean isScreenVisible(final int visibility) {
      return visibility == View.VISIBLE;
    }
  
    /**
     * Load Ad into the AdsView.
     */
    public void loadAd() {
        if (adsViewController != null) {
            adsViewController.load();
        }
    }

    /**
     * Get Ad unit ID.
     */
    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Set the Ad Unit ID.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Cleans AdsView.
     * Removes all views for the AdsView.
     * Unregister ScreenReceiver for broadcasts.
     * Destroys the AdsViewController - auto-refresh.
     */
    public void destroy() {
        unregisterScreenStateBroadcastReceiver();
        removeAllViews();
        if (adsViewController != null) {
            adsViewController.destroy();
            adsViewController = null;
        }
    }
    
	/**
	 * Requires a controller. It is null in edit mode and after destroy().
	 */
	public void forceReload(){
		adsViewController.destroy();
		loadAd();
	}

    private void unregisterScreenStateBroadcastReceiver() {
        try {
            // unregisterReceiver throws if the receiver is not registered. The exception is
            // swallowed, so destroy() can be called more than once.
            context.unregisterReceiver(screenStateReceiver);
        } catch (Exception e) {
          // do nothing
        }
    } 
}
