/*
 * Lets a subclass hook into the rows of its preference list. onCreateAdapter returns a
 * PreferenceGroupAdapter whose create and bind steps first do the normal work, then pass the
 * holder to the ViewHolderBinder set at that moment. The binder is optional and can be replaced at
 * any time.
 */
package app.preferences;

import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

/**
 * PreferenceFragmentCompat whose list adapter reports each created and bound row to a
 * ViewHolderBinder, so a subclass can wrap or decorate the rows.
 */
public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {
    public interface ViewHolderBinder {
        void onViewHolderCreated(PreferenceViewHolder holder);

        void onViewHolderBound(PreferenceViewHolder holder, Preference preference);
    }

    /**
     * Null until setViewHolderBinder is called; while it is null the adapter behaves exactly like
     * the stock one.
     */
    private ViewHolderBinder viewHolderBinder;

    /**
     * The binder is read on every create and bind, so rows created before this call never get
     * onViewHolderCreated and only see later binds.
     */
    protected void setViewHolderBinder(ViewHolderBinder binder) {
        viewHolderBinder = binder;
    }

    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        return new PreferenceGroupAdapter(preferenceScreen) {
            @Override
            public PreferenceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                PreferenceViewHolder holder = super.onCreateViewHolder(parent, viewType);
                if (viewHolderBinder != null)
                    viewHolderBinder.onViewHolderCreated(holder);
                return holder;
            }

            @Override
            public void onBindViewHolder(PreferenceViewHolder holder, int position) {
                // the preference binds first, so the binder sees (and may override) its view state
                super.onBindViewHolder(holder, position);
                if (viewHolderBinder != null)
                    viewHolderBinder.onViewHolderBound(holder, getItem(position));
            }
        };
    }
}
