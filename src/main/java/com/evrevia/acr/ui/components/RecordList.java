/*
 * Shows call recordings in a ListView whose adapter is built in layers. The caller's adapter is
 * wrapped in a swipe adapter, which is wrapped in turn by a native ad loader when ads are enabled
 * and the user has no premium. setup must be called first: it stores the SelectionHelper, builds
 * the adapter chain, and installs the multi-choice listener and the tap handler. Multi-select goes
 * through the inner callback, which keeps the set of checked records, offers select-all, share and
 * delete in the action mode menu, and turns swiping off while selection mode is on. Share and
 * delete requests, whether from the menu or from swipes, are handed to the SelectionHelper.
 */
package com.evrevia.acr.ui.components;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.evrevia.acr.ui.activities.MainActivity;
import com.evrevia.acr.ui.activities.tutorial.TutorialActivityBase;
import com.evrevia.acr.ui.components.swipeactionadapter.SwipeActionAdapter;
import com.evrevia.acr.ui.components.swipeactionadapter.SwipeItemState;

import ads.interstitial.BillingManager;
import callbacks.ResultCallback;
import app.helpers.AppUtils;
import nativeads.AdFilter;
import nativeads.NativeAdBinder;
import nativeads.NativeAdLoader;
import playback.CallRecordingPlayer;
import app.devices.DrawableIds;
import app.devices.IdIds;
import app.devices.MipmapIds;
import app.devices.PromoConfig;
import app.devices.StringIds;

import java.util.ArrayList;
import java.util.HashSet;

public class RecordList extends ListView {
    /**
     * The caller's adapter as passed to setup. updateAdapter wraps it and never installs it
     * directly.
     */
    private BaseAdapter listAdapter;
    private View headerView;
    /**
     * Created once in the constructor and kept across updateAdapter calls, so the selection state
     * and its listeners survive adapter rebuilds.
     */
    private final SelectionModeCallback selectionCallback;
    /**
     * Host callbacks. This is null until setup runs, and the menu, swipe and tap handlers use it
     * without a null check.
     */
    private SelectionHelper actionListener;
    /**
     * Non-null only while ads are shown, and in that case it is also the installed adapter.
     */
    private NativeAdLoader nativeAdAdapter;

    public RecordList(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectionCallback = new SelectionModeCallback();
    }

    /**
     * Multi-choice listener for the list's action mode. selectedRecords and actionMode are
     * non-null only between onCreateActionMode and onDestroyActionMode.
     */
    private class SelectionModeCallback implements AbsListView.MultiChoiceModeListener {
        private final int selectAllId = 1;
        private final int shareId = 2;
        private final int deleteId = 3;
        /**
         * Holds CallRecordingPlayer items. Because it is a set, checking the same record twice
         * keeps one entry.
         */
        private HashSet selectedRecords;
        private ActionMode actionMode;
        /**
         * SelectionModeListener instances that are told when selection mode starts and ends.
         */
        private final ArrayList listeners;

        public SelectionModeCallback() {
            listeners = new ArrayList();
        }

        /**
         * Adds listener for selection mode events
         * @param listener - listener to add
         */
        public void addListener(SelectionModeListener listener) {
            listeners.add(listener);
        }

