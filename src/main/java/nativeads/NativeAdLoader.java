/*
 * Wraps a ListAdapter and splices native ads into its rows for a list view. Every position query
 * first asks placedAds how many loaded ads fit the current source count, then maps the position
 * either to an ad index or to a source position; the Positioner maps the other way. Loading is a
 * chain on the main-looper handler: scheduleLoad posts loadNext, and a successful load adds the ad
 * and schedules again. The loading flag keeps only one request in flight. Source changes are
 * forwarded to the list and restart the chain, and release ends it for good.
 */
package nativeads;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter that shows a source adapter's rows with native ads between them: ad k sits at
 * position firstAdPosition + k * adInterval, once enough source rows come before it. Ads are
 * loaded one at a time, refreshDelay ms apart, until every slot the rows allow is filled; a failed
 * load waits for the next change of the source.
 */
public class NativeAdLoader extends BaseAdapter {
    private final Context context;
    private final String adUnitId;
    private final AdFilter filter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<NativeAd> ads = new ArrayList<>();
    private final Positioner positioner = new Positioner();
    private long refreshDelay;
    private int firstAdPosition;
    /**
     * With the default spacing and firstAdPosition 0, ads sit at positions 0, 2 and 4, with one
     * source row between each.
     */
    private int adInterval = 2;
    private NativeAdBinder binder;
    private ListAdapter source;
    /**
     * True from the moment a load is posted until its ad arrives or fails; while it is set,
     * scheduleLoad does nothing.
     */
    private boolean loading;
    /**
     * Once set, it is never cleared, so a load that finishes after release destroys its ad instead
     * of keeping it.
     */
    private boolean released;

