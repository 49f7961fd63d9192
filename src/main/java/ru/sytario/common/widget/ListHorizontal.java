/*
 * Horizontal RecyclerView with its own D-pad handling. Left and right move one item from the
 * adapter's focused object and scroll one item further ahead, while up and down jump to the
 * nextFocus views. Focus entering or leaving the list runs focus() again. focus() keeps retrying
 * every 100 ms until the holder for the adapter's selectID takes focus and is marked selected.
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

import ru.sytario.common.data.DataObject;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.common.views.ApiViewAdapter;
import ru.sytario.common.views.FocusType;
import ru.sytario.common.views.JViewHolder;

public class ListHorizontal extends RecyclerView implements Common{
    public static final String TAG = ListHorizontal.class.getSimpleName();
    private final Handler mHideHandler = new Handler();

    public ListHorizontal(Context context) {
        super(context);
    }
    public ListHorizontal(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public ListHorizontal(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Runs on both gain and loss of focus. focus() is called first, and an empty or missing
        // adapter reports "emptyList" with this view's id. After that, the adapter's clear() is
        // called whenever an adapter exists.
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focus();

                if (hasFocus && getAdapter() != null&&((ApiViewAdapter) getAdapter()).getFocusedObj() != null)
                    Log.i(TAG, "SelfFocus id:" + ((ApiViewAdapter) getAdapter()).getFocusedObj().getId() + "Selected id:" + ((ApiViewAdapter) getAdapter()).selectID);
                if (getAdapter() == null||getAdapter().getItemCount()==0)
                    GlobalVar.GlobalVars().action("emptyList", getId());
                if (getAdapter()!=null)
                    ((ApiViewAdapter)getAdapter()).clear();
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);
        boolean res = false;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                res = left();
                break;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                res = right();
                break;
            }
            case KeyEvent.KEYCODE_DPAD_UP:{
                res = up();
                break;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                res = down();
                break;
            }
        }

        return res || super.dispatchKeyEvent(event);
    }

    protected boolean down(){
        // Returns the result of requestFocus. With no id set, or no such view in the activity, it
        // returns false and RecyclerView's own dispatch handles the key.
        if (this.getNextFocusDownId()!=0) {
            View obj = WinTools.getActivity().findViewById(this.getNextFocusDownId());
            if (obj != null) {
                return obj.requestFocus();
            }
        }
        return false;
    }

    protected boolean up(){
        // Same as down(), for the nextFocusUp id.
        if (this.getNextFocusUpId()!=0) {
            View obj = WinTools.getActivity().findViewById(this.getNextFocusUpId());
            if (obj != null) {
                return obj.requestFocus();
            }
        }
        return false;
    }

    protected boolean left(){
        if (getAdapter() == null)
            return false;
        // Unlike right(), a missing focused object returns false here, so the key falls through to
        // the default dispatch.
        if (((ApiViewAdapter) getAdapter()).getFocusedObj() == null)
            return false;
        JViewHolder vh = (JViewHolder) this.findViewHolderForItemId(((ApiViewAdapter) getAdapter()).getFocusedObj().getId());
        if (vh == null){
            return false;
        }
        int ps  = vh.getAdapterPosition();

        // From position 5, focus moves to 4 and the list scrolls to 3, so one more item stays
        // visible on the left. If 4 is not laid out, the list scrolls to 4 and left() runs again
        // after 200 ms.
        if (ps > 0){
            JViewHolder vhn = (JViewHolder) this.findViewHolderForAdapterPosition(ps-1);
            if (vhn != null){
                vhn.itemView.requestFocus();
                scrollToPosition(ps-2);
            }
            else {
                scrollToPosition(ps-1);
                mHideHandler.removeCallbacks(mLeftRunnable);
                mHideHandler.removeCallbacks(mRightRunnable);
                mHideHandler.postDelayed(mLeftRunnable, 200);
            }
        }
        else {
            // At position 0, focus goes to the nextFocusLeft view when one is set. The keyFunction
            // action fires with KEYCODE_DPAD_RIGHT in either case.
            if (this.getNextFocusLeftId()!=0) {
                View obj = WinTools.getActivity().findViewById(this.getNextFocusLeftId());
                if (obj != null) {
                    obj.requestFocus();
                }
            }
            GlobalVar.GlobalVars().action("keyFunction", KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        return true;
    }

    protected boolean right(){
        if (getAdapter() == null)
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
        // Mirror of left(): position 5 focuses 6 and scrolls to 7. Past the last item, focus goes
        // to the nextFocusRight view.
        if ( ps+1 < getAdapter().getItemCount()){
            JViewHolder vhn = (JViewHolder) this.findViewHolderForAdapterPosition(ps+1);
            if (vhn != null){
                vhn.itemView.requestFocus();
                scrollToPosition(ps+2);
            }
            else {
                scrollToPosition(ps+1);
                mHideHandler.removeCallbacks(mLeftRunnable);
                mHideHandler.removeCallbacks(mRightRunnable);
                mHideHandler.postDelayed(mRightRunnable, 200);
            }
        }
        else {
            if (this.getNextFocusRightId()!=0) {
                View objNext = WinTools.getActivity().findViewById(this.getNextFocusRightId());
                if (objNext != null) {
                    objNext.requestFocus();
                }
            }
        }
        return true;
    }


    /**
     * The retries are fields so removeCallbacks can cancel them; each new sideways miss drops both
     * pending retries before posting one.
     */
    protected final Runnable mLeftRunnable = new Runnable() {
        @Override
        public void run() {
            left();
        }
    };
    protected final Runnable mRightRunnable = new Runnable() {
        @Override
        public void run() {
            right();
        }
    };

    /**
     * Number of failed focus() attempts. It is reset to 0 when the selected item takes focus, and
     * while there is no adapter.
     */
    protected long nFocus = 0;
    /**
     * Kept apart from mHideHandler, so cancelling movement retries never touches focus retries.
     */
    private final Handler mFocusHandler = new Handler();
    private final Runnable mFocusRunnable = new Runnable() {
        @Override
        public void run() {
            focus();
        }
    };

    @Override
    public boolean focus() {
        // Always returns true, whether or not focus was placed.
        if (this.getAdapter() == null){
            // With no adapter it keeps posting every 100 ms with no upper limit, uncounted.
            mFocusHandler.postDelayed(mFocusRunnable, 100);
            nFocus = 0;
        }
        else {
            JViewHolder vh = (JViewHolder) ListHorizontal.this.findViewHolderForItemId(((ApiViewAdapter) ListHorizontal.this.getAdapter()).selectID);
            // Success needs both a laid-out holder and an accepted requestFocus; only then is the
            // item marked with FocusType.select.
            if (vh != null && vh.itemView.requestFocus()) {
                nFocus = 0;
                vh.selectItem(FocusType.select);
            } else {
                // retry until the selected item is laid out, up to 100 attempts
                if (nFocus < 100) {
                    mFocusHandler.postDelayed(mFocusRunnable, 100);
                }
                // With 100 ms between tries, the retries span about 10 s. Past the limit nFocus
                // keeps counting, but nothing more is posted.
                nFocus++;
            }
        }
        return true;
    }
}