        /**
         * Turns off selection mode
         */
        public void finishSelectionMode() {
            if (actionMode != null) {
                actionMode.finish();
            }
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // A click that arrives after the mode was destroyed finds selectedRecords null and is
            // swallowed.
            if (item == null || selectedRecords == null) {
                return true;
            }

            if (item.getItemId() == selectAllId) {
                // Select-all checks every row after the header, ad rows included.
                // onItemCheckedStateChanged then adds only the recording rows to the set. This
                // branch does not return, so it falls through to return false.
                int headerOffset = hasHeaderView() ? 1 : 0;
                for (int i=0; i + headerOffset < getAdapter().getCount(); i++) {
                    setItemChecked(i + headerOffset, true);
                }
            }

            if (item.getItemId() == shareId) {
                // The set is copied into an array in hash order, not list order.
                actionListener.shareRecords((CallRecordingPlayer []) selectedRecords.toArray(new CallRecordingPlayer[selectedRecords.size()]));
                return true;
            }
            else  if (item.getItemId() == deleteId) {
                // Selection mode ends only once the helper reports success. On failure or cancel
                // the mode stays open with the same records checked.
                actionListener.deleteRecords((CallRecordingPlayer []) selectedRecords.toArray(new CallRecordingPlayer[selectedRecords.size()]), new AppUtils.ActionCallback() {
                    @Override
                    public void onSuccess(CallRecordingPlayer[] calls) {
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                    }

                    @Override
                    public void onFailure(CallRecordingPlayer[] calls) {

                    }

                    @Override
                    public void onCancel() {

                    }
                });
                return true;
            }

            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add(Menu.NONE, selectAllId, Menu.NONE, StringIds.select_all)
                    .setIcon(DrawableIds.ic_select_all);
            menu.add(Menu.NONE, shareId, Menu.NONE, StringIds.share)
                    .setIcon(DrawableIds.ic_share);
            menu.add(Menu.NONE, deleteId, Menu.NONE, StringIds.delete)
                    .setIcon(DrawableIds.ic_delete);
            // A fresh set for each mode, so nothing carries over from an earlier selection.
            selectedRecords = new HashSet();
            actionMode = mode;
            // Floating action mode on API 23 to 32
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                actionMode.setType(ActionMode.TYPE_FLOATING);
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing both fields makes any later callbacks hit the null guards. The helper and
            // every listener are then told selection ended, which turns swiping back on.
            selectedRecords = null;
            actionMode = null;
            actionListener.setSelectionMode(false);
            for (SelectionModeListener listener: (ArrayList<SelectionModeListener>) listeners) {
                listener.onSelectionModeChanged(false);
            }
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked) {
            // Position includes the header row, matching getAdapter(), which returns the
            // header-wrapping adapter when a header exists. Header and ad rows are not
            // CallRecordingPlayer and are skipped.
            if (position >= 0 && position < getAdapter().getCount()) {
                Object obj = getAdapter().getItem(position);
                if (obj instanceof CallRecordingPlayer) {
                    CallRecordingPlayer record = (CallRecordingPlayer) obj;
                    if (checked) {
                        selectedRecords.add(record);
                    } else {
                        selectedRecords.remove(record);
                    }
                }
            }


            // Show the number of selected records in the title
            mode.setTitle(getContext().getString(StringIds.selected_count, selectedRecords.size()));
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The framework calls this after onCreateActionMode and again whenever the mode is
            // invalidated, so listeners may receive true more than once per mode.
            actionListener.setSelectionMode(true);
            for (SelectionModeListener listener: (ArrayList<SelectionModeListener>) listeners) {
                listener.onSelectionModeChanged(true);
            }
            return true;
        }
    }

    /**
     * Releases the native ad adapter
     */
    public void releaseAds() {
        // Nulling the field lets a later updateAdapter create a fresh loader.
        if (nativeAdAdapter != null) {
            nativeAdAdapter.release();
            nativeAdAdapter = null;
        }
    }

    public boolean hasHeaderView() {
        return headerView != null;
    }

