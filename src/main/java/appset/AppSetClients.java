/*
 * Returns the platform AppSet id client for the given context.
 */
package appset;

import android.content.Context;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;

public abstract class AppSetClients {
    public static AppSetIdClient create(Context context) {
        return AppSet.getClient(context);
    }
}
