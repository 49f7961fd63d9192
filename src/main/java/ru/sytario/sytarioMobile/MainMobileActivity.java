/*
 * Entry screen with a navigation drawer. onCreate registers the activity with shared helpers,
 * wires the toolbar and drawer, loads the channels into the drawer menu and shows the main
 * fragment. Drawer items with non-negative ids open ChannelMobileActivity; negative ids go through
 * show, which raises named events that onEvent turns into activity launches.
 */
package ru.sytario.sytarioMobile;

import android.content.Intent;
import android.os.Bundle;
import com.google.android.material.navigation.NavigationView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.mobilelib.activity.AgreementActivity;
import ru.sytario.mobilelib.activity.BaseActivity;
import ru.sytario.mobilelib.activity.SettingsActivity;
import ru.sytario.sytarioMobile.view.MainFragment;

public class MainMobileActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        WinTools.setActivity(this);
        GlobalVar.GlobalVars().setActivity(this);
		setContentView(R.layout.activity_main_mobile);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		// syncState makes the toggle icon match the drawer's current open or closed state.
		toggle.syncState();

		final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

        // The menu is filled only inside the load callback, so onError leaves the drawer without
        // channel or profile entries.
        ApiChannel.load(new DataSource.LoaderAll(){
            @Override
            public void onLoad(DataObject[] all) {
                Menu menu = navigationView.getMenu();
                for(ApiChannel cnl: (ApiChannel[])all){
                    // Each item id equals its channel id, which onNavigationItemSelected later
                    // sends as channel_id; channel 18 is left out.
                    if(cnl.getId() != 18) menu.add(R.id.generalMenu, cnl.getId(), 0, cnl.name);
                }
                // Negative ids send these entries to show, and orders 100 to 300 place them after
                // the channels, which use order 0.
                menu.add(R.id.profileGroup, -1, 100, "Мои подборки").setIcon(R.drawable.ic_profile);
                menu.add(R.id.profileGroup, -2, 200, "Пользовательское соглашение").setIcon(R.drawable.ic_agreement);
                menu.add(R.id.profileGroup, -3, 300, "Настройки").setIcon(R.drawable.ic_settings);
                menu.setGroupVisible(R.id.profileGroup, true);
            }

            @Override
            public void onError(int code) {

            }
        });

        // Runs the 0 case of show, so the main fragment is placed and the agreement event is
        // raised.
        show(0);
	}
	
	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Back closes an open drawer first and leaves the screen only when the drawer is already
		// closed.
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}

		// If show does not handle an id, it returns false and the superclass handles the item.
		if (show(id)) return true;

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns true for -3, 0 and -2; -1 and any other id reach default and return false.
	 */
	protected boolean show(int id){
		boolean res = false;
		switch(id){
			case -3:{
				res = true;
				collEvent("settings", 0, null);
				break;
			}
			case 0:{
				MainFragment itm = MainFragment.newInstance();
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.mainFragment, itm);
				fragmentTransaction.commit();
				itm.focus();
			}
			// falls through: the agreement is shown after the main fragment
			case -2:{
				res = true;
				collEvent("agreement", 0, null);
				break;
			}
			default:
				break;
		}
		return res;
	}

	/**
	 * After the superclass runs, action names map to activities; for showChannel, value is cast to
	 * int and sent as channel_id.
	 */
	public void onEvent(String action, long value, Intent intent){
		super.onEvent(action, value, intent);

		Intent startIntent;
		switch (action){
			case "settings":{
				startIntent = new Intent(this, SettingsActivity.class);
				startActivity(startIntent);
				break;
			}
			case "agreement":{
				startIntent = new Intent(this, AgreementActivity.class);
				startActivity(startIntent);
				break;
			}
			case "showChannel":{
				startIntent = new Intent(this, ChannelMobileActivity.class);
				startIntent.putExtra("channel_id", (int)value);
				startActivity(startIntent);
				break;
			}

		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id < 0) {
            show(id);
		}
		else{
			Intent startIntent = new Intent(this, ChannelMobileActivity.class);
			startIntent.putExtra("channel_id", id);
			startActivity(startIntent);
		}

		// The drawer closes after every selection, and returning true marks the item as handled.
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}
}
