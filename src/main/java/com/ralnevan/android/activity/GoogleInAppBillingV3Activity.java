/*
 * Runs a purchase screen that arrives inside an intent. On creation, or when an intent is
 * re-delivered, it takes the PendingIntent stored under "BUY_INTENT", records a tracking step for
 * the order id and starts that sender for a result. When the purchase screen returns, the result
 * goes to the GoogleInAppBillingV3Controller singleton and the activity finishes. If the launch
 * fails, the failure goes to that controller instead. Both paths check isCreated() first because
 * the controller may not exist yet.
 */
package com.ralnevan.android.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.ralnevan.android.GoogleInAppBillingV3Controller;
import com.ralnevan.android.utils.RalnevanLog;
import com.ralnevan.android.utils.OrderTracker;

public class GoogleInAppBillingV3Activity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        RalnevanLog.debug("GoogleInAppBillingV3Activity", "onCreate()");
        super.onCreate(savedInstanceState);

        launchBuyIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        RalnevanLog.debug("GoogleInAppBillingV3Activity", "onNewIntent()");

        // Re-running the launch here lets a second purchase request that reaches an existing
        // instance still start its flow. setIntent is not called, so getIntent() keeps returning
        // the first intent.
        launchBuyIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // If the controller was never created, the result is dropped and finish() is not called,
        // so the activity stays open.
        if (GoogleInAppBillingV3Controller.isCreated())
        {
            GoogleInAppBillingV3Controller.getInstance().handleActivityResult(resultCode, data);
            RalnevanLog.debug("GoogleInAppBillingV3Activity", "onActivityResult handled by GoogleInAppBillingV3Controller.");
            finish();
        }
    }
    
    /**
     * Launches the buy intent carried by the given intent.
     */
    private void launchBuyIntent(Intent intent)
    {
        try
        {
            PendingIntent pendingIntent = intent.getParcelableExtra("BUY_INTENT");
            int requestCode = 0;
            RalnevanLog.debug("GoogleInAppBillingV3Activity", "Launching buy intent. Request code: " + requestCode);
            OrderTracker.track(intent.getStringExtra("mbgaOrderId"), "03:invokeIAB");
            // The request code is always 0, which is why onActivityResult does not check it. The
            // fill-in intent is empty and all flag arguments are zero.
            startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        }
        catch (IntentSender.SendIntentException e)
        {
            RalnevanLog.error("GoogleInAppBillingV3Activity", "SendIntentException while launching purchase flow", e);
            if (GoogleInAppBillingV3Controller.isCreated())
            {
                // The failure is passed to the controller so its caller learns the flow did not
                // start. This path does not finish the activity.
                GoogleInAppBillingV3Controller.getInstance().reportFailure(-1004, "Failed to send intent.");
            }
            else
            {
                RalnevanLog.error("GoogleInAppBillingV3Activity", "GoogleInAppBillingV3Controller is not created yet.");
            }
        }
    }
}
