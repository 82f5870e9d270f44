/*
 * Hosts the game as its main activity. It installs a staged patch, holds the system splash until
 * the engine reports ready, starts attribution, push-token and startup work, and passes platform
 * results back to the game through AppUtils events and numbered callbacks. Static entry points
 * reach the live activity through instance, which initSdks sets on the first creation; a later
 * creation while it is set restarts the app instead. Location and notification answers go to a
 * callback id stored before each request. EventBus download events arrive only between onResume
 * and onPause.
 */
package game;

import permission.PermissionHelper;
import permission.PermissionResultListener;
import permission.PermissionCallback;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import cclua.AppContext;

import app.analytics.EventStore;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;

import com.google.firebase.installations.FirebaseInstallations;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import game.base.MyApplication;

import in.brarolia.debug.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import login.LoginState;
import startup.StartupTask;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;

public class Rummy extends AppContext {

	/**
	 * onPause releases it when set and clears it.
	 */
	public PowerManager.WakeLock wakeLock = null;
	/**
	 * Callback id for the current notification-permission request. checkNotificationPermission
	 * sets it before asking, and every permission listener reads it when the answer comes, so a
	 * second request before the first answers takes over the first result.
	 */
	public int permissionRequestId;
	/**
	 * Set by initSdks on the first creation and never cleared in this class; several static
	 * helpers check it for null first.
	 */
	public static Rummy instance;
	/**
	 * Firebase installation ID; empty until the asynchronous lookup started in onCreate succeeds.
	 */
	public static String installationId = "";

	/**
	 * Shared by every location request. A retry reuses it, and a new request made during retries
	 * replaces it, so the retry's answer goes to the newer id.
	 */
	private static int locationCallbackId = -1;
	/**
	 * Null fixes still allowed before reporting failure; reset to 3 only after the final failure.
	 */
	private static int locationRetries = 3;
	private ImageView splashView = null;
	/**
	 * Push-launch extras collected in initSdks and returned as JSON by getExtraParams.
	 */
	private HashMap<String, String> extraParams = new HashMap<>();
	/**
	 * Becomes true in markNativeReady; until then the keep-on-screen condition set in onCreate
	 * holds the system splash.
	 */
	private boolean ready = false;
	/**
	 * Ensures NATIVE_ALREADY is dispatched once, by markNativeReady or by the delayed splash-exit
	 * handler, whichever runs first.
	 */
	private boolean nativeNotified = false;
	/**
	 * Asks LocationHelper for a fix and replies through AppUtils.invokeLuaCallback with "lat,lng",
	 * "failed", "never" or "denied". A null fix is retried after 1.5 s while locationRetries is
	 * positive: starting at 3 the counter goes 3, 2, 1, 0 over three retries, so the fourth null
	 * fix in a row reports "failed".
	 */
	public static void requestLocation(final int callbackId) {
		Rummy.locationCallbackId = callbackId;
		LocationHelper.getLocation(instance, new LocationHelper.LocationCallback() {
			@Override
			public void onLocationReady(Location location) {
				if (location == null) {
					if (locationRetries > 0) {
						locationRetries--;
						final Timer timer = new Timer();
						TimerTask task = new TimerTask() {
							@Override
							public void run() {
								// Cancels the one-shot timer so its thread ends before the retry
								// starts.
								timer.cancel();
								requestLocation(locationCallbackId);
							}
						};
						timer.schedule(task, 1500);

					} else {
						// 调用callback函数
						locationRetries = 3;
						AppUtils.invokeLuaCallback(locationCallbackId, "failed");
						EventStore.trackEvent("GPS_failed", "GPS_failed", 2101005, "location is null", null, null);
					}
				} else {
					// Latitude and longitude joined by a comma with no space.
					AppUtils.invokeLuaCallback(locationCallbackId, location.getLatitude() + "," + location.getLongitude());
				}
			}

			@Override
			public void onPermissionResult(boolean isNever) {
				EventStore.trackEvent("GPS_failed", "GPS_failed", 2101005, "permission denied", null, null);
				String result = (isNever ? "never" : "denied");
				AppUtils.invokeLuaCallback(locationCallbackId, result);

			}
		});
	}



