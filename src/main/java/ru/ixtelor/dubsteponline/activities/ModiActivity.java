/*
 * Base activity that records which instance is in the foreground in a static field, keeps the root
 * of the inflated layout, and forwards every Signals event to an overridable onEvent. The catcher
 * is registered under this instance in onCreate and removed in onDestroy, so events only reach it
 * while it exists.
 */
package ru.ixtelor.dubsteponline.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import ru.ixtelor.dubsteponline.tools.Signals;

public class ModiActivity extends Activity {
    private static ModiActivity mActiveActivity;
    public static final ModiActivity getActiveActivity() {
        return mActiveActivity;
    }
	/**
	 * Throws NullPointerException when no activity is resumed, so check isAnyActivityDisplaying
	 * first.
	 */
	public final static View peekActiveActivityDecorView() {
        return mActiveActivity.getWindow().peekDecorView();
    }
  	public static final boolean isAnyActivityDisplaying() {
        return (mActiveActivity != null);
    }
      
    private View mContent;
    @Override
    public void setContentView(int id) {
        // The layout is inflated here so that a reference to its root stays available through
        // getContentView.
        mContent = View.inflate(this, id, null);
        super.setContentView(mContent);
    }
    
    public View getContentView() {
        return mContent;
    }
       
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Signals.addCatcher(this, new Signals.Catcher() {

            @Override
            public void onEvent(int code, Object... args) {
                ModiActivity.this.onEvent(code, args);
            }
         });
    }
    
    protected void onEvent (int code, Object... args) {
        /* do nothing */
    }
  	  
    @Override
    public void onDestroy() {
        super.onDestroy();
        Signals.removeCatcher(this);
    }
    
	@Override
	public void onResume() {
	    super.onResume();
	    mActiveActivity = this;
	}
	  
	@Override
	public void onPause() {
	    super.onPause();
	    // Only the activity that set the field clears it, so a late pause of an older activity
	    // cannot erase a newer one that has already resumed.
	    if (mActiveActivity == this) {
	      mActiveActivity = null;
	    }
	}

}
