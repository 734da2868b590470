/*
 * Shows a full-screen WebView dashboard over the current game activity and reports back to the
 * caller through a local broadcast. launch registers the caller's receiver for the action from
 * getResultAction and starts this activity with optional response_id and default_url extras.
 * sendResult later broadcasts on that same action with the stored responseId, so callers match
 * replies by that id. The inner DashboardWebViewClient drives the progress view, the offline error
 * page and the handle* hooks for special URLs, including three purchase paths that end by loading
 * a completion page under ConfigManager's server URL. DashboardMode decides in several places
 * whether a navigation header and footer, a simple footer, or neither is built.
 */
package com.ralnevan.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnevan.android.ActivityLifecycleHub;
import com.ralnevan.android.BillingController;
import com.ralnevan.android.ConfigManager;
import com.ralnevan.android.DashboardMode;
import com.ralnevan.android.GoogleInAppBillingV3Controller;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanRuntime;
import com.ralnevan.android.jp.BadgeUpdater;
import com.ralnevan.android.jp.BalanceUpdater;
import com.ralnevan.android.jp.widget.JPWebViewClient;
import com.ralnevan.android.jp.widget.RalnevanWebView;
import com.ralnevan.android.jp.widget.NotificationBadge;
import com.ralnevan.android.kr.KROllehController;
import com.ralnevan.android.kr.KRTStoreController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.notification.NotificationCenter;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.ui.ResizeAwareLayout;
import com.ralnevan.android.utils.RalnevanLog;
import com.ralnevan.android.utils.UrlUtils;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * onCreate makes this activity the listener of the ResizeAwareLayout that wraps rootLayout.
 */
public class RalnevanDashboardActivity extends RalnevanUiActivity implements ResizeAwareLayout.Listener {

  /**
   * Used as the log tag by every log call here, including those in the inner classes.
   */
  private static String TAG = "RalnevanDashboardActivity";

  /**
   * Static, so one flag is shared by all instances and outlives any single activity. Only onPause
   * sets it and only consumePaused clears it.
   */
  private static boolean paused = false;
  /**
   * Read from the launch intent and may be null. It is echoed unchanged in every result broadcast
   * so the registered receiver can tell which request is being answered.
   */
  private String responseId;
  private RelativeLayout rootLayout;
  /**
   * Created in onCreate before its client, so it is non-null even if the client constructor
   * throws.
   */
  protected WebView webView;
  /**
   * Each button stays null unless the DashboardMode branch in onCreate looks it up and the layout
   * has a view with that id name. onCreate attaches listeners only to non-null buttons.
   */
  private ImageButton backToGameButton;
  private ImageButton reloadButton;
  private ImageButton backButton;
  private ImageButton homeButton;
  private ImageButton moreButton;
  private ImageButton myPageButton;
  private ImageButton gameButton;
  private ImageButton notificationButton;
  private ImageButton logoButton;
  /**
   * Toggled by showProgress and hideProgress, which both tolerate null.
   */
  private LinearLayout progressView;
  /**
   * The badge holders, badge and game icon are created lazily in onWindowFocusChanged and stay
   * null until then.
   */
  private LinearLayout notificationBadgeHolder;
  private NotificationBadge notificationBadge;
  private LinearLayout gameBadgeHolder;
  private ImageView gameBadgeIcon;
  /**
   * Null when neither navigation nor simple-footer mode is on, in which case setFooterVisible does
   * nothing.
   */
  private View footer;

  /**
   * Holds the WebView's pending upload callback between openFileChooser and onActivityResult,
   * which consumes it once and clears it.
   */
  private ValueCallback<Uri> fileUploadCallback;

