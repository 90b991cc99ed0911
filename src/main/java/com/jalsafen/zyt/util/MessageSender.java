/*
 * Wraps Handler messaging in static methods that ignore a null handler, and gives the screens a
 * shared way to react to a failed web-service call. Every message goes through obtain and is
 * delivered with sendToTarget or sendMessageDelayed. showError first lets CommonUtils.handleError
 * deal with the error, then falls back to a dialog, or to a toast when the screen is closing.
 * handleSessionError separates an ended login from other errors. On an ended login it clears the
 * login state through AppContext and replaces the current screen with the login screen, named by
 * class string.
 */
package com.jalsafen.zyt.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.jalsafen.app.AppContext;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.net.http.WsException;
import com.jalsafen.zyt.device.ScreenType;

/**
 * Sends messages to a screen's handler (what, arg1, arg2, obj; dropped once the screen has let its
 * handler go, null after onDestroy), and the screens' common answers to a failed web-service call:
 * an error shown, or a login that is no longer valid ended.
 * Many methods go by several names in the screens; those say "The same as ...".
 */
public class MessageSender {
	/**
	 * The login and main screens are started by class name, so these strings must match their
	 * fully qualified class names.
	 */
	private static final String LOGIN_SCREEN = "com.jalsafen.zyt.ui.UILogin";
	private static final String NAVI_SCREEN = "com.jalsafen.zyt.ui.UINavi";

	/**
	 * obtainMessage takes a Message from the shared pool and sets this handler as its target,
	 * which is what sendToTarget delivers to. Callers must check that the handler is not null
	 * first.
	 */
	private static Message obtain(Handler handler, int what, int arg1, int arg2, Object obj) {
		Message msg = handler.obtainMessage(what, arg1, arg2, obj);
		return msg;
	}

	// ------------------------------------------------------------------ what only

	public static void sendMessage(Handler handler, int what) {
		// Every sender checks for null before touching the handler. This lets a screen clear its
		// handler and have late messages dropped quietly.
		if (handler != null) handler.sendEmptyMessage(what);
	}

	/** The same as sendMessage(handler, what). */
	public static void send(Handler handler, int what) {
		sendMessage(handler, what);
	}

	/** The same as sendMessage(handler, what). */
	public static void sendEmpty(Handler handler, int what) {
		sendMessage(handler, what);
	}

	/** The same as sendMessage(handler, what). */
	public static void sendEmptyMessage(Handler handler, int what) {
		sendMessage(handler, what);
	}

	// ------------------------------------------------------------------ what and obj

	public static void sendMessage(Handler handler, int what, Object obj) {
		if (handler != null) obtain(handler, what, 0, 0, obj).sendToTarget();
	}

	/** The same as sendMessage(handler, what, obj). */
	public static void send(Handler handler, int what, Object obj) {
		sendMessage(handler, what, obj);
	}

	/** The same as sendMessage(handler, what, obj). */
	public static void sendWithObject(Handler handler, int what, Object obj) {
		sendMessage(handler, what, obj);
	}

	/** The same as sendMessage(handler, what, obj). */
	public static void sendText(Handler handler, int what, String text) {
		sendMessage(handler, what, text);
	}

	/** The same as sendMessage(handler, what, obj). */
	public static void sendObj(Handler handler, int what, Object obj) {
		sendMessage(handler, what, obj);
	}

	/** The same as sendMessage(handler, what, obj). */
	public static void sendObject(Handler handler, int what, Object obj) {
		sendMessage(handler, what, obj);
	}

	/** The same as sendMessage(handler, what, obj). */
	public static void sendMessageWithText(Handler handler, int what, String text) {
		sendMessage(handler, what, text);
	}

	/** The same as sendMessage(handler, what, obj). */
	public static void sendWithError(Handler handler, int what, WsException error) {
		sendMessage(handler, what, error);
	}

	// ------------------------------------------------------------------ what and arg1 (and arg2 / obj)