    private final DataSetObserver sourceObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The source's new count may open a new ad slot, so a load is tried after the list has
            // been told.
            notifyDataSetChanged();
            scheduleLoad();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    private final Runnable loadNext = new Runnable() {
        @Override
        public void run() {
            if (released) {
                return;
            }
            new AdLoader.Builder(context, adUnitId)
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd ad) {
                            loading = false;
                            // A load that completes after release, or an ad the filter turns down,
                            // is destroyed at once. A rejected ad also ends the chain until the
                            // source changes again.
                            if (released || (filter != null && !filter.isSuitable(ad))) {
                                ad.destroy();
                                return;
                            }
                            ads.add(ad);
                            notifyDataSetChanged();
                            scheduleLoad();
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            // There is no retry here; the next attempt waits for a source change
                            // or another scheduleLoad call.
                            loading = false;
                        }
                    })
                    .build()
                    .loadAd(new AdRequest.Builder().build());
        }
    };

    public NativeAdLoader(Context context, String adUnitId, AdFilter filter) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.filter = filter;
    }

    public void setRefreshDelay(long ms) {
        this.refreshDelay = ms;
    }

    public void setFirstAdPosition(int position) {
        this.firstAdPosition = position;
    }

    /** Distance between two ads in this adapter; at least 2. */
    public void setAdInterval(int interval) {
        // With an interval of 1, rowsBefore would stay at firstAdPosition for every slot, and the
        // ads would follow each other with no source row between them.
        this.adInterval = Math.max(2, interval);
    }

    public void setAdBinder(NativeAdBinder binder) {
        this.binder = binder;
    }

    /**
     * Moves the observer from the old source to the new one, so only the current source drives
     * updates; ads already loaded are kept.
     */
    public void setSourceAdapter(ListAdapter adapter) {
        if (source != null) {
            source.unregisterDataSetObserver(sourceObserver);
        }
        source = adapter;
        if (source != null) {
            source.registerDataSetObserver(sourceObserver);
        }
        notifyDataSetChanged();
        scheduleLoad();
    }

    /** Stops loading, detaches from the source and destroys the ads. */
    public void release() {
        // Set first, so a late ad callback sees it.
        released = true;
        handler.removeCallbacks(loadNext);
        if (source != null) {
            source.unregisterDataSetObserver(sourceObserver);
        }
        for (NativeAd ad : ads) {
            ad.destroy();
        }
        ads.clear();
        notifyDataSetChanged();
    }

    public int getOriginalCount() {
        return source == null ? 0 : source.getCount();
    }

    public Positioner getPositioner() {
        return positioner;
    }

    /** Source rows that come before ad slot k. */
    private int rowsBefore(int k) {
        // Ad k sits at firstAdPosition + k * adInterval with k ads before it, hence k *
        // (adInterval - 1) rows. With firstAdPosition 2 and adInterval 3, ad 1 is at position 5
        // after 4 rows.
        return firstAdPosition + k * (adInterval - 1);
    }

    /** Ads shown with originalCount source rows. */
    private int placedAds(int originalCount) {
        int k = 0;
        // An ad is placed once the rows before it exist, including when the rows end exactly at
        // it. With 5 rows, first 2 and interval 3, slots 0 and 1 need 2 and 4 rows and fit, while
        // slot 2 needs 6 and does not. With firstAdPosition 0, the first ad shows even when the
        // source is empty.
        while (k < ads.size() && rowsBefore(k) <= originalCount) {
            k++;
        }
        return k;
    }

    private void scheduleLoad() {
        if (released || loading || source == null) {
            return;
        }
        // Ad slot ads.size() is the next one to fill; load only when the rows reach it.
        if (rowsBefore(ads.size()) > getOriginalCount()) {
            return;
        }
        loading = true;
        // refreshDelay spaces the requests apart; with the default 0, the next load is posted
        // right away.
        handler.postDelayed(loadNext, refreshDelay);
    }

    /** Index of the ad at this position, or -1 for a source row. */
    private int adIndexAt(int position) {
        int placed = placedAds(getOriginalCount());
        for (int k = 0; k < placed; k++) {
            int adPosition = firstAdPosition + k * adInterval;
            if (adPosition == position) {
                return k;
            }
            if (adPosition > position) {
                break;
            }
        }
        return -1;
    }

    /** Source position of a row that is not an ad. */
    private int toOriginal(int position) {
        int placed = placedAds(getOriginalCount());
        int before = 0;
        // Counts the placed ads at earlier positions. In the 5-row example, position 6 has ads at
        // 2 and 5 before it, so it maps to source row 4.
        while (before < placed && firstAdPosition + before * adInterval < position) {
            before++;
        }
        return position - before;
    }

    @Override
    public int getCount() {
        int count = getOriginalCount();
        return count + placedAds(count);
    }

    @Override
    public Object getItem(int position) {
        int ad = adIndexAt(position);
        return ad >= 0 ? ads.get(ad) : source.getItem(toOriginal(position));
    }

    @Override
    public long getItemId(int position) {
        int ad = adIndexAt(position);
        // Ads get negative ids, ad k as -1 - k, so the ids run -1, -2 and so on.
        return ad >= 0 ? -1 - ad : source.getItemId(toOriginal(position));
    }

    @Override
    public boolean hasStableIds() {
        return source != null && source.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        // One extra view type, the last index, keeps recycled ad views apart from source views.
        return (source == null ? 1 : source.getViewTypeCount()) + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return adIndexAt(position) >= 0 ? getViewTypeCount() - 1 : source.getItemViewType(toOriginal(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /** Ad rows take no list clicks or checks; the ad view handles its own taps. */
    @Override
    public boolean isEnabled(int position) {
        return adIndexAt(position) < 0 && source.isEnabled(toOriginal(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int ad = adIndexAt(position);
        if (ad < 0) {
            return source.getView(toOriginal(position), convertView, parent);
        }
        NativeAdView view = convertView instanceof NativeAdView ? (NativeAdView) convertView
                : (NativeAdView) LayoutInflater.from(context).inflate(binder.getLayoutId(), parent, false);
        binder.bind(view, ads.get(ad));
        return view;
    }

    /** Maps source positions to positions in this adapter. */
    public class Positioner {
        public int toAdapterPosition(int originalPosition, int originalCount) {
            int placed = placedAds(originalCount);
            int shift = 0;
            // Shifts the source position by every placed ad whose slot starts at or before it.
            // With first 2 and interval 3, source row 2 goes to 3 and row 4 goes to 6.
            while (shift < placed && originalPosition >= rowsBefore(shift)) {
                shift++;
            }
            return originalPosition + shift;
        }
    }
}