  /**
   * The one- and two-argument overloads pass empty strings to the three-argument one, so every
   * path stores the callback and opens the same picker. acceptType and capture are ignored, and
   * only images are offered.
   */
  final class FileChooserWebChromeClient extends WebChromeClient {

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
      // The callback is stored before the picker starts so that onActivityResult can hand the
      // chosen Uri back under REQUEST_CODE_FILE_UPLOADING.
      setFileChooserCallback(uploadFile);
      Intent i = new Intent(Intent.ACTION_GET_CONTENT);
      // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream.
      i.addCategory(Intent.CATEGORY_OPENABLE);
      i.setType("image/*");
      startActivityForResult(i, RalnevanProxyActivity.REQUEST_CODE_FILE_UPLOADING);
    }   

    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
      openFileChooser(uploadFile, acceptType, "");
    }   

    public void openFileChooser(ValueCallback<Uri> uploadFile) {
      openFileChooser(uploadFile, "", "");
    }   
  }

  /**
   * Overrides JPWebViewClient's page callbacks to drive the progress view and the offline error
   * page. Its handle* overrides react to the special URLs the dashboard pages emit: closing the
   * dashboard, starting purchases, sending mail and updating badges.
   */
  protected final class DashboardWebViewClient extends JPWebViewClient {

    /**
     * Armed by onReceivedError when there is no back history and consumed by the next
     * onPageFinished. After an error on the very first page, history is then cleared, so a back
     * press finds nothing to go back to and dismisses the dashboard.
     */
    private boolean historyClearPending = false;

    public DashboardWebViewClient(WebView webView)
      throws SDKException {
      super(webView);
    }

    /**
     * Notification that a page is about to be loaded.
     *
     * @param view the view whose source has changed
     * @param url the page's URL
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // The base handling runs before the progress view appears.
      super.onPageStarted(view, url, favicon);
      RalnevanLog.verbose(TAG, "onPageStarted=" + url);
      showProgress();
    }

    /**
     * Notification that a page has loaded.
     *
     * @param view the view whose source has changed
     * @param url the page's URL
     */
    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // Flushes WebView cookies to persistent storage after every finished page.
      CookieSyncManager.getInstance().sync();
      // One-shot: the flag is reset right after clearing, so later pages keep their history.
      if (historyClearPending) {
        view.clearHistory();
        historyClearPending = false;
      }
      hideProgress();
    }

    /**
     * Called when loading a page fails.
     *
     * @param view the view for which the error was reported
     * @param errorCode the error code
     * @param description the error description
     * @param failingUrl the URL for which the error occurred
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
                                String failingUrl) {
      RalnevanLog.error(TAG, "onReceivedError" + errorCode + ":" + description);
      RalnevanLog.verbose(TAG, " in " + failingUrl);
      super.onReceivedError(view, errorCode, description, failingUrl);
      // Halts the failed load before choosing between the plain path and the error-page path.
      view.stopLoading();

      // Without navigation mode no custom error page is shown; only the progress view is hidden.
      if (!DashboardMode.isNavigationEnabled()) {
        hideProgress();
        return;
      }

      // When history exists the view steps back once; otherwise the flag arms clearHistory for the
      // error page's own finish. In both cases the error page is loaded next.
      if (view.canGoBack()) {
        view.goBack();
      }
      else {
        historyClearPending = true;
      }

      // A fixed page with the viewport locked to device width and zoom disabled. Its image is
      // inlined as a data URI, so the page needs no network to render.
      String errorHTML = "<!DOCTYPE html><html><head>"
      + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\" />"
      + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"
      + "<meta http-equiv=\"Cache-Control\" content=\"max-age=0\">"
      + "<title>다음 모바게</title></head>"
      + "<body><div style=\"width:300px; margin:0 auto; padding:96px 0px 0\">"
      + "<div style=\" background-color:#000; color:#FFF; border:solid 3px #acacac\"><p style=\"border-bottom:solid 1px #3c3c3c; text-align:center;padding:8px 0;margin:0;background: -webkit-gradient(linear, left top, left bottom, from(#2f312e), color-stop(0.3, #262725), color-stop(0.5, #212220), color-stop(0.9, #171717), to(#303030));text-shadow:-2px -2px 3px rgba(0,0,0,0.5); font-weight:bold;color:#c8c8c8;\">네트워크 에러</p>"
      + "<div style=\" padding:22px 17px;\"><p style=\" text-align:center; margin:0;\"><img src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAGwAAABjCAYAAAB+MOUYAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA2ZpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMy1jMDExIDY2LjE0NTY2MSwgMjAxMi8wMi8wNi0xNDo1NjoyNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDoxMTc4Mjk0MTJBMUZFMjExQkNBQUY0Mzc0MzkxREREQiIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDo2MkU0NTNBNjFGNDQxMUUyQjczMDhCOTAzQTRBMTUzMiIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDo2MkU0NTNBNTFGNDQxMUUyQjczMDhCOTAzQTRBMTUzMiIgeG1wOkNyZWF0b3JUb29sPSJBZG9iZSBQaG90b3Nob3AgQ1M1LjEgV2luZG93cyI+IDx4bXBNTTpEZXJpdmVkRnJvbSBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOjE4NzgyOTQxMkExRkUyMTFCQ0FBRjQzNzQzOTFERERCIiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOjExNzgyOTQxMkExRkUyMTFCQ0FBRjQzNzQzOTFERERCIi8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+jNok9wAAGONJREFUeNrsXVtTW0e2bm1tiftdV0CATTwnnoqdh8yp5OQleT2TtzOV9/yyvMx5OPOUx1QleUtVpspTlfjEdojvNjiAAHMHYxDSrK+9lli0WrIASUCiXdUlgS57q79ug+vprq6sdqqmbjN0s0o3PQWhYolzO3HyfGr0rvKvvN1Tr+n+Pq6kDtZqKXwjVLEf7YVtuA3vUgHhC1ZnmO/2qIXBxfubNwVlV2nwSVVlZUR6kP2GtDvtG7q0YVjBf+Fa9M4tjPmhmNwO/0PXGZaOA2J/lD+xF8c7/G4bR3OEd5ZhDqNXhD/OjQ3n+LOUnO/vlvvGGQYedjv78DTwHtb8K5+o5P6v+K9aLMCHz2NoGU/sjsgO5o3AUYsHr7P/dtbY9PXiOpnzc/0uJkZHxu0v1WQoNoFiEo/62ddVFUbmUvBLqsUr48Qcz4bi/wwRRpNLbkUtHU5l3z1c1b17tXEN0mhQNc0X/4GwU6Z8Hzt/uH0CZZkP/AWcWuyt/Z7/9MR82oUd9Ry+kFLgTVFD9N1Xh4vG96tSLLN6JzF0f9Xm1qPsjfRzmDZt0QcnKOVlaVXGj0hp+oYTjBeWEkW8S3uRxxe00iVqcP9f+2ov/DaP7/v6R5KX2eA/0ggs7qGS0d/5bqy0Fb1l1/ZqsfL0O3vqFnwRPzsG1CyI1ZQlXHUhNC1nLKW7XC0fXvsCnDHp6Nmys3uKnPoTB/J/FFTQUeKD/b/E89AINaVQsqtd9oMtyePHaVRGDMGZbJg+RhX9xV3DT9eVbmD1Z5RftAXnLpA+lnsT/47TXtrzLIxb+rB8q6KcdEyd1X4f1OmU50unc30xuO2b9eM1DlPCdxi3ZCcjrctB+MhMIsbrZ0nwA4YovqtN9c6YpzYRqkAbEpPkkbPzJw93fI61Nm4KGDYw2hPSXtaTMPCtSuvThuN+Gbv5e72Phy6TcqrfKXpqpSbZEj9UmC8tZHkQxoTFh4sq9u3I3qRjC+unBTExwYEa3kOD0n8fSE7HqjhhAJRWlqQp55hPGXg+XhNJE9qiBEwWBIlCwsxHdCSTFCpppypXcDx5ajiEEdqNYKxYezXSp6mFy9XPGpV7YJP5CGk5Yzv4qbuGZ5XDfr3tIc9+ArVN8Rx5eBJgqQDitj+23+4I8slD1I/KzJzpJzeDZ1ST5yAAyOEQAVbRwN2AfHXNBPsbb1mE8HQZH8T/+Tl+aW7/67ZqzsVzM5e2Ut7lSGZVqgVwLn1tWa+p9EpI5g6Vs9sOaTOHi5bKE+3hlh5mJoowpiWSL9Xt4XqZQTJsk+DJ1Ex8GRZB4/j5gTHsvyhb9aryzD9DutuOEswdsNyJkuzsn5zLrFNbBdsuj8T+4JbL1x0qbsi4oemZvKlDdhRNRlOqJYiwFVvWkyjgQd3MXNZBNf4dm+R1v1M8mRKlc74k0HuRW6P4HtL91G5tFBpt0KJwjo9/+Ef2Uo58LE2Qs1AuFjW8L+q6Hyy5sLZutsvWOTzCE+VwQXQPe4J3dfeHV6XJ9PA/5UUPGBYbrV9/LwhgsFOKyUFNm8yc1M58E+Jz2JhjPMt2xEWr8lYPn/vRG/ZOHcVJl+pcN5rOTDKkDFfNeIq/kZhqL5yVvYCpbVZ0I3B1hY/J0v5mXFpc+4VLmEOlROpvJaivojflWGVvGwuvAXFhh7oayS5vSvYJsIVz2L0UwuYmRI5j4hqUlXWsa1tDI+Xy/6WdEzimvzz9sROeYsxMHc2M5x/6bS2pY/39XgLQfbuO3nF9nFq8uX3pjSzAYDkY2UcsK1SXoWAADRvUR6zKxHA5Y4Xm2I8u4YE3Hrt7mDxeD0DjgDXrZR/Qk0V1L7lW3uTTlqLgF5KfF8Yz1j+8Vy6kZtZ2t/mH03SQeUfHn70/l9r8UPLWeBZyaYEdbKw3HvFrkLScpMOHsHw8XvcSQL6gDDqM9kcOpQ7wG3pI5Ed4t7TExyV0PIAILRLWi8d8kbyY3TfjixjqaNzRhbV4aEzUdMTYy9nJmJX0ZWizP8HZaN9cRkdCVKX8fqoTh5zvPh0Vq1Dh5O0JSGC8/jyBl2p9hjDCMoVgrLTWmhNd9ZZGbmx0WQsJb3F1vqOf1bB6bKW6XRfdOkg+Ihmb7pHRpsNv3+5gaNKjeAC3dMwCf7BmL2zNbUnTvhmM9hhxWnz1pPJ4ZfwOhF0RVRamZSh7mgeSdDNO8LRpavmv8aZqdX0z9nUsPrx2SgqnOjzWcBfmmsBgg7MfNU5DlY/WVQ9bx2eJK5GDbwoMQTt7ZdvZ7PkQw1hnK9e/4W+Q1Zcyzk3QRTvRHtTP6Hi9Qq1sU0r4LwxAGfnKppBgSRDwEQt+QJWEk9q4dgVSs1J3Qr8ybBYeYfn7OMwpKFPLq82oBpO+7Uwl4RQXSmNpkT0cBzPE0tlUwAbxhJXOqJpPsHpLmH4Jpk9c53iCHxgFslXy8LgHZRrrCo0Z6oo+rZS+5ELSm6Ah9xhXpGHQk6z2P9gX5vbEbK3iztEs5OwL9Gr5IkhOYA2W5bbh1DIKcr+t7Wt1X0nLvaXxgnXj1Hpl7Yt1W3fNDRZQePBIbfWqtJ5yy2CLLLa6ggsGLkjWRo1yeVeOp0oV5sv3VRm4rZx9iQ6WR7hP0L0Z8eUeqY6o7NAAGXfiNaS7rUmOYl/gmaU34P/aeXvDYAgfXOzwcAvcOaFXaMznA0TbXYbyNfc3bX32GFZk5jUGw6bwHRRbJS6oMKvsMGM5y3ChsAUVrChmOLGKhDzmOqV3fRRtdN0Ly5UtUIbCkMGrKVHRy7LyBbdy4hQYLYqv6AvUfGXKcK5T2B0LxhBw63Dug8eqM9ifsfwtG9Ou7YqOrXQT9Qv3SzYdNNcbBbVrOnTKEQ0UbyYYJdm6e2Qa9L7n0GvJLyEyA+N5kUo9D/B1cqY0uFgVCa0VoIgBSgFB1vy9HwkJZo3jtnG9sFE7ntRp8bpkZIcO0N3nhhh7Yo/z8hc4o0X1S2nnoe0fvOKR6Qe4m8+1c5Y2l6Oa4OjLaKP2HbZoXZY5Tm1PRYO3Oog9X4RrB2ZgfbFnLhdYLzdCYc3FY7ZoTgYkuu0ejD9TQ0lQ8VbuIZKx+fJxB7Lv7g6fU+Rg+QGCO+c3vJxqTPGdchz3kNnbrpKjNijsnEfHOM9nv5uZ4f0sLQwC4B7c5mH8J6xjlvj7KdCkJE6AtA6P7eVBbvpXt2d5B+Q5w0oCx7jbDv0Xc+IphKZM6ZbvgJpzfNC7bmMcbXQ+0mY3f4nq4fwnMDo3+PbBIo8xtAS1fKjVdbYy+xq3RZqMK5rj84AqyEkSl22D6A2y3VlmMUoT3LU5Fb/VZGH3X/T8yGWqeM6QiWdHkO/7aRr7zjT03xZhNLqTQNOk4A4mUiRKLMsJu6zeD9n6yYJ4VhGk1+Ebk6F8wZ3V2gQyIK6oP8DJAsMJq0cz6+K6ofs32m7SQp9LkjBV2mFTXNvr8fNv+x0NxvA5MMo0xTi/uK1uC2LTEXzCqFtz0u2wO4mQ9wK0QpsQ7TVhJ4Y7pDqW7W7Yt+Z0Pp9e3m3o2B0aBjZ2U+5NGzc3TtAjBThPYQxQbxQSY5H6I0RZUf9qK2hhW6DvwNZvLOEGiDb/Aq5yZ5pWYJoNzQyG8g+bW8W0dRa0N3uVTRWJQr55ZjEvZM9GWd5BfQMZc4c3eD2wKGVPpc1ynbuKjL4p/Fk6kyT9u8jmp9WiN8XYPT5TKnQ5DeRB8mVSiVmhQ3QYL4F9aI1R3qU2Qx1N2W8nJw5VapVBgVHh1bQ4mfFkz0tPuB/ihC5h5f4Bpq5F0z8YCMxLnqCyS0qV3r8y+7nXqzTVVLl2jP4lTsZQDgGUT7sxlYRt5nZS+d8pj9nBhF2nN7rtFZ9bVl7JQn5IWDlf6TGGt+3cWJtd9vwx4Jt6sNGd0x9bq3Rk1AzkyNzbKSCHsLyxGkZ3lJ8qjG7xWNkmQj5lSjW2J0R6mzfJ2eO9fHi8cZ7pqYcc5Y8a2dDy0KgZ3JsY0kFgZY7hGk4xIHpZr/wK6sGP2r7MtUJ+L9HcB9J0Tf0G+R4hA2oHuDhDwzw2Tn6T1zJ1j9G2Qm5U5x6c/SqL7lp9Ynq5r7s5yBBp1D0c3t6kZUYN2FhKxp3DcqzGJpa8+HOO8Qk3JCO7c1wfI2tCz7bhNk6F+cYHt6+1cZ7N2QOYbKjQxMg6U2fF3uyT4UUPY5nOpX3dE3tdG5YlhTn3kMXv8k+Bs+U9dkGJvvh+9ZYdHCUKaG9F9w1dqzq7+l1rLkaG2tZa3LTLgM4H2wVqTXVFBO+Z3D0zhm8Pk+1QWrEG8+uTzwf2s4F3LDY8HdBIkD3vG9zKI2IZrmmY4yLU8Z9rXNBdXkJ9ofXuBjnS1cZY3qXW4Jq5KTiXb3F6TwV5T7JeTjfbOu0ZNr5l5OPNkxHmZ7WvQ2Zy+nz4WqeM+TG0w3QUf7mZ2F8ntLNG5Z2t8Qxc5EyNlV5FpQ+C6sJG5Wez9WkfMrtTpx1hTL0/Yy3sHDNF2VwLJn3ZDgm6AyXtMX7Q7j3HJu6GuI5ySy9N0NpVs3LnPSN5/LCvLeg5LN4ZGAl5hLi4rLdT9Hy+uNvHHvdJnGXsqddvsH6U0SmkUdfJS4v8tI/m1rIAAAAAElFTkSuQmCC\" width=\"54\" height=\"49\" ></p>"
      + "<p style=\"margin-bottom:0; line-height:1.5;\">네트워크 연결 상태를 확인 하시고 다시 실행해 주세요.</p></div></div></div></body></html>";

      // A null base URL is used, and failingUrl is passed as the history URL, so the error page's
      // history entry carries the address that failed.
      view.loadDataWithBaseURL(null, errorHTML, "text/html", "UTF-8", failingUrl);
      hideProgress();
    }

    /**
     * Give the host application a chance to take over the control when a new
     * url is about to be loaded in the current WebView.
     *
     * @param view The WebView that is initiating the callback.
     * @param url The url to be loaded.
     * @return true to override, false for default behavior
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      RalnevanLog.verbose(TAG, "shouldOverrideUrlLoading" + url);
      // The base class gets the first chance; any URL it consumes is never checked below.
      if (super.shouldOverrideUrlLoading(view, url)) {
        return true;
      }
      else {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        // Only in navigation mode, and only when the path is exactly /_from_sdk, is the URL handed
        // to an external ACTION_VIEW through the proxy activity. For example, a path of /_from_sdk
        // with any query is handed off, while /_from_sdk/a is not.
        if (DashboardMode.isNavigationEnabled() && "/_from_sdk".equals(path)) {
          RalnevanLog.verbose(TAG, "show url in default browser:" + url);
          Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
          RalnevanProxyActivity.startActivityViaProxy(view.getContext(), intent);
          return true;
        }
        else {
          // Returning false lets the WebView load the URL itself.
          return false;
        }
      }
    }

    /**
     * Only the presence of a please_login query key matters; its value is ignored. The dashboard
     * closes with has_completed false.
     */
    @Override
    protected void handleSessionCallback(String url)
      throws SDKException {
      Bundle urlBundle = UrlUtils.parseQuery(url);
      if (urlBundle.containsKey("please_login")) {
        dismissDashboard();
      }
    }

    /**
     * These callbacks from the base client, along with the two below, are deliberately ignored
     * while the dashboard is showing.
     */
    @Override
    protected void handleOauthCallback(String url) throws SDKException {
    }

    @Override
    protected void handleLoginSession(String url) throws SDKException {
    }

    @Override
    protected void handleLoginCancel(String url) throws SDKException {
    }

    /**
     * Nothing happens without order_id. product_id, type and unit_price are read as-is and are
     * null when absent. isInAppBillingReady picks the GoogleInAppBillingV3Controller path or the
     * BillingController fallback.
     */
    @Override
    protected void handleIabPurchase(String url) throws SDKException {
      Bundle urlBundle = UrlUtils.parseQuery(url);
      RalnevanLog.verbose(TAG, "urlBundle=" + urlBundle);
      String orderId, productId, type, unitPrice;
      if (!urlBundle.containsKey("order_id")) {
        return;
      }
      orderId = urlBundle.getString("order_id");
      productId = urlBundle.getString("product_id");
      type = urlBundle.getString("type");
      unitPrice = urlBundle.getString("unit_price");
      if (isInAppBillingReady()) {
        GoogleInAppBillingV3Controller.getInstance().purchaseItem(orderId, productId, unitPrice,
          new GoogleInAppBillingV3Controller.OnPurchaseComplete() {
          // Success, cancel and error all funnel into showPurchaseComplete, each with its own
          // controller path. resultCode and message are not used.
          @Override
          public void onSuccess() {
            showPurchaseComplete(GoogleInAppBillingV3Controller.getSuccessPath());
          }

          @Override
          public void onCancel(int resultCode) {
            showPurchaseComplete(GoogleInAppBillingV3Controller.getCancelPath());
          }

          @Override
          public void onError(int resultCode, String message) {
            showPurchaseComplete(GoogleInAppBillingV3Controller.getErrorPath());
          }

          private void showPurchaseComplete(String path) {
            try {
              // The runtime is refreshed before the completion page loads. An SDKException from
              // either step is only logged, and the dashboard stays on its current page.
              RalnevanRuntime.getInstance().refresh();
              // Plain concatenation: base B and path /p give B/p, so the path must begin with a
              // slash or the server URL must end with one.
              String dashboardUrl = ConfigManager.getInstance().getServerUrl() + path;
              loadUrl(dashboardUrl);
            }
            catch (SDKException e) {
              RalnevanLog.info(TAG, "cannot show coin purchase complete page.", e);
            }
          }
        });
      }
      else {
        // The fallback reports a single onDismiss whatever the outcome, so it always loads
        // /_coin_iab_done.
        BillingController.getInstance().purchaseItem(orderId, productId, unitPrice, new Service.OnDialogComplete() {
          @Override
          public void onDismiss() {
            try {
              RalnevanRuntime.getInstance().refresh();
              String dashboardUrl = ConfigManager.getInstance().getServerUrl() + "/_coin_iab_done";
              loadUrl(dashboardUrl);
            }
            catch (SDKException e) {
              RalnevanLog.info(TAG, "cannot show coin purchase complete page.", e);
            }
          }
        });
      }
    }

    /**
     * Nothing happens without t_id. bp_port goes through Integer.parseInt, so a missing or
     * non-numeric value throws NumberFormatException out of this handler before any purchase
     * starts.
     */
    @Override
    protected void handleKrTstorePurchase(String url) throws SDKException {
      Bundle urlBundle = UrlUtils.parseQuery(url);
      RalnevanLog.verbose(TAG, "urlBundle=" + urlBundle);
      if (urlBundle.containsKey("t_id")) {
        String appId = urlBundle.getString("app_id");
        String productId = urlBundle.getString("product_id");
        String tId = urlBundle.getString("t_id");
        String price = urlBundle.getString("price");
        String ip = urlBundle.getString("bp_ip");
        int port = Integer.parseInt(urlBundle.getString("bp_port"));

        KRTStoreController.getInstance().purchaseItem(appId, productId, tId, price, ip, port,
          new KRTStoreController.OnPurchaseComplete() {
          @Override
          public void onSuccess(int status) {
            try {
              RalnevanRuntime.getInstance().refresh();
              String dashboardUrl = ConfigManager.getInstance().getServerUrl() + "/_coin_done";
              // For example, status 0 yields the server URL followed by
              // /_coin_done?type=1&status=0.
              String urlToLoad = dashboardUrl + "?type=1&status=" + String.valueOf(status);
              loadUrl(urlToLoad);
            }
            catch (SDKException e) {
              e.printStackTrace();
            }
          }

          // A failed purchase closes the dashboard, which broadcasts DISMISS with has_completed
          // false.
          @Override
          public void onError(com.ralnevan.android.Error error) {
            RalnevanLog.warn(TAG, "Cannot complete T Store purchase:" + error);
            dismissDashboard();
          }
        });
      }
    }

    /**
     * Nothing happens without di_id. On success it loads the same /_coin_done?type=1&status=N page
     * as the path above.
     */
    @Override
    public void handleKrOllehPurchase(String url) {
      Bundle urlBundle = UrlUtils.parseQuery(url);
      RalnevanLog.verbose(TAG, "urlBundle=" + urlBundle);
      if (urlBundle.containsKey("di_id")) {
        String userId = urlBundle.getString("user_id");
        String appId = urlBundle.getString("app_id");
        // The olleh_app_id value is passed as the product id argument.
        String ralnevanLiveProductId = urlBundle.getString("olleh_app_id");
        String diId = urlBundle.getString("di_id");

        KROllehController.getInstance().purchaseItem(userId, appId, ralnevanLiveProductId, diId,
          new KROllehController.OnPurchaseComplete() {
          @Override
          public void onSuccess(int status) {
            try {
              RalnevanRuntime.getInstance().refresh();
              String dashboardUrl = ConfigManager.getInstance().getServerUrl() + "/_coin_done";
              String urlToLoad = dashboardUrl + "?type=1&status=" + String.valueOf(status);
              loadUrl(urlToLoad);
            }
            catch (SDKException e) {
              RalnevanLog.info(TAG, "cannot show coin purchase complete page.", e);
            }
          }

          @Override
          public void onError(com.ralnevan.android.Error error) {
            RalnevanLog.warn(TAG, "Cannot complete Olleh purchase:" + error);
            dismissDashboard();
          }
        });
      }
    }

    /**
     * The mailto URI becomes the data of an ACTION_SENDTO intent, which is started through the
     * proxy activity.
     */
    @Override
    protected void handleMailto(String url) {
      Intent sendMailIntent = new Intent();
      sendMailIntent.setAction(Intent.ACTION_SENDTO);
      sendMailIntent.setData(Uri.parse(url));
      RalnevanProxyActivity.startActivityViaProxy(RalnevanDashboardActivity.this, sendMailIntent);
    }

    /**
     * notiCount goes to the footer badge, and msgCount only toggles the game icon. Both views stay
     * null until onWindowFocusChanged creates them, so counts that arrive earlier are not kept.
     */
    @Override
    protected void handleNotificationNumUpdate(int notiCount, int msgCount) throws SDKException {
      if (notificationBadge != null) {
        notificationBadge.setCount(notiCount);
      }
      if (gameBadgeIcon != null) {
        // INVISIBLE keeps the icon's space in the layout, so hiding it does not shift the footer.
        if (msgCount > 0)
          gameBadgeIcon.setVisibility(View.VISIBLE);
        else
          gameBadgeIcon.setVisibility(View.INVISIBLE);
      }
    }

    /**
     * Unlike dismissDashboard, this reports has_completed true and leaves the NotificationCenter
     * dashboard state untouched; handleDiaryWritten does the same.
     */
    @Override
    protected void handleMinimailSent()  {
      sendResult(ResultType.DISMISS, true);
      finish();
    }

    @Override
    protected void handleDiaryWritten()  {
      sendResult(ResultType.DISMISS, true);
      finish();
    }

    /**
     * Loads that the base class starts itself also drive the progress view, not only WebView page
     * events.
     */
    @Override
    protected void onLoadingStarted() {
      showProgress();
    }

    @Override
    protected void onLoadingFinished() {
      hideProgress();
    }
  }

  /**
   * Carried in the result broadcast as the result_type extra, which an enum supports because it is
   * Serializable.
   */
  public static enum ResultType {
    DISMISS, ERROR
  }

  /**
   * For example "com.ralnevan.android.activity.RalnevanDashboardActivity.Result". launch filters on it
   * and sendResult broadcasts it, so both must use this method.
   */
  private static String getResultAction() {
    return RalnevanDashboardActivity.class.getCanonicalName() + ".Result";
  }

  /**
   * Needs ActivityLifecycleHub to have a current activity. The dashboard state is set to 0 here,
   * and dismissDashboard sets it to 1. A null responseId or url is simply left out as an extra, so
   * onCreate reads null and falls back to /_dashboard.
   */
  public static void launch(final String responseId, String url, BroadcastReceiver receiver) {

    NotificationCenter.setDashboardState(0);
    IntentFilter filter = new IntentFilter();
    filter.addAction(getResultAction());

    Activity currentActivity = ActivityLifecycleHub.getInstance().getCurrentActivity();

    // The receiver is registered on the application context's LocalBroadcastManager, so it
    // receives every result broadcast from any dashboard instance and must match on response_id
    // itself.
    Context appContext = currentActivity.getApplicationContext();
    LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, filter);

    Intent intent = new Intent();
    if (responseId != null) {
      intent.putExtra("response_id", responseId);
    }
    if (url != null) {
      intent.putExtra("default_url", url);
    }
    // Starting from an Activity context means no FLAG_ACTIVITY_NEW_TASK is needed.
    intent.setClass(currentActivity, RalnevanDashboardActivity.class);
    currentActivity.startActivity(intent);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestWindowFeature must come before setContentView, which happens further down in this
    // method.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // When the SDK is not initialized, the host app's launcher activity is started with CLEAR_TOP.
    // getLaunchIntentForPackage returns null when no launcher activity exists, and the resulting
    // NullPointerException from addFlags is rethrown as a RuntimeException.
    if (!Ralnevan.isInitialized()) {
      try {
        Intent intent = getBaseContext().getPackageManager()
          .getLaunchIntentForPackage(getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      }
      catch (NullPointerException npe) {
        throw new RuntimeException("No main activity found");
      }
    }

    // get the response ID for the current request from the bundle
    Intent intent = getIntent();
    responseId = intent.getStringExtra("response_id");
    String defaultUrl = intent.getStringExtra("default_url");
    // launch never adds post_data, so only intents built elsewhere carry a POST body.
    byte[] postData = intent.getByteArrayExtra("post_data");
    RalnevanLog.debug(TAG, "Dashboard Activity onCreate called. responseId=" + responseId);

    try {
      // Layouts and ids are resolved by name at run time, so these names must exist in the host
      // package; getIdentifier returns 0 for a missing name.
      int layout_id = getResources().getIdentifier("ralnevan_dashboard", "layout", getPackageName());
      rootLayout = (RelativeLayout) LayoutInflater.from(this).inflate(layout_id, null);

      int webview_holder_id = getResources().getIdentifier("ralnevan_dashboard_webview_holder", "id", getPackageName());
      LinearLayout webviewHolder = (LinearLayout) rootLayout.findViewById(webview_holder_id);

      webView = new RalnevanWebView(this);
      // An SDKException from this constructor or any later step jumps to the outer catch, which
      // skips everything after it, setContentView included.
      webView.setWebViewClient(new DashboardWebViewClient(webView));
      if (webviewHolder != null) {
        webviewHolder.addView(webView);
      } else {
        RalnevanLog.warn(TAG, "Webview holder is null!!");
      }

      webView.setWebChromeClient(new FileChooserWebChromeClient());

      // set up footer buttons
      if (DashboardMode.isNavigationEnabled()) {
        footer = rootLayout.findViewById(findIdResource("ralnevan_dashboard_footer"));
        homeButton = findImageButton(findIdResource("ralnevan_footer_home"));
        moreButton = findImageButton(findIdResource("ralnevan_footer_more"));
        myPageButton = findImageButton(findIdResource("ralnevan_footer_mypage"));
        gameButton = findImageButton(findIdResource("ralnevan_footer_game"));
        notificationButton = findImageButton(findIdResource("ralnevan_footer_notification"));
      }else if(DashboardMode.isSimpleFooterEnabled()){
    	footer = rootLayout.findViewById(findIdResource("ralnevan_dashboard_footer"));
    	backToGameButton =findImageButton(findIdResource("ralnevan_footer_back_to_game"));
        reloadButton =findImageButton(findIdResource("ralnevan_footer_reload"));
        backButton =findImageButton(findIdResource("ralnevan_footer_back"));
        // set up game icon
        ImageView gameIcon = (ImageView)rootLayout.findViewById(findIdResource("ralnevan_footer_back_to_game_icon"));
    	// The host app's own icon is shown in the back-to-game slot of the simple footer.
    	gameIcon.setImageDrawable(getPackageManager().getApplicationIcon(getApplicationInfo()));

      }

      // set up header buttons
      if (DashboardMode.isNavigationEnabled()) {
        backToGameButton = findImageButton(findIdResource("ralnevan_header_back_to_game"));
        reloadButton = findImageButton(findIdResource("ralnevan_header_reload"));
        logoButton = findImageButton(findIdResource("ralnevan_header_logo"));
      }

      // set up progress view
      progressView = (LinearLayout) rootLayout.findViewById(findIdResource("ralnevan_dashboard_progress_view"));
      // Hidden at start; onPageStarted shows it once the first load begins.
      hideProgress();

      RelativeLayout rect = (RelativeLayout) rootLayout.findViewById(findIdResource("ralnevan_dashboard_header"));
      if (rect != null && DashboardMode.isNavigationEnabled()) {
        PaintDrawable drawable = new PaintDrawable();
        drawable.setShape(new RectShape());
        // The factory's resize is called with the drawable's current size, so the gradient always
        // spans the header's actual height.
        drawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
          @Override
          public Shader resize(int width, int height) {
            // Both arrays must have the same length, or LinearGradient throws. The two stops at 0.89
            // make a sharp change at 89% of the height. The gradient runs from top to bottom along
            // the vertical center line.
            int colors[] = DashboardMode.isNavigationEnabled() ? new int[] { 0xFF236B99, 0xFF1B4A71, 0xFF17375A, 0xFF1B5FAA, 0xFF1B5FAA }
            : new int[] { 0xFF006ACE, 0xFF005AC0, 0xFF002754, 0xFF006ACE };
            // For a 100 px header, rows 0 to 50 blend the first color into the second and rows 50
            // to 89 blend the second into the third. At row 89 the color jumps to the fourth,
            // which equals the fifth, so rows 89 to 100 are flat.
            float positions[] = DashboardMode.isNavigationEnabled() ? new float[] { 0.00f, 0.50f, 0.89f, 0.89f, 1.00f }
            : new float[] { 0.00f, 0.0114f, 0.9886f, 1.00f };
            return new LinearGradient(width / 2, 0, width / 2, height, colors, positions, Shader.TileMode.CLAMP);
          }
        });
        rect.setBackgroundDrawable(drawable);
      }

      // FILL_PARENT on both axes makes the wrapper fill the window.
      ResizeAwareLayout layout = new ResizeAwareLayout(this);
      layout.setListener(this);
      layout.addView(rootLayout);
      setContentView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
            RelativeLayout.LayoutParams.FILL_PARENT));

      // getServerUrl is the only call in this block that throws SDKException. If it does, the
      // back-to-game and back listeners are already set, the remaining listeners are skipped, and
      // the initial page load below still runs.
      try {
        if (backToGameButton != null) {
          final Activity activity = this;
          backToGameButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
              // Finishes without sending any result broadcast, unlike dismissDashboard.
              activity.finish();
            }
          });
        }

        if (backButton != null) {
          backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
              // At the root of history this button does nothing, whereas onBackPressed dismisses
              // the dashboard.
              if (webView.canGoBack()) {
                webView.goBack();
              }
            }
          });
        }

        // Read once here, so the buttons keep the server URL from creation time.
        final String baseUrl = ConfigManager.getInstance().getServerUrl();
        if (homeButton != null) {
          homeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
              webView.loadUrl(baseUrl + "/_dashboard");
            }
          });
        }

        if (moreButton != null) {
          moreButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
              webView.loadUrl(baseUrl + "/_gnavi_menu");
            }
          });
        }

        if (myPageButton != null) {
          myPageButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
              webView.loadUrl(baseUrl + "/_my0");
            }
          });
        }

        if (gameButton != null) {
          gameButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
              webView.loadUrl(baseUrl + "/_game_top");
            }
          });
        }

        if (notificationButton != null) {
          notificationButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
              webView.loadUrl(baseUrl + "/_notify_l");
            }
          });
        }

        if (logoButton != null) {
          logoButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
              webView.loadUrl(baseUrl + "/_dashboard");
            }
          });
        }

        if (reloadButton != null) {
          reloadButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
              webView.reload();
            }
          });
        }
      }
      catch (SDKException e) {
        e.printStackTrace();
      }

      if (defaultUrl != null) {
        if (postData != null && postData.length > 0) {
          webView.postUrl(defaultUrl, postData);
        }
        else {
          try {
            URI uri = new URI(defaultUrl);
            String scheme = uri.getScheme();
            if (scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
              webView.loadUrl(defaultUrl);
            }
            else {
              RalnevanLog.error(TAG, "Invalid URL format");
              RalnevanLog.verbose(TAG, " in " + defaultUrl);
            }
          } catch (URISyntaxException e) {
            // A malformed URL is only printed, so the WebView stays empty.
            e.printStackTrace();
          }
        }
      }
      else {
        try {
          webView.loadUrl(ConfigManager.getInstance().getServerUrl() + "/_dashboard");
        }
        catch (SDKException e) {
          e.printStackTrace();
        }
      }

    }
    catch (SDKException e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Nothing here reads the flag; consumePaused reports and clears it.
    RalnevanDashboardActivity.paused = true;
  }

  @Override
  protected void onStop() {
    // Runs on every stop, not just on finish, and clearCache(true) also deletes the disk cache
    // files.
    if (webView != null) {
      webView.clearCache(true);
    }
    // isFinishing separates a final close from a move to the background. Badge and balance are
    // refreshed only on a final close, and a RuntimeException from either is logged at debug
    // level.
    if (isFinishing()) {
      try {
        BadgeUpdater.getInstance().update();
        BalanceUpdater.getInstance().update();
      }
      catch (RuntimeException e) {
        RalnevanLog.debug(TAG, "Could not update notification badge and/or balance.");
      }
    }
    super.onStop();
  }

  /** Returns whether the dashboard was paused since the last call, and clears the flag. */
  public static boolean consumePaused() {
    boolean p = RalnevanDashboardActivity.paused;
    RalnevanDashboardActivity.paused = false;
    return p;
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    if (DashboardMode.isNavigationEnabled() && notificationBadge == null) {
      DisplayMetrics dm = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(dm);
      notificationBadgeHolder = (LinearLayout) rootLayout.findViewById(findIdResource("ralnevan_footer_notification_badge_holder"));
      if (notificationBadgeHolder != null) {
        // The holder width and scaledDensity let the badge size itself to its slot and to the
        // user's font scale.
        notificationBadge = new NotificationBadge(this, notificationBadgeHolder.getWidth(), dm.scaledDensity);
        notificationBadgeHolder.addView(notificationBadge);
      }

      gameBadgeHolder = (LinearLayout) rootLayout.findViewById(findIdResource("ralnevan_footer_game_notification_badge_holder"));
      if (gameBadgeHolder != null) {
        gameBadgeIcon = new ImageView(this);
        Resources r = getResources();
        // getIdentifier yields 0 for a missing drawable name, and getDrawable then throws
        // Resources.NotFoundException.
        int id = r.getIdentifier("ralnevan_notification_badge_n", "drawable", getPackageName());
        Drawable icon = r.getDrawable(id);
        gameBadgeIcon.setImageDrawable(icon);
        // Stays hidden until handleNotificationNumUpdate reports msgCount above 0.
        gameBadgeIcon.setVisibility(View.INVISIBLE);
        gameBadgeHolder.addView(gameBadgeIcon);
      }
    }
  }

  /**
   * Returns null when no view in rootLayout has the id.
   */
  private ImageButton findImageButton(int id) {
    return (ImageButton) rootLayout.findViewById(id);
  }

  /**
   * Returns 0 when the name is not an id resource in this package.
   */
  private int findIdResource(String id) {
    return getResources().getIdentifier(id, "id", getPackageName());
  }

  /**
   * INVISIBLE rather than GONE in hideProgress keeps the progress view's layout space, so showing
   * and hiding it never moves other views.
   */
  public final void showProgress() {
    if (progressView != null) progressView.setVisibility(LinearLayout.VISIBLE);
  }

  public final void hideProgress() {
    if (progressView != null) progressView.setVisibility(LinearLayout.INVISIBLE);
  }

  /**
   * The result is broadcast while the activity is still alive, then the dashboard state moves to
   * 1, the counterpart of the 0 set in launch, and only then does the activity finish.
   */
  public final void dismissDashboard() {
    sendResult(ResultType.DISMISS, false);
    NotificationCenter.setDashboardState(1);
    finish();
  }

  @Override
  public void onBackPressed()  {
    if (webView.canGoBack()) {
      webView.goBack();
    }
    else {
      dismissDashboard();
    }
  }

  /**
   * Every broadcast carries responseId, which may be null, the enum as result_type and the success
   * flag as has_completed. LocalBroadcastManager keeps delivery within this process.
   */
  public final void sendResult(ResultType result, boolean success) {
    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
      new Intent(getResultAction())
        .putExtra("response_id", responseId)
        .putExtra("result_type", result)
        .putExtra("has_completed", success)
    );
  }

  /**
   * Chooses between the GoogleInAppBillingV3Controller and BillingController purchase paths in
   * handleIabPurchase.
   */
  public static boolean isInAppBillingReady() {
    return GoogleInAppBillingV3Controller.isAvailable();
  }

  // a true argument shows the footer, false hides it
  @Override
  public final void setFooterVisible(boolean visible ) {
    if (visible) {
      if( footer != null ) footer.setVisibility(View.VISIBLE);
    }
    else {
      // GONE removes the footer from layout entirely, unlike the INVISIBLE used for the progress
      // view.
      if( footer != null ) footer.setVisibility(View.GONE);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    Uri result = null;
    if (requestCode == RalnevanProxyActivity.REQUEST_CODE_FILE_UPLOADING && fileUploadCallback != null) {
      if (intent != null && resultCode == Activity.RESULT_OK) {
        result = intent.getData();
      }
      fileUploadCallback.onReceiveValue(result);
      fileUploadCallback = null;
    }
  }

  /**
   * Replaces any earlier pending callback without calling it.
   */
  public final void setFileChooserCallback(ValueCallback<Uri> fileUploadCallback) {
    this.fileUploadCallback = fileUploadCallback;
  }
}