	public static void sendMessage(Handler handler, int what, int arg1) {
		if (handler != null) obtain(handler, what, arg1, 0, null).sendToTarget();
	}

	/** The same as sendMessage(handler, what, arg1). */
	public static void send(Handler handler, int what, int arg1) {
		sendMessage(handler, what, arg1);
	}

	/** The same as sendMessage(handler, what, arg1). */
	public static void sendArg(Handler handler, int what, int arg1) {
		sendMessage(handler, what, arg1);
	}

	/** The same as sendMessage(handler, what, arg1). */
	public static void sendWithArg(Handler handler, int what, int arg1) {
		sendMessage(handler, what, arg1);
	}

	/** The same as sendMessage(handler, what, arg1). */
	public static void sendMessageWithArg(Handler handler, int what, int arg1) {
		sendMessage(handler, what, arg1);
	}

	/** The same as sendMessage(handler, what, arg1). */
	public static void sendArgMessage(Handler handler, int what, int arg1) {
		sendMessage(handler, what, arg1);
	}

	public static void sendMessage(Handler handler, int what, int arg1, Object obj) {
		if (handler != null) obtain(handler, what, arg1, 0, obj).sendToTarget();
	}

	/** The same as sendMessage(handler, what, arg1, obj). */
	public static void send(Handler handler, int what, int arg1, Object obj) {
		sendMessage(handler, what, arg1, obj);
	}

	/** The same as sendMessage(handler, what, arg1, obj). */
	public static void sendWithArg(Handler handler, int what, int arg1, Object obj) {
		sendMessage(handler, what, arg1, obj);
	}

	/** arg1 and arg2, e.g. progress and its maximum. */
	public static void sendMessage(Handler handler, int what, int arg1, long arg2) {
		// Message.arg2 is an int, so the long is narrowed with a cast.
		if (handler != null) obtain(handler, what, arg1, (int) arg2, null).sendToTarget();
	}

	/** The same as sendMessage(handler, what, arg1, arg2). */
	public static void send(Handler handler, int what, int arg1, int arg2) {
		// The cast selects the arg1/arg2 overload and keeps the call away from the one that takes
		// obj.
		sendMessage(handler, what, arg1, (long) arg2);
	}

	/** arg1, delivered after delayMillis. */
	public static void sendDelayedArgMessage(Handler handler, int what, int arg1, long delayMillis) {
		// The message is built now but delivered only after delayMillis. If the handler's messages
		// are removed before then, the message never arrives.
		if (handler != null) handler.sendMessageDelayed(obtain(handler, what, arg1, 0, null), delayMillis);
	}

	/** The same as sendDelayedArgMessage. */
	public static void sendDelayed(Handler handler, int what, int arg1, int delayMillis) {
		sendDelayedArgMessage(handler, what, arg1, delayMillis);
	}

	/** The same as sendDelayedArgMessage. */
	public static void sendMessageDelayed(Handler handler, int what, int arg1, int delayMillis) {
		sendDelayedArgMessage(handler, what, arg1, delayMillis);
	}

	// ------------------------------------------------------------------ errors shown

