package com.ralnevan.android.jp.widget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ralnevan.android.ActivityLifecycleHub;
import com.ralnevan.android.ConfigManager;
import com.ralnevan.android.DialogManager;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanRuntime;
import com.ralnevan.android.SdkSettings;
import com.ralnevan.android.UiManager;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.jp.JpLoginController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.RalnevanLog;
import com.ralnevan.android.utils.StringResources;
import com.ralnevan.android.utils.UrlUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to display web pages in Ralnevan web view.
 */
public abstract class JPWebViewClient extends WebViewClient {

  /**
   * Callback interface for JPWebViewClient notifications.
   */
  public interface WebViewListener {
    /**
     * Called with a URL that the Web View is about to load.
     * @param url The URL that the Web View is loading.
     */
    boolean shouldInterceptUrl(String url);

    /**
     * Notifies the listener of a load error associated with the given URL.
     * @param reason An explanation of the error.
     * @param url The URL that the load failure is associated with.
     */
    void onLoadError(String reason, String url);
  }

  /**
   * A WebViewListener whose methods do nothing.
   * Derived classes may choose to override the methods they care about.
   */
  public static class NullWebViewListener implements WebViewListener {

    @Override
    public boolean shouldInterceptUrl(String url) {
      // Never intercepts, so shouldOverrideUrlLoading always goes on to its own scheme and host
      // checks.
      return false;
    }

    @Override
    public void onLoadError(String reason, String url) { }

  }

  /**
   * Listener for the connection error dialog.
   */
  public interface ConnectionAlertListener {
    /**
     * Called when user confirms dialog
     */
    void onConfirmed();
  }

  /**
   * The view this client drives; posted loads, blank-page fallback, timeout handling and
   * JavaScript replies all act on it.
   */
  private WebView webView = null;
  /**
   * The default user agent captured at construction; here it is only logged.
   */
  private String userAgent;
  /**
   * Milliseconds for the load timeout; 0 or less means kickTimeout arms nothing. It is cleared on
   * error, cancel, reset and after a timeout fires, so it must be set again for later loads to be
   * timed.
   */
  private int loadTimeout = 0;
  /**
   * Passed to the connection error dialog when a load timeout fires, so its onConfirmed runs when
   * the user taps OK.
   */
  private ConnectionAlertListener connectionCallback = null;
  /**
   * Replaced by every loadUrlWithListener call that passes the URL check, including with null from
   * loadUrl, so it always belongs to the most recent load.
   */
  protected WebViewListener listener = null;
  /**
   * Created on the thread that calls kickTimeout; the timeout work is posted to it so it runs on
   * that thread's looper, not on the timer thread.
   */
  Handler handler = null;
  /**
   * Holds the pending timeout from kickTimeout until cancelTimeout clears it; at most one timer is
   * kept.
   */
  Timer timer = null;
  /**
   * When true, the next onPageFinished arms a fresh 3000 ms timeout; every place that reads or
   * resets loading state sets it back to false.
   */
  private boolean restartTimeout = false;

  /**
   * Constructs a JPWebViewClient.
   * @param webView The Web View that this JPWebViewClient is being set as the client for.
   */
  public JPWebViewClient(WebView webView) {
    this.webView = webView;
    this.userAgent = this.webView.getSettings().getUserAgentString();
    RalnevanLog.verbose("JPWebViewClient", "mUserAgent=" + this.userAgent);
    // Starts untimed; setLoadTimeout must be called before onPageStarted arms a timer.
    this.loadTimeout = 0;
  }

