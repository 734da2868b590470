/*
 * Serves as a base activity that registers itself with ActivityLifecycleHub as the current
 * activity while resumed and clears that entry when paused. Resuming also stops the
 * HeartbeatController if one exists. If the hub is missing, the activity only logs an error and
 * carries on.
 */
package com.ralnevan.android.activity;

import android.app.Activity;

import com.ralnevan.android.ActivityLifecycleHub;
import com.ralnevan.android.analytics.HeartbeatController;
import com.ralnevan.android.utils.RalnevanLog;

public class RalnevanUiActivity extends Activity
{
    @Override
    protected void onResume()
    {
        RalnevanLog.debug("RalnevanUiActivity", "onResume()");
        
        super.onResume();
        
        if (ActivityLifecycleHub.getInstance() == null)
        {
            RalnevanLog.error("RalnevanUiActivity", "Ralnevan system is not initialized.");
    	}
        else
        {
        	ActivityLifecycleHub.getInstance().setCurrentActivity(this);
		}
        
        if (HeartbeatController.getInstance() != null)
        {
        	//停止心跳
        	HeartbeatController.getInstance().stop();
        }
    }

    @Override
    protected void onPause()
    {
    	RalnevanLog.debug("RalnevanUiActivity", "onPause()");
        
        super.onPause();
        
        if (ActivityLifecycleHub.getInstance() == null)
        {
            RalnevanLog.error("RalnevanUiActivity", "Ralnevan system is not initialized.");
        }
        else
        {
            // The entry is cleared on every pause so the hub does not keep pointing at this paused
            // activity. The next resumed subclass sets itself again.
            ActivityLifecycleHub.getInstance().setCurrentActivity(null);
        }
    }
}
