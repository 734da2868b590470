/*
 * Opens FacebookShareActivity with status and URL extras and drives its share dialog. The message
 * starts as the status, a space, then the URL. The first share click asks for publish permission
 * and posts nothing. The second click posts the edited text, closes the dialog and finishes.
 * Cancel or the back key finishes as well.
 */
package jp.basicinc.douzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.facebook.Request;

import java.util.Collections;

import jp.mbga.a12016162.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookShareActivityTest {

	private static FacebookShareActivity open() {
		FacebookShareActivity activity = Robolectric.buildActivity(FacebookShareActivity.class,
				new Intent().putExtra("FACEBOOK_STATUS", "I scored 1200").putExtra("FACEBOOK_URL", "http://example.com/d"))
				.setup().get();
		// Idling lets the session open before the dialog is used.
		shadowOf(Looper.getMainLooper()).idle(); // the session opens
		return activity;
	}

	@Test
	public void shareAsksPublishPermissionThenPostsTheStatusAndFinishes() {
		FacebookShareActivity activity = open();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog's context carries TranslucentDialogTheme.
		assertEquals(R.style.TranslucentDialogTheme, ((ContextThemeWrapper) dialog.getContext()).getThemeResId());
		EditText message = dialog.findViewById(R.id.edt_facebook_message);
		assertEquals("I scored 1200 http://example.com/d", message.getText().toString());
		message.setText("New record: 1200 http://example.com/d"); // the player's own words are posted

		dialog.findViewById(R.id.btn_facebook_share).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Request.getPostedStatuses().isEmpty()); // the permission was asked for first

		// The latest dialog is fetched again before the second click, after the permission step.
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_facebook_share).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList("New record: 1200 http://example.com/d"), Request.getPostedStatuses());
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelOrBackFinishes() {
		FacebookShareActivity activity = open();
		// Each case needs a fresh activity, because the first one is already finishing.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_facebook_cancel).performClick();
		assertTrue(activity.isFinishing());

		activity = open();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A back-key down event alone closes the dialog and finishes the activity.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
	}
}
