package ru.sytario.atvlib.View.presenter;

import android.content.Context;
import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.Presenter;
import android.view.ViewGroup;

import ru.sytario.common.data.DataObject;

/**
 * Base for card presenters whose views all have type T. The Leanback entry points are final, so
 * subclasses only create the view and bind or unbind a DataObject to it.
 */
public abstract class AbstractCardPresenter<T extends BaseCardView> extends Presenter {
    private static final String TAG = "AbstractCardPresenter";

    private final Context mContext;

    /**
     * Creates a new AbstractCardPresenter with the given context.
     * @param context The context for creating the cards.
     */
    public AbstractCardPresenter(Context context) {
        this.mContext = context;
    }

    /**
     * Returns the card view context
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Called when Leanback requests a view for the card.
     */
    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Create a card view of the class templated by T
        final T cardView = onCreateView();
        return new ViewHolder(cardView);
    }

    /**
     * Calls on card bind, unwraps the given data and view to the correct types
     */
    @Override
    public final void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // Every item bound through this presenter must be a DataObject; any other item throws
        // ClassCastException here.
        final DataObject card = (DataObject) item;
        // The unchecked cast holds because onCreateViewHolder always wraps a view returned by
        // onCreateView.
        @SuppressWarnings("unchecked")
        final T cardView = (T) viewHolder.view;
        onBindViewHolder(card, cardView);
    }

    @Override
    public final void onUnbindViewHolder(ViewHolder viewHolder) {
        // The unchecked cast holds for the same reason as in the bind method.
        @SuppressWarnings("unchecked")
        final T cardView = (T) viewHolder.view;
        onUnbindViewHolder(cardView);
    }

    /**
     * Called when the view must be created. Must be overridden to create a new instance of the view.
     */
    protected abstract T onCreateView();

    /**
     * Called on card bind. Must be implemented to bind the data item to the card.
     */
    public abstract void onBindViewHolder(DataObject card, T cardView);

    /**
     * Called on card unbind. Can be implemented to unbind the card.
     */
    public void onUnbindViewHolder(T cardView) {
    }
}
