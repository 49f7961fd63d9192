/*
 * Hosts an interactive ad. It reads the url and viewUrl extras from the launching intent, asks
 * Manger for an Interactive built from them, and adds it to the overlayTop container. The activity
 * finishes when that view reports destruction, and self keeps the latest instance.
 */
package ru.sytario.smartService.controller;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

import ru.sytario.common.models.Access;
import ru.sytario.smartService.Interactive;
import ru.sytario.smartService.Manger;
import ru.sytario.smartService.R;
import ru.sytario.smartService.model.AdvertResult;

public class interactiveActivity extends FragmentActivity
{
	
	public static interactiveActivity self;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inreractive);
        self=this;
        // The launching intent must carry extras; without them b is null and the next line fails.
        Bundle b = getIntent().getExtras();
        String sUrl = b.getString("url");
   		String viewUrl = b.getString("viewUrl");
   		Interactive view = Manger.getInstance(Access.self.adriver).view(sUrl,viewUrl, new Manger.runEvent() {

            @Override
            public void onDestroy(AdvertResult result) {
                interactiveActivity.this.finish();
            }
        });
        this.getFragmentManager().beginTransaction().add(R.id.overlayTop, view).commit();
    }
    
    @Override
    public void onPostCreate(Bundle savedInstanceState) 
    {
        super.onPostCreate(savedInstanceState);
        // Focus moves to the overlay after creation, so input reaches the ad view first.
        findViewById(R.id.overlayTop).requestFocus();
    }
    
}
