/*
 * Stand-in for the Facebook sign-in service's Session (not rebuilt): opening moves the session to
 * OPENED with a token and calls the callback. The token is kept per application id in the
 * context's preferences, so a later Builder finds CREATED_TOKEN_LOADED.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class Session {
	private static final String PREFERENCES = "com.facebook.Session";
	private static Session activeSession;

	private final Context context;
	private final String applicationId;
	private SessionState state;
	private String accessToken;

	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private final Context context;
		private String applicationId;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(context, applicationId);
		}
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private Session(Context context, String applicationId) {
		this.context = context.getApplicationContext();
		this.applicationId = applicationId;
		accessToken = preferences().getString(applicationId, null);
		state = accessToken == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
	}

	/** Only a bundle that names an application id holds a session. */
	public static Session restoreSession(Context context, Object cachingStrategy,
			StatusCallback callback, Bundle bundle) {
		String applicationId = bundle.getString(PREFERENCES);
		return applicationId == null ? null : new Session(context, applicationId);
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * allowLoginUI is ignored, and the application id comes from the current active session, which
	 * must not be null; the Facebook SDK builds the session from the activity and, without login
	 * UI, opens it only when a token is cached.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		Session session = new Session(activity, activeSession.applicationId);
		setActiveSession(session);
		session.open(callback);
		return session;
	}

	public void openForRead(OpenRequest request) {
		open(request.callback);
	}

	/**
	 * No login screen is shown: a missing token is made from a random UUID and stored, and the
	 * callback runs before open returns.
	 */
	private void open(StatusCallback callback) {
		if (accessToken == null) {
			accessToken = UUID.randomUUID().toString();
			preferences().edit().putString(applicationId, accessToken).commit();
		}
		state = SessionState.OPENED;
		if (callback != null) {
			callback.call(this, state, null);
		}
	}

	public void closeAndClearTokenInformation() {
		preferences().edit().remove(applicationId).commit();
		accessToken = null;
		state = SessionState.CLOSED;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	private SharedPreferences preferences() {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