    public void setup(BaseAdapter listAdapter, final TimedInvalidateView invalidateView, SelectionHelper actionListener) {
        // Both fields must be set before updateAdapter, which wraps listAdapter and installs
        // callbacks that use actionListener.
        this.actionListener = actionListener;
        this.listAdapter = listAdapter;

        updateAdapter();
        setMultiChoiceModeListener(selectionCallback);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                invalidateView.onUserInteraction();
                // A tap marks one selectable record as preparing. Tapping the preparing record
                // clears it. Tapping another record first clears every other preparing record, so
                // at most one stays preparing.
                if (position >= 0 && position < getAdapter().getCount()) {
                    Object obj = getAdapter().getItem(position);
                    if (obj instanceof CallRecordingPlayer) {
                        CallRecordingPlayer record = (CallRecordingPlayer) obj;
                        if (RecordList.this.actionListener.isRecordSelectable(record)) {
                            if (record.isPreparing()) {
                                record.setPreparing(false);
                                RecordList.this.actionListener.setRecordSelected(record, false);
                            }
                            else {
                                // try to deselect for all records
                                for (int i=0; i < getAdapter().getCount(); i++) {
                                    if (i != position) {
                                        obj = getAdapter().getItem(i);
                                        if (obj instanceof CallRecordingPlayer) {
                                            CallRecordingPlayer otherRecord = (CallRecordingPlayer) obj;
                                            if (otherRecord.isPreparing()) {
                                                otherRecord.setPreparing(false);
                                                RecordList.this.actionListener.setRecordSelected(otherRecord, false);
                                            }
                                        }
                                    }
                                }
                                record.setPreparing(true);
                                RecordList.this.actionListener.setRecordSelected(record, true);

                                // Posted so the scroll runs after the current click handling has
                                // finished.
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        smoothScrollToPosition(position);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });
    }

    public void clearSelection() {
        selectionCallback.finishSelectionMode();
    }

    /**
     * Toggles the checked state of an item
     * @param position - index in list
     */
    public void toggleItem(int position) {
        // Bounds are checked against the installed adapter before the data index is mapped to a
        // list position.
        if (position >= 0 && position < getAdapter().getCount()) {
            if (nativeAdAdapter != null) {
                // Maps a data index to its position in the ad-padded list, using the source
                // adapter's count.
                position = nativeAdAdapter.getPositioner().toAdapterPosition(position,
                        nativeAdAdapter.getOriginalCount());
            }
            if (hasHeaderView()) {
                // The header occupies list position 0. With a header and no ads, data index 3
                // becomes list position 4.
                ++position;
            }


            setItemChecked(position, !isItemChecked(position));
        }
    }

    /**
     * Wrap list adapter with native ad if needed
     */
    public void updateAdapter() {
        Context context = getContext();
        // Ads are shown only when the config flag is on and the user lacks premium.
        boolean hasNativeAds = PromoConfig.isNativeAdsMopubEnabled(context) &&
                !BillingManager.getInstance(context).hasPremium();
        // wrap with swipe adapter
        final SwipeActionAdapter swipeAdapter = new SwipeActionAdapter(listAdapter);
        swipeAdapter.setSwipeActionListener(new SwipeActionAdapter.SwipeActionListener() {
                    @Override
                    public boolean hasActions(int position, SwipeItemState direction) {
                        // Only recording rows can be swiped, and only left or right. Positions
                        // past the end have no actions.
                        if (position >= getAdapter().getCount()) {
                            return false;
                        }

                        Object obj = getAdapter().getItem(position);
                        return (obj instanceof CallRecordingPlayer) &&
                                (direction.isLeft() || direction.isRight());
                    }

                    @Override
                    public void onSwipe(int[] reverseSortedPositions,
                                                       SwipeItemState[] directions) {

                    }

                    @Override
                    public void onAction(int position, SwipeItemState direction, final ResultCallback callback) {
                        Object obj = getAdapter().getItem(position);
                        // Non-recording rows report false at once, so nothing is removed.
                        if (!(obj instanceof CallRecordingPlayer)) {
                            callback.accept(false);
                            return;
                        }

                        CallRecordingPlayer record = (CallRecordingPlayer) obj;
                        // A right swipe shares and reports false, so the row stays. A left swipe
                        // reports true only after a successful delete, and false on cancel or failure.
                        if (direction.isRight()) {
                            actionListener.shareRecords(new CallRecordingPlayer[] {record});
                            callback.accept(false);
                        }
                        if (direction.isLeft()) {
                            actionListener.deleteRecords(new CallRecordingPlayer[] {record},
                                    new AppUtils.ActionCallback() {
                                        @Override
                                        public void onSuccess(CallRecordingPlayer[] calls) {
                                            callback.accept(true);
                                        }

                                        @Override
                                        public void onFailure(CallRecordingPlayer[] calls) {
                                            callback.accept(false);
                                        }

                                        @Override
                                        public void onCancel() {
                                            callback.accept(false);
                                        }
                                    });
                        }
                    }

                })
                .setDimBackgrounds(true)
                .setListView(this)
                .addBackground(SwipeItemState.DIRECTION_NORMAL_LEFT, MipmapIds.swipe_left_background)
                .addBackground(SwipeItemState.DIRECTION_NORMAL_RIGHT, MipmapIds.swipe_right_background);
        // Swiping is turned off while selection mode is on and back on when it ends.
        selectionCallback.addListener(new SelectionModeListener() {
            @Override
            public void onSelectionModeChanged(boolean selectionMode) {
                swipeAdapter.setSwipeEnabled(!selectionMode);
            }
        });
        // Ads are enabled and no loader exists yet, so the loader wraps the swipe adapter and
        // becomes the list adapter.
        if (hasNativeAds && nativeAdAdapter == null) {
            nativeAdAdapter = new NativeAdLoader(context, PromoConfig.getNativeAdsPlacement2(context),
                    new AdFilter() {
                        @Override
                        public boolean isSuitable(NativeAd data) {
                            // Every loaded ad is accepted.
                            return true;
                        }
                    });
            nativeAdAdapter.setRefreshDelay(1000);
            nativeAdAdapter.setFirstAdPosition(4);
            // The interval is written as 7 + 1, so the loader receives 8.
            nativeAdAdapter.setAdInterval(7 + 1);
            nativeAdAdapter.setAdBinder(new NativeAdBinder() {
                @Override
                public void bind(final NativeAdView view, NativeAd nativeAd) {
                    // Each asset view is filled and registered with the ad view before
                    // setNativeAd, so the ad view knows all of its assets.
                    TextView headline = view.findViewById(IdIds.ad_headline);
                    headline.setText(nativeAd.getHeadline());
                    view.setHeadlineView(headline);
                    TextView body = view.findViewById(IdIds.ad_body);
                    body.setText(nativeAd.getBody());
                    view.setBodyView(body);
                    MediaView media = view.findViewById(IdIds.ad_media);
                    media.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
                    view.setMediaView(media);
                    TextView cta = view.findViewById(IdIds.ad_call_to_action);
                    cta.setText(nativeAd.getCallToAction());
                    view.setCallToActionView(cta);
                    ImageView icon = view.findViewById(IdIds.ad_icon);
                    if (nativeAd.getIcon() != null) {
                        icon.setImageDrawable(nativeAd.getIcon().getDrawable());
                    }
                    else {
                        // Cleared when the ad has no icon, so a reused view does not keep an
                        // earlier ad's icon.
                        icon.setImageDrawable(null);
                    }
                    view.setIconView(icon);
                    View giftView = view.findViewById(IdIds.ad_gift);

                    // The gift view is optional in the layout. Its click opens the tutorial with
                    // 1, and only when the ad view's context is an Activity.
                    if (giftView != null && view.getContext() instanceof Activity) {
                        giftView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View clicked) {
                                TutorialActivityBase.start((Activity) view.getContext(), 1);
                            }
                        });
                    }

                    view.setNativeAd(nativeAd);
                }

                @Override
                public int getLayoutId() {
                    return MipmapIds.native_ad_item;
                }
            });

            nativeAdAdapter.setSourceAdapter(swipeAdapter);

            // The next step casts the context to MainActivity, so whenever ads are on the list
            // must be hosted in that activity.
            setAdapter(nativeAdAdapter);

            ((MainActivity) context).runWhenAdsReady(new MainActivity.PendingAction() {
                @Override
                public void execute() {

                }
            });
        }
        // Ads were turned off since the last call, so the loader is dropped and the list falls
        // back to the swipe adapter.
        if (!hasNativeAds && nativeAdAdapter != null) {
            nativeAdAdapter.release();
            nativeAdAdapter = null;
            setAdapter(swipeAdapter);
        }

