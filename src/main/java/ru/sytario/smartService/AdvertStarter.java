/*
 * Plays a sequence of advert blocks for one video, one after another. Run stores the advert places
 * for a block number and the targeting values taken from the video, then starts at block 0.
 * RunAdvert plays the current place through Manger. When a place finishes, its callback either
 * advances to the next place or, if the result asks to stop, shows a confirmation dialog. After
 * the last place, the player and the global listeners are told that adverts are over, and the
 * caller's AdvertEvent receives the final result.
 */
package ru.sytario.smartService;

import android.content.DialogInterface;

import java.util.HashMap;
import java.util.Map;

import ru.sytario.common.models.Access;
import ru.sytario.common.models.AdvertPlace;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.smartService.model.AdvertData;
import ru.sytario.smartService.model.AdvertResult;

public class AdvertStarter {
	/**
	 * Receives the result of the last played place once the whole sequence has ended.
	 */
	public interface AdvertEvent{
		public void destroy(AdvertResult result);
	}
	protected String adv_cat_id;
	/**
	 * Index into adverts of the place being played; the callback advances it and the dialog's
	 * second button resets it to 0.
	 */
	protected Integer blockID;
	protected Map<Integer, Integer> custom;
	protected AdvertPlace[] adverts;
	protected ApiVideo _data;

	public void Run(Integer bn, ApiVideo data, String adv_cat, AdvertEvent result) {
		adv_cat_id = adv_cat;
		// The array must hold at least one place, because RunAdvert reads adverts[0] at once.
		adverts = Access.self.adverts(bn);
		_data = data;
		custom = new HashMap<Integer, Integer>();
		// custom targeting parameters: rightholder, partner, channel set, category
		custom.put(13, data.rightholder);
		custom.put(15, data.src_id);
		custom.put(42, data.channel_id);
		custom.put(43, data.category_id);
		blockID = 0;
		RunAdvert(result);
	}

	/**
	 * Re-entered from the Manger callback for each following place, so the sequence runs as a
	 * chain of callbacks rather than a loop.
	 */
	public void RunAdvert(final AdvertEvent totalResult) {
		AdvertData data = new AdvertData();
		data.adv_cat_id = adv_cat_id;
		data.custom = custom;
		data.partnerId = Access.self.partnerid;
		data.place = adverts[blockID];
		Manger.getInstance(Access.self.adriver).play(
				adverts[blockID].bn, data, _data,
				new Manger.runEvent() {
					@Override
					public void onDestroy(AdvertResult result) {
						// A stop result pauses the chain: the first button fires the global
						// exitPlayer action, and the second restarts from the first place.
						if (result.stop) {
							WinTools.confirm(
									"Не волнуйтесь! Мы запомним видео,\nкоторое вы сейчас смотрите",
									"Выйти из плеера?",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											GlobalVar.GlobalVars().action("exitPlayer", 0L);
										}
									},
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											blockID = 0;
											RunAdvert(totalResult);
										}
									});
						}else{
							// For example, with three places, blocks 0, 1 and 2 play in turn;
							// after the third, blockID becomes 3 and the sequence ends.
							blockID++;
							if(blockID < adverts.length){
								RunAdvert(totalResult);
							}else{
								Player.self.AdvDestroy();
								GlobalVar.GlobalVars().action("AdvDestroy", 0L);
								totalResult.destroy(result);
							}
						}
					}
				});
	}
	
}
