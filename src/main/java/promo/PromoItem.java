/*
 * Holds a promoted app's package name and offer URL as final fields. isSameAs compares both, and
 * isHidden defers to the helper tutorial's own check.
 */
package promo;

import android.app.Activity;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.ui.activities.tutorial.TutorialHelper;

/**
 * A promoted app: its package and the web page that offers it.
 */
public class PromoItem {
    public final String packageName;
    public final String url;

    public PromoItem(String packageName, String url) {
        this.packageName = packageName;
        this.url = url;
    }

    public boolean isSameAs(PromoItem other) {
        // A null other is never the same, and both fields must match exactly.
        return other != null && packageName.equals(other.packageName) && url.equals(other.url);
    }

    /** Hidden when the helper is not wanted: installed, skipped by the user, or not used on this Android. */
    public boolean isHidden(Activity activity, PrefStore settings) {
        return !TutorialHelper.needsHelperTutorial(activity, settings);
    }
}