	/**
	 * Shows a failed call: the errors every screen treats alike as CommonUtils.handleError
	 * shows them, any other in a dialog with the error's text.
	 */
	public static void showError(Context context, WsException error) {
		// When CommonUtils.handleError returns true it has already dealt with the error, and
		// nothing more is shown here.
		if (CommonUtils.handleError(context, error)) {
			return;
		}
		// A null error, or one with an empty message, is shown as the cu_request_failed text.
		String text = error == null || TextUtils.isEmpty(error.getMessage())
				? context.getString(R.string.cu_request_failed) : error.getMessage();
		// A dialog needs a live window, so a finishing Activity shows a toast instead.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			CommonUtils.showToast(context, text);
			return;
		}
		new AlertDialog.Builder(context).setMessage(text).setPositiveButton(R.string.cu_ok, null).show();
	}

	/** The same as showError. */
	public static void showErrorDialog(Context context, WsException error) {
		showError(context, error);
	}

	/** The same as showError. */
	public static void showWSError(Context context, WsException error) {
		showError(context, error);
	}

	/** The same as showError. */
	public static void showWsError(Context context, WsException error) {
		showError(context, error);
	}

	/** The same as showError. */
	public static void sendError(Context context, WsException error) {
		showError(context, error);
	}

	/** The same as showError. */
	public static void sendWsError(Context context, WsException error) {
		showError(context, error);
	}

	/** The same as showError. */
	public static void handleError(Context context, WsException error) {
		showError(context, error);
	}

	// ------------------------------------------------------------------ the login ended

	/**
	 * The server no longer accepts the login (expired, or used on another phone: its code E0): shows its text,
	 * forgets the login and opens the login screen in place of this one. Another error (the server's code) is
	 * shown, as the text AppContext.paramMap holds for the code when it holds one, and the screen stays.
	 */
	public static void handleSessionError(Context context, WsException error) {
		// Any non-null error whose message is not exactly E0 takes this branch, including errors
		// with a null or empty message. The branches below run only for a null error or the
		// message E0.
		if (error != null && !"E0".equals(error.getMessage())) {
			// The error's message is used as a key into paramMap. For example, a message that maps
			// to a text is shown as that text, with the same error code. When there is no map or
			// no entry, the original error is shown.
			String text = AppContext.paramMap == null ? null : AppContext.paramMap.get(error.getMessage());
			showError(context, TextUtils.isEmpty(text) ? error : new WsException(error.getErrCode(), text));
			return;
		}
		// Only a null error reaches the cu_login_expired text here.
		String text = error == null || TextUtils.isEmpty(error.getMessage())
				? context.getString(R.string.cu_login_expired) : error.getMessage();
		CommonUtils.showToast(context, text);
		// The login state is cleared before the login screen starts, so that screen opens logged
		// out.
		logout(context);
		Intent intent = new Intent().setClassName(context, LOGIN_SCREEN);
		if (!(context instanceof Activity)) {
			// A Context that is not an Activity cannot start an activity without
			// FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
		// Finishing the current screen keeps Back from returning to a screen whose login has
		// ended.
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
	}

	/** The same as handleSessionError. */
	public static void handleWSError(Context context, WsException error) {
		handleSessionError(context, error);
	}

	/** The same as handleSessionError. */
	public static void handleLoginKeyExpired(Context context, WsException error) {
		handleSessionError(context, error);
	}

	/** The same as handleSessionError. */
	public static void handleNotLogin(Context context, WsException error) {
		handleSessionError(context, error);
	}

	/** The same as handleSessionError. */
	public static void showOfflineNotice(Context context, WsException error) {
		handleSessionError(context, error);
	}

	/** Forgets the login (its keys and the logged-in flag); the user logs in again. */
	public static void logout(Context context) {
		AppLog.info("logout");
		AppContext.clearLoginState(context);
	}

	/** Opens the main screen on the given tab in place of this screen; the login screen once logged out. */
	public static void switchScreen(Activity activity, ScreenType screen) {
		// deviceKind is set before the next screen starts, so that screen can read which tab to
		// show.
		AppContext.deviceKind = screen;
		// AppContext.isLsFlag() decides whether the main screen or the login screen opens.
		activity.startActivity(new Intent().setClassName(activity, AppContext.isLsFlag() ? NAVI_SCREEN : LOGIN_SCREEN));
		activity.finish();
	}

	/** Makes the header's back arrow visible; it closes the screen. */
	public static void bindHeader(final Activity activity) {
		View back = activity.findViewById(R.id.main_head_back);
		// Layouts without the header have no main_head_back view, and for those this does nothing.
		if (back != null) {
			back.setVisibility(View.VISIBLE);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.finish();
				}
			});
		}
	}
}
