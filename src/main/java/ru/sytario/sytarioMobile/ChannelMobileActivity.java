/*
 * Screen for one channel. It reads channel_id from the starting intent, looks up that channel's
 * ApiChannel to set the title, and places a ChannelFragment for the same id into the mainFragment
 * container.
 */
package ru.sytario.sytarioMobile;

import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ru.sytario.common.models.ApiChannel;
import ru.sytario.mobilelib.activity.BaseActivity;
import ru.sytario.sytarioMobile.view.ChannelFragment;

public class ChannelMobileActivity extends BaseActivity {

	protected ApiChannel apiChannel;
	protected int channel_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel_mobile);
		
		setupActionBar();
		if (getSupportActionBar() != null){
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Falls back to 0 when the intent has no channel_id extra; MainMobileActivity sends it as
		// an int.
		channel_id = getIntent().getIntExtra("channel_id", 0);
		apiChannel = ApiChannel.get(channel_id);

		setTitle(apiChannel.name);
		
		ChannelFragment itm = ChannelFragment.newInstance(channel_id);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.mainFragment, itm);
		fragmentTransaction.commit();
		itm.focus();
	}

}
