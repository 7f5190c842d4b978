/*
 * Runs a two-step FTP setup: a server dialog for host, port and remote directory, then a login
 * dialog for credentials. Both steps read and write one shared FTP.Properties, so going back from
 * login to the server step shows the values entered so far. The login step passes the properties
 * to the listener's attemptLogin and calls onSave only after a successful result. Cancelling
 * either dialog calls onCancel, and open() starts the sequence at the server dialog.
 */
package com.evrevia.acr.ui.components;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.devices.IdIds;
import app.devices.MipmapIds;
import app.devices.StringIds;

import com.evrevia.acr.backup.systems.FTP;

public class FtpSettingsDialogs {

    /**
     * Bound to the main looper; it reopens the server dialog after back dismisses the login
     * dialog.
     */
    private final Handler handler;
    private final Activity activity;
    private final FtpDialogListener listener;
    private FTP.Properties properties = new FTP.Properties();
    /**
     * Both builders are kept and reused: each show sets a freshly inflated view and creates a new
     * dialog from the builder.
     */
    private AlertDialog.Builder serverDialog;
    private AlertDialog.Builder loginDialog;

    public FtpSettingsDialogs(Activity activity, FtpDialogListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.handler = new Handler(activity.getMainLooper());
        // The positive buttons get null listeners here. The show methods replace the button's
        // click handler after showing, so a press does not close the dialog by itself.
        this.serverDialog = new AlertDialog.Builder(activity)
                .setTitle(StringIds.ftp_server_settings)
                .setPositiveButton(StringIds.next, null)
                .setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel();
                    }
                });
        this.loginDialog = new AlertDialog.Builder(activity)
                .setTitle(StringIds.ftp_login)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back on the login dialog returns to the server step instead of
                        // cancelling. The key is consumed, the dialog is dismissed, and the server
                        // dialog reopens 50 ms later on the main thread.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            //open server settings dialog again
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showServerDialog();
                                }
                            }, 50);
                            return true;
                        }
                        return false;
                    }
                })
                .setPositiveButton(StringIds.ok, null)
                .setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel();
                    }
                });
    }

    /**
     * Prefills the credentials from properties, so a return trip through the server dialog keeps
     * what was typed.
     */
    private void showLoginDialog() {
        final View loginDialogView = View.inflate(activity,
                MipmapIds.ftp_login_dialog, null);
        final EditText loginEditText = loginDialogView.findViewById(IdIds.login_edit);
        final EditText passwordEditText = loginDialogView.findViewById(IdIds.password_edit);

        final View progressContainer = loginDialogView.findViewById(IdIds.progress_container);
        final ProgressBar progressBar = progressContainer.findViewById(IdIds.progress_bar);
        final TextView progressText = progressContainer.findViewById(IdIds.progress_text);

        loginEditText.setText(properties.login);
        passwordEditText.setText(properties.password);

        loginDialog.setView(loginDialogView);
        final AlertDialog dialog = loginDialog.show();
        // getButton only returns the button once the dialog has been shown, so the handler is
        // attached after show.
        final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the connecting state and disables OK, so no second attempt can start while
                // one is pending; onResult enables the button again.
                progressContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressText.setText(StringIds.connecting);
                button.setEnabled(false);
                // Copied into properties before the attempt, so the listener sees exactly what was
                // typed.
                properties.login = loginEditText.getText().toString();
                properties.password = passwordEditText.getText().toString();
                listener.attemptLogin(properties, new FtpDialogListener.LoginResultCallback() {
                    @Override
                    public void onResult(boolean result, String errorMessage) {
                        // Results that arrive after the dialog has closed, for example after back
                        // or cancel, are dropped before any view is touched.
                        if (!dialog.isShowing()) {
                            return;
                        }
                        progressBar.setVisibility(View.GONE);
                        // The message is shown after success and failure alike, and the button is
                        // re-enabled either way; only success saves and closes.
                        progressText.setText(errorMessage);
                        button.setEnabled(true);
                        if (result) {
                            listener.onSave(properties);
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
    }

    /**
     * Fills each field only when its stored value is non-null; otherwise the field stays as
     * inflated.
     */
    private void showServerDialog() {
        final View serverDialogView = View.inflate(activity,
                MipmapIds.ftp_server_dialog, null);
        final EditText hostView = serverDialogView.findViewById(IdIds.host_edit);
        final EditText portView = serverDialogView.findViewById(IdIds.port_edit);
        final EditText pathView = serverDialogView.findViewById(IdIds.path_edit);

        final String host = properties.serverPreferences.host;
        if (host != null) {
            hostView.setText(host);
        }
        final Integer port = properties.serverPreferences.port;
        if (port != null) {
            portView.setText(port.toString());
        }
        final String path = properties.serverPreferences.remoteDirectory;
        if (path != null) {
            pathView.setText(path);
        }
        serverDialog.setView(serverDialogView);
        final AlertDialog dialog = serverDialog.show();
        final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is stored exactly as typed, with no check for an empty value.
                properties.serverPreferences.host = hostView.getText().toString();
                //clean up path and set it to properties
                properties.serverPreferences.remoteDirectory = FTP.normalizePath(pathView.getText().toString());
                // Port text that is empty or not a number falls back to the FTP port 21.
                try {
                    properties.serverPreferences.port = Integer.valueOf(portView.getText().toString());
                } catch (Exception e) {
                    properties.serverPreferences.port = 21;
                }
                // dismiss does not fire the cancel listener, so moving on to login does not call
                // onCancel.
                dialog.dismiss();
                showLoginDialog();
            }
        });
    }

    public void open() {
        showServerDialog();
    }

    /**
     * Callbacks the dialogs use to test credentials, to persist a working configuration and to
     * report that the user backed out. onResult touches views, so it must be delivered on the main
     * thread.
     */
    public interface FtpDialogListener {
        void onSave(FTP.Properties properties);

        void attemptLogin(FTP.Properties properties, LoginResultCallback callback);

        void onCancel();

        public interface LoginResultCallback {
            void onResult(boolean success, String message);
        }
    }
}
