/*
 * Shows the user agreement as scrollable HTML text with a single OK button that holds focus and
 * receives every key. The text is filled from the "agreement" meta value once ApiApp.load reports
 * success, and stays empty on error. Key presses on the button scroll the text up and down in
 * fixed steps counted by LineNumber. OK or Back closes the screen through selfHide, which either
 * finishes AgreementActivity or removes the fragment from its current host.
 */
package ru.sytario.atvlib.View;

import android.content.Context;
import android.os.Bundle;
import androidx.leanback.app.BrandedFragment;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ru.sytario.atvlib.R;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.ApiApp;
import ru.sytario.common.tools.GlobalVar;

public class AgreementFragment extends BrandedFragment {
    protected final String TAG = AgreementFragment.class.getCanonicalName();

    protected View mMainView;
    protected TextView mAgreementText;
    protected Button mOkButton;

    /**
     * Count of down-steps taken; the up branch rebuilds the scroll offset from it, and it starts
     * at 0 at the top.
     */
    protected int  LineNumber = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_agrement, container, false);

        setTitle("Пользовательское соглашение");

        mAgreementText = (TextView) mMainView.findViewById(R.id.agreementText);
        // The text is set only inside the success callback; onError does nothing, so a failed load
        // leaves the view empty.
        ApiApp.load(new DataSource.LoaderOne() {
            @Override
            public void onLoad(DataObject obj) {
                // Html.fromHtml turns the stored markup into styled spans so its formatting shows
                // in the TextView.
                Spanned sp = Html.fromHtml(ApiApp.self.getMeta("agreement"));
                mAgreementText.setText(sp);
            }
            @Override
            public void onError(int code) {
            }
        });
        // Lets the TextView scroll its own content, which the key handler below moves with
        // scrollTo.
        mAgreementText.setMovementMethod(ScrollingMovementMethod.getInstance());

        mOkButton = (Button) mMainView.findViewById(R.id.btOK);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selfHide();
            }
        });
        mOkButton.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean res = false;
                // Each handled key returns true for both press and release, so the event goes no
                // further; any other key returns false and keeps its default handling.
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        // Acting only on the press closes the screen once per key stroke instead
                        // of once for the press and again for the release.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) selfHide();
                        res=true;
                        break;

                    // Each key press moves one step of GlobalVar.scaleVal(36) pixels; its release
                    // moves nothing. LineNumber never drops below 0, so up at the top stays at
                    // y = 0.
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (event.getAction() == KeyEvent.ACTION_DOWN) LineNumber--;
                        if (LineNumber < 0) LineNumber = 0;
                        mAgreementText.scrollTo(0, LineNumber * GlobalVar.scaleVal(36));
                        res=true;
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        Log.i(TAG, "line:" + LineNumber + " down:" + mAgreementText.getLineCount());
                        // Down adds one step to the current scroll, while up recomputes the offset
                        // from LineNumber. For example, with LineNumber 2 and 10 text lines, a
                        // press scrolls one more step and sets LineNumber to 3. Presses stop
                        // having effect once LineNumber reaches getLineCount().
                        if (event.getAction() == KeyEvent.ACTION_DOWN && LineNumber < mAgreementText.getLineCount()) {
                            int y = mAgreementText.getScrollY() + GlobalVar.scaleVal(36);
                            LineNumber++;
                            mAgreementText.scrollTo(0, y);
                        }
                        res=true;
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left and right are consumed so focus stays on the OK button instead of
                    // moving away.
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        res=true;
                        break;
                }
                return res;
            }
        });

        // Focus must be on the button, since every scroll and close key arrives through its key
        // listener.
        mOkButton.requestFocus();

        return mMainView;
    }

    /**
     * A dedicated AgreementActivity is finished; in any other host the fragment is removed and the
     * back stack popped so the previous screen returns.
     */
    protected void selfHide() {
        if (getActivity() instanceof AgreementActivity) {
            getActivity().finish();
        } else {
            getFragmentManager()
                    .beginTransaction()
                    .remove(this)
                    .commit();
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // On the first attach the view is not built yet and the button is null; on later attaches
        // focus is put back on it.
        if (mOkButton != null) {
            mOkButton.requestFocus();
        }
    }
}
