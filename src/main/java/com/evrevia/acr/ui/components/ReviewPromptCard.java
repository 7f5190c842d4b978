/*
 * Shows a card that invites a review, and TutorialOfferForReview decides from stored settings
 * whether the card is due. Open starts the TutorialOfferForReview activity without removing the
 * card. Close asks for confirmation first: two of the three choices record a dismissal and remove
 * the card through the listener, and Cancel changes nothing.
 */
package com.evrevia.acr.ui.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import app.devices.IdIds;
import app.devices.MipmapIds;
import app.devices.StringIds;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.ui.activities.tutorial.TutorialOfferForReview;

public class ReviewPromptCard extends BasePanel
{
	private final Activity activity;
	private final PrefStore settings;

	public ReviewPromptCard(Activity activity, PanelListener listener)
	{
		super(listener);
		this.activity = activity;
		this.settings = new PrefStore(activity);
	}

	@Override
	public View createView()
	{
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		FrameLayout card_container = new FrameLayout(activity);
		View card_layout = inflater.inflate(MipmapIds.card_review_prompt, card_container);

		card_layout.findViewById(IdIds.review_close).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The neutral and positive choices differ only in the flag they pass to
				// setOfferDismissed, true and false respectively; both then report
				// onPanelDismissed.
				new AlertDialog.Builder(activity)
					.setMessage(StringIds.review_close_question)
					.setNeutralButton(StringIds.review_option_neutral, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							TutorialOfferForReview.setOfferDismissed(activity, settings, true);
							getListener().onPanelDismissed(ReviewPromptCard.this);
						}
					})
					.setNegativeButton(StringIds.cancel, null)
					.setPositiveButton(StringIds.review_option_positive, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							TutorialOfferForReview.setOfferDismissed(activity, settings, false);
							getListener().onPanelDismissed(ReviewPromptCard.this);
						}
					})
					.show();
			}
		});

		card_layout.findViewById(IdIds.review_open).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Opening the review screen leaves the card in place; whether it still shows later
				// depends only on isOfferDue.
				Intent intent = new Intent(activity, TutorialOfferForReview.class);
				activity.startActivity(intent);
			}
		});

		return card_container;
	}

	@Override
	public boolean shouldShow()
	{
		// Visibility comes entirely from the stored offer state read by isOfferDue, so a dismissal
		// recorded above stays in effect after this card is rebuilt.
		return TutorialOfferForReview.isOfferDue(activity, settings);
	}
}
