/*
 * Queries the install referrer service on a background thread and formats the referrer URL, cut to
 * 100 characters, with the click and install-begin times into one string. The string is saved
 * under GP_INSTALL_EVENT and logged as an event. An executor thread opens the connection, and each
 * setup result is handled on a further new thread, which logs the outcome and closes the
 * connection. Unsupported, unavailable and disconnected states are logged as events too.
 */
package game;

import android.content.Context;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.analytics.EventStore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InstallReferrerTracker {

    public static void fetchInstallReferrer(final Context context) {
        // Reads the stored version marker, which defaults to an empty string.
        String installEventVersion = PreferenceUtils.getSharedString(context, "GP_INSTALL_EVENT_VERSION", "", null);
        if (!(TextUtils.isEmpty(installEventVersion))) {
            try {
                if ("".equals(installEventVersion)) {
                    String gpInstallEvent = PreferenceUtils.getSharedString(context, "GP_INSTALL_EVENT", "", null);
                    if (!(TextUtils.isEmpty(gpInstallEvent))) {
                        EventStore.trackEvent("install", "install_referrer", 19, gpInstallEvent.substring(gpInstallEvent.indexOf(",appInstallTime:") + 16), "install_referrer", gpInstallEvent);
                        String referrerUrl = gpInstallEvent.substring(gpInstallEvent.indexOf("referrerUrl:") + 12, gpInstallEvent.indexOf(",referrerClickTime:"));
                        return;
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // One single-thread executor per call; shutdown lets the connection setup finish and then
        // stops the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
                    // Filled once inside the callback, only on a successful read.
                    final StringBuilder referResult = new StringBuilder();
                    referrerClient.startConnection(new InstallReferrerStateListener() {
                        @Override
                        public void onInstallReferrerSetupFinished(final int responseCode) {
                            // Reading the details and ending the connection run on a new thread,
                            // off the callback's thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    switch (responseCode) {
                                        case InstallReferrerClient.InstallReferrerResponse.OK:
                                            // Connection established
                                            if (referrerClient.isReady()) {
                                                try {
                                                    ReferrerDetails referrerDetails = referrerClient.getInstallReferrer();
                                                    String referrerUrl = referrerDetails.getInstallReferrer();
                                                    long referrerClickTime = referrerDetails.getReferrerClickTimestampSeconds();
                                                    long appInstallTime = referrerDetails.getInstallBeginTimestampSeconds();
                                                    // 截取前 100 个字符
                                                    if (!TextUtils.isEmpty(referrerUrl)) {
                                                        // Only a non-empty URL is cut; a 150-character URL
                                                        // keeps its first 100. A null URL is appended as
                                                        // "null".
                                                        if (referrerUrl.length() > 100) {
                                                            referrerUrl = referrerUrl.substring(0, 100);
                                                        }
                                                    }
                                                    // With URL "abc", click time 12 and install time 34
                                                    // this yields
                                                    // "referrerUrl:abc,referrerClickTime:12,appInstallTime:34".
                                                    // Commas inside the URL are kept as they are.
                                                    referResult.append("referrerUrl:")
                                                            .append(referrerUrl)
                                                            .append(",referrerClickTime:")
                                                            .append(referrerClickTime)
                                                            .append(",appInstallTime:")
                                                            .append(appInstallTime);
                                                    String re = referResult.toString();
                                                    // Saves the result and writes the version marker as
                                                    // an empty string.
                                                    PreferenceUtils.putSharedString(context, "GP_INSTALL_EVENT", re, null);
                                                    PreferenceUtils.putSharedString(context, "GP_INSTALL_EVENT_VERSION", "", null);
                                                    EventStore.trackEvent("install", "install_referrer", 19, appInstallTime + "", "install_referrer", re);
                                                } catch (Exception ex) {
                                                    // A failure while reading the details is logged as
                                                    // an event with the exception message.
                                                    ex.printStackTrace();
                                                    EventStore.trackEvent("install", "install_referrer", 19, "err:" + ex.getLocalizedMessage(), null, null);
                                                }
                                            }
                                            break;
                                        // Response codes not listed here log nothing, but the
                                        // connection is still ended after the switch.
                                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                                            // API not available on the current Play Store app
                                            EventStore.trackEvent("install", "install_referrer", 19, "API not available on the current Play Store app.", null, null);
                                            break;
                                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                                            // Connection couldn't be established
                                            EventStore.trackEvent("install", "install_referrer", 19, "Connection couldn't be established.", null, null);
                                            break;
                                    }
                                    //断开服务
                                    referrerClient.endConnection();
                                }
                            }).start();
                        }

                        @Override
                        public void onInstallReferrerServiceDisconnected() {
                            // A disconnect is only logged; no reconnection is attempted.
                            EventStore.trackEvent("install", "install_referrer", 19, "InstallReferrerServiceDisconnected", null, null);
                        }
                    });
                } catch (Exception e) {
                    // Failures while building the client or starting the connection are reported,
                    // not thrown.
                    AppUtils.reportException(e);
                }
            }
        });
        executor.shutdown();
    }
}
