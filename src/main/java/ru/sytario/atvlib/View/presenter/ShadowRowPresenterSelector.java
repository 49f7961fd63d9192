package ru.sytario.atvlib.View.presenter;

import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

/**
 * Rows of cards get a shadow and dim when not selected; a ClearListRow (the profile icons) gets
 * neither.
 */
public class ShadowRowPresenterSelector extends PresenterSelector {
    private final ListRowPresenter mShadowPresenter = new ListRowPresenter();
    private final ListRowPresenter mClearPresenter = new ListRowPresenter();

    public ShadowRowPresenterSelector() {
        mClearPresenter.setShadowEnabled(false);
        mClearPresenter.setSelectEffectEnabled(false);
    }

    @Override
    public Presenter getPresenter(Object item) {
        return item instanceof ClearListRow ? mClearPresenter : mShadowPresenter;
    }

    @Override
    public Presenter[] getPresenters() {
        return new Presenter[]{mShadowPresenter, mClearPresenter};
    }
}
