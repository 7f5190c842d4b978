/*
 * Runs a mail account setup as a chain of dialogs: a provider list, an SMTP server form that only
 * the last "other provider" row opens, and a login form. Every step reads and writes one shared
 * draft of Mailing.Properties, and selectedIndex records which row was tapped so the Back key can
 * return to the right step. A preset row copies its server settings into the draft and goes
 * straight to login. Cancel ends the wizard through onCancel, and the login step saves the draft
 * only after the listener's testLogin reports success.
 */
package com.evrevia.acr.ui.components;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.devices.IdIds;
import app.devices.MipmapIds;
import app.devices.StringIds;
import com.evrevia.acr.backup.systems.Mailing;

public class MailingSetupWizard
{
	/**
	 * Callbacks the wizard needs from its owner: the preset list, a login check that answers
	 * through LoginCallback, and reports of cancel or final save.
	 */
	public interface MailingSetupListener
	{
		interface LoginCallback
		{
			/**
			 * The message goes into the login form's progress text in both outcomes, as long as
			 * that dialog is still open.
			 */
			void onLoginResult(boolean success, String message);
		}

		void onCancel();
		Mailing.ProviderPreset[] getPresets();
		void testLogin(Mailing.Properties properties, LoginCallback loginCallback);
		void saveSettings(Mailing.Properties properties);
	}

	private final Activity activity;
	private final MailingSetupListener listener;
	/**
	 * Read once in the constructor; index presets.length, one past the last preset, stands for the
	 * manual "other provider" row.
	 */
	private final Mailing.ProviderPreset[] presets;
	/**
	 * Bound to the activity's main looper and used to reopen an earlier step 50 ms after the
	 * current dialog is dismissed.
	 */
	private final Handler mainHandler;
	/**
	 * Stays -1 until a row is tapped and is reset to -1 each time the provider list opens; with 3
	 * presets, 0 to 2 are presets and 3 is manual entry.
	 */
	private int selectedIndex = -1;
	/**
	 * The single draft passed to testLogin and saveSettings, so values typed in one step carry
	 * over to the next.
	 */
	private Mailing.Properties draft = new Mailing.Properties();
	/**
	 * Each builder is made once and reused; every show call gives it a freshly inflated view
	 * first.
	 */
	private AlertDialog.Builder providerListBuilder;
	private AlertDialog.Builder serverFormBuilder;
	private AlertDialog.Builder loginFormBuilder;

