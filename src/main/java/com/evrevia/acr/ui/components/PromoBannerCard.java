/*
 * Shows a card for the latest promo item published by a HelperState loader. The observer keeps the
 * most recent item in cachedItem and, only when it differs from the cached one, clears dismissed
 * and asks the listener to refresh the panel. shouldShow decides visibility from that cached item
 * and the stored settings.
 */
package com.evrevia.acr.ui.components;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import app.devices.IdIds;
import app.devices.MipmapIds;
import com.evrevia.acr.database.PrefStore;
import promo.HelperState;
import promo.PromoItem;
import callbacks.ResultCallback;
import viewer.ViewerLauncher;

/**
 * Lets user know about new promo offers
 */
public class PromoBannerCard extends BasePanel
{
	private final Activity activity;
	private final PrefStore settings;
	private final HelperState loader;
	private boolean dismissed = false;
	/**
	 * Stays null until the loader's first result; the Open button passes it to ViewerLauncher.
	 */
	private PromoItem cachedItem;

	public PromoBannerCard(Activity activity, PanelListener listener)
	{
		super(listener);
		this.activity = activity;
		this.settings = new PrefStore(activity);
		this.loader = new HelperState(activity);
		observeLoader();
	}

	private void observeLoader()
	{
		this.loader.observe(new ResultCallback<PromoItem>()
		{
			@Override
			public void accept(PromoItem promoContent)
			{
				// if properties didn't change - don't post update
				if (cachedItem == null || !cachedItem.isSameAs(promoContent))
				{
					// A new item also resets dismissed, so a card hidden for an older offer can
					// appear again.
					cachedItem = promoContent;
					dismissed = false;
					getListener().onPanelChanged(PromoBannerCard.this);
				}
			}
		});
	}

	@Override
	public View createView()
	{
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		FrameLayout card_container = new FrameLayout(activity);
		View card_layout = inflater.inflate(MipmapIds.card_promo_banner, card_container);

		((Button)card_layout.findViewById(IdIds.promo_open)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				ViewerLauncher.launch(activity, cachedItem, null);
			}
		});

		return card_container;
	}

	@Override
	public boolean shouldShow()
	{
		observeLoader();

		// All three checks must pass: an item is loaded, it is not hidden according to the
		// settings, and the card has not been dismissed.
		return cachedItem != null && !cachedItem.isHidden(activity, settings) && !dismissed;
	}
}
