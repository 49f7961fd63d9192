/*
 * Fragment base that keeps its attach context and main view. It links a FrameBaseLayout with id
 * main to itself, so that layout can forward focus requests and key-down events to it.
 */
package ru.sytario.common.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import ru.sytario.common.R;
import ru.sytario.common.events.EventsFragment;

public class BaseFragment extends EventsFragment {
    public static final String TAG = BaseFragment.class.getSimpleName();
    protected Context attachContext;
    protected View mMainView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * mMainView must be set first. Without it, or when the main view is missing or is not a
     * FrameBaseLayout, nothing is linked and the layout handles keys alone.
     */
    protected void init(){
        if (mMainView == null) return;
        if (mMainView.findViewById(R.id.main) == null) return;
        if (!(mMainView.findViewById(R.id.main) instanceof FrameBaseLayout)) return;
        View mView = mMainView.findViewById(R.id.main);
        if (mView instanceof FrameBaseLayout){
            ((FrameBaseLayout) mView).owner = this;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Both defaults return false, which makes FrameBaseLayout fall back to its normal key
     * dispatch.
     */
    public boolean focus(){
        return false;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

}