  /**
   * Handles an HTTP authentication request, using stored credentials or the
   * basicAuth entries of the development config.
   * @param view The WebView that is initiating the callback.
   * @param handler A HttpAuthHandler used to set the WebView's response.
   * @param host The host to which the credentials apply.
   * @param realm The realm to which the credentials apply.
   */
  @Override
  public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
      String realm) {
    RalnevanLog.verbose("JPWebViewClient", "onReceivedHttpAuthRequest:" + host + ":" + realm);

    // Credentials the WebView has stored for this host and realm win; the development config is
    // consulted only when none are stored.
    String[] userpass = view.getHttpAuthUsernamePassword(host, realm);

    if (userpass == null) {
      RalnevanLog.info("JPWebViewClient", "Http Auth is required");
      // Without a development config the request is cancelled and the page is not authenticated.
      JSONObject config = Ralnevan.getDevelopmentConfig();
      if (config == null) {
        handler.cancel();
        RalnevanLog.verbose("JPWebViewClient", "There is no development config");
        return;
      }

      try {
        // Each basicAuth entry must carry host, realm, id and password. Because getString runs
        // before the comparison, one entry missing a key throws JSONException and cancels the
        // whole request, even if a later entry would have matched.
        JSONArray authInfoArray = config.getJSONArray("basicAuth");

        boolean processed = false;
        for (int i = 0; i < authInfoArray.length(); i++) {
          JSONObject authJson = authInfoArray.getJSONObject(i);
          RalnevanLog.verbose("JPWebViewClient", "Auth Candidate:" + authJson.optString("host") + ":"
              + authJson.optString("realm"));
          String foundHost = authJson.getString("host");
          String foundRealm = authJson.getString("realm");
          String id = authJson.getString("id");
          String password = authJson.getString("password");

          // Host and realm must both match exactly and case-sensitively, and the first matching
          // entry wins; e.g. a request for host a.test, realm Admin matches only an entry with
          // exactly those two values.
          if (foundHost.equals(host) && foundRealm.equals(realm)) {
            handler.proceed(id, password);
            processed = true;
            break;
          }

        }

        if (!processed) {
          handler.cancel();
          RalnevanLog.verbose("JPWebViewClient",
              "There is no auth info in file.  cannot process HTTP Auth");
        }
      } catch (JSONException e) {
        handler.cancel();
        RalnevanLog.verbose("JPWebViewClient", "cannot process HTTP Auth:", e);

      }

    } else {
      // Index 0 is the user name and index 1 the password.
      handler.proceed(userpass[0], userpass[1]);
    }
  }

  /**
   * Give the host application a chance to take over the control when a new url is about to be
   * loaded in Web View.
   * @param view The WebView that is initiating the callback.
   * @param url The url to be loaded.
   * @return Whether Web View should not load any URLs itself. </p>
   * If the method returns <code>false</code>, the Web View will load the URL as usual.
   */
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    RalnevanLog.verbose("JPWebViewClient", "webView.shouldOverrideUrlLoading=" + url);

    // Cookie state is only logged, and the cookie value itself is masked as (set).
    CookieManager cookieManager = CookieManager.getInstance();
    RalnevanLog.verbose("JPWebViewClient", "baseHost=" + this.getBaseHost());
    RalnevanLog.verbose("JPWebViewClient", "CookieManager.getCookie()="
        + (cookieManager.getCookie(this.getBaseHost() + "/") != null ? "(set)" : "null"));
    RalnevanLog.verbose("JPWebViewClient", "CookieManager.hasCookies()=" + cookieManager.hasCookies());

    // The listener gets the first chance; returning true stops all further handling, including
    // ngcore commands and the host check.
    if (listener != null && listener.shouldInterceptUrl(url)) {
      return true;
    }

    if (url != null && url.startsWith("ngcore://")) {

      try {
        handleNgcoreCommand(view, url, null);
      } catch (SDKException | NumberFormatException e) {
        RalnevanLog.warn("JPWebViewClient", "Unexpected exception is found.", e);
      }
      RalnevanLog.verbose("JPWebViewClient", "shouldOverrideUrlLoading return true `" + url);
      return true;
    }

    // mailto links go to handleMailto, which only logs unless a subclass overrides it.
    if (url.startsWith("mailto:")) {
      handleMailto(url);
      return true;
    }
    // A URL with no host is checked against the allowed list using an empty host name.
    String targetDomain = Uri.parse(url).getHost();
    if (targetDomain == null) {
      targetDomain = "";
    }
    boolean isWhiteListed = false;

    // If the login controller is not ready, the host counts as not allowed and the URL is
    // redirected.
    try {
      isWhiteListed = JpLoginController.getInstance().isAllowedHost(targetDomain);
    } catch (SDKException e2) {
      isWhiteListed = false;
    }

    if (isWhiteListed == false) {
      try {
        String newUrl = "http://" + this.getBaseHost() + "/_sdk_out?url="
            + URLEncoder.encode(url, "UTF-8");

        RalnevanLog.verbose("JPWebViewClient", "REDIRECTING by CLIENT SIDE:\n" + url + " to " + newUrl);
        loadUrlWithListener(newUrl, listener);

        return true;
      } catch (UnsupportedEncodingException e) {}
    }

    RalnevanLog.verbose("JPWebViewClient", "shouldOverrideUrlLoading return false" + url);
    // Allowed hosts load normally in the WebView.
    return false;

  }

  /**
   * Falls back to an empty base host when the server config is not initialized, so cookie logging
   * and redirect building do not throw.
   */
  private static String getBaseHost() {
    String baseHost;
    try {
      baseHost = ConfigManager.getInstance().getBaseHost();
    } catch (SDKException e) {
      RalnevanLog.warn("JPWebViewClient", "ServerConfig is not initialized.", e);
      baseHost = "";
    }

    return baseHost;
  }

  /**
   * Replaces a rejected page with an empty HTML document; a null view falls back to this client's
   * own WebView.
   */
  private void loadBlankPage(WebView view) {
    if (view == null) {
      view = webView;
    }
    view.loadData("<html></html>", "text/html", null);
  }
  /**
   * Notify the host application that a page has started loading.
   * @param view The WebView that is initiating the callback.
   * @param url The url to be loaded.
   * @param favicon The favicon for this page if it already exists in the database.
   */
  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    RalnevanLog.verbose("JPWebViewClient", "onPageStarted=" + url);

    // Pages failing UrlUtils.isLoadableResource are stopped and replaced by a blank page, and the
    // listener is told. No timeout is armed and onLoadingStarted is not called for them.
    if (!UrlUtils.isLoadableResource(url)) {
      RalnevanLog.error("JPWebViewClient", "Could not load the url:" + url);

      if (this.listener != null) {
        this.listener.onLoadError("Could not load the url via the SDK.", url);
      }

      view.stopLoading();
      loadBlankPage(view);
    } else {
      // Arms the timer with the current loadTimeout, replacing any timer still pending from an
      // earlier page.
      kickTimeout(loadTimeout);

      onLoadingStarted();
      super.onPageStarted(view, url, favicon);
    }

  }

  /**
   * Notify the host application that the WebView will load the resource
   * specified by the given url.
   * @param view The WebView that is initiating the callback.
   * @param url The url of the resource the WebView will load.
   */
  @Override
  public void onLoadResource(WebView view, String url) {
    RalnevanLog.verbose("JPWebViewClient", "onLoadResource=" + url);

    // Each sub-resource is checked the same way as pages; a single rejected resource stops the
    // whole page and blanks it.
    if (!UrlUtils.isLoadableResource(url)) {
      RalnevanLog.error("JPWebViewClient", "Could not load the resource url:" + url);

      if (this.listener != null) {
        this.listener.onLoadError("Could not load the resource url via the SDK.", url);
      }

      view.stopLoading();
      loadBlankPage(view);
    } else {
      super.onLoadResource(view, url);
    }
  }

  /**
   * Notify the host application that a page has finished loading.
   * @param view The WebView that is initiating the callback.
   * @param url The url of the page.
   */
  @Override
  public void onPageFinished(WebView view, String url) {
    RalnevanLog.verbose("JPWebViewClient", "onPageFinished.url=" + url);
    super.onPageFinished(view, url);
    // Flushes cookies to persistent storage after each finished page, so cookies the page set are
    // kept.
    CookieSyncManager.getInstance().sync();

    onLoadingFinished();

    // The running timer is cancelled first. If setRestartTimeout(true) was called, a fresh 3000 ms
    // timer is then armed, but only while loadTimeout is still positive, and the flag is used up.
    cancelTimeout();
    if (this.restartTimeout == true) {
      kickTimeout(3000);
      this.restartTimeout = false;
    }
  }

  /**
   * Notify the host application that an error has occurred while loading a resource.
   * @param view The WebView that is initiating the callback.
   * @param errorCode The error code corresponding to an ERROR_* value.
   * @param description The string representing the description of the error.
   * @param failingUrl The url we failed to load.
   */
  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    RalnevanLog.error("JPWebViewClient", "onReceivedError" + errorCode + ":" + description);
    RalnevanLog.verbose("JPWebViewClient", " in " + failingUrl);

    if (this.listener != null) {
      this.listener.onLoadError(description, failingUrl);
    }

    // An error ends the load: the timer is dropped and loadTimeout is cleared, so later loads are
    // untimed until setLoadTimeout is called again.
    onLoadingFinished();
    cancelTimeout();
    this.loadTimeout = 0;
    this.restartTimeout = false;
  }

  /**
   * Shows the connection error dialog.
   */
  protected final void showConnectionError() {
    // Shows the dialog with no confirm callback, so OK only closes it.
    showConnectionErrorDialog((ConnectionAlertListener) null);
  }

  /**
   * The dialog's OK button forwards to callback when one is given; if the dialog cannot be shown,
   * this is only logged.
   */
  final void showConnectionErrorDialog(final ConnectionAlertListener callback) {
    String message =
        StringResources
            .localize("インターネット接続を確認してください。インターネット接続が有効な場合、時間をおいてからお試しください。");

    try {
      DialogManager.getInstance().showAlert(StringResources.localize("サーバー接続エラー"), message, "OK",
        new DialogManager.DialogCallback() {
          @Override
          public void onConfirm() {
            if (callback != null) {
              callback.onConfirmed();
            }
          }
        });
    } catch (SDKException e) {
      RalnevanLog.warn("JPWebViewClient", "ConnectionAlertDialog initialize error:", e);
    }
  }

  /**
   * Sets the number of milliseconds to wait for the loading to finish before timing out.
   * @param timeoutMsec The timeout in milliseconds.
   */
  public final void setLoadTimeout(int timeoutMsec) {
    // Takes effect at the next onPageStarted; a timer already running keeps the delay it was armed
    // with.
    this.loadTimeout = timeoutMsec;
  }

  /**
   * Sets the listener passed to the connection error dialog shown on web view timeout.
   * @param connectionCallback The callback to assign.
   */
  public final void setConnectionCallback(ConnectionAlertListener connectionCallback) {
    this.connectionCallback = connectionCallback;
  }

  /**
   * Opens a URL in the web view.
   * @param url The <code>url</code> to open.
   */
  public final void loadUrl(String url) {
    // Passing null also clears the stored listener, because loadUrlWithListener stores whatever it
    // receives.
    loadUrlWithListener(url, null);
  }

  /**
   * Opens a URL in the web view.
   * @param url The <code>url</code> to open.
   * @param listener The callback to notify with JPWebViewClient messages.
   */
  public void loadUrlWithListener(final String url, final WebViewListener listener) {
    // A rejected URL is reported only to the listener passed in; the stored listener and the
    // current page stay as they were.
    if (!UrlUtils.isLoadableUrl(url)) {
      RalnevanLog.error("JPWebViewClient", "Could not load the url:" + url);

      if (listener != null) {
        listener.onLoadError("Could not load the url via the SDK.", url);
      }

      return;
    }

    // Stored before the load is posted, so the callbacks for this load reach the new listener.
    this.listener = listener;

    try {
      RalnevanLog.verbose("JPWebViewClient", "loadUrl.url=" + url);
      // The load is posted to the main activity's UI thread, so callers may be on any thread, and
      // the URL starts loading after this method returns.
      ActivityLifecycleHub.getInstance().getMainActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          webView.loadUrl(url);
        }
      });
    } catch (Exception e) {
      // Any exception here is treated like a connection error: the loading state is reset as in
      // onReceivedError, and the error dialog is shown without a callback.
      RalnevanLog.warn("JPWebViewClient", "loadUrl Error", e);
      // Handle as a connection error.
      onLoadingFinished();
      cancelTimeout();
      this.loadTimeout = 0;
      this.restartTimeout = false;

      showConnectionErrorDialog((ConnectionAlertListener) null);
    }
  }

  /**
   * Stops the current loading activity in web view.
   */
  public void cancelLoading() {
    // Resets loading state at once, then stops the WebView on the UI thread.
    onLoadingFinished();
    cancelTimeout();
    this.loadTimeout = 0;
    this.restartTimeout = false;

    if (webView != null) {
      ActivityLifecycleHub.getInstance().getMainActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          webView.stopLoading();
        }
      });
    }

  }

  /**
   * Resets the loading state of this client.
   */
  public void reset() {
      // Does the same reset as cancelLoading but leaves any load in progress running in the view.
      onLoadingFinished();
      cancelTimeout();
      this.loadTimeout = 0;
      this.restartTimeout = false;
  }

  /**
   * Synchronized with cancelTimeout, because page callbacks and the posted timeout work both
   * change timer and handler. Any pending timer is cancelled first, so at most one is live.
   */
  private synchronized void kickTimeout(int timeoutMsec) {
    RalnevanLog.debug("JPWebViewClient", "kick Webview timeout:" + timeoutMsec + "msec");
    if (timer != null) {
      cancelTimeout();
    }

    // Arms only while loadTimeout is positive, even though the delay comes from the timeoutMsec
    // argument; e.g. the 3000 ms restart from onPageFinished is skipped once an error or timeout
    // has cleared loadTimeout.
    if (this.loadTimeout > 0) {
      handler = new Handler();
      // The timer thread posts through its own copy: cancelTimeout may clear the field meanwhile.
      final Handler timeoutHandler = handler;
      // A non-daemon Timer thread waits out the delay and then posts to the handler, so the
      // timeout work below runs on the handler's thread, where the WebView can be touched.
      timer = new Timer(false);
      TimerTask task = new TimerTask() {
        public void run() {
          timeoutHandler.post(new Runnable() {
            /** {@inheritDoc} */
            @Override
            public void run() {
              RalnevanLog.warn("JPWebViewClient", "Webview loading timeout");
              RalnevanLog.verbose("JPWebViewClient", " in " + webView.getUrl());

              // On expiry the load is stopped and the dialog is shown with connectionCallback.
              // Then the timer, loadTimeout and restart flag are cleared, so nothing re-arms until
              // setLoadTimeout is called again.
              webView.stopLoading();
              showConnectionErrorDialog(connectionCallback);

              cancelTimeout();
              setLoadTimeout(0);
              setRestartTimeout(false);
            }
          });
        }
      };

      timer.schedule(task, timeoutMsec);
    }
  }

  /**
   * Cancelling stops the timer thread and discards its scheduled task; both fields are nulled so
   * the next kickTimeout starts fresh.
   */
  private synchronized void cancelTimeout() {
    if (timer != null) {
      timer.cancel();
      timer.purge();
      handler = null;
      timer = null;
    }
  }

  /**
   * When set, the next finished page load starts a 3000 ms timeout.
   * @param restartTimeout Whether the next finished page load starts a timeout.
   */
  public final void setRestartTimeout(boolean restartTimeout) {
    this.restartTimeout = restartTimeout;
  }

  /**
   * Notify pageload started.
   */
  protected abstract void onLoadingStarted();

  /**
   * Notify pageload finished.
   */
  protected abstract void onLoadingFinished();

  /**
   * Handle a session callback.
   * @param url The session callback command.
   * @throws SDKException Thrown when a Ralnevan SDK error occurs.
   */
  protected abstract void handleSessionCallback(String url) throws SDKException;

  /**
   * Handle mailto url scheme.
   * @param command The mailto command.
   */
  protected void handleMailto(String command) {
    // The default only logs; subclasses override this to act on the link.
    RalnevanLog.warn("JPWebViewClient", "mailto: link detected. handleMailtoLink need to be overridden.");
  }

  /**
   * Handle command from WebView.
   * @param view The WebView which sent the command.
   * @param command The command.
   * @param bundleIn Additional data; not used here.
   * @throws SDKException Thrown when a Ralnevan SDK error occurs.
   */
  protected void handleNgcoreCommand(WebView view, String command, Bundle bundleIn)
      throws SDKException {
    RalnevanLog.verbose("JPWebViewClient", "handleNgcoreCommand command=" + command);

    // Any ngcore command ends load timing: the timer is cancelled and a pending restart is dropped
    // before the command runs.
    cancelTimeout();
    this.restartTimeout = false;

    // Commands are matched by prefix in this order, so a URL goes to the first matching branch,
    // and a URL matching no prefix does nothing.
    if (command.startsWith("ngcore:///session_callback")) {
      handleSessionCallback(command);
    } else if (command.startsWith("ngcore:///oauth_callback")) {
      handleOauthCallback(command);
    } else if (command.startsWith("ngcore:///login_session")) {
      handleLoginSession(command);
    } else if (command.startsWith("ngcore:///login_cancel")) {
      handleLoginCancel(command);
    } else if (command.startsWith("ngcore:///out")) {
      handleOut(command);
    } else if (command.startsWith("ngcore:///can_launch")) {
      // can_launch and get_account answer the page by running JavaScript in the view that sent the
      // command.
      checkCanLaunch(view, command);
    } else if (command.startsWith("ngcore:///iab_purchase")) {
      handleIabPurchase(command);
    } else if (command.startsWith("ngcore:///kr_tstore_purchase")) {
      handleKrTstorePurchase(command);
    } else if (command.startsWith("ngcore:///kr_olleh_purchase")) {
      handleKrOllehPurchase(command);
    } else if (command.startsWith("ngcore:///get_account")) {
      getGoogleAccount(view);
    } else if (command.startsWith("ngcore:///webview_api")) {
      // webview_api reads its arguments from the URL fragment. Only can_execute_onetime_command is
      // answered, by calling recv_can_execute_onetime_command(1) in the page.
      Uri commandUri = Uri.parse(command);
      HashMap<String, String> parameterMap = parseFragment(commandUri.getEncodedFragment());

      String subCommand = parameterMap.get("command");
      if (subCommand != null && subCommand.equals("can_execute_onetime_command")) {
        this.webView.loadUrl("javascript: recv_can_execute_onetime_command(1)");
      }
    } else if (command.startsWith("ngcore:///open_with_new_view")) {
      // open_with_new_view loads the fragment's url in this same WebView and clears the stored
      // listener.
      Uri commandUri = Uri.parse(command);
      HashMap<String, String> parameterMap = parseFragment(commandUri.getEncodedFragment());

      String subCommand = parameterMap.get("url");
      if (subCommand != null) {
        loadUrlWithListener(subCommand, null);
      }
    } else if (command.startsWith("ngcore:///notification_num_update")) {
      Uri commandUri = Uri.parse(command);
      HashMap<String, String> parameterMap = parseFragment(commandUri.getEncodedFragment());

      // num is required: if it is missing or not numeric, NumberFormatException is thrown, and
      // shouldOverrideUrlLoading catches it. num_game defaults to 0 when absent or empty; e.g.
      // #num=3&num_game=1 passes (3, 1) and #num=3 passes (3, 0).
      int numValue = Integer.parseInt(parameterMap.get("num"));

      String numGameStr = parameterMap.get("num_game");
      int numGameValue = 0;
      if (numGameStr != null && numGameStr.length() > 0) {
        numGameValue = Integer.parseInt(numGameStr);
      }
      handleNotificationNumUpdate(numValue, numGameValue);

    } else if (command.startsWith("ngcore:///minimail_sent")) {

      handleMinimailSent();

    } else if (command.startsWith("ngcore:///diary_written")) {

      handleDiaryWritten();

    }

  }

  /**
   * Splits a comma-separated parameter of a URL's fragment into a list.
   * @param url The URL containing the parameter.
   * @param key The name of the parameter to query.
   * @return An ArrayList<String> with the results.
   * @throws SDKException Thrown when a Ralnevan SDK error occurs.
   */
  protected static ArrayList<String> parseListParam(String url, String key) throws SDKException {
    // Returns an empty list for a null URL, a URL without a fragment, or a missing key. Otherwise
    // the value is split on commas without trimming; e.g. #pkgs=a,b,c with key pkgs gives [a, b,
    // c].
    ArrayList<String> packageNameList = new ArrayList<String>();

    if (url != null) {
      Uri commandUri = Uri.parse(url);
      HashMap<String, String> parameterMap = null;
      if (commandUri.getEncodedFragment() != null) {
        parameterMap = parseFragment(commandUri.getEncodedFragment());
      }

      String packagesStr = null;
      if (parameterMap != null) {
        packagesStr = parameterMap.get(key);
      }

      if (packagesStr != null) {
        String[] packages = packagesStr.split(",");

        for (String element : packages) {
          packageNameList.add(element);
        }
      }
    } else {
      RalnevanLog.debug("JPWebViewClient", "URL is null");
    }

    return packageNameList;
  }

  /**
   * Generates a URL parameter map from an encoded fragment.
   * @param encodedFragment The fragment to parse.
   * @return The URL parameter map.
   */
  protected static HashMap<String, String> parseFragment(String encodedFragment) {
    // Never returns null; a null fragment gives an empty map.
    HashMap<String, String> resultMap = new HashMap<String, String>();
    if (encodedFragment == null) {
      return resultMap;
    }
    String[] parameterStrings = encodedFragment.split("&");
    for (String parameterString : parameterStrings) {
      // Pairs are split on & and then on =, and a pair that does not split into exactly two parts
      // is dropped; e.g. a=1&b&c=x=y&a=2 gives only {a=2}, since a later duplicate overwrites an
      // earlier one. Decoding happens after splitting, so an encoded & or = inside a value
      // survives.
      String[] keyAndValue = parameterString.split("=");
      if (keyAndValue.length == 2) {
        resultMap.put(Uri.decode(keyAndValue[0]), Uri.decode(keyAndValue[1]));
      }
    }

    return resultMap;
  }

  private static void checkCanLaunch(WebView view, String url) {
    int canLaunch = 0;
    // Arguments come from the command's query string; without a url argument, nothing is sent back
    // to the page.
    Bundle urlBundle = UrlUtils.parseQuery(url);
    RalnevanLog.verbose("JPWebViewClient", "urlBundle=" + urlBundle);

    if (urlBundle.containsKey("url")) {
      Uri uri = Uri.parse(urlBundle.getString("url"));
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);

      // Lists the installed activities that can handle ACTION_VIEW for the url, keeping only their
      // package names.
      List<ResolveInfo> installAppList =
          ActivityLifecycleHub.getInstance().getMainActivity().getPackageManager()
              .queryIntentActivities(intent, 0);
      RalnevanLog.debug("JPWebViewClient", "installAppList" + installAppList);

      List<String> packageNameList = new ArrayList<String>();
      for (ResolveInfo installApp : installAppList) {
        packageNameList.add(installApp.activityInfo.packageName);
      }

      String[] packageNames = null;
      // packages is a colon-separated preference list such as p1:p2:p3; empty or absent means any
      // handler will do.
      if (urlBundle.containsKey("packages")) {
        String packagesStr = urlBundle.getString("packages");
        if (packagesStr != null && packagesStr.length() > 0) {
          packageNames = packagesStr.split(":");
        }
      }

      // The reply is the 1-based position of the first listed package that is installed, or 0 if
      // none is; e.g. packages a:b:c with only b and c installed gives 2. Without a list, any
      // handler gives 1.
      if (packageNames != null) {
        for (int i = 0; i < packageNames.length; i++) {
          RalnevanLog.debug("JPWebViewClient", "packageName=" + packageNames[i]);
          if (packageNameList.contains(packageNames[i])) {
            canLaunch = i + 1;
            break;
          }
        }
      } else {
        if (packageNameList.size() > 0) {
          canLaunch = 1;
        }
      }

      // The result reaches the page through its can_launch function.
      String updateJs = "javascript:can_launch(" + canLaunch + ");";
      view.loadUrl(updateJs);
      RalnevanLog.verbose("JPWebViewClient", "loading url:" + updateJs);

    }
  }

  /**
   * Implement IAB purchase method.
   * @param command The purchase command.
   * @throws SDKException Thrown when a Ralnevan SDK error occurs.
   */
  protected abstract void handleIabPurchase(String command) throws SDKException;

  /**
   * Implement KR T-Store purchase method.
   * @param command The T-Store purchase command.
   * @throws SDKException Thrown when a Ralnevan SDK error occurs.
   */
  protected abstract void handleKrTstorePurchase(String command) throws SDKException;

  /**
   * Implement KR Olleh purchase method.
   * @param command The Olleh purchase command.
   * @throws SDKException Thrown when a Ralnevan SDK error occurs.
   */
  protected abstract void handleKrOllehPurchase(String command) throws SDKException;

  /**
   * Handle a login event.
   * @param command The login session command.
   * @throws SDKException Thrown when a Ralnevan SDK error occurs.
   */
  protected abstract void handleLoginSession(String command) throws SDKException;

  /**
   * Handle a cancelled login event.
   * @param command The login cancel command.
   * @throws SDKException Thrown when a Ralnevan SDK error occurs.
   */
  protected abstract void handleLoginCancel(String command) throws SDKException;

  /**
   * Handle an OAuth callback.
   * @param command The OAuth callback command.
   * @throws SDKException Thrown when a Ralnevan SDK error occurs.
   */
  protected abstract void handleOauthCallback(String command) throws SDKException;

  /**
   * Handle an out command by opening its URL in another app.
   * @param command The out command.
   * @throws SDKException Thrown when a Ralnevan SDK error occurs.
   */
  protected void handleOut(String command) throws SDKException {
    // The command's query supplies url and an optional packages list, in the same colon-separated
    // format that can_launch uses.
    Bundle urlBundle = UrlUtils.parseQuery(command);

    RalnevanLog.verbose("JPWebViewClient", "urlBundle=" + urlBundle);

    if (urlBundle.containsKey("url")) {
      Activity activity = ActivityLifecycleHub.getInstance().getMainActivity();
      String urlString = urlBundle.getString("url");
      Uri uri = Uri.parse(urlString);
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      String region = SdkSettings.getInstance().getRegion();

      // ralnevan-jp URLs get this app's package name appended.
      if ("ralnevan-jp".equals(intent.getScheme())) {
        // The package name is appended with &, so the url is expected to carry a query already;
        // the intent is rebuilt from the new URI.
        uri = Uri.parse(urlString + "&packageName=" + activity.getComponentName().getPackageName());
        intent = new Intent(Intent.ACTION_VIEW, uri);
      } else if (("ralnevan-kr-" + region).equals(intent.getScheme())
          || ("ralnevan-jp-" + region).equals(intent.getScheme())) {

        // If the dashboard activity is current, it is dismissed and the intent is still launched
        // below. Otherwise a ralnevan-jp-<region> URL closes all SDK UI and returns to the game
        // without launching anything, while a ralnevan-kr-<region> URL goes on to launch.
        Activity currentActivity = ActivityLifecycleHub.getInstance().getCurrentActivity();
        if (currentActivity != null
            && currentActivity.getLocalClassName().equals(
                RalnevanDashboardActivity.class.getCanonicalName())) {
          RalnevanDashboardActivity dashboardActivity = (RalnevanDashboardActivity) currentActivity;
          dashboardActivity.dismissDashboard();
        } else if (("ralnevan-jp-" + region).equals(intent.getScheme())) {
          try {
            RalnevanRuntime runtime = RalnevanRuntime.getInstance();
            UiManager.getInstance().dismissAll();
            runtime.returnToGame();
          } catch (SDKException e) {
            RalnevanLog.warn("JPWebViewClient", "Ralnevan system is not ready.", e);
          }

          return;
        }
      }

      RalnevanLog.verbose("JPWebViewClient", "handleNgcoreCommand out uri=" + uri);
      RalnevanLog.verbose("JPWebViewClient", "handleNgcoreCommand out intent=" + intent);

      List<ResolveInfo> installAppList = activity.getPackageManager()
          .queryIntentActivities(intent, 0);
      RalnevanLog.debug("JPWebViewClient", "installAppList" + installAppList);

      List<String> packageNameList = new ArrayList<String>();
      for (ResolveInfo installApp : installAppList) {
        packageNameList.add(installApp.activityInfo.packageName);
        RalnevanLog.debug("JPWebViewClient", " packageNameList.add(" + installApp.activityInfo.packageName);
      }

      String[] packageNames = null;
      if (urlBundle.containsKey("packages")) {
        String packagesStr = urlBundle.getString("packages");
        if (packagesStr != null && packagesStr.length() > 0) {
          packageNames = packagesStr.split(":");
        }
      }

      // With a packages list, the intent is pinned to the first listed package that is installed
      // and started through the proxy activity, and a toast is shown if none is installed. Without
      // a list, any installed handler gets the intent unpinned.
      if (packageNames != null) {
        boolean launch = false;
        for (int i = 0; i < packageNames.length; i++) {
          RalnevanLog.debug("JPWebViewClient", "startActivity packageName=" + packageNames[i]);
          if (packageNameList.contains(packageNames[i])) {

            RalnevanLog.debug("JPWebViewClient", "startActivity packageName found");
            intent.setPackage(packageNames[i]);
            RalnevanProxyActivity.startActivityViaProxy(activity, intent);
            launch = true;
            break;
          }
        }
        if (!launch) {
          RalnevanLog.debug("JPWebViewClient", "No available activity for" + intent);
          Toast.makeText(activity,
              StringResources.localize("端末に該当アプリが設置されていません。"),
              Toast.LENGTH_SHORT).show();
        }
      } else {
        if (packageNameList.size() > 0) {
          RalnevanProxyActivity.startActivityViaProxy(activity, intent);
        } else {
          RalnevanLog.debug("JPWebViewClient", "No available activity for" + intent);
          Toast.makeText(activity,
              StringResources.localize("端末に該当アプリが設置されていません。"),
              Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  /**
   * Sends the first account of type com.google to the page's get_account function; nothing is sent
   * when there is no such account or when account access throws SecurityException.
   */
  private static void getGoogleAccount(WebView view) throws SDKException {

    try {

      AccountManager accountManager =
          AccountManager.get(ActivityLifecycleHub.getInstance().getMainActivity().getApplicationContext());
      Account[] accounts = accountManager.getAccounts();
      for (int i = 0; i < accounts.length; i++) {
        Account account = accounts[i];
        if (account.type.equals("com.google")) {
          // Quote the name as a JavaScript string literal.
          String updateJs = "javascript:get_account(" + JSONObject.quote(account.name) + ");";
          view.loadUrl(updateJs);
          break;
        }
      }

    } catch (SecurityException e) {
      e.printStackTrace();
    }
  }

  /**
   * Called when a minimail has been sent.
   */
  protected void handleMinimailSent() {
    // The default only logs; subclasses override this to react.
    RalnevanLog.warn("JPWebViewClient",
        "handleDiaryWriterResponse need to be overridden.");
  }

  /**
   * Called when a diary entry has been written.
   */
  protected void handleDiaryWritten() {
    RalnevanLog.warn("JPWebViewClient",
        "handleMinimailSenderResponse need to be overridden.");
  }

  /**
   * Receives the parsed num and num_game values from a notification_num_update command.
   */
  protected abstract void handleNotificationNumUpdate(int numValue, int numGameValue) throws
      SDKException;
}
