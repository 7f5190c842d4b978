/*
 * Loads a rewarded ad through the Google Mobile Ads SDK for one pending AdSession and reports the
 * outcome to that session on its activity's UI thread. loadAd stores the session and calls
 * onLoading; it then fails the session at once if RewardedVideoCounter reports its limit, or else
 * requests an ad. When an ad loads it is shown only if the session is still set and ready. The
 * session field is the state the callbacks share: each checks it for null, and each answer (result
 * or error) or drop clears it. A dismissal after an earned reward starts a trial through
 * PremiumRewardState, and each impression is counted through RewardedVideoCounter.
 */
package ads.interstitial;

import android.app.Activity;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import com.evrevia.acr.database.PremiumRewardState;
import com.evrevia.acr.database.RewardedVideoCounter;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class InterstitialLoader {
    private final Activity activity;

    // pending request; null once it has been answered or dropped
    private AdSession session = null;

    /**
     * The activity is kept for the SDK load call and for the counter and reward-state calls; the
     * loader's onAttached is posted to its own activity's UI thread.
     */
    public InterstitialLoader(Activity activity, ActivityTask loader) {
        this.activity = activity;

        // onAttached runs on a later UI-thread pass, not inside this constructor, so it may run
        // after the caller has finished constructing and using this object.
        loader.runOnUi(new Runnable() {
            @Override
            public void run() {
                loader.onAttached();
            }
        });

    }

    /**
     * Fails the pending session with a null message on its UI thread, then drops it. With no
     * session pending it does nothing, so a second call reports nothing more.
     */
    private void failSession() {
        AdSession sess = session;
        if (sess != null) {
            sess.runOnUi(new Runnable() {
                @Override
                public void run() {
                    sess.reportError(null);
                }
            });
            session = null;
        }
    }


    /**
     * Callback handed to the constructor; its onAttached is the only method the loader calls on
     * it.
     */
    public abstract static class ActivityTask extends ActivityHolder {
        public ActivityTask(Activity act) {
            super(act);
        }

        public abstract void onAttached();
    }


    /**
     * Receiver of one load's outcome. onLoading and isReady are called on the thread that calls
     * loadAd or runs the SDK callback, while reportError and setResult are posted through runOnUi.
     */
    public abstract static class AdSession extends ActivityHolder {
        public AdSession(Activity act) {
            super(act);
        }

        public abstract void reportError(String msg);

        public abstract void setResult(boolean rewarded);

        public abstract void onLoading();

        public abstract boolean isReady();
    }

    /**
     * Pairs an activity with a helper that posts work to that activity's UI thread.
     */
    private static abstract class ActivityHolder {
        private final Activity act;

        public ActivityHolder(Activity act) {
            this.act = act;
        }

        public Activity getActivity() {
            return act;
        }

        public void runOnUi(Runnable action) {
            act.runOnUiThread(action);
        }
    }


    /**
     * The lifecycle hooks do nothing, so a pending session is left as it is across pause, stop or
     * destroy.
     */
    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }


    /**
     * The session is stored before onLoading and the limit check, so the immediate failSession in
     * the limit branch finds it and reports the error.
     */
    public void loadAd(AdSession session) {
        this.session = session;
        session.onLoading();

        // When the limit is reached no ad is requested, and the session gets reportError(null)
        // just after onLoading.
        if (RewardedVideoCounter.isLimitReached(activity)) {
            failSession();
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(activity, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, new RewardedAdLoadCallback() {
                // Set by the earned-reward listener during show and read when onAdDismissedFullScreenContent() runs; each load
                // gets its own flag.
                private boolean rewarded = false;

                @Override
                public void onAdLoaded(RewardedAd ad) {
                    showAd(ad);
                }

                public void showAd(RewardedAd rad) {
                    // A null session means the request was already answered or dropped, so the
                    // loaded ad is discarded without being shown.
                    if (InterstitialLoader.this.session != null) {
                        if (InterstitialLoader.this.session.isReady()) {
                            rad.setFullScreenContentCallback(new FullScreenContentCallback() {
                                // grants the reward if earned and hands the outcome to the session
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    if (InterstitialLoader.this.session != null) {
                                        if (rewarded) {
                                            PremiumRewardState ps = PremiumRewardState.getInstance(activity);
                                            ps.startTrial(activity);
                                            ps.save2(activity);
                                        }
                                        // The session is copied to a local because the field is
                                        // cleared just below, before the posted runnable runs; the
                                        // runnable must use the copy.
                                        AdSession sess = InterstitialLoader.this.session;
                                        sess.runOnUi(new Runnable() {
                                            @Override
                                            public void run() {
                                                sess.setResult(rewarded);
                                            }
                                        });
                                        InterstitialLoader.this.session = null;
                                    }
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    failSession();
                                }

                                @Override
                                public void onAdImpression() {
                                    // Each impression adds a view, which isLimitReached reads on
                                    // later calls to loadAd.
                                    RewardedVideoCounter.recordView(activity);
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                }
                            });

                            // The ad is shown on the session's activity, which may differ from the
                            // activity passed to the constructor.
                            rad.show(InterstitialLoader.this.session.getActivity(), new OnUserEarnedRewardListener() {
                                @Override
                                public void onUserEarnedReward(RewardItem rewardItem) {
                                    rewarded = true;
                                }
                            });

                        } else {
                            // A session that is not ready is dropped here without any reportError
                            // or setResult call.
                            InterstitialLoader.this.session = null;
                        }
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    failSession();
                }
            });
        }
    }

}
