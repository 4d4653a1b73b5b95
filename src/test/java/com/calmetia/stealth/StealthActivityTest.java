/*
 * Checks StealthActivity against in-memory billing, push and Play Games classes under Robolectric.
 * launch resets all the static state that the activity and those classes share. It then binds a
 * fresh StandInPlayStore selling two products and starts the activity. Each test calls the
 * activity's static entry points or hands it results, then reads the game's messages through
 * GameExample.received. The listener list, product lists, Games fields and GoogleApiClient.failure
 * are static and outlive a test, which is why launch resets them first.
 */
package com.calmetia.stealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import com.abc.abc.ListenerManager;
import com.android.vending.billing.StandInPlayStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StealthActivityTest {

	/**
	 * Robolectric's application for the current test; pushes are broadcast through it and
	 * notifications, packages and bound services are read from its shadow.
	 */
	Application app = RuntimeEnvironment.getApplication();
	StandInPlayStore store;
	ActivityController<StealthActivity> controller;
	StealthActivity activity;

	@Before
	public void launch() throws Exception {
		// The activity adds itself to this static list at start, so without clearing, every
		// earlier test's activity would still get pushes and the first test's list check would
		// fail.
		ListenerManager.notificationListener.clear();
		// Registrations left from an earlier test would otherwise change which prices are asked
		// for and in what order.
		StealthActivity.skuList = null;
		StealthActivity.products.clear();
		// A failure left by a sign-in failure test would make every later sign-in fail too.
		GoogleApiClient.failure = null;
		// Fresh player, leaderboards and achievements, so scores and unlocks from earlier tests
		// don't show up in this one.
		Games.player = new Player("me", "Me", null);
		Games.Leaderboards = new Leaderboards();
		Games.Achievements = new Achievements();
		// Must come before setup(), which starts the activity and so makes its bind to the billing
		// service.
		store = GameExample.bindStore();
		store.sell("gems_10", "$0.99", "USD");
		store.sell("char_2_ninja", "$1.99", "USD");
		// setup() takes the activity through create, start and resume, so what the first test
		// asserts has already happened by now.
		controller = Robolectric.buildActivity(StealthActivity.class).setup();
		activity = controller.get();
	}

	// start

	@Test
	public void startRegistersForPushesBindsTheStoreAndBuildsTheGamesClient() {
		// Exactly one listener, the activity itself, registered once at start.
		assertEquals(Arrays.asList(activity), ListenerManager.notificationListener);
		assertSame(store, activity.billingService);
		// The Play Games client field is private, so it is read by reflection; it is built at
		// start, before any sign-in.
		assertNotNull(ReflectionHelpers.getField(activity, "mGoogleApiClient"));
	}

	// push notifications

	void push(String subtype) throws Exception {
		// Builds the payload the way PushDemoReceiver reads it: a JSON object with title, body,
		// srcurl and subtype, sent as UTF-8 bytes.
		String message = new JSONObject().put("title", "Sale").put("body", "Half price")
				.put("srcurl", "http://example.com/sale").put("subtype", subtype).toString();
		app.sendBroadcast(new Intent("com.abc.abc.PUSH").putExtra("payload", message.getBytes("UTF-8")));
		// Its list is ignored; the call only idles the main looper so the broadcast and what it
		// posts are handled before the caller checks.
		GameExample.received();
	}

	NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void pushPostsNotification110OpeningItsUrl() throws Exception {
		push("box");
		// 110 is the id the activity posts pushes under; the content intent's saved intent is what
		// tapping the notification would open.
		Notification n = shadowOf(notifications()).getNotification(110);
		assertEquals("Sale", shadowOf(n).getContentTitle());
		assertEquals("Half price", shadowOf(n).getContentText());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.parse("http://example.com/sale"), open.getData());
	}

	@Test
	public void boxPushPostsNothingWhenGameCenterIsInstalled() throws Exception {
		// Installing a package with this name makes the activity drop "box" pushes.
		PackageInfo gameCenter = new PackageInfo();
		gameCenter.packageName = "com.m4399.gamecenter";
		shadowOf(app.getPackageManager()).installPackage(gameCenter);
		push("box");
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		// The package only suppresses "box": a "news" push is still posted as 110.
		push("news");
		assertNotNull(shadowOf(notifications()).getNotification(110));
	}

	// in-app billing

	void initPrices(String... skus) {
		for (String sku : skus)
			StealthActivity.registerSortedInAppPurchase(sku);
		// Products are registered one by one before billing starts, and received() idles the
		// looper so the price replies are logged before the test reads them.
		StealthActivity.initInAppBilling();
		GameExample.received();
	}

	@Test
	public void pricesInRegistrationOrderThenOwnedItemsRestoredOrConsumed() throws Exception {
		// Both items are owned before billing starts: the character comes back as Restored_char_2
		// and stays owned, while gems_10 is consumed with no message, leaving one owned item.
		store.purchase("char_2_ninja");
		store.purchase("gems_10");
		initPrices("char_2_ninja", "unknown", "gems_10");
		// unknown is not in the store's catalogue, so its price is reported empty but still in its
		// registration slot.
		assertEquals(Arrays.asList("OnProductPrice $1.99", "OnProductPrice ", "OnProductPrice $0.99",
				"OnPurchaseStatusChanged Restored_char_2"), GameExample.received());
		assertEquals(1, store.owned.size());
		assertTrue(store.owned.values().iterator().next().toString().contains("char_2_ninja"));
	}

	@Test
	public void buyReportsTheTransactionAndConsumesOnlyConsumables() throws Exception {
		initPrices("gems_10", "char_2_ninja");
		StealthActivity.requestPayment("gems_10");
		// requestPayment launches the buy PendingIntent with request code 1001, and the started
		// intent carries the sku.
		ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(1001, buy.requestCode);
		assertEquals("gems_10", shadowOf(app).getNextStartedActivity().getStringExtra("sku"));

		// purchase() plays the user completing the buy; its intent is the buy activity's result
		// handed back through onActivityResult.
		Intent result = store.purchase("gems_10");
		activity.onActivityResult(1001, Activity.RESULT_OK, result);
		String data = result.getStringExtra("INAPP_PURCHASE_DATA");
		// Indices 0 and 1 are the two prices from initPrices, so the purchase's messages are 2 and
		// 3. The transaction line is price, currency, sku, purchase data and signature, separated
		// by tabs.
		assertEquals(Arrays.asList("OnPurchaseStatusChanged Purchased_gems_10",
				"TrackAndroidTransaction $0.99\tUSD\tgems_10\t" + data + "\t"
						+ result.getStringExtra("INAPP_DATA_SIGNATURE")),
				GameExample.received().subList(2, 4));
		// gems_10 was consumed right after purchase, so the store owns nothing.
		assertTrue(store.owned.isEmpty());

		// The character is not consumed, so it stays owned. Its two messages take indices 4 and 5,
		// which puts the cancelled result's Fail at 6.
		activity.onActivityResult(1001, Activity.RESULT_OK, store.purchase("char_2_ninja"));
		activity.onActivityResult(1001, Activity.RESULT_CANCELED, new Intent());
		assertEquals(1, store.owned.size());
		assertEquals("OnPurchaseStatusChanged Fail", GameExample.received().get(6));
	}

	@Test
	public void restoreReportsOwnedCharactersThenFinishes() throws Exception {
		// Only the char_ items are reported, in purchase order, even char_5_ghost, which the store
		// does not sell; gems_10 is skipped, and the finished message comes last.
		store.purchase("char_2_ninja");
		store.purchase("gems_10");
		store.purchase("char_5_ghost");
		StealthActivity.restoreTransactions();
		assertEquals(Arrays.asList("OnPurchaseStatusChanged Restored_char_2",
				"OnPurchaseStatusChanged Restored_char_5", "OnRestoreFinished finished"),
				GameExample.received());
	}

	@Test
	public void consumeAllConsumesEveryOwnedItem() throws Exception {
		store.purchase("char_2_ninja");
		store.purchase("gems_10");
		// Unlike starting billing, this consumes characters too, leaving the store owning nothing.
		StealthActivity.consumeAllPurchases();
		GameExample.received();
		assertTrue(store.owned.isEmpty());
	}

	@Test
	public void destroyUnbindsTheStore() {
		// Destroy must unbind the very connection the activity bound with, and nothing else.
		controller.pause().stop().destroy();
		assertEquals(Arrays.asList(activity.mServiceConn),
				shadowOf(app).getUnboundServiceConnections());
	}

	// Google Play Games

	@Test
	public void signInConnectsAndSignOutStopsTheGamesCalls() {
		StealthActivity.signInGooglePlay();
		assertEquals(Arrays.asList("OnSocialAuthenticateCallback connected"), GameExample.received());
		// After sign-out, the achievement calls and the achievements screen do nothing: nothing is
		// unlocked and no activity starts.
		StealthActivity.signOutGooglePlay();
		StealthActivity.unlockAchievement("first_kill");
		StealthActivity.showAchievements();
		assertTrue(Games.Achievements.unlocked.isEmpty());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void unresolvableFailureShowsTheFallbackMessage() {
		// 7 is outside the 1 to 3 that GooglePlayServicesUtil gives a dialog for, and there is no
		// resolution, so the activity shows its own message and reports disconnected.
		GoogleApiClient.failure = new ConnectionResult(7, null);
		StealthActivity.signInGooglePlay();
		assertEquals("There was an issue with sign-in, please try again later.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(Arrays.asList("OnSocialAuthenticateCallback disconnected"), GameExample.received());
	}

	@Test
	public void resolvableFailureStartsItsResolution() {
		// 4 with a resolution: the activity starts the resolution with request code 1002 instead
		// of showing a message.
		GoogleApiClient.failure = new ConnectionResult(4,
				PendingIntent.getActivity(app, 0, new Intent("sign_in"), 0));
		StealthActivity.signInGooglePlay();
		assertEquals(1002, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// A cancelled resolution reports disconnected without trying again.
		activity.onActivityResult(1002, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("OnSocialAuthenticateCallback disconnected"), GameExample.received());

		GoogleApiClient.failure = null;
		// An OK result connects again; the failure is cleared first so that connect succeeds,
		// giving the second message.
		activity.onActivityResult(1002, Activity.RESULT_OK, null);
		assertEquals("OnSocialAuthenticateCallback connected", GameExample.received().get(1));
	}

	@Test
	public void leaderboardScoresBestFirstWithIcons() throws Exception {
		// A real PNG on disk, so the icon at its file URL can be loaded and copied into the
		// external cache as rival.png.
		File icon = new File(app.getCacheDir(), "rival.png");
		FileOutputStream out = new FileOutputStream(icon);
		Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Games.Leaderboards.submitScore(new Player("rival", "Rival", Uri.fromFile(icon).toString()),
				"best", 900);
		// Slow has no icon, so the activity writes slow.no in place of an image.
		Games.Leaderboards.submitScore(new Player("slow", "Slow", null), "best", 100);
		StealthActivity.signInGooglePlay();
		// Only the better of the two, 800, is kept, since each player's best score is stored.
		StealthActivity.submitScore("best", 500);
		StealthActivity.submitScore("best", 800);
		StealthActivity.retrieveLeaderboardScores("best");

		// One line per score, best first: id, name, display score and raw score, separated by
		// tabs. It is index 1 because sign-in's connected message is index 0.
		assertEquals("OnLeaderboardScores rival\tRival\t900\t900\nme\tMe\t800\t800\nslow\tSlow\t100\t100\n",
				GameExample.received().get(1));
		File cache = activity.getExternalCacheDir();
		assertTrue(new File(cache, "rival.png").length() > 0);
		assertTrue(new File(cache, "slow.no").exists());
		assertFalse(new File(cache, "rival.no").exists());

		// null opens all leaderboards with request code 2001; an id opens that one leaderboard
		// through the intent's leaderboardId extra.
		StealthActivity.showLeaderboard(null);
		ShadowActivity.IntentForResult all = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(2001, all.requestCode);
		assertEquals(Leaderboards.ACTION_SHOW, all.intent.getAction());
		StealthActivity.showLeaderboard("best");
		assertEquals("best", shadowOf(activity).getNextStartedActivityForResult().intent
				.getStringExtra("leaderboardId"));
	}

	@Test
	public void achievementsReachTheGamesService() {
		StealthActivity.signInGooglePlay();
		StealthActivity.unlockAchievement("first_kill");
		// Increments add up: 3 + 4 = 7 steps.
		StealthActivity.incrementAchievement("hundred_kills", 3);
		StealthActivity.incrementAchievement("hundred_kills", 4);
		StealthActivity.showAchievements();
		assertEquals(Collections.singleton("first_kill"), Games.Achievements.unlocked);
		assertEquals(Integer.valueOf(7), Games.Achievements.steps.get("hundred_kills"));
		// The achievements screen uses request code 2002.
		assertEquals(2002, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}

	// share and rate

	@Test
	public void shareSendsTheTextAndTheImageWhenItExists() throws Exception {
		// The image exists, so it is attached as a file Uri; a path with no file behind it sends
		// the text alone.
		File image = new File(app.getCacheDir(), "shot.png");
		image.createNewFile();
		StealthActivity.share("I escaped!", image.getPath());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("I escaped!", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(image), send.getParcelableExtra(Intent.EXTRA_STREAM));
		StealthActivity.share("I escaped!", "/no/such/file.png");
		send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("I escaped!", send.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(send.hasExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void rateOpensTheStorePage() {
		// The string is passed through untouched as the data of a VIEW intent.
		StealthActivity.rateThisApp("market://details?id=com.calmetia.stealth");
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(Uri.parse("market://details?id=com.calmetia.stealth"), rate.getData());
	}
}
