/*
 * RecyclerView that drives D-pad navigation over a grid itself, working from the adapter's focused
 * object rather than the default focus search. The key handler finds the focused item's holder by
 * id and splits its adapter position into row and column with nCollCount. It moves focus one item
 * sideways or one row up or down, and hands off to the nextFocus views at the edges. When the
 * target holder is not laid out yet, it scrolls toward it and retries the same move through
 * mHideHandler after 200 ms.
 */
package ru.sytario.common.widget;

import android.content.Context;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.common.views.ApiViewAdapter;
import ru.sytario.common.views.JViewHolder;

public class Grid extends RecyclerView implements Common, View.OnFocusChangeListener{
    public static final String TAG = Grid.class.getSimpleName();
    /**
     * Column count, taken from the GridLayoutManager span count, or 1 with any other layout
     * manager. It has no initialiser, which would run after a layout manager set from XML.
     */
    protected int nCollCount;
    /**
     * Handler bound to the looper of the thread that builds the view; it carries the delayed focus
     * retries and the up and down retries.
     */
    private final Handler mHideHandler = new Handler();

    private final Runnable mFocusMainRunnable = new Runnable() {
        @Override
        public void run() {
            focusCurrent();
        }
    };

    public Grid(Context context) {
        super(context);
    }
    public Grid(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public Grid(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnFocusChangeListener(this);
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        nCollCount = layout instanceof GridLayoutManager ? ((GridLayoutManager)layout).getSpanCount() : 1;
    }

    /**
     * Calls focus() again every 300 ms while it returns false, that is, while the holder is
     * present but refuses focus.
     */
    protected void focusCurrent(){
        if (!focus()) {
            mHideHandler.postDelayed(mFocusMainRunnable, 300);
        }
    }

    /**
     * Expects an ApiViewAdapter with a non-null focused object. If the holder is present, this
     * returns its requestFocus result. If the holder is absent, it returns true at once and
     * retries through focusCurrent after 200 ms, so true does not mean focus has been placed yet.
     */
    public boolean focus(){
        JViewHolder vh = (JViewHolder) Grid.this.findViewHolderForItemId(((ApiViewAdapter) getAdapter()).getFocusedObj().getId());
        if (vh != null){
            return vh.itemView.requestFocus();
        }
        else {
            Log.i(TAG, "Focus:"+((ApiViewAdapter) getAdapter()).getFocusedObj().getId());
            mHideHandler.postDelayed(mFocusMainRunnable, 200);
            return true;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);
        boolean res = false;
        // Only the four D-pad directions are handled here. For any other key res stays false and
        // RecyclerView handles it.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:{
                res = left();
                break;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT:{
                res = right();
                break;
            }
            case KeyEvent.KEYCODE_DPAD_UP:{
                res = up();
                break;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN:{
                res = down();
                break;
            }
        }

        return res||super.dispatchKeyEvent(event);
    }

    /**
     * A layout manager must be set first, since nCollCount is the divisor below. With nCollCount
     * 3, position 4 is column 1 and focus moves to 3. Position 3 is column 0, so this returns
     * false and RecyclerView's own dispatch takes the key.
     */
    protected boolean left(){
        if (getAdapter()==null||getAdapter().getItemCount()==0)
            return false;
        // A missing focused object consumes the key without moving; a holder that is not laid out
        // returns false.
        if (((ApiViewAdapter) getAdapter()).getFocusedObj() == null)
            return true;
        JViewHolder vh = (JViewHolder) this.findViewHolderForItemId(((ApiViewAdapter) getAdapter()).getFocusedObj().getId());
        if (vh == null){
            return false;
        }
        int ps  = vh.getAdapterPosition();
        if (ps % nCollCount ==0)
            return false;

        if (ps > 0){
            JViewHolder vhn = (JViewHolder) Grid.this.findViewHolderForAdapterPosition(ps-1);
            if (vhn != null){
                vhn.itemView.requestFocus();
            }
        }
        else {
            GlobalVar.GlobalVars().action("keyFunction", KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        return true;
    }

    protected boolean right(){
        if (getAdapter() == null||getAdapter().getItemCount()==0)
            return false;
        DataObject obj = ((ApiViewAdapter) getAdapter()).getFocusedObj();
        if (obj == null){
            return true;
        }

        JViewHolder vh = (JViewHolder) this.findViewHolderForItemId(obj.getId());
        if (vh == null){
            return false;
        }
        int ps  = vh.getAdapterPosition();
        // At the last column (with nCollCount 3, positions 2, 5 and 8), focus goes to the
        // nextFocusRight view if that view accepts it. Otherwise the move continues to the next
        // item, which is the first item of the following row.
        if (ps % nCollCount ==nCollCount-1 && this.getNextFocusRightId()!=0) {
            View objNext = WinTools.getActivity().findViewById(this.getNextFocusRightId());
            if (objNext != null)
                if (objNext.requestFocus())
                    return true;
        }
        if ( ps+1 < getAdapter().getItemCount()){
            JViewHolder vhn = (JViewHolder) Grid.this.findViewHolderForAdapterPosition(ps+1);
            if (vhn != null){
                vhn.itemView.requestFocus();
            }
        }
        else {
            // After the last item the move goes to the nextFocusDown view, not nextFocusRight.
            // Either way the key counts as consumed.
            if (getNextFocusDownId() != 0){
                View objNext = WinTools.getActivity().findViewById(getNextFocusDownId());
                if (objNext != null)
                    objNext.requestFocus();
            }
        }
        return true;
    }

    protected boolean up(){
        if (getAdapter()==null||getAdapter().getItemCount()==0)
            return false;
        if (((ApiViewAdapter) getAdapter()).getFocusedObj() == null)
            return true;
        JViewHolder vh = (JViewHolder) this.findViewHolderForItemId(((ApiViewAdapter) getAdapter()).getFocusedObj().getId());
        if (vh == null){
            return false;
        }

        // With nCollCount 3 and position 7, focus moves to 4 and the list scrolls to 1, keeping
        // the row above the target in view. Positions in row 0 hand off to the nextFocusUp view.
        int ps  = vh.getAdapterPosition();
        Log.i(TAG, "up:"+ps);

        if ( ps-nCollCount >=0){
            JViewHolder vhn = (JViewHolder) Grid.this.findViewHolderForAdapterPosition(ps-nCollCount);
            if (vhn != null){
                boolean rf = vhn.itemView.requestFocus();
                Log.i(TAG, "rf:"+rf);
                getLayoutManager().scrollToPosition(ps-nCollCount*2);
            }
            else {

                Log.i(TAG, "up!:"+(nCollCount+ps));
                // When the target is not laid out, the list scrolls to it and cancels any pending
                // up or down retry, so only the latest move stays queued. up() then runs again
                // after 200 ms from the same focused item.
                getLayoutManager().scrollToPosition(ps-nCollCount);
                mHideHandler.removeCallbacks(mUpRunnable);
                mHideHandler.removeCallbacks(mDownRunnable);
                mHideHandler.postDelayed(mUpRunnable, 200);
            }
        }
        else {
            if (getNextFocusUpId() != 0){
                View obj = WinTools.getActivity().findViewById(getNextFocusUpId());
                if (obj != null) {
                    obj.requestFocus();
                }
            }
        }
        return true;
    }

    protected boolean down(){
        if (getAdapter()==null||getAdapter().getItemCount()==0)
            return false;
        DataObject obj = ((ApiViewAdapter) getAdapter()).getFocusedObj();
        if (obj == null){
            return true;
        }
        JViewHolder vh = (JViewHolder) this.findViewHolderForItemId(obj.getId());
        if (vh == null){
            return false;
        }

        int ps  = vh.getAdapterPosition();
        Log.i(TAG, "down:"+ps);
        // With 10 items and nCollCount 3, position 1 moves to 4 and scrolls to 7. Position 7 has
        // no item at 10, so focus goes to nextFocusDown even though position 9 sits in the next
        // row.
        if ( ps+nCollCount < getAdapter().getItemCount()){

            JViewHolder vhn = (JViewHolder) Grid.this.findViewHolderForAdapterPosition(nCollCount+ps);
            if (vhn != null){
                vhn.itemView.requestFocus();
                getLayoutManager().scrollToPosition(nCollCount*2+ps);
            }
            else {
                // Same retry as in up(), queued through mDownRunnable.
                getLayoutManager().scrollToPosition(nCollCount+ps);
                mHideHandler.removeCallbacks(mUpRunnable);
                mHideHandler.removeCallbacks(mDownRunnable);
                mHideHandler.postDelayed(mDownRunnable, 200);
            }
        }
        else {
            if (getNextFocusDownId() != 0){
                View objNext = WinTools.getActivity().findViewById(getNextFocusDownId());
                if (objNext != null)
                    objNext.requestFocus();
            }
        }
        return true;
    }

    /**
     * The retries are fields, so removeCallbacks can cancel a pending one by identity.
     */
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

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus with no adapter or no items reports an "empty" action with this view's id.
        if (hasFocus) {
            if (getAdapter() == null||getAdapter().getItemCount()==0)
                GlobalVar.GlobalVars().action("empty", getId());
        }
    }

}
