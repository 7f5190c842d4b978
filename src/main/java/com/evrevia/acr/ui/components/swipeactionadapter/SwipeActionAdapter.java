/*
 * Lets rows of a wrapped list adapter be swiped left or right. getView puts each wrapped row view
 * inside a SwipeRow frame, which holds the inflated background layouts under it.
 * SwipeTouchListener, installed by setListView, watches the list's touches, slides the row under
 * the finger and decides at release whether to call performAction. That path runs through the
 * listener's hasActions, onAction and onSwipe. pendingRow is the shared state that lets the next
 * touch-down put back a row whose action never answered. All data and observer calls pass straight
 * to the wrapped adapter.
 */
package com.evrevia.acr.ui.components.swipeactionadapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ListView;

import callbacks.ResultCallback;

/**
 * Wraps a list adapter so that rows can be swiped left or right. Each row is put in a frame that
 * holds the background layouts added for the directions behind the row's own view. A swipe past a
 * third of the row's width asks the listener to act; the row stays out when the action reports
 * true (the data change that follows rebinds it) and slides back otherwise.
 */
public class SwipeActionAdapter extends BaseAdapter {
    /**
     * hasActions is asked on every move and again at release. onAction must call its callback, and
     * onSwipe follows a true result with one-element arrays.
     */
    public interface SwipeActionListener {
        boolean hasActions(int position, SwipeItemState direction);

        void onSwipe(int[] positionList, SwipeItemState[] directionList);

        void onAction(int position, SwipeItemState direction, ResultCallback<Boolean> callback);
    }

    private final BaseAdapter adapter;
    /**
     * Indexed by direction ordinal; 0 means no background for that direction.
     */
    private final int[] backgroundLayouts = new int[SwipeItemState.values().length];
    private SwipeActionListener listener;
    /**
     * Used to find the touched row, so setListView must be called for swiping to work at all.
     */
    private ListView listView;
    private boolean swipeEnabled = true;
    private boolean dimBackgrounds;
    /** A row swiped out whose action has not reported yet. */
    private SwipeRow pendingRow;

    public SwipeActionAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public SwipeActionAdapter setSwipeActionListener(SwipeActionListener listener) {
        this.listener = listener;
        return this;
    }

    /** While a swipe has not reached the action distance, its background is shown half transparent. */
    public SwipeActionAdapter setDimBackgrounds(boolean dimBackgrounds) {
        this.dimBackgrounds = dimBackgrounds;
        return this;
    }

    public SwipeActionAdapter setListView(ListView listView) {
        this.listView = listView;
        // The touch listener returns false for anything but a swipe, so the list keeps its own
        // taps and scrolling.
        listView.setOnTouchListener(new SwipeTouchListener(listView.getContext()));
        return this;
    }

    /**
     * Rows inflate their backgrounds when constructed, so a background added after rows exist only
     * reaches rows created later.
     */
    public SwipeActionAdapter addBackground(SwipeItemState direction, int layoutId) {
        backgroundLayouts[direction.ordinal()] = layoutId;
        return this;
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    /** Observers watch the wrapped adapter directly, so its changes reach the list. */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return adapter.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled frames are reused. The wrapped adapter gets the frame's previous row view as
        // its convertView, which is null for a new frame.
        SwipeRow row = convertView instanceof SwipeRow ? (SwipeRow) convertView : new SwipeRow(parent.getContext());
        // setContent resets position and backgrounds, so a recycled row that was swiped out comes
        // back centred.
        row.setContent(adapter.getView(position, row.content, parent));
        return row;
    }

    /**
     * Zero counts as right; dx of -30 gives DIRECTION_NORMAL_LEFT.
     */
    private static SwipeItemState directionOf(float dx) {
        return dx < 0 ? SwipeItemState.DIRECTION_NORMAL_LEFT : SwipeItemState.DIRECTION_NORMAL_RIGHT;
    }

    /**
     * Slides the row fully out, records it as pending and waits for the listener's answer.
     */
    private void performAction(final SwipeRow row, final int position, final SwipeItemState direction) {
        pendingRow = row;
        // On a row 1080 wide, a left swipe slides to -1080 and a right swipe to 1080.
        row.slideTo(direction.isLeft() ? -row.getWidth() : row.getWidth());
        listener.onAction(position, direction, new ResultCallback<Boolean>() {
            @Override
            public void accept(Boolean done) {
                // Cleared only if no later gesture already took over or reset this row.
                if (pendingRow == row) {
                    pendingRow = null;
                }
                // On true the row stays out; otherwise it slides back and its backgrounds are
                // hidden.
                if (done) {
                    listener.onSwipe(new int[]{position}, new SwipeItemState[]{direction});
                } else {
                    row.slideTo(0);
                }
            }
        });
    }

    /**
     * Frame of one row: the backgrounds, then the row's own view on top. Checked state goes to
     * the row's view, so the list's choice mode still reaches it.
     */
    private class SwipeRow extends FrameLayout implements Checkable {
        /**
         * An entry stays null for a direction that has no layout.
         */
        private final View[] backgrounds = new View[backgroundLayouts.length];
        private View content;

