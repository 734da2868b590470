/*
 * Sends a named custom event for this device to the server through the "app.fireCustomEvent" API
 * and reports the outcome through OnSendCustomEventComplete. In sandbox-like server modes it also
 * shows a toast on the current activity so the call is visible. The request body is JSON carrying
 * the device's duid and the event id, sent through an ApiClient. The nested ResponseHandler maps
 * success, connection failures and server errors onto the callback.
 */
package com.ralnevan.android.ad;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralnevan.android.ActivityLifecycleHub;
import com.ralnevan.android.ConfigManager;
import com.ralnevan.android.DeviceInfo;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.net.ApiClient;
import com.ralnevan.android.net.JsonResponseHandler;
import com.ralnevan.android.utils.ApiClientFactory;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.RalnevanLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class RalnevanAdEventReporter
{
    public static void sendCustomEvent(String eventId, final OnSendCustomEventComplete callback) {
        // A null or empty id throws at once and never reaches the callback.
        if (TextUtils.isEmpty(eventId)) {
            throw new IllegalArgumentException("eventId has no content.");
        }
        String duid = DeviceInfo.getInstance().getDuid();
        
        // The toast is only a visual aid. If the config is missing, the SDKException is logged and
        // the send still goes ahead.
        try {
            switch (ConfigManager.getInstance().getServerMode()) {
            case SANDBOX:
            case RESERVED4:
            case RESERVED5:
            case RESERVED6:
                final Activity currentActivity = ActivityLifecycleHub.getInstance().getCurrentActivity();
                if (currentActivity != null) {
                    Toast.makeText(currentActivity, "[sandbox only] sendCustomEvent: " + eventId, Toast.LENGTH_SHORT).show();
                }
                break;
            // Other server modes show nothing.
            default:
            }
        } catch (SDKException e) {
            RalnevanLog.info("RalnevanAdEventReporter", "Ralnevan system is not initialized.", e);
        }
    
        try {
            final ApiClient apiClient = ApiClientFactory.create(false);

            final JSONObject body = new JSONObject();
            body.put("appId", "@app");
            body.put("duid", duid);
            body.put("eventId", eventId);
            
            apiClient.sendRequest("app.fireCustomEvent", 
                        body, new ResponseHandler(callback));
            
        } catch (JSONException e) {
            // Setup failures reach the callback synchronously on the calling thread. Building the
            // body maps to BAD_REQUEST, and an SDKException from creating the client or sending
            // maps to RALNEVAN_NOT_INITIALIZED.
            callback.onError(new com.ralnevan.android.Error(ErrorCode.BAD_REQUEST, e));
        } catch (SDKException e) {
            callback.onError(new com.ralnevan.android.Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
        }
    }
    
    
    public interface OnSendCustomEventComplete {
        public void onSuccess();
        public void onError(com.ralnevan.android.Error error);
    }

    private static final class ResponseHandler extends JsonResponseHandler {
        
        protected OnSendCustomEventComplete callback;
        
        ResponseHandler(OnSendCustomEventComplete callback) {
            // The callback goes both to the base handler and to this field, and the overrides
            // below use the field.
            super(callback);
            this.callback = callback;
        }

        @Override
        public final void onSuccess(JSONObject response) {
            RalnevanLog.debug("RalnevanJsonHttpResponseHandler", "sendCustomEvent - response from server:" + response);
            
            callback.onSuccess();
        }

        @Override
        public final void onFailure(Throwable throwable, String errorResponse) {
            RalnevanLog.warn("RalnevanJsonHttpResponseHandler", "sendCustomEvent - request failure due to not connecting to the server: " + throwable.getMessage());
            callback.onError(new com.ralnevan.android.Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
        }

        @Override
        public final void onError(final com.ralnevan.android.Error error, final JSONObject body) {
            RalnevanLog.warn("RalnevanJsonHttpResponseHandler", "sendCustomEvent - request failure" + error.getCode() + " - " + error.getDescription());
            callback.onError(error);
        }

    }
}
