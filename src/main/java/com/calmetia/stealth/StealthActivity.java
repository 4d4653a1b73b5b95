/*
 * Bridges a Unity game to Android services: it shows pushed notifications, sells and restores
 * Google Play in-app products through the bound billing service, and signs in to Google Play Games
 * for leaderboards and achievements. onCreate stores the instance in the static stealthActivity
 * field. Every static method called from Unity reaches billing, the Games client and startActivity
 * through that field, so these calls must come after onCreate. Results go back to Unity by
 * UnitySendMessage to the object named "Game". Billing work runs on AsyncTask threads that wait
 * for the service connection to fill billingService, and purchase outcomes arrive later in
 * onActivityResult.
 */
package com.calmetia.stealth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.abc.abc.ListenerManager;
import com.abc.abc.PushDemoReceiver;
import com.abc.abc.WindowView;
import com.abc.abc.util.Util;
import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.igexin.sdk.PushManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the push NotificationListener and as the Games client's connection callback target, and
 * the same object serves every static call through stealthActivity.
 */
public class StealthActivity extends UnityPlayerActivity implements
		PushDemoReceiver.NotificationListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener
{
	
	/**
	 * REQUEST_IN_APP tags the purchase flow so onActivityResult can tell it apart from sign-in
	 * resolution under REQUEST_RESOLVE_ERROR; 0 is the RESPONSE_CODE value the billing Bundles are
	 * compared against for success.
	 */
	private static final int REQUEST_IN_APP = 1001, BILLING_RESPONSE_RESULT_OK = 0;

	/**
	 * Set on the main thread by mServiceConn when the bind completes and set back to null on
	 * disconnect; background tasks poll it until it is non-null.
	 */
	IInAppBillingService billingService;
	ServiceConnection mServiceConn;
	static StealthActivity stealthActivity = null;
	/**
	 * Maps productId to its full SKU details JSON, filled by BackgroundInAppBilling;
	 * onActivityResult reads price and currency from it, so the details query must have finished
	 * before a purchase result arrives.
	 */
	static Map<String, JSONObject> products = new HashMap<String, JSONObject>();
	/**
	 * Order matters: prices go to Unity in this list's order, one OnProductPrice message per
	 * entry.
	 */
	public static ArrayList<String> skuList;

	/**
	 * Request codes for the Games UI screens; onActivityResult takes no action for them.
	 */
	private static final int REQUEST_LEADERBOARD = 2001;
	private static final int REQUEST_ACHIEVEMENTS = 2002;
	private static final int REQUEST_RESOLVE_ERROR = 1002;
	public static WindowView windowView;

	/**
	 * Initialises the push SDK with the application context and builds the WindowView; onCreate
	 * calls this before super.onCreate.
	 */
	public void setView() {
		
		PushManager.getInstance().initialize(
				this.getApplicationContext());
		windowView = new WindowView(this);

	}

	/**
	 * Builds a notification that opens srcurl with ACTION_VIEW when tapped, cancels itself on tap
	 * and plays only the default sound. Every notification uses id 110, so a new one replaces the
	 * previous one. When the package check succeeds, subtype is compared with equals and must not
	 * be null.
	 */
	public void showNotification(String title, String body, String srcurl,
			String subtype) {

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder notification = new Notification.Builder(this);
		Uri myUri = Uri.parse(srcurl);
		Intent myIntent = new Intent(Intent.ACTION_VIEW, myUri);
		PendingIntent pending = PendingIntent
				.getActivity(this, 0, myIntent, 0);
		notification
				.setContentIntent(pending)
				.setSmallIcon(R.drawable.m4399)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true)
				.setContentTitle(title).setContentText(body);

		// getNotification turns the builder into a Notification; its defaults field is then
		// overwritten, so sound is the only default applied.
		Notification n = notification.getNotification();

		n.defaults = Notification.DEFAULT_SOUND;
		// no notification when the game center app is installed and the push targets it
		if (Util.checkApkExist(this, "com.m4399.gamecenter")
				&& subtype.equals("box"))
			;
		else
			nm.notify(110, n);

	}

	/**
	 * Debug log wrapper under the tag StealthActivity, used by the static billing and sign-in
	 * code.
	 */
	public static void localLog(final String message) {
		Log.d("StealthActivity", message);
	}

	/**
	 * Order: push init and listener registration run before super.onCreate, the static instance is
	 * set after it, then billing is bound and the Games client is built but not connected.
	 * Connecting starts only from signInGooglePlay or after a suspension.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		   setView();
           registNotification();
		   super.onCreate(savedInstanceState);

		stealthActivity = this;

		// Both callbacks run on the main thread; the polling loops in initInAppBilling and
		// BackgroundInAppBilling spin until onServiceConnected has run.
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				billingService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				billingService = IInAppBillingService.Stub.asInterface(service);
			}
		};

		// setPackage makes the bind intent explicit, so only the Play Store package's billing
		// service can answer it.
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// BIND_AUTO_CREATE starts the service if needed; onDestroy releases the binding.
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Games.API)
				.addScope(Games.SCOPE_GAMES)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();
	}

	/**
	 * Skips the add when this object is already in the shared list, so each push reaches it once.
	 */
	private void registNotification() {
		if (!ListenerManager.notificationListener.contains(this))
			ListenerManager.notificationListener.add(this);
	}

	/**
	 * Push callback, forwarded straight to showNotification.
	 */
	public void onNotificationReceive(String title, String body, String srcurl,
			String subtype) {
		showNotification(title, body, srcurl, subtype);
	}

	////////////////////////////////////////////////
	//
	// Google Play Games
	//
	////////////////////////////////////////////////

	private GoogleApiClient mGoogleApiClient;
	/**
	 * Set while a resolution activity is showing, so repeated onConnectionFailed calls do not
	 * start a second one. It is cleared when the result returns in onActivityResult, or when
	 * resolution could not be started.
	 */
	private boolean mResolvingConnectionFailure = false;
	/**
	 * True only between a signInGooglePlay call and the first failure or resolution result;
	 * failures without it are ignored, so a reconnect started from onConnectionSuspended never
	 * opens a dialog.
	 */
	private boolean mSignInClicked = false;
	
	/**
	 * Tells Unity sign-in succeeded; the same callback name carries "disconnected" on failure or
	 * cancel.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		UnityPlayer.UnitySendMessage("Game", "OnSocialAuthenticateCallback",
				"connected");
	}

	/**
	 * Reconnects immediately after any suspension, whatever the cause code.
	 */
	@Override
	public void onConnectionSuspended(int arg0) {
		mGoogleApiClient.connect();
	}

	/**
	 * Returns true only when a resolution activity was started; its result comes back to
	 * onActivityResult under requestCode. Otherwise it shows the Play Services error dialog for
	 * the error code or, when there is none, a plain alert with fallbackErrorMessage, and tells
	 * Unity it is disconnected.
	 */
	public static boolean resolveConnectionFailure(Activity activity,
			GoogleApiClient client, ConnectionResult result, int requestCode,
			String fallbackErrorMessage) {
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(activity, requestCode);
				return true;
			} catch (IntentSender.SendIntentException e) {
				// The intent was canceled before it was sent. Return to the
				// default state and attempt to connect to get an updated
				// ConnectionResult.
				client.connect();
				// Returning false lets the caller clear its resolving flag, so the failure
				// reported by this new connect can be handled.
				return false;
			}
		} else {
			// not resolvable...so showing error
			localLog("not resolvable solution");
			int errorCode = result.getErrorCode();
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
					errorCode, activity, requestCode);
			if (errorDialog != null) {
				localLog("showing dialog");
				errorDialog.show();
			} else {
				// no built-in dialog: show the fallback error message
				localLog("showing not builtin dialog");
				AlertDialog alert = new AlertDialog.Builder(activity)
						.setMessage(fallbackErrorMessage)
						.setNeutralButton(android.R.string.ok, null).create();
				alert.show();
			}

			UnityPlayer.UnitySendMessage("Game", "OnSocialAuthenticateCallback",
					"disconnected");

			return false;
		}
	}

	/**
	 * Acts only on a failure that follows signInGooglePlay; mSignInClicked is cleared first, so a
	 * second failure in the same attempt is not resolved again.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// resolveConnectionFailure will return false if the connection
		// failure cannot be resolved at this time

		if (mResolvingConnectionFailure) {
			localLog("OnConnectionFailed resolving connection failure return");
			return;
		}

		if (mSignInClicked) {
			mSignInClicked = false;
			// Set before calling resolveConnectionFailure, so a failure reported while the
			// resolution screen is up returns early at the check above.
			mResolvingConnectionFailure = true;
			if (!resolveConnectionFailure(this, mGoogleApiClient, result,
					REQUEST_RESOLVE_ERROR,
					"There was an issue with sign-in, please try again later.")) {
				mResolvingConnectionFailure = false;
			}
		}
	}

	/**
	 * Opens the Play purchase screen for item_id using billing API version 3 and an empty
	 * developer payload. The outcome arrives in onActivityResult under REQUEST_IN_APP. Exceptions
	 * are only printed, so Unity gets no message when this call throws.
	 */
	public static void requestPayment(String item_id) {

		try {

			Bundle buyIntentBundle = stealthActivity.billingService
					.getBuyIntent(3, stealthActivity.getPackageName(), item_id,
							"inapp",
							"");
			PendingIntent pendingIntent = buyIntentBundle
					.getParcelable("BUY_INTENT");
			stealthActivity.startIntentSenderForResult(
					pendingIntent.getIntentSender(), REQUEST_IN_APP,
					new Intent(), 0, 0, 0);

		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shares message as plain text through a chooser. The image is attached as a file Uri only
	 * when imagePath exists, so a missing file still shares the text. The MIME type stays
	 * text/plain even with an attachment.
	 */
	public static void share(String message, String imagePath) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, message);

		File f = new File(imagePath);
		if (f.exists())
			sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));

		stealthActivity.startActivity(Intent.createChooser(sharingIntent,
				"Share using"));
	}

	/**
	 * Parses packagename as a whole Uri and opens it with ACTION_VIEW, so the value needs a scheme
	 * that some installed app can handle.
	 */
	public static void rateThisApp(String packagename) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(packagename));
		stealthActivity.startActivity(intent);
	}

	/**
	 * Static entry point for Unity that runs the restore on the stored instance.
	 */
	public static void restoreTransactions() {
		stealthActivity.doRestoreRequest();

	}

	/**
	 * Lists every owned in-app item and passes all of them, including char_ items, to
	 * DebugCleanPurchasesTask for consumption, whereas ConsumePurchasesTask keeps char_ items.
	 */
	public static void consumeAllPurchases() {

		new AsyncTask<Void, Void, Bundle>() {
			@Override
			protected Bundle doInBackground(Void... arg0) {

				try {
					Bundle ownedItems = stealthActivity.billingService
							.getPurchases(3, stealthActivity.getPackageName(),
									"inapp", null);
					int response = ownedItems.getInt("RESPONSE_CODE");
					localLog("consumeAllPurchases::doInBackground() - response: "
							+ response);
					if (response == BILLING_RESPONSE_RESULT_OK) {
						ArrayList<String> purchaseDataList = ownedItems
								.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

						String[] purchaseDataStrings = purchaseDataList
								.toArray(new String[purchaseDataList.size()]);
						localLog("consumeAllPurchases::doInBackground() purchaseDataList len: "
								+ purchaseDataList.size());
						// Consumption runs in a separate task, so this one returns before the
						// consume calls finish.
						new DebugCleanPurchasesTask()
								.execute(purchaseDataStrings);
					} else {
						localLog("consumeAllPurchases::doInBackground() - Error billing response");
					}
				} catch (RemoteException re) {
					localLog("consumeAllPurchases::RestoreRequest::doInBackground() - RemoteException : "
							+ re);
				}

				// onPostExecute ignores the result because all the work happens in doInBackground.
				return null;
			}

			@Override
			protected void onPostExecute(Bundle result) {
				localLog("onPostExecute");
			}

		}.execute();

	}

	/**
	 * Appends one SKU and keeps duplicates; with a duplicate, indexOf in BackgroundInAppBilling
	 * gives the price to the first copy only, and the later copy receives an empty string.
	 */
	public static void registerSortedInAppPurchase(String sku) {
		if (skuList == null)
			skuList = new ArrayList<String>();

		skuList.add(sku);
		// shoud finish adding
		// then you should call initInAppBilling
	}

	/**
	 * Starts two tasks at once. BackgroundInAppBilling fetches prices for skuList. The anonymous
	 * task lists owned items, consumes the consumable ones and reports each owned char_ item to
	 * Unity as restored.
	 */
	public static void initInAppBilling() {
		// request price information
		BackgroundInAppBilling task = new BackgroundInAppBilling();
		task.execute();

		// and simultaneously - request if we have bought any items, then
		// consume
		new AsyncTask<Void, Void, Bundle>() {
			@Override
			protected Bundle doInBackground(Void... arg0) {

				// Polls every 10 ms until the service connection fills billingService, with no
				// time limit.
				while (stealthActivity.billingService == null) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				try {
					return stealthActivity.billingService.getPurchases(3,
							stealthActivity.getPackageName(), "inapp", null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Bundle result) {
				// Runs on the main thread, so the UnitySendMessage calls below come from the UI
				// thread.
				int response = result.getInt("RESPONSE_CODE");

				if (response == BILLING_RESPONSE_RESULT_OK) {
					ArrayList<String> ownedSkus = result
							.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					ArrayList<String> purchaseDataList = result
							.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatureList = result
							.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

					String[] purchaseDataStrings = purchaseDataList
							.toArray(new String[purchaseDataList.size()]);
					// Consumption runs in its own task; the loop below reads only the local
					// purchase strings, so it does not wait for it.
					new ConsumePurchasesTask().execute(purchaseDataStrings);
					
					// One try surrounds the whole loop, so a malformed entry ends reporting for
					// every entry after it.
					try {
						for (int i = 0; i < purchaseDataStrings.length; ++i) {
							JSONObject o = new JSONObject(purchaseDataStrings[i]);
							String sku = o.getString("productId");
							if (sku.contains("char_") )
							{		
								// Keeps only the single character after char_: for productId
								// "pack_char_7b", indexOf gives 5, plus 5 is 10, charAt(10) is
								// '7', and Unity receives "Restored_char_7".
								int index = sku.indexOf("char_");
								index += 5;
								String new_sku = "char_"+sku.charAt(index);
								
								localLog("initInAppBilling::onPostExecute() - calling OnPurchaseStatusChanged with Restored_" + new_sku);
								UnityPlayer.UnitySendMessage("Game", "OnPurchaseStatusChanged", "Restored_" + new_sku);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}

			}

		}.execute();

	}

	/**
	 * Reads owned items from Play and sends Restored_char_X for each owned char_ SKU. It then
	 * always sends OnRestoreFinished, even after an error response or a RemoteException, so Unity
	 * can leave its restore state. UnitySendMessage is called from the worker thread here.
	 */
	public void doRestoreRequest() {

		localLog("doRestoreRequest()");

		new AsyncTask<Void, Void, Bundle>() {
			@Override
			protected Bundle doInBackground(Void... arg0) {

				localLog("doInBackground() - params : " + arg0);

				try {
					Bundle ownedItems = stealthActivity.billingService.getPurchases(3,
							stealthActivity.getPackageName(), "inapp", null);

					int response = ownedItems.getInt("RESPONSE_CODE");
					localLog("doInBackground() - response: " + response);

					if (response == BILLING_RESPONSE_RESULT_OK) {
						ArrayList<String> ownedSkus = ownedItems
								.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						ArrayList<String> purchaseDataList = ownedItems
								.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatureList = ownedItems
								.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						String continuationToken = ownedItems
								.getString("INAPP_CONTINUATION_TOKEN");

						localLog("RestoreRequest::doInBackground() purchaseDataList len: "
								+ purchaseDataList.size());
						localLog("RestoreRequest::doInBackground() ownedSkus len: "
								+ ownedSkus.size());

						// Reads the item and signature lists at the same index as
						// purchaseDataList, so the three lists are treated as parallel.
						for (int i = 0; i < purchaseDataList.size(); ++i) {
							String signature = signatureList.get(i);
							String sku = ownedSkus.get(i);

							
							localLog("RestoreRequest::doInBackground() sku: "
									+ sku + " sign: " + signature);
							
							if (sku.contains("char_") )
							{		
								// Same single-character extraction as in initInAppBilling:
								// "char_12" yields "char_1".
								int index = sku.indexOf("char_");
								index += 5;
								String new_sku = "char_"+sku.charAt(index);
								
								localLog("RestoreRequest::doInBackground() - calling OnPurchaseStatusChanged with Restored_" + new_sku);
								UnityPlayer.UnitySendMessage("Game",
										"OnPurchaseStatusChanged",
										"Restored_" + new_sku);
							}
						}
					} else {
						localLog("doInBackground() - Error billing response");
					}
				} catch (RemoteException re) {
					localLog("RestoreRequest::doInBackground() - RemoteException : "
							+ re);
				}

				// Outside the try, so it runs on every path that does not throw some other
				// exception.
				UnityPlayer.UnitySendMessage("Game", "OnRestoreFinished",
						"finished");

				return null;
			}

			@Override
			protected void onPostExecute(Bundle result) {
				localLog("onPostExecute");
			}

		}.execute();

	}

	/**
	 * Unbinds only while billingService is non-null, so the unbind is skipped after
	 * onServiceDisconnected has cleared it.
	 */
	public void onDestroy() {
		super.onDestroy();
		if (billingService != null)
			unbindService(mServiceConn);
	}

	/**
	 * Handles the purchase flow and sign-in resolution; results from the leaderboard and
	 * achievement screens fall through without any action.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_IN_APP) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			// Only RESULT_OK is parsed; every other code, including a user cancel, goes to the
			// single Fail message below.
			if (resultCode == Activity.RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");

					UnityPlayer.UnitySendMessage("Game",
							"OnPurchaseStatusChanged", "Purchased_" + sku);

					// products must already hold this sku from BackgroundInAppBilling, because
					// price and price_currency_code come from its JSON.
					JSONObject det_details = products.get(sku);
					// For price "$0.99", currency "USD" and sku "gems", the message becomes
					// "$0.99\tUSD\tgems\t" followed by the purchase JSON, a tab and the signature.
					String transaction_data = det_details.getString("price");
					transaction_data += "\t";
					transaction_data += det_details.getString("price_currency_code");
					transaction_data += "\t" + sku;
					transaction_data += "\t" + purchaseData;
					transaction_data += "\t"
							+ data.getStringExtra("INAPP_DATA_SIGNATURE");

					/*
					 * java -> unity
					 * Call 'TrackAndroidTransaction' method of game object
					 * named 'Game'
					 * data separated with '\t' (tab), in this order:
					 * price, price currency code, item id, purchase data,
					 * signature
					 */
					UnityPlayer.UnitySendMessage("Game",
							"TrackAndroidTransaction", transaction_data);

					// should consume purchased item
					if (!sku.contains("char_")) {
						// char_ products stay owned, so later restores can report them; every
						// other product is consumed here so it can be bought again.
						localLog("onActivityResult() - consumable product : Consume purchased data");
						new ConsumePurchasesTask().execute(purchaseData);
					}
					else
					{
						localLog("onActivityResult() - non consumable product : skipping");
					}
					

				} catch (JSONException e) {
					localLog("Failed to parse purchase data.");
					e.printStackTrace();
				}
				
			} else {
				
				localLog("result code != from RESULT_OK " + resultCode);
				localLog("purchase data: " + data.getDataString());
				UnityPlayer.UnitySendMessage("Game",
						"OnPurchaseStatusChanged", "Fail"); 
				
			}	
		}
		
		// Both flags are cleared before the outcome is checked, so a new sign-in attempt can start
		// whether the user finished or cancelled.
		if (requestCode == REQUEST_RESOLVE_ERROR) {
			mSignInClicked = false;
			mResolvingConnectionFailure = false;

			if (resultCode == RESULT_OK) {
				// After a successful resolution, connecting again lets onConnected report success
				// to Unity.
				mGoogleApiClient.connect();
			} else {
				localLog("User cancel sign in");
				UnityPlayer.UnitySendMessage("Game",
						"OnSocialAuthenticateCallback", "disconnected");
			}
		}
		
	}

	// sign in-out
	public static void signInGooglePlay() {
		// Marks the attempt as started by the user before connect, so onConnectionFailed will try
		// to resolve a failure.
		stealthActivity.mSignInClicked = true;
		stealthActivity.mGoogleApiClient.connect();
	}

	/**
	 * Clears the flag, then issues signOut while the client is still connected, and only after
	 * that disconnects.
	 */
	public static void signOutGooglePlay() {
		stealthActivity.mSignInClicked = false;

		Games.signOut(stealthActivity.mGoogleApiClient);
		stealthActivity.mGoogleApiClient.disconnect();
	}

	// show GC features
	public static void showLeaderboard(String identifier) {
		// Does nothing when not connected; a null identifier opens the list of all leaderboards,
		// otherwise the named leaderboard opens.
		if (stealthActivity.mGoogleApiClient.isConnected()) {

			if (identifier == null)
				stealthActivity
						.startActivityForResult(Games.Leaderboards
								.getAllLeaderboardsIntent(stealthActivity.mGoogleApiClient),
								REQUEST_LEADERBOARD);
			else
				stealthActivity.startActivityForResult(
						Games.Leaderboards.getLeaderboardIntent(
								stealthActivity.mGoogleApiClient, identifier),
						REQUEST_LEADERBOARD);
		}
	}

	/**
	 * Opens the achievements screen only when connected.
	 */
	public static void showAchievements() {
		if (stealthActivity.mGoogleApiClient.isConnected()) {
			stealthActivity.startActivityForResult(
					Games.Achievements
							.getAchievementsIntent(stealthActivity.mGoogleApiClient),
					REQUEST_ACHIEVEMENTS);
		}
	}

	// achievements
	public static void unlockAchievement(String identifier) {
		// Fire-and-forget unlock that is silently skipped when not connected.
		if (stealthActivity.mGoogleApiClient.isConnected()) {
			Games.Achievements.unlock(stealthActivity.mGoogleApiClient,
					identifier);
		}
	}

	/**
	 * Adds value steps to an incremental achievement, only when connected.
	 */
	public static void incrementAchievement(String identifier, int value) {
		if (stealthActivity.mGoogleApiClient.isConnected()) {
			Games.Achievements.increment(stealthActivity.mGoogleApiClient,
					identifier, value);
		}
	}

	// leaderboards
	public static void submitScore(String identifier, long score) {
		// Submits without waiting for a result and is skipped when not connected.
		if (stealthActivity.mGoogleApiClient.isConnected()) {
			Games.Leaderboards.submitScore(stealthActivity.mGoogleApiClient,
					identifier, score);
		}
	}

	/**
	 * Loads top scores and sends them to Unity as tab-separated lines. It then caches avatars in
	 * the external cache folder as playerId.png, or writes an empty playerId.no file for a player
	 * without an icon.
	 */
	public static void retrieveLeaderboardScores(final String identifier) {
		if (stealthActivity.mGoogleApiClient.isConnected()) {
			// The path is read on the calling thread and captured, so the result callback and the
			// download task write to the same folder.
			final String cacheFolder = stealthActivity.getExternalCacheDir().getAbsolutePath();

			// time span 2, collection 1, top 30 scores
			PendingResult<Leaderboards.LoadScoresResult> scoreResult = Games.Leaderboards
					.loadTopScores(stealthActivity.mGoogleApiClient,
							identifier, 2,
							1, 30);

			scoreResult
					.setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {
						@Override
						public void onResult(
								Leaderboards.LoadScoresResult scoreResult) {

							final LeaderboardScoreBuffer scoreBuffer = scoreResult
									.getScores();

							// iconUris is sized to the buffer and left null where a player has no
							// icon; the download task skips those slots.
							int size = scoreBuffer.getCount();
							String scores = new String();
							@SuppressWarnings("unchecked")
							Pair<String, String>[] iconUris = new Pair[size];

							for (int i = 0; i < size; i++) {
								LeaderboardScore score = scoreBuffer.get(i);

								// Each score adds one line such as "p123\tPlayer1\t1,200\t1200\n",
								// so Unity splits on newline and then on tab.
								scores += score.getScoreHolder().getPlayerId()
										+ "\t"
										+ score.getScoreHolderDisplayName()
										+ "\t"
										+ score.getDisplayScore()
										+ "\t"
										+ score.getRawScore() + "\n";

								// ask for icon image 
								localLog("icon uri for "
										+ score.getScoreHolderDisplayName());

								if (score.getScoreHolder().hasIconImage()) {
									localLog(score.getScoreHolder()
											.getIconImageUrl());

									iconUris[i] = new Pair<String, String>(
											score.getScoreHolder()
													.getIconImageUrl(), score
													.getScoreHolder()
													.getPlayerId());
								} else {
									localLog("no icon");
									// mark the player as having no icon
									
									File noFile = new File(cacheFolder
											+ "/"
											+ score.getScoreHolder()
													.getPlayerId() + ".no");
									
									try {
										noFile.createNewFile();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}

							}
							// Released after the loop; no score object from the buffer is used
							// after this.
							scoreBuffer.release();

							// Scores reach Unity before any icon is downloaded, so the image files
							// may appear later.
							UnityPlayer.UnitySendMessage("Game", "OnLeaderboardScores",
									scores);

							// On a worker thread, each icon URL is decoded, scaled to 128x128
							// without filtering, and written as a quality-100 PNG named after the
							// player id; an IOException skips only that player.
							new AsyncTask<Pair<String, String>, Void, Void>() {

								@Override
								protected Void doInBackground(
										Pair<String, String>... iconUris) {
									int len = iconUris.length;
									for (int i = 0; i < len; i++) {
										if (iconUris[i] != null) {
											InputStream in;
											try {
												in = new URL(iconUris[i].first)
														.openStream();

												Bitmap img;
												try {
													img = BitmapFactory
															.decodeStream(in);
												} finally {
													// The stream is closed even when decoding throws.
													in.close();
												}
												img = Bitmap.createScaledBitmap(
														img, 128, 128, false);

												File imageFile = new File(
														cacheFolder + "/"
																+ iconUris[i].second + ".png");
												FileOutputStream out = new FileOutputStream(
														imageFile);
												try {
													img.compress(
															Bitmap.CompressFormat.PNG,
															100, out);
												} finally {
													// The file stream is closed even when compress
													// throws.
													out.close();
												}
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									}
									return null;
								}

							}.execute(iconUris);

						}
					});

		}

	}

	////////////////////////////////////////////////////////////
	// 
	// In-app billing tasks
	//
	////////////////////////////////////////////////////////////	

	static private class BackgroundInAppBilling extends
			AsyncTask<Void, Void, Bundle> {
		/**
		 * Waits for the billing binding, then asks for details of every SKU in skuList with API
		 * version 3; returns null when the remote call throws.
		 */
		@Override
		protected Bundle doInBackground(Void... arg0) {

			while (stealthActivity.billingService == null) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			Bundle skuDetails = null;
			try {
				skuDetails = stealthActivity.billingService.getSkuDetails(
						3, // we're using API_VERSION 3
						stealthActivity.getPackageName(), "inapp", querySkus);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return skuDetails;
		}

		@Override
		protected void onPostExecute(Bundle b) {
			try {
				int r = b.getInt("RESPONSE_CODE");
				if (r == BILLING_RESPONSE_RESULT_OK) {
					ArrayList<String> dataList = b
							.getStringArrayList("DETAILS_LIST");
					JSONObject object;
					// One slot per SKU, preset to an empty string, so a product missing from the
					// reply still yields an empty OnProductPrice message and Unity keeps its
					// positions.
					String[] answer = new String[skuList.size()];
					for (int i = 0; i < skuList.size(); ++i)
						answer[i] = "";
					
					for (String d : dataList) {
						object = new JSONObject(d);
						// sku - price
						String currSku = object.getString("productId");
						String currPrice = object.getString("price");
						// Every returned product is cached, even one not in skuList; only products
						// found in skuList fill a price slot.
						products.put(currSku, object);
						int index = skuList.indexOf(currSku);
						if (index > -1)
							answer[index] = currPrice;
					}
					
					// Example: skuList [a, b] with a reply only for b at "$1.99" sends "" and then
					// "$1.99".
					for (String a : answer)
						UnityPlayer.UnitySendMessage("Game", "OnProductPrice", a);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Consumes each purchase JSON whose productId lacks char_, using its purchaseToken, while
	 * char_ items stay owned; a parse or remote error skips only that entry.
	 */
	private static class ConsumePurchasesTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... data) {
			for (int i = 0; i < data.length; i++) {
				String d = data[i];
				JSONObject jsonData;
				try {
					jsonData = new JSONObject(d);
						String rid = jsonData.getString("productId");
						if (!rid.contains("char_") )
						{
							localLog("ConsumePurchaseTask() - Consuming Already owned item "
								+ rid);
							// The response code is only logged; nothing is reported to Unity.
							int response = stealthActivity.billingService.consumePurchase(3,
								stealthActivity.getPackageName(),
								jsonData.getString("purchaseToken"));
							localLog("ConsumePurchaseTask() - response from consuming is "
								+ response);
						}
						else
						{
							localLog("ConsumePurchaseTask() - Skipping consuming item : " + rid);
						}
				} catch (RemoteException re) {
					re.printStackTrace();
				} catch (JSONException je) {
					je.printStackTrace();
				}
			}
			return null;
		}

	};

	/**
	 * Consumes every given purchase whatever its productId; a failure on one entry is printed and
	 * the loop goes on.
	 */
	private static class DebugCleanPurchasesTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... data) {
			for (int i = 0; i < data.length; i++) {
				String d = data[i];
				JSONObject jsonData;
				int response;
				try {
					jsonData = new JSONObject(d);
					
					response = stealthActivity.billingService
						.consumePurchase(3,
								stealthActivity.getPackageName(),
								jsonData.getString("purchaseToken"));
					localLog("DebugCleanPurchasesTask() - response from consuming is "
						+ response);		
				} catch (RemoteException re) {
					re.printStackTrace();
				} catch (JSONException je) {
					je.printStackTrace();
				}
			}
			return null;
		}

	};
}