        SwipeRow(Context context) {
            super(context);
            for (int i = 0; i < backgrounds.length; i++) {
                if (backgroundLayouts[i] != 0) {
                    // Inflated without a parent, then added with match-parent size so the
                    // background fills the frame.
                    backgrounds[i] = inflate(context, backgroundLayouts[i], null);
                    backgrounds[i].setVisibility(INVISIBLE);
                    addView(backgrounds[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }
            }
        }

        void setContent(View view) {
            // A new view replaces the old one, so the frame holds one row view, added last and
            // therefore drawn over the backgrounds.
            if (view != content) {
                if (content != null) {
                    removeView(content);
                }
                content = view;
                addView(view);
            }
            // Stops a slide still running from an earlier bind, which would otherwise move the
            // rebound row.
            content.animate().cancel();
            show(0, null, false);
        }

        /** Moves the row's view by dx and shows the background of direction (none for null). */
        void show(float dx, SwipeItemState direction, boolean dim) {
            content.setTranslationX(dx);
            for (int i = 0; i < backgrounds.length; i++) {
                if (backgrounds[i] != null) {
                    boolean visible = direction != null && direction.ordinal() == i;
                    backgrounds[i].setVisibility(visible ? VISIBLE : INVISIBLE);
                    // Alpha is set on every background, visible or not, so later showing one uses
                    // the current dimming.
                    backgrounds[i].setAlpha(dim ? 0.5f : 1f);
                }
            }
        }

        void slideTo(final float x) {
            content.animate().translationX(x).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // Only a slide back to 0 hides the backgrounds; after a slide out the
                    // background stays visible.
                    if (x == 0) {
                        show(0, null, false);
                    }
                }
            });
        }

        @Override
        public void setChecked(boolean checked) {
            if (content instanceof Checkable) {
                ((Checkable) content).setChecked(checked);
            }
        }

        @Override
        public boolean isChecked() {
            return content instanceof Checkable && ((Checkable) content).isChecked();
        }

        @Override
        public void toggle() {
            setChecked(!isChecked());
        }
    }

    /**
     * Takes over a gesture on a row once it moves sideways past the touch slop (and at least twice
     * as far as vertically) in a direction the listener has actions for; anything else stays with
     * the list (taps, long presses, scrolling).
     */
    private class SwipeTouchListener implements View.OnTouchListener {
        private final int touchSlop;
        private float downX, downY;
        /**
         * Adapter position from pointToPosition, captured at touch-down and used for every later
         * check in the gesture.
         */
        private int downPosition = AdapterView.INVALID_POSITION;
        /**
         * Null when the gesture did not start on a SwipeRow; the list then handles the whole
         * gesture.
         */
        private SwipeRow row;
        private boolean swiping;

        SwipeTouchListener(Context context) {
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Reset for every gesture.
                    swiping = false;
                    row = null;
                    // A new touch-down is where an action that never called back gets undone.
                    if (pendingRow != null) {
                        // The action never reported back (e.g. it failed): put the row back.
                        pendingRow.slideTo(0);
                        pendingRow = null;
                    }
                    if (!swipeEnabled || listener == null) {
                        return false;
                    }
                    downX = event.getX();
                    downY = event.getY();
                    downPosition = listView.pointToPosition((int) downX, (int) downY);
                    if (downPosition != AdapterView.INVALID_POSITION) {
                        // Child index is position minus the first visible position; with 5 visible
                        // first, position 7 is child 2.
                        View child = listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
                        if (child instanceof SwipeRow) {
                            row = (SwipeRow) child;
                        }
                    }
                    // Returns false so the list still receives the down and can start a press or a
                    // scroll.
                    return false;

                case MotionEvent.ACTION_MOVE: {
                    if (row == null) {
                        return false;
                    }
                    // Measured from the down point, so the direction can flip during the gesture.
                    float dx = event.getX() - downX;
                    SwipeItemState direction = directionOf(dx);
                    boolean allowed = listener.hasActions(downPosition, direction);
                    if (!swiping) {
                        // With touch slop 8 and dx 20, a dy of 9 starts a swipe because 20 is not
                        // below 18; a dy of 11 leaves the gesture to the list because 20 is below
                        // 22.
                        if (!allowed || Math.abs(dx) <= touchSlop || Math.abs(dx) < 2 * Math.abs(event.getY() - downY)) {
                            return false;
                        }
                        swiping = true;
                        // Keeps parents from taking the gesture while it is being swiped.
                        listView.requestDisallowInterceptTouchEvent(true);
                        // The list drops its press, long press and scroll for this gesture.
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        listView.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                    if (allowed) {
                        // On a row 900 wide, backgrounds are dimmed until the swipe is 300 px
                        // long.
                        row.show(dx, direction, dimBackgrounds && Math.abs(dx) < row.getWidth() / 3f);
                    } else {
                        // Moving into a direction with no actions recentres the row, but the
                        // gesture stays consumed.
                        row.show(0, null, false);
                    }
                    return true;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // Without a swipe the list handles the release, for example as a tap.
                    if (!swiping) {
                        row = null;
                        return false;
                    }
                    swiping = false;
                    float dx = event.getX() - downX;
                    SwipeRow swiped = row;
                    row = null;
                    // A cancel always slides the row back. An action needs a release past a third
                    // of the width in a direction that still has actions.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) >= swiped.getWidth() / 3f
                            && listener.hasActions(downPosition, directionOf(dx))) {
                        performAction(swiped, downPosition, directionOf(dx));
                    } else {
                        swiped.slideTo(0);
                    }
                    return true;
                }
            }
            // Other actions, such as extra pointers, go to the list.
            return false;
        }
    }
}
