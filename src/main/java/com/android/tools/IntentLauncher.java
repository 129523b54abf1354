/*
 * Thin static wrapper that starts an array of activities from the given context.
 */
package com.android.tools;

import android.content.Context;
import android.content.Intent;

class IntentLauncher {
	static void startActivities(Context context, Intent[] intents) {
		context.startActivities(intents);
	}
}
