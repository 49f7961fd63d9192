/*
 * Shows a screen whose text is the app meta value stored under "agreement", rendered as HTML,
 * below a toolbar with an Up button and a fixed title.
 */
package ru.sytario.mobilelib.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import ru.sytario.common.models.ApiApp;
import ru.sytario.mobilelib.R;

public class AgreementActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mobile_agreement);
        setupActionBar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Пользовательское соглашение");

        TextView mAgreementText = (TextView) findViewById(R.id.agreementText);
        // Html.fromHtml turns the markup into spans, so tags in the meta value show as formatting,
        // not as raw text.
        Spanned sp = Html.fromHtml(ApiApp.self.getMeta("agreement"));
        mAgreementText.setText(sp);
    }
}
