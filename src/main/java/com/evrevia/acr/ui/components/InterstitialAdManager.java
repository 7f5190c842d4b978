package com.evrevia.acr.ui.components;

import android.app.Activity;
import android.os.Handler;

import ads.interstitial.BillingManager;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.evrevia.acr.database.PrefStore;
import app.devices.PromoConfig;
import app.helpers.AppUtils;

/**
 * Loads and shows interstitial ads. Showing is gated on premium status, remote config, and time
 * since install or since the last recorded show.
 */
public class InterstitialAdManager
{
	private final Activity activity;
	private final PrefStore settings;
	private final AdHost host;
	private final Handler handler = new Handler();
	private InterstitialAd loadedAd = null;
	private AdRequest loadingAd = null;
	private long lastShownAt = 0;
	private long lastResumedAt = 0;
	private boolean enabled = false;

	public InterstitialAdManager(Activity activity, AdHost host)
	{
		this.activity = activity;
		this.settings = new PrefStore(activity);
		this.host = host;
	}

	/**
	 * Rules for showing: lifeHoursBegin=24 allows the first show only 86,400,000 ms after install.
	 * repeatHours=12 then allows the next show 43,200,000 ms after the last one.
	 */
	private boolean canShowNow()
	{
		// do not show if premium
		if (BillingManager.getInstance(activity).hasPremium()) return false;

		// get current config for reference
		PromoConfig.InterstitialAdsConfig config = PromoConfig.getInterstitialAdsConfig(activity);

		// don't show, per config, if interstitial ads are disabled
		if (!config.isInterstitialAdAllowed()) return false;

		long now = System.currentTimeMillis();
		// A stored value of 0 means never shown. The value is written only in onAdShowedFullScreenContent() and persists
		// across restarts.
		long lastShowTime = settings.getLong("interstitialPromoLastShowTime", 0);

		// handle very first show, per config, based on app install time
		if (lastShowTime == 0)
		{
			long appInstallTime = AppUtils.getInstallTime(activity);
			long firstAllowedShowTime = appInstallTime + config.lifeHoursBegin * 60L*60*1000;
			return now > firstAllowedShowTime;
		}

		// if last show time present, see if interval elapsed since then, per config
		long timeForNextPromo = lastShowTime + config.repeatHours * 60L*60*1000;
		if (now > timeForNextPromo)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private void loadAd()
	{
		if (!enabled) return;
		// Keeps at most one request in flight or one loaded ad held, never both.
		if (loadingAd != null || loadedAd != null) return;
		if (!canShowNow()) return;

		loadingAd = new AdRequest.Builder().build();

		InterstitialAd.load(
			activity,
			"ca-app-pub-0000000000000000/0000000000",
			loadingAd,
			new InterstitialAdLoadCallback()
			{
				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError)
				{
					loadedAd = null;
					loadingAd = null;

					// retry load after some time
					handler.postDelayed(
						new Runnable()
						{
							@Override
							public void run()
							{
								loadAd();
							}
						},
						(long)5*60*1000
					);
				}

				@Override
				public void onAdLoaded(InterstitialAd ad)
				{
					loadedAd = ad;
					loadingAd = null;

					// Shows right after loading only if a resume happened more than 1 s after
					// lastShownAt. Both start at 0, so nothing auto-shows before the first
					// onResume.
					if (lastResumedAt - lastShownAt > 1000)
					{
						showAd();
					}
				}
			}
		);
	}

	private void showAd()
	{
		long nowMs = System.currentTimeMillis();

		if (enabled && loadedAd != null && canShowNow() && host.isAdAllowed())
		{
			PromoConfig.InterstitialAdsConfig config = PromoConfig.getInterstitialAdsConfig(activity);

			// only show if interacting right now
			if (nowMs - lastResumedAt > config.onResumeMaxDelaySeconds * 1000L) return;

			loadedAd.setFullScreenContentCallback(
				new FullScreenContentCallback()
				{
					@Override
					public void onAdDismissedFullScreenContent()
					{
						// Preloads the next ad. loadAd still runs canShowNow, so nothing is
						// fetched before the repeat interval allows it.
						lastShownAt = System.currentTimeMillis();
						loadedAd = null;
						loadAd();
					}

					@Override
					public void onAdFailedToShowFullScreenContent(AdError adError)
					{
						loadedAd = null;
						loadingAd = null;

						handler.postDelayed(
							new Runnable()
							{
								@Override
								public void run()
								{
									loadAd();
								}
							},
							(long)5*60*1000
						);
					}

					@Override
					public void onAdImpression() {}

					@Override
					public void onAdShowedFullScreenContent()
					{
						host.onAdShown();
						settings.putLong("interstitialPromoLastShowTime", System.currentTimeMillis());
					}
				}
			);
			loadedAd.show(activity);
		}
	}

	public void onStart()
	{
	}

	public void onResume()
	{
		// Set before loadAd/showAd, so showAd's recency check measures from this resume.
		lastResumedAt = System.currentTimeMillis();
		loadAd();
		showAd();
	}

	public void onPause()
	{
	}

	public void onStop()
	{
	}

	public void enable()
	{
		enabled = true;
		loadAd();
		showAd();
	}

	public void disable()
	{
		// Removes queued retry loads and releases the held ad. A load still in flight is neither
		// shown nor followed by another.
		enabled = false;
		handler.removeCallbacksAndMessages(null);
		if (loadedAd != null)
		{
			loadedAd = null;
		}
	}

	public void onDestroy()
	{
	}

	public interface AdHost
	{
		boolean isAdAllowed();
		void onAdShown();
	}
}
