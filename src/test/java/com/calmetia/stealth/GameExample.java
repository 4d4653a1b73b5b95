/*
 * Plays the platform's and the game's parts around StealthActivity under Robolectric and prints
 * the messages the game object gets. bindStore makes a StandInPlayStore the answer to the billing
 * bind intent and makes AsyncTasks run inline. It has to run before the activity is built, so that
 * the bind the activity makes at start finds the store. run then stocks two products, starts the
 * activity, drives billing and Play Games through the activity's static calls, and prints what
 * received() reads back from the log. StealthActivityTest reuses both helpers.
 */
package com.calmetia.stealth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInPlayStore;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: does the other hosts' part (the Play Store's service, Android's launch, the
 * game's calls) and prints what the game object "Game" receives. Not a test:
 * mvn -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	// binds a stand-in Play Store to the billing intent, as Android would
	static StandInPlayStore bindStore() {
		Application app = RuntimeEnvironment.getApplication();
		StandInPlayStore store = new StandInPlayStore(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND")
						.setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		// AsyncTasks run at once, their results wait for the main looper
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		return store;
	}

	// what "Game" received, as "method message"
	static List<String> received() {
		// Runs everything posted to the main looper first, so AsyncTask results and the messages
		// they lead to are logged before the log is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> messages = new ArrayList<String>();
		// ShadowLog keeps every log line of the current test, so each call returns all messages so
		// far, not only new ones; tests index past earlier messages accordingly.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
			messages.add(item.msg.substring("Game.".length()));
		return messages;
	}

	@Test
	public void run() throws Exception {
		StandInPlayStore store = bindStore();
		store.sell("coins_100", "$0.99", "USD");
		store.sell("char_2_ninja", "$1.99", "USD");
		Robolectric.buildActivity(StealthActivity.class).setup();

		StealthActivity.registerSortedInAppPurchase("coins_100");
		StealthActivity.registerSortedInAppPurchase("char_2_ninja");
		StealthActivity.initInAppBilling();

		// Sets the signed-in player and seeds a rival's 900 on "best" before sign-in, so the
		// retrieved leaderboard has two entries.
		Games.player = new Player("p1", "You", null);
		Games.Leaderboards.submitScore(new Player("p2", "Rival", null), "best", 900);
		StealthActivity.signInGooglePlay();
		// 1200 beats the rival's 900, so You is listed first when the scores are loaded.
		StealthActivity.submitScore("best", 1200);
		StealthActivity.retrieveLeaderboardScores("best");

		for (String message : received())
			System.out.println("Game received " + message);
	}
}
