/*
 * Holds the one shared, static list that PushDemoReceiver walks to pass each parsed push to every
 * registered listener.
 */
package com.abc.abc;

import java.util.ArrayList;
import java.util.List;

public class ListenerManager {

	// every listener a push is handed to, in the order they registered
	public static List<PushDemoReceiver.NotificationListener> notificationListener = new ArrayList<PushDemoReceiver.NotificationListener>();
}
