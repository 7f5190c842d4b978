/*
 * Lazily creates one shared instance that, unless PrefStore already holds a non-empty
 * installReferrerInfo, asks InstallReferrerClient for the install referrer on an asynchronous
 * connection. The result's utm_source, utm_medium and utm_campaign are joined with pipes, saved
 * back under installReferrerInfo and sent to AnalyticsTracker. The saved string is what makes
 * later instances skip the query.
 */
package app.devices;

import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.evrevia.acr.database.PrefStore;

/**
 * Fetches the install referrer once, if it is not stored yet, and parses its utm parameters.
 */
public class InstallReferrerManager {

    private final PrefStore prefs;

    private static InstallReferrerManager instance = null;

    /**
     * Synchronized so only one instance is built; the context of the first call, switched to its
     * application context when there is one, is the one the instance is built with, and later
     * arguments are ignored.
     */
    public synchronized static InstallReferrerManager getInstance(Context context) {
        if (instance == null) {
            if (context.getApplicationContext() != null) {
                context = context.getApplicationContext();
            }
            instance = new InstallReferrerManager(context);
        }
        return instance;
    }

    private InstallReferrerManager(Context context) {
        prefs = new PrefStore(context);

        String referrerInfo = prefs.getString("installReferrerInfo", "");

        if (!TextUtils.isEmpty(referrerInfo)) {
            return; // do not check repeatedly
        }

        // startConnection returns at once and the listener runs later, so the constructor finishes
        // before any referrer is known.
        final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
        try {
            client.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // Any other response code only releases the connection and stores nothing, so a
                    // new instance in a later process asks again.
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {

                        String referrer = null;

                        try {
                            ReferrerDetails details = client.getInstallReferrer();
                            referrer = details.getInstallReferrer();
                        } catch (RemoteException e) {
                            referrer = null;
                        } finally {
                            // The connection is ended whether or not getInstallReferrer succeeded;
                            // a RemoteException leaves referrer null, which parseReferrer still
                            // saves as "||".
                            client.endConnection();
                        }

                        parseReferrer(referrer);
                    } else {
                        client.endConnection();
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        } catch (Exception e) {
            // Unlike a non-OK response, an exception thrown here saves "||", which the emptiness
            // check at the top then finds on every later construction.
            parseReferrer(null);
        }
    }

    private void parseReferrer(String referrer) {

        String source = "";
        String medium = "";
        String campaign = "";

        if (!TextUtils.isEmpty(referrer)) {
            Uri uri;
            if (referrer.startsWith("https://") || referrer.startsWith("http://")) {
                uri = Uri.parse(referrer);
            } else {
                uri = Uri.parse("http://test.tmp?" + referrer);
            }

            source = uri.getQueryParameter("utm_source");
            if (source == null) {
                source = "";
            }

            campaign = uri.getQueryParameter("utm_campaign");
            if (campaign == null) {
                campaign = "";
            }

            medium = uri.getQueryParameter("utm_medium");
            if (medium == null) {
                medium = "";
            }
        }

        // Order is source|medium|campaign; absent parameters become empty, so the result is never
        // empty: no referrer gives "||", and the example above gives "store|cpc|".
        String referrerInfo = source + "|" + medium + "|" + campaign;

        prefs.putString("installReferrerInfo", referrerInfo);

        AnalyticsTracker.trackEventWithSource(AnalyticsTracker.EventType.InstallReferrerGot, referrerInfo);
    }
}