	/**
	 * Runs on the UI thread. It hides the overlay added by showSplash and, when it shows a bitmap
	 * drawable, recycles the bitmap, removes the view from mFrameLayout and clears splashView.
	 */
	private void removeSplash() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (splashView != null) {
					splashView.setVisibility(View.GONE);
					Drawable drawable = splashView.getDrawable();
					if (drawable instanceof BitmapDrawable) {
						Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
						if (bitmap != null && !bitmap.isRecycled()) {
							bitmap.recycle(); // 回收Bitmap
						}
						// 移除 ImageView 并释放资源
						if (splashView != null) {
							mFrameLayout.removeView(splashView);
							splashView = null;
						}
					}
				}
			}
		});

	}

	/**
	 * False before initSdks has run; otherwise the flag set by markNativeReady.
	 */
	public static boolean isReady() {
		if (instance == null) {
			return false;
		}
		return instance.ready;
	}

	public static void hideSplash() {
		if (instance != null) {
			instance.removeSplash();
		}
	}

	/**
	 * Setting ready also lets the system splash exit, because the keep condition in onCreate
	 * returns !ready.
	 */
	public static void markNativeReady() {
		if (instance != null) {
			instance.ready = true;
			if (!instance.nativeNotified) {
				AppUtils.dispatchLuaEvent("NATIVE_ALREADY", null);
				instance.nativeNotified = true;
			}
		}
	}

	/**
	 * Registers the SDK with the key from resources. Conversion data is kept in
	 * MyApplication.properties and tracked, and an exception thrown by init is tracked with its
	 * message instead of propagating.
	 */
	private void initAppsFlyer() {
		EventStore.trackEvent("AF_SDK_INIT", "AF_SDK_INIT", 10, "", null, null);
		try {
			AppsFlyerLib.getInstance().init(getString(R.string.af_key), new AppsFlyerConversionListener() {

				public void onConversionDataSuccess(Map<String, Object> conversionData) {
					String hasAfStatus = "";
					MyApplication.properties = conversionData;
					try {
						// Tracked as "true" or "false"; if the lookup throws, the event carries
						// the empty string.
						hasAfStatus = String.valueOf(conversionData.containsKey("af_status"));
					} catch (Exception unused) {
					}
					EventStore.trackEvent("AF_CONVERSION", "AF_CONVERSION", -99999001, hasAfStatus, null, null);
				}

				public void onAppOpenAttribution(Map<String, String> attributionData) {
				}

				public void onAttributionFailure(String errorMessage) {
				}

				public void onConversionDataFail(String errorMessage) {
					EventStore.trackEvent("AF_CONVERSION_FAILED", "AF_CONVERSION_FAILED", -99999002, errorMessage, null, null);
				}
			}, this);
		} catch (Exception e) {
			EventStore.trackEvent("AF_SDK_INIT_FAILED", "AF_SDK_INIT_FAILED", -99999003, e.getMessage(), null, null);
		}
	}

	/**
	 * Reports "0" on grant and "2" on any denial to permissionRequestId, using the callback form
	 * of PermissionHelper; unlike requestPostNotifications it does not tell a permanent denial
	 * apart.
	 */
	private void requestNotificationPermission() {
		EventStore.trackEvent("Notifi_permission_system", "Notifi_permission_system", 2101018, "", null, null);
		List<String> permList = new ArrayList<>();
		permList.add("android.permission.POST_NOTIFICATIONS");

		// Define the listener
		PermissionCallback callback = new PermissionCallback() {
			@Override
			public void onDenied() {
				AppUtils.invokeLuaCallback(instance.permissionRequestId, "2");
			}

			@Override
			public void onGranted() {
				AppUtils.invokeLuaCallback(instance.permissionRequestId, "0");
			}
		};

		// Call the request
		PermissionHelper.requestPermissions(this, permList, callback);
	}

	/**
	 * Starts a fresh instance of this activity and finishes the current one.
	 */
	private void restartActivity() {
		startActivity(new Intent(this, Rummy.class));
		finish();
	}

	/**
	 * Starts MySMSBroadcastReceiver, then the Play services SMS retriever on the live activity, so
	 * instance must be set. The task's outcome is only logged.
	 */
	public static void startSmsRetriever() {
		MySMSBroadcastReceiver.start();
		Task<Void> task = SmsRetriever.getClient(Rummy.instance).startSmsRetriever();
		task.addOnSuccessListener(new OnSuccessListener<Void>() {
			public void onSuccess(Void unused) {
				Log.v("addOnSuccessListener", "onSuccess");
			}
		});
		task.addOnFailureListener(new OnFailureListener() {
			public void onFailure(Exception exc) {
				Log.v("addOnSuccessListener", "onFailure");
			}
		});
	}

	/**
	 * Covers the content area with the splash drawable, stretched by FIT_XY, on the UI thread; the
	 * view is kept in splashView so removeSplash can take it down.
	 */
	private void showSplash() {
		runOnUiThread(new Runnable() {
			public void run() {
				ImageView imageView = new ImageView(MyApplication.getAppContext());
				splashView = imageView;
				imageView.setImageResource(R.drawable.splash);
				splashView.setScaleType(ImageView.ScaleType.FIT_XY);
				addContentView(splashView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
				splashView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Sends NETWORK_STATUS with the engine's network type (0 none, 1 Wi-Fi, 2 mobile, 3 other)
	 * whenever the default network changes.
	 */
	public void listenNetworkStatus() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both a gain and a loss re-read the current type through getNetworkType rather than using
		// the Network passed in.
		cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				AppUtils.dispatchLuaEvent("NETWORK_STATUS", String.valueOf(getNetworkType(instance)));
			}

			@Override
			public void onLost(Network network) {
				AppUtils.dispatchLuaEvent("NETWORK_STATUS", String.valueOf(getNetworkType(instance)));
			}
		});
	}

	/**
	 * Static entry for showSplash; does nothing before instance is set.
	 */
	public static void showSplashNow() {
		if (instance != null) {
			instance.showSplash();
		}
	}
	/**
	 * Puts every entry into one JSON object. With Android's org.json a null key throws and is
	 * logged and skipped, and a null value removes the key instead of storing JSON null.
	 */
	private static String mapToJson(HashMap<String, String> map) {
		JSONObject jsonObject = new JSONObject();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			try {
				// 使用 put() 方法将键值对添加到 JSONObject 中
				jsonObject.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonObject.toString();
	}



	/**
	 * Stores the callback id before posting to the UI thread, so whichever helper runs reports to
	 * it. From API 33 pluginId picks the flow: above 1 uses requestNotificationPermission, 1 or
	 * less requestPostNotifications. Below API 33 there is no runtime notification permission, so
	 * enabled notifications answer "0" at once and disabled ones go to
	 * requestNotificationPermission. instance must be set.
	 */
	public static void checkNotificationPermission(final int pluginId, final int id) {
		instance.permissionRequestId = id;
		instance.runOnUiThread(new Runnable() {

			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					if (pluginId > 1) {
						instance.requestNotificationPermission();
					} else {
						instance.requestPostNotifications();
					}
				} else if (NotificationManagerCompat.from(instance.getApplicationContext()).areNotificationsEnabled()) {
					AppUtils.invokeLuaCallback(instance.permissionRequestId, "0");
				} else {
					instance.requestNotificationPermission();
				}
			}
		});
	}



	/**
	 * Switches only when a language is saved and differs from the current locale; an empty country
	 * gives a language-only locale.
	 */
	private void applyLocale() {
		String language = PreferenceUtils.getSharedString(MyApplication.instance, "locale_language", "", null);
		String country = PreferenceUtils.getSharedString(MyApplication.instance, "locale_country", "", null);

		if (!TextUtils.isEmpty(language)&& !LocaleUtils.isCurrentLocale(language, country)) {
			Locale newLocale = new Locale(language, country);
			LocaleUtils.setAppLocale(newLocale);
		}
	}

	/**
	 * 0 means notifications are allowed. From API 33 the value is checkSelfPermission's result, so
	 * a refusal is -1 (PERMISSION_DENIED); before that, 1 means notifications are turned off.
	 */
	public static int getNotificationPermissionState() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return ContextCompat.checkSelfPermission(instance.getApplicationContext(), "android.permission.POST_NOTIFICATIONS");
		}
		if (NotificationManagerCompat.from(instance.getApplicationContext()).areNotificationsEnabled()) {
			return 0;
		}
		return 1;
	}

	/**
	 * Same request in the builder form of PermissionHelper: "0" only when every listed permission
	 * is granted, "1" for a denial that is not permanent and "2" when any is permanently denied. A
	 * partial grant sends nothing from onGranted.
	 */
	private void requestPostNotifications() {
		EventStore.trackEvent("Notifi_permission_system", "Notifi_permission_system", 2101018, "", null, null);

		// 1. Create the list of permissions
		List<String> permList = new ArrayList<>();
		permList.add("android.permission.POST_NOTIFICATIONS");

		// 2. Define the Listener using an Anonymous Class
		PermissionResultListener listener = new PermissionResultListener() {
			@Override
			public void onGranted(List<String> permissions, boolean allGranted) {
				if (allGranted) {
					AppUtils.invokeLuaCallback(instance.permissionRequestId, "0");
				}
			}

			@Override
			public void onDenied(List<String> permissions, boolean anyPermanentlyDenied) {
				AppUtils.invokeLuaCallback(instance.permissionRequestId, anyPermanentlyDenied ? "2" : "1");
			}
		};

		// 3. Initiate the request (passing only the list and the listener)
		PermissionHelper.with(this)
				.permissions(permList)
				.request(listener);
	}

	/**
	 * Dispatches each event stored in the "toLua" preferences file and removes it afterwards, so
	 * each stored event is sent once. Every stored value must be a String; the cast fails on any
	 * other type.
	 */
	private void sendPendingLuaMessages() {
		SharedPreferences preferences = PreferenceUtils.getSharedPreferences(MyApplication.getAppContext(), "toLua");
		if (preferences != null) {
			Map<String, ?> all = preferences.getAll();
			if (all.size() > 0) {
				for (String key : all.keySet()) {
					AppUtils.dispatchLuaEvent(key, (String) all.get(key));
					PreferenceUtils.removeSharedPreference(MyApplication.getAppContext(), key, "toLua");
				}
			}
		}
	}

	/**
	 * Sets instance first because later callbacks and static helpers reach the activity through
	 * it. It then initializes attribution, calls AppUtils.fetchGaIdAsync and launches two
	 * background threads: one starts the attribution SDK, the other hands the push token to it.
	 * Last it collects launch extras and starts StartupTask.
	 */
	private void initSdks() {
		instance = this;
		initAppsFlyer();
		EventStore.trackEvent("get_gaId", "get_gaId", 11, "", null, null);
		AppUtils.fetchGaIdAsync();
		new Thread(new Runnable() {
			public void run() {
				try {
					EventStore.trackEvent("AF_SDK_START", "AF_SDK_START", -99999005, "", null, null);
					AppsFlyerLib.getInstance().start(instance, getString(R.string.af_key), new AppsFlyerRequestListener() {
						public void onSuccess() {
							EventStore.trackEvent("AF_SDK_REQ", "AF_SDK_REQ", -99999006, "", null, null);
						}

						public void onError(int code, String error) {
							EventStore.trackEvent("AF_SDK_REQ_FAILED", "AF_SDK_REQ_FAILED", -99999007, "", null, null);
						}
					});
				} catch (Exception unused) {
					EventStore.trackEvent("AF_SDK_START_FAILED", "AF_SDK_START_FAILED", -99999008, "", null, null);
				}
			}
		}).start();
		// With no token in memory, falls back to the one saved in the MyFirebaseMsgService
		// preferences.
		if (MyFirebaseMessagingService.token == null) {
			String savedToken = PreferenceUtils.getSharedString(MyApplication.instance, "token", null, "MyFirebaseMsgService");
			if (savedToken != null) {
				MyFirebaseMessagingService.token = savedToken;
			}
		}
		new Thread(new Runnable() {

			public void run() {
				// Waits at most three 20 ms sleeps, about 60 ms, for the token; if it is still
				// null the failure is tracked and there is no later attempt.
				int tries = 3;
				while (MyFirebaseMessagingService.token == null && tries > 0) {
					tries--;
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (MyFirebaseMessagingService.token != null) {
					AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), MyFirebaseMessagingService.token);
					EventStore.trackEvent("firebase_token_init", "firebase_token_init", -99999009, "", null, null);
					return;
				}
				EventStore.trackEvent("firebase_token_init_failed", "firebase_token_init_failed", -99999010, "", null, null);
			}
		}).start();
		EventStore.trackEvent("rummy_create_over", "activity_create_over", 12, "", null, null);
		Intent intent = getIntent();
		Long sendTime = 0L;
		String cid = "";

		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Only google.sent_time and keys starting with view_ are kept: sent_time as its
			// decimal string, view_ values only when non-empty, and view_cid also for the launch
			// event. For example sent_time 123 with no view_cid gives "sent_time=123,view_cid=".
			for (String key : intent.getExtras().keySet()) {
				if (key.equals("google.sent_time")) {
					sendTime = intent.getExtras().getLong(key);
					extraParams.put(key, String.valueOf(sendTime));
				}
				if (key.startsWith("view_")) {
					String value = intent.getExtras().getString(key);
					if (key.equals("view_cid")) {
						cid = value;
					}
					if (!TextUtils.isEmpty(value)) {
						extraParams.put(key, value);
					}
				}
			}
		}

		// Tracks a push launch only when the intent carried a positive send time.
		if (sendTime > 0) {
			EventStore.trackEvent("FCM_launch", "response", 2101001, "sent_time=" + sendTime +",view_cid=" + cid, null, null);
		}
		StartupTask task = new StartupTask(this);
		task.start();
	}

	private void notifyNativeAlreadyDelayed(SplashScreenViewProvider token) {
		// Dispatches 500 ms after the ready token, unless markNativeReady has sent it already, then
		// marks the event as sent so markNativeReady does not send it again.
		token.getView().getHandler().postDelayed(() -> {
			// Removing the token ends the system splash, so it stays up for the same 500 ms delay.
			token.remove();
			if (!instance.nativeNotified) {
				AppUtils.dispatchLuaEvent("NATIVE_ALREADY", null);
				instance.nativeNotified = true;
			}
		}, 500);
	}

	@Override
	public void LogPush() {
		EventStore.trackEvent("cocos2dx_create", "cocos2dx_create", 7, "", null, null);
	}

	@Override
	protected void attachBaseContext(android.content.Context newBase) {
		// Wraps the base context before super so the activity is built on the wrapped context.
		Context context = LocaleUtils.wrapContext(newBase);
		super.attachBaseContext(context);
	}

	/**
	 * Every result is first dispatched as ACTIVITY_RESULT with its request code and last forwarded
	 * to RazorPayMgr, whatever the code. 6206 calls ApkUpdater.requestInstallPermission only if
	 * the app may now install packages; 6207 answers the last share request with the literal
	 * "sucess".
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppUtils.dispatchLuaEvent("ACTIVITY_RESULT", "" + requestCode);
		if (requestCode == 6206) {
			if (getPackageManager().canRequestPackageInstalls()) {
				ApkUpdater.requestInstallPermission("");
			}
		} else if (requestCode == 6207) {
			AppUtils.invokeLuaCallback(AppUtils.lastShareRequestCode, "sucess");
		} else if (requestCode == 6208) {
			// 603018 tracks success and 603019 any other result.
			if (resultCode == RESULT_OK) {
				EventStore.trackEvent("CashierdeskView", "response", 603018, "" + resultCode, null, null);
			} else {
				EventStore.trackEvent("CashierdeskView", "response", 603019, "" + resultCode, null, null);
			}
		}
		RazorPayMgr.forwardActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Releases RazorPayMgr after the default back handling.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		RazorPayMgr.release();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the saved locale after every configuration change.
		applyLocale();
	}
	@Override
	protected void onCreate(Bundle bundle) {
		// Before super.onCreate, a staged patch is installed: if the update table has a COMPLETE
		// record for this version code whose patchVersion is the current patch and whose
		// targetPatchVersion differs, Documents/tmp moves into Documents/assets, tmp is deleted,
		// remote.metadata is removed and the install is tracked.
		SplashScreen bootstrapper = SplashScreen.installSplashScreen(this);

		if (OfflineDatabase.instance != null) {
			Context context = MyApplication.getAppContext();
			PackageManager packageManager = context.getPackageManager();

			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
				String currentVersionCode = String.valueOf(packageInfo.versionCode);

				JSONObject request = new JSONObject();
				request.put("tableName", "update_records");

				JSONObject params = new JSONObject();
				params.put("selection", "version == ? and patchVersion == ? and targetPatchVersion != ? and status == 'COMPLETE'");
				String patchVersion = String.valueOf(AppUtils.patchVersion);
				// For version code 57 and patch 3 the arguments are "57,3,3", matching completed
				// records still at patch 3 that target another patch.
				params.put("selectionArgs", currentVersionCode + "," + patchVersion + "," + patchVersion);

				request.put("params", params);

				JSONArray result = OfflineDatabase.instance.queryRows(request.toString());
				if (result != null && result.length() > 0) {
					String separator = File.separator;
					File tmpDir = new File(getFilesDir(), "Documents" + separator + "tmp");
					File assetsDir = new File(getFilesDir(), "Documents" + separator + "assets");

					AppUtils.moveDirectoryContents(tmpDir, assetsDir);
					AppUtils.deleteRecursively(tmpDir);

					File metadataFile = new File(getFilesDir(), "Documents" + separator + "assets" + separator + "remote.metadata");
					if (metadataFile.exists()) metadataFile.delete();

					// Only the first matching row is tracked, as version.targetPatchVersion.
					JSONObject data = result.getJSONObject(0);
					EventStore.trackEvent("Updater", "Patch_install", 106012,
							data.getString("version") + "." + data.getString("targetPatchVersion"), null, null);
				}
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				AppUtils.reportException(e);
			}
		}
		super.onCreate(bundle);

		LoginState.getInstance().setState(2);
		// instance is set only by initSdks and never cleared here, so it is non-null when the
		// activity is created again in the same process, for example after restartActivity; that
		// case restarts the app instead of initializing twice.
		if (instance != null) {
			EventStore.trackEvent("rummy_recreate", "rummy_recreate", 8, "", null, null);
			EventStore.trackEvent("restart", "restart", 9, "", null, null);
			AppUtils.restartApp();
		} else {
			// Holds the system splash until markNativeReady sets ready; the exit listener then
			// delays NATIVE_ALREADY by 500 ms.
			bootstrapper.setKeepOnScreenCondition(new SplashScreen.KeepOnScreenCondition() {
				@Override
				public boolean shouldKeepOnScreen() {
					return !ready;
				}
			});
			bootstrapper.setOnExitAnimationListener(new SplashScreen.OnExitAnimationListener() {
				@Override
				public void onSplashScreenExit(SplashScreenViewProvider token) {
					notifyNativeAlreadyDelayed(token);
				}
			});
			FirebaseInstallations.getInstance().getId()
					.addOnSuccessListener(new OnSuccessListener<String>() {
						@Override
						public void onSuccess(String installationId) {
							Rummy.installationId = installationId;
						}
					});
			initSdks();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocationHelper.stopLocationUpdates();
		Log.d("LifeCircle", "rummy destroy");
	}


	/**
	 * Delivered on the main thread, and only while registered between onResume and onPause. When
	 * downloaded bytes equal total bytes the completion is tracked and DOWNLOAD_SUCCEED follows
	 * 800 ms later from a one-shot timer thread; a report of 0 of 0 bytes also counts as complete.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventDownloadProgress(ApkUpdater.DownloadProgress downloadProgress) {
		AppUtils.dispatchLuaEvent("DOWNLOAD_PROGRESS", String.valueOf(downloadProgress.percent));
		if (downloadProgress.downloadedBytes == downloadProgress.totalBytes) {
			EventStore.trackEvent("Native", "Full_package_update_Completed", 106024, "", null, null);
			final Timer downloadResult = new Timer();
			downloadResult.schedule(new TimerTask() {
										public void run() {
											downloadResult.cancel();
											AppUtils.dispatchLuaEvent("DOWNLOAD_SUCCEED", "");
										}
									}, 800
			);
		}
	}

	/**
	 * The back key is dispatched as onKeyDown and still gets the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AppUtils.dispatchLuaEvent("onKeyDown", "" + keyCode);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("Life Circle:", "New Intent");
		super.onNewIntent(intent);
		// 仅在从HOME键返回时恢复Activity
		if (intent.getIntExtra("key_home_action", 0) == 1) {
			restartActivity();
		}
	}

	@Override
	protected void onPause() {
		Log.d("LifeCircle", "rummy pause");
		EventStore.trackEvent("Rummy Pause", "Rummy Pause", -16, "", null, null);
		// Drops the wake lock while paused.
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		// Any exception from unregistering is ignored so pausing continues.
		try {
			EventBus.getDefault().unregister(this);
		} catch (Exception unused) {
		}
		super.onPause();

		AppUtils.dispatchLuaEvent("runtimePause", "");
	}

	@Override
	protected void onRestart() {
		Log.d("LifeCircle", "rummy restart");
		EventStore.trackEvent("Rummy Restart", "Rummy Restart", -14, "", null, null);
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Log.d("LifeCircle", "rummy resume");
		EventStore.trackEvent("Rummy Resume", "Rummy Resume", -15, "", null, null);
		// EventBus throws if this activity is already registered; that is ignored, so a resume
		// without a matching pause does not crash.
		try {
			EventBus.getDefault().register(this);
		} catch (Exception unused) {
		}
		ApkUpdater.reportCurrentProgress();
		super.onResume();

		// Pending events go out after super.onResume and before runtimeResume.
		sendPendingLuaMessages();

		AppUtils.dispatchLuaEvent("runtimeResume", "");
	}

	@Override
	protected void onStart() {
		EventStore.trackEvent("Rummy Start", "Rummy Start", -13, "", null, null);
		Log.d("LifeCircle", "rummy start");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.d("LifeCircle", "rummy stop");
		EventStore.trackEvent("Rummy Stop", "Rummy Stop", -17, "", null, null);
		// Stops MySMSBroadcastReceiver, which startSmsRetriever started.
		MySMSBroadcastReceiver.stop();
		super.onStop();
	}

	/**
	 * The kept launch extras as a JSON object, or "" when none were kept.
	 */
	public String getExtraParams() {
		if (extraParams.size() > 0) {
			return mapToJson(extraParams);
		} else {
			return "";
		}
	}
}