        // First call without ads, when no adapter has been installed yet.
        if (getAdapter() == null) {
            setAdapter(swipeAdapter);
        }
    }

    /**
     * Adds|removes header
     * @param view - null to disable header
     */
    public void setHeaderView(View view) {
        boolean hadHeaderView = headerView != null;
        if (headerView != null) {
            removeHeaderView(headerView);
            setHeaderDividersEnabled(false);
            headerView = null;
        }

        if (view != null) {
            headerView = view;
            // Added as not selectable and with no data, so the header cannot be selected and its
            // item is null.
            addHeaderView(view, null, false);
            setHeaderDividersEnabled(false);
        }

        // Adding or removing a header shifts every list position by one, so checked positions
        // would point at other rows, and selection mode is ended instead. Replacing one header
        // with another keeps the mode.
        if (hadHeaderView != hasHeaderView()) {
            selectionCallback.finishSelectionMode();
        }
    }

    private interface SelectionModeListener {
        void onSelectionModeChanged(boolean selectionMode);
    }

    /**
     * Implemented by the host. It receives share and delete requests, per-record selection changes
     * and the selection-mode flag.
     */
    public interface SelectionHelper {
        void shareRecords(CallRecordingPlayer[] callRecordings);

        void deleteRecords(CallRecordingPlayer[] records, AppUtils.ActionCallback deleteListener);

        void setRecordSelected(CallRecordingPlayer player, boolean selected);

        boolean isRecordSelectable(CallRecordingPlayer player);

        void setSelectionMode(boolean isSelection);
    }
}
