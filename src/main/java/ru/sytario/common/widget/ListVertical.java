/*
 * Vertical RecyclerView for D-pad navigation that keeps its selection in the ApiViewAdapter's
 * selectID and moves it one item per Up or Down press. dispatchKeyEvent sends those keys to up()
 * and down(), which find the holder of selectID, move focus and selectID to the neighbour and
 * scroll ahead; when the neighbour is not laid out they scroll it into view first. At the list's
 * ends, and on Left and Right, focus jumps to the view named by the matching next-focus id, looked
 * up in the activity held by WinTools. focus() polls every 100 ms until an adapter is set and the
 * holder of selectID takes focus, and select() polls the same way until the holder for an id is
 * laid out.
 */
package ru.sytario.common.widget;

import android.content.Context;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.common.views.ApiViewAdapter;
import ru.sytario.common.views.FocusType;
import ru.sytario.common.views.JViewHolder;

public class ListVertical extends RecyclerView implements Common, View.OnFocusChangeListener {
    /**
     * Counts focus() retries. It is reset to zero once the selected holder takes focus, and while
     * there is no adapter.
     */
    protected long nFocus = 0;
    /**
     * Bound to the thread that constructs the view; it carries only the focus() retries, apart
     * from the up/down runnables.
     */
    private final Handler mFocusHandler = new Handler();
    public static final String   TAG  =ListVertical.class.getSimpleName();
    private final Runnable mFocusRunnable = new Runnable() {
        @Override
        public void run() {
            focus();
        }
    };

    /**
     * Whenever up() or down() has to scroll to reach a neighbour, it removes both pending
     * runnables first, so an older retry is dropped; only up() then posts a new one.
     */
    private final Handler mHideHandler = new Handler();

    protected final Runnable mUpRunnable = new Runnable() {
        @Override
        public void run() {
            up();
        }
    };

    protected final Runnable mDownRunnable = new Runnable() {
        @Override
        public void run() {
            down();
        }
    };


    /**
     * Only the constructors taking attributes install the empty-list focus listener; this one
     * leaves it out.
     */
    public ListVertical(Context context) {
        super(context);
    }

