/*
 * Keeps one bar per activity. getInstance inflates the bar layout into the activity's content view
 * on first use and reuses it afterwards. init sets the background colour. show fills in the text,
 * icon and action, makes the bar visible and raises it above the rest of the content. Pressing the
 * action always hides the bar before the optional listener runs.
 */
package com.galvetro.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvetro.R;

import java.util.WeakHashMap;

/**
 * A bar at the bottom of the activity's content with a message and one action.
 */
public class MessageBar {
	/**
	 * Weak keys let a finished activity and its bar be collected, and repeated lookups for one
	 * activity return the same bar.
	 */
	private static final WeakHashMap<Activity, MessageBar> bars = new WeakHashMap<Activity, MessageBar>();

	private final View mContainer;
	private final TextView mMessage;
	private final TextView mButton;

	public interface OnMessageClickListener {
		public void onMessageClick();
	}

	private MessageBar(Activity a) {
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		// The content is passed as parent only for layout parameters, and the view is attached by
		// hand on the next line, exactly once per bar.
		mContainer = a.getLayoutInflater().inflate(R.layout.mb, content, false);
		content.addView(mContainer);
		mMessage = (TextView) mContainer.findViewById(R.id.mbMessage);
		mButton = (TextView) mContainer.findViewById(R.id.mbButton);
	}

	public static MessageBar getInstance(Activity a) {
		MessageBar bar = bars.get(a);
		if (bar == null) {
			bar = new MessageBar(a);
			bars.put(a, bar);
		}
		return bar;
	}

	public void init(Activity a, boolean alert) {
		mContainer.setBackgroundColor(a.getResources().getColor(
				alert ? R.color.mb_alert : R.color.mb_background));
	}

	/**
	 * @param icon
	 *            drawable shown before the message, -1 for none
	 */
	public void show(String message, String action, int icon,
			final OnMessageClickListener listener) {
		mMessage.setText(message);
		// Passing 0 also removes any icon left over from an earlier show.
		mMessage.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);
		mButton.setText(action);
		mButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mContainer.setVisibility(View.GONE);
				if (listener != null) {
					listener.onMessageClick();
				}
			}
		});
		mContainer.setVisibility(View.VISIBLE);
		mContainer.bringToFront();
	}
}
