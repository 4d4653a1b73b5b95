// Stand-in for the Getui push SDK's com.igexin.sdk.PushManager: initialize() starts nothing, as
// no push server is reached; pushes come as broadcasts to PushDemoReceiver.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {

	private static final PushManager instance = new PushManager();

	public static PushManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
	}
}