    public ListVertical(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListVertical(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Fires on both gaining and losing focus, and reports "emptyList" with this view's id
        // through GlobalVar whenever there is no adapter or no items.
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i(TAG, "SelfFocus:" + hasFocus);
                if (getAdapter() == null || getAdapter().getItemCount() == 0)
                    GlobalVar.GlobalVars().action("emptyList", getId());
            }

        });
    }

    public void clearSelect() {
        for (int i = 0; i < getChildCount(); i++) {
            View iv = getChildAt(i);
            RecyclerView.ViewHolder viewHolder = getChildViewHolder(iv);
            if (viewHolder instanceof JViewHolder) {
                if (viewHolder.itemView.isSelected())
                    viewHolder.itemView.setSelected(false);
            }
        }
    }

    /**
     * Passes the holder of this stable id to the adapter's selectData with FocusType.focus, then
     * clears the static activeAdapter. The adapter must already be an ApiViewAdapter, since it is
     * cast and used on both branches.
     */
    public void select(long id) {
        final ApiViewAdapter adapter = (ApiViewAdapter) getAdapter();
        JViewHolder vh = (JViewHolder) findViewHolderForItemId(id);
        if (vh != null) {
            adapter.selectData(vh.itemView, vh.getAdapterPosition(), vh.data(), FocusType.focus, vh);
            ApiViewAdapter.activeAdapter = null;
        } else {
            // the holder is not laid out yet: scroll to it and retry
            int ps = adapter.getPositionId(id);
            scrollToPosition(ps);
            // Repeats every 100 ms, with no count, for as long as no holder exists for the id.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    select(id);
                }
            }, 100);
        }
    }

    /**
     * Moves focus to the holder of the adapter's selectID. While there is no adapter it retries
     * every 100 ms with no limit. With an adapter, it retries only while nFocus is below 10, counted
     * from the adapter's arrival.
     */
    @Override
    public boolean focus() {
        if (getAdapter() == null) {
            mFocusHandler.postDelayed(mFocusRunnable, 100);
            // Retries made while the adapter is missing are not counted.
            nFocus = 0;
        } else {
            Log.i(TAG, "focus:" + ((ApiViewAdapter) getAdapter()).selectID + " nFocus:" + nFocus);
            JViewHolder vh = (JViewHolder) findViewHolderForItemId(((ApiViewAdapter) getAdapter()).selectID);
            // A holder that exists but refuses focus counts as a miss and is retried.
            if (vh != null && vh.itemView.requestFocus()) {
                nFocus = 0;
                vh.selectItem(FocusType.select);
            } else {
                // Example: misses at nFocus 0 to 9 each post a retry; the eleventh attempt finds
                // 10, posts nothing and leaves 11, so later calls get one try each until a success
                // or a missing adapter resets it.
                if(nFocus < 10)
                    mFocusHandler.postDelayed(mFocusRunnable, 100);
                nFocus++;
            }
        }
        return  true;
    }

    protected long lastTime =0;
    protected int keys[] = new int[] {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP};

    /**
     * Only key-down events are intercepted. Up and Down reach RecyclerView's own handling only
     * when up() or down() returns false; Left and Right with a next-focus id set consume the event
     * even when that view is not found.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            res = super.dispatchKeyEvent(event);
        else {
            lastTime = System.currentTimeMillis();
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    res = up();
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    res = down();
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // A GONE target is made visible first because a GONE view cannot take focus;
                    // Right does not do this.
                    int nextLift = getNextFocusLeftId();
                    if (nextLift > 0) {
                        View obj = WinTools.getActivity().findViewById(getNextFocusLeftId());
                        if (obj == null)
                            return true;
                        if (obj.getVisibility() == View.GONE)
                            obj.setVisibility(View.VISIBLE);
                        obj.requestFocus();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    int nextRight = getNextFocusRightId();
                    if (nextRight > 0) {
                        View obj = WinTools.getActivity().findViewById(getNextFocusRightId());
                        if(obj != null)
                        obj.requestFocus();
                        return true;
                    }
                    break;
            }
            if (!res)
                res = super.dispatchKeyEvent(event);
        }
        return res;
    }


    /**
     * Returns false, letting RecyclerView handle the key, when there is no adapter, no holder for
     * selectID, or the selection is at position 0 with no next-focus-up id. A next-focus-up id
     * equal to this view's own id consumes the key and keeps focus here.
     */
    protected boolean up() {
        if (getAdapter() == null)
            return false;
        JViewHolder vh = (JViewHolder) findViewHolderForItemId(((ApiViewAdapter) getAdapter()).selectID);
        if (vh == null)
            return false;
        int ps = vh.getAdapterPosition();
        if (ps > 0) {
            JViewHolder vhn = (JViewHolder) findViewHolderForAdapterPosition(ps - 1);
            if (vhn != null) {
                clearSelect();
                vhn.itemView.requestFocus();
                ((ApiViewAdapter) getAdapter()).selectID = vhn.getItemId();
                // Scrolling to ps - 2 brings the item above the new selection into view too; from
                // position 5 the selection moves to 4 and position 3 is scrolled to.
                scrollToPosition(ps - 2);
            } else {
                // previous item is not laid out yet: scroll and retry
                scrollToPosition(ps - 1);
                mHideHandler.removeCallbacks(mUpRunnable);
                mHideHandler.removeCallbacks(mDownRunnable);
                // up() runs again after 200 ms and retries the same way while the neighbour is
                // still missing.
                mHideHandler.postDelayed(mUpRunnable, 200);
            }
        }
        else
        {
            if(getNextFocusUpId() != 0) {
                if(getNextFocusUpId() != getId()) {
                View  obj = WinTools.getActivity().findViewById(getNextFocusUpId());
                if(obj!=null)
                    obj.requestFocus();
                }
                return true;
            }
            return false;
        }
        return  true;
    }

    /**
     * Differs from up(): with no adapter it consumes the key, a missing next holder only scrolls
     * so the move needs another press, and at the last item it consumes the key even with no
     * next-focus-down id.
     */
    protected boolean down() {
        if (getAdapter() == null)
            return true;
        JViewHolder vh = (JViewHolder) findViewHolderForItemId(((ApiViewAdapter) getAdapter()).selectID);
        if (vh == null)
            return false;
        int ps = vh.getAdapterPosition();
        // With 10 items, positions 0 to 8 move down and position 9 takes the edge branch.
        if (ps + 1 < getAdapter().getItemCount()) {
            JViewHolder vhn = (JViewHolder) findViewHolderForAdapterPosition(ps + 1);
            if (vhn != null) {
                clearSelect();
                ((ApiViewAdapter) getAdapter()).selectID = vhn.getItemId();
                vhn.itemView.requestFocus();
                scrollToPosition(ps + 2);
            } else {
                scrollToPosition(ps + 1);
                mHideHandler.removeCallbacks(mUpRunnable);
                mHideHandler.removeCallbacks(mDownRunnable);
            }
        }
        else
        {
            if(getNextFocusDownId() != 0) {
                if(getNextFocusDownId() != getId()) {
                    View obj = WinTools.getActivity().findViewById(getNextFocusDownId());
                    if(obj!=null)
                        obj.requestFocus();
                }
                return true;
            }

        }
        return  true;
    }

    /**
     * Hands focus on to the holder of the adapter's focused object; getFocusedObj() must not
     * return null while an adapter is set.
     */
    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        if (hasFocus) {
            final ApiViewAdapter adp = (ApiViewAdapter) getAdapter();
            if (adp != null) {
                JViewHolder vhn = (JViewHolder) findViewHolderForItemId(adp.getFocusedObj().getId());
                if (vhn != null) {
                    vhn.itemView.requestFocus();
                }
            }
        }

    }
}
