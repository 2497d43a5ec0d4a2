/*
 * Wraps one entry of the application's activity stack: the live activity, if any, plus the intent
 * that can recreate it. finishActivty drops the activity reference, after which startActivity
 * relaunches from the stored intent; destroy discards that intent.
 */
package com.welvano.mimovn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ActivityStackItem {
	private Activity act;
	private Intent it;

	/**
	 * @return the act
	 */
	public Activity getActivity() {
		return act;
	}

	public boolean startActivity(Context con) {
		if (act != null) {
			return false;
		} else {
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			con.startActivity(it);
			return true;
		}
	}

	public void destroy() {
		it = null;
	}

	public void finishActivty() {
		if (act != null && !act.isFinishing()) {
			act.finish();
			act = null;
		}
	}

	public ActivityStackItem(Activity activity) {
		this.act = activity;
	}

	public ActivityStackItem(Activity activity, Intent intent) {
		this.act = activity;
		this.it = intent;
	}
}
