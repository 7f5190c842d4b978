/*
 * Chooses the app theme before any view exists, from the saved preference or the system night
 * mode.
 */
package base;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.devices.StyleIds;
import com.evrevia.acr.database.PrefStore;

/**
 * Base of the app's activities: applies the light or dark app theme before the content is built.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Below Android 10 the "appThemeIsDark" switch decides; from Android 10 the "darkThemeMode"
     * list ("light", "dark", or "system" to follow the system's night mode).
     */
    public static boolean isDarkTheme(Context context) {
        PrefStore prefs = new PrefStore(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return prefs.getBoolean("appThemeIsDark", false);
        String mode = prefs.getString("darkThemeMode", "system");
        if ("dark".equals(mode)) return true;
        if ("light".equals(mode)) return false;
        // Keeps only the night bits of uiMode; NIGHT_NO and NIGHT_UNDEFINED both give the light
        // theme.
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Subclasses may override this to map the dark flag to their own theme pair.
     */
    protected int getThemeResId(boolean dark) {
        return dark ? StyleIds.AppTheme_Dark : StyleIds.AppTheme;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to come before super.onCreate, so every view inflated from then on uses the
        // chosen theme.
        setTheme(getThemeResId(isDarkTheme(this)));
        super.onCreate(savedInstanceState);
    }
}
