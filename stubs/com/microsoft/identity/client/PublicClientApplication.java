// Stand-in for com.microsoft.identity.client.PublicClientApplication (MSAL for Android, not served):
// reads the app's JSON configuration (a raw resource) and hands out the stand-in single-account client.
package com.microsoft.identity.client;

import android.content.Context;

import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.common.java.authorities.Authority;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class PublicClientApplication {
    /**
     * The listener is answered before this returns, on the calling thread, while MSAL answers
     * later. Only account_mode and the first authority_url are read, so client_id and redirect_uri
     * go unchecked.
     */
    public static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
            IPublicClientApplication.ISingleAccountApplicationCreatedListener listener) {
        PublicClientApplicationConfiguration configuration;
        try (InputStream in = context.getResources().openRawResource(configFileResourceId)) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                data.write(buffer, 0, n);
            }
            JSONObject config = new JSONObject(data.toString("UTF-8"));
            if (!"SINGLE".equals(config.optString("account_mode"))) {
                throw new IllegalArgumentException("account_mode must be SINGLE");
            }
            String authority = config.getJSONArray("authorities").getJSONObject(0).getString("authority_url");
            configuration = new PublicClientApplicationConfiguration(new Authority(new URL(authority)));
        } catch (Exception e) {
            listener.onError(new MsalException("invalid_configuration", e.getMessage()));
            return;
        }
        listener.onCreated(new SingleAccountPublicClientApplication(context, configuration));
    }
}