	public MailingSetupWizard(Activity activity, MailingSetupListener listener)
	{
		this.activity = activity;
		this.listener = listener;
		this.presets = listener.getPresets();
		this.mainHandler = new Handler(activity.getMainLooper());

		providerListBuilder = new AlertDialog.Builder(activity)
			.setTitle(StringIds.mail_providers_title)
			.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					listener.onCancel();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					listener.onCancel();
				}
			});

		// Next is given no listener here; showServerForm sets the button's click handler after
		// show(), so the dialog closes only when the code calls dismiss.
		serverFormBuilder = new AlertDialog.Builder(activity)
			.setTitle(StringIds.mail_server_title)
			.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent)
				{
					// Back dismisses rather than cancels, so onCancel is not reported, and
					// returning true keeps the default back handling from cancelling the dialog
					// too.
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						dialogInterface.dismiss();

						mainHandler.postDelayed(
							new Runnable()
							{
								@Override
								public void run()
								{
									// Reopening the list resets the draft, so server values typed
									// in this form are dropped.
									showProviderList();
								}
							},
							50
						);

						return true;
					}

					return false;
				}
			})
			.setPositiveButton(StringIds.next, null)
			.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					listener.onCancel();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					listener.onCancel();
				}
			});

		// The check button also gets no listener here, so showLoginForm can keep the dialog open
		// while a login check runs.
		loginFormBuilder = new AlertDialog.Builder(activity)
			.setTitle(StringIds.mail_login_title)
			.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent)
				{
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						dialogInterface.dismiss();

						mainHandler.postDelayed(
							new Runnable()
							{
								@Override
								public void run()
								{
									// For the manual row, Back returns to the server form, which
									// refills itself from the draft's serverPreferences, so the
									// typed host and port are kept.
									if (selectedIndex == presets.length)
									{
										// last item is ours
										showServerForm();
									}
									else
									{
										// any other item has fixed settings, and we can only choose login with those
										showProviderList();
									}
								}
							},
							50
						);

						return true;
					}

					return false;
				}
			})
			.setPositiveButton(StringIds.mail_login_check, null)
			.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					listener.onCancel();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					listener.onCancel();
				}
			});
	}

	/**
	 * Builds one provider row; imageRes 0 hides the icon, and an index equal to presets.length
	 * makes it the manual-entry row.
	 */
	private View createProviderRow(final AlertDialog dialog, int imageRes, String text, int indexArg)
	{
		final int index = indexArg;
		final boolean manualEntry = index == presets.length;

		View v = View.inflate(activity, MipmapIds.item_mail_provider, null);
		TextView textView = v.findViewById(IdIds.provider_title);
		ImageView imageView = v.findViewById(IdIds.provider_icon);
		textView.setText(text);
		imageView.setVisibility(imageRes == 0 ? View.GONE : View.VISIBLE);

		if (imageRes != 0)
		{
			imageView.setImageResource(imageRes);
		}

		v.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// selectedIndex is set before the dialog closes so that Back in later steps knows
				// which step to return to.
				selectedIndex = index;
				dialog.dismiss();
				if (manualEntry)
				{
					showServerForm();
				}
				else
				{
					// Preset rows skip the server form; the draft takes the preset's server
					// settings object as it is.
					draft.serverPreferences = presets[index].serverSettings;
					showLoginForm();
				}
			}
		});

		return v;
	}

	/**
	 * Prefills login and password from the draft, so returning to this step keeps what was entered
	 * before.
	 */
	private void showLoginForm()
	{
		View form = View.inflate(activity, MipmapIds.dialog_mail_login, null);
		final EditText login_field = form.findViewById(IdIds.login);
		final EditText password_field = form.findViewById(IdIds.password);
		final View progress_cont = form.findViewById(IdIds.progress_container);
		final ProgressBar progress = progress_cont.findViewById(IdIds.progress_bar);
		final TextView progress_text = progress_cont.findViewById(IdIds.progress_text);

		login_field.setText(draft.login);
		password_field.setText(draft.password);

		loginFormBuilder.setView(form);
		final AlertDialog dialog = loginFormBuilder.show();
		// getButton is called after show(), because the button only exists once the dialog is
		// shown.
		final Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

		positive.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				progress_cont.setVisibility(View.VISIBLE);
				progress.setVisibility(View.VISIBLE);
				progress_text.setText(StringIds.mail_login_checking);
				// Disabling the button stops a second check from starting while one is still
				// pending.
				positive.setEnabled(false);

				draft.login = login_field.getText().toString();
				draft.password = password_field.getText().toString();

				listener.testLogin(draft, new MailingSetupListener.LoginCallback()
				{
					@Override
					public void onLoginResult(boolean success, String errorMessage)
					{
						// If the user has already closed the form, the result is dropped and
						// nothing is saved, even when the login succeeded.
						boolean stillShowing = dialog.isShowing();

						if (stillShowing)
						{
							// prepare UI for password edit
							progress.setVisibility(View.GONE);
							progress_text.setText(errorMessage);
							positive.setEnabled(true);

							// save if login succeeded
							if (success)
							{
								// Save happens before dismiss; dismiss does not fire the cancel
								// listener, so a successful setup never reports onCancel.
								listener.saveSettings(draft);
								dialog.dismiss();
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Fills the form from draft.serverPreferences; a null host or port leaves its field empty, and
	 * a radio button is checked only for SSL_TLS or STARTTLS.
	 */
	private void showServerForm()
	{
		View form = View.inflate(activity, MipmapIds.dialog_mail_server, null);
		final RadioButton type_SSLTLS = form.findViewById(IdIds.security_ssl_tls);
		RadioButton type_STARTTLS = form.findViewById(IdIds.security_starttls);
		final EditText smtp_host_field = form.findViewById(IdIds.smtp_host);
		final EditText smtp_port_field = form.findViewById(IdIds.smtp_port);

		// show values from properties
		String smtpHost = draft.serverPreferences.host;
		if (smtpHost != null) smtp_host_field.setText(smtpHost);
		Integer smtpPort = draft.serverPreferences.port;
		if (smtpPort != null) smtp_port_field.setText(smtpPort.toString());
		switch (draft.serverPreferences.securityMode)
		{
			case SSL_TLS:
				type_SSLTLS.setChecked(true);
				break;
			case STARTTLS:
				type_STARTTLS.setChecked(true);
				break;
		}

		serverFormBuilder.setView(form);
		final AlertDialog dialog = serverFormBuilder.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// store properties
				if (type_SSLTLS.isChecked()) draft.serverPreferences.securityMode = Mailing.ServerSettings.SecurityMode.SSL_TLS;
				if (type_STARTTLS.isChecked()) draft.serverPreferences.securityMode = Mailing.ServerSettings.SecurityMode.STARTTLS;
				draft.serverPreferences.host = smtp_host_field.getText().toString();
				// Any text that does not parse as an integer, including an empty field, falls back
				// to 465; for example "587" stays 587 and "abc" becomes 465.
				try
				{
					draft.serverPreferences.port = Integer.valueOf(smtp_port_field.getText().toString());
				}
				catch (Exception ex)
				{
					// default smtp port
					draft.serverPreferences.port = 465;
				}
				dialog.dismiss();

				showLoginForm();
			}
		});
	}

	/**
	 * Each opening clears the draft and selectedIndex, so reaching the list always starts the
	 * setup over.
	 */
	private void showProviderList()
	{
		draft.reset();
		selectedIndex = -1;

		View form = View.inflate(activity, MipmapIds.dialog_mail_providers, null);
		LinearLayout container = form.findViewById(IdIds.provider_list);
		int i = 0;

		providerListBuilder.setView(form);
		// The dialog is shown before the rows are added because every row's click handler needs
		// this dialog in order to dismiss it.
		final AlertDialog dialog = providerListBuilder.show();

		for (Mailing.ProviderPreset p : presets)
		{
			container.addView(createProviderRow(dialog, p.iconRes, p.name, i));
			i++;
		}

		// The extra last row has no icon and takes index presets.length, which marks it as manual
		// entry.
		container.addView(createProviderRow(dialog, 0, activity.getString(StringIds.mail_other_provider), i));
	}

	public void start()
	{
		showProviderList();
	}
}
