package appset;

import C2.r_2;

import android.content.Context;

public abstract class AppSetClients {
    /**
     * Each call creates a new client; nothing is cached here.
     */
    public static AppSetIdClient create(Context context) {
        return new r_2(context);
    }
}
