/*
 * Builds a leanback details screen for one DataObject. The object comes from the launching
 * intent's "Catalog" extra or, for a global search intent, from a product lookup made after all
 * channels load. setupUi creates an overview row with image, description, play action and related
 * action, then related rows chosen by the catalog's tp value. After a short delay it starts the
 * entrance transition. onItemClicked runs actions or sends card clicks as a "mainClick" event
 * through GlobalVar. onEvent turns "mainClick" into playback for a video or a new details screen
 * for a catalog. On attach the fragment registers with a hosting EventsManager under a generated
 * key, and on detach it removes itself.
 */
package ru.sytario.atvlib.View.detail;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.leanback.app.DetailsFragment;
import androidx.leanback.app.DetailsFragmentBackgroundController;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.core.app.ActivityOptionsCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.playback.VideoDetailsActivity;
import ru.sytario.atvlib.View.presenter.CardPresenter;
import ru.sytario.atvlib.View.presenter.GlobalPresenter;
import ru.sytario.atvlib.playback.LBPlaybackActivity;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataObjectAdapter;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.events.EventsListener;
import ru.sytario.common.events.EventsListenerObject;
import ru.sytario.common.events.EventsManager;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiProduct;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.tools.GlobalVar;

/*
 * ProductDetailFragment extends DetailsFragment, a Wrapper fragment for leanback details screens.
 * It shows a detailed view of video and its meta plus related videos.
 */
public class ProductDetailFragment extends DetailsFragment
		implements OnItemViewClickedListener, OnItemViewSelectedListener, EventsListener {
	/**
	 * Default for a missing NotificationId extra; removeNotification cancels nothing when it sees
	 * this value.
	 */
	private static final int NO_NOTIFICATION = -1;

	/**
	 * Ids for the overview row's actions, compared against Action.getId() in onItemClicked.
	 */
	private static final long ACTION_PLAY = 1;
	private static final long ACTION_WISHLIST = 2;
	private static final long ACTION_RELATED = 3;

	/**
	 * Shared-element transition name set on the overview helper in setupUi.
	 */
	public static final String TRANSITION_NAME = "t_for_transition";

	/**
	 * Draws the parallax cover bitmap behind the rows. It is set in initializeBackground and
	 * cleared in onDestroy.
	 */
	private final DetailsFragmentBackgroundController mDetailsBackground = new DetailsFragmentBackgroundController(this);

	private ArrayObjectAdapter mRowsAdapter;

	private Action mActionWishList;
	private Action mActionBuy;
	private Action mActionRelated;

	/**
	 * The shown item, set in onCreate or in the global-search callback before setupUi reads it.
	 * key is this fragment's registration name with the EventsManager.
	 */
	protected DataObject object;
	protected String key;
	protected View mMainView;
	/**
	 * Both are derived from object in setupUi and read by PlayFirst. video stays null unless the
	 * shown object is an ApiVideo.
	 */
	ApiCatalog catalog = null;
	ApiVideo video = null;

    /**
     * Forwards an event to the host activity when it is an EventsManager; otherwise the event is
     * dropped.
     */
    @Override
    public void collEvent(String option, long val, Intent obj) {
        if (getActivity() instanceof EventsManager) {
            EventsManager eMan = (EventsManager) getActivity();
            eMan.callMain(option, val, obj);
        }
    }
    /**
     * For a video, opens LBPlaybackActivity with the video's catalog id and its own id. For a
     * catalog, opens VideoDetailsActivity with a scene transition. The clicked view is taken from
     * GlobalVar.activeViewHolder, so that holder must be the clicked card when the event arrives.
     */
    public void onEvent(String option, long val, Intent obj) {
        switch (option) {
            case "mainClick":
                Presenter.ViewHolder itemViewHolder = GlobalVar.activeViewHolder;
                Object item = obj.getSerializableExtra("object");
                if(item instanceof ApiVideo) {
                    ApiVideo video = (ApiVideo) item;
                    ApiCatalog mCatalog = ((ApiVideo) item).getCatalog();
                    Intent intent = new Intent(getActivity(), LBPlaybackActivity.class);
                    intent.putExtra(LBPlaybackActivity.CATALOG, mCatalog.getId());
                    intent.putExtra(LBPlaybackActivity.VIDEO, video.getId());
                    startActivity(intent);
                } else if(item instanceof ApiCatalog) {
                    ApiCatalog catalog = (ApiCatalog) item;

                    Intent intent = new Intent(getActivity(), VideoDetailsActivity.class);
                    intent.putExtra("Catalog", catalog);
                    // An ImageCardView supplies its main image view as the shared element; other
                    // cards fall back to their child with id image. The name "hero" is the one
                    // setupUi registers for this screen's entrance.
                    View SharedElement = itemViewHolder.view.findViewById(R.id.image);
                    if(itemViewHolder.view instanceof ImageCardView) {
                        SharedElement = ((ImageCardView) itemViewHolder.view).getMainImageView();
                    }

                    Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                            SharedElement, "hero").toBundle();
                    getActivity().startActivity(intent, bundle);
                }
                break;

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof EventsManager) {
            EventsManager eMan = (EventsManager) getActivity();

            // onAttach runs before onCreate, so the key is normally built here and onCreate's
            // check keeps it. For example, getId() 2131 and the counter reaching 5 give "2131_5";
            // deleteFrame in onDetach needs that same key.
            if (key == null) {
                EventsListenerObject.nKey++;
                key = getId() + "_" + EventsListenerObject.nKey;
            }

            eMan.addFrame(key, this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() instanceof EventsManager) {
            EventsManager eMan = (EventsManager) getActivity();
            eMan.deleteFrame(key);
        }
    }
    /**
     * Overload that sends the event with no intent.
     */
    protected void action(String option, long val) {
        action(option, val, null);
    }

    public void action(String option, long val, Intent obj) {
        if (getActivity() instanceof EventsManager) {
            EventsManager eMan = (EventsManager)getActivity();
            eMan.callMain(option, val, obj);
        }
    }

	/**
	 * Registers selection callbacks and cancels the notification named by the launching intent's
	 * NotificationId extra, if one is given.
	 */
	private void setupEventListeners() {

		setOnItemViewSelectedListener(this);

		Intent intent = getActivity().getIntent();
		int notificationId = intent.getIntExtra("NotificationId", NO_NOTIFICATION);
		removeNotification(notificationId);
	}

	private void removeNotification(int notificationId) {
		if (notificationId != NO_NOTIFICATION) {
			// remove the notification
			NotificationManager notificationManager = (NotificationManager) getActivity()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notificationId);
		}
	}

	/**
	 * With a global search intent, the UI is built asynchronously inside hasGlobalSearchIntent.
	 * Otherwise the object is read from the "Catalog" extra and the UI is built at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        if (key == null) {
            EventsListenerObject.nKey++;
            key = getId() + "_" + EventsListenerObject.nKey;
        }

		initializeBackground();
		if (!hasGlobalSearchIntent()) {
			// Get the selected Object
			object = (DataObject) getActivity().getIntent().getSerializableExtra("Catalog");
			setupUi();
			setupEventListeners();
		}
	}

	/**
	 * Picks one drawable name at random from the bg string array and decodes it as the parallax
	 * cover. Math.round over 0 to length-1 keeps the index in range; with 4 names, a random value
	 * of 0.6 gives round(1.8) = 2.
	 */
	private void initializeBackground() {
        final String[] arrayBackground = this.getResources().getStringArray(R.array.bg);
        int indexBackground = (int)Math.round((Math.random() * (arrayBackground.length-1)));
        final int resId = getResourceId(arrayBackground[indexBackground]);
        mDetailsBackground.enableParallax();
        mDetailsBackground.setCoverBitmap(BitmapFactory.decodeResource(getResources(),resId));
	}

    /**
     * Resolves a drawable name in the activity's package. getIdentifier returns 0 when no such
     * drawable exists, so -1 comes back only if the lookup throws.
     */
    public int getResourceId(String pVariableName){
        int bg = -1;
        try{
            bg = this.getActivity().getResources().getIdentifier(pVariableName, "drawable", this.getActivity().getPackageName());
        }catch(Exception e){
            e.printStackTrace();
        }
        return bg;
    }

	/*
	 * Handles a global search intent; returns true if the activity was
	 * started by one.
	 */

	private boolean hasGlobalSearchIntent() {

		Log.i("globalSearch", "hasGlobalSearchIntent");
		boolean hasGlobalSearch = false;
		Intent intent = getActivity().getIntent();
		final String action = intent.getAction();
		final String globalSearch = getString(R.string.global_search);

		// The intent action is compared case-insensitively with the global_search string. On a
		// match, the data URI's last path segment is parsed as an integer product id once all
		// channels load, and the "Catalog" extra is used if no product has that id. The method
		// returns true before that load finishes, so onCreate skips its own setup.
		if (globalSearch.equalsIgnoreCase(action)) {
			Log.i("globalSearch:", "globalSearch.equalsIgnoreCase(intentAction)");
			hasGlobalSearch = true;
			final Uri data = intent.getData();
			final String videoId = data.getLastPathSegment();
			Log.i(globalSearch, "VideoId:" + data.toString());
			Log.i(globalSearch, "VideoId:" + videoId);
			ApiChannel.loadAll(new DataSource.LoaderAll() {
				public void onLoad(DataObject[] all) {
					Log.i("Searc:", "uid" + videoId);
					object = ApiCatalog.getProduct(Integer.parseInt(videoId));
					removeNotification(getActivity().getIntent().getIntExtra("NotificationId",
							NO_NOTIFICATION));
					if (object == null)
						object = (DataObject)getActivity().getIntent().getSerializableExtra("Catalog");
					setupUi();
					setupEventListeners();
				}

				public void onError(int code) {

				}
			});
		}
		return hasGlobalSearch;
	}

	private void setupUi() {

		// Each overview row view gets a recolored actions bar and a details frame that wraps its
		// content height; the text area is filled by DetailsDescriptionPresenter.
		FullWidthDetailsOverviewRowPresenter rowPresenter = new FullWidthDetailsOverviewRowPresenter(
				new DetailsDescriptionPresenter(getActivity())) {
			@Override
			protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
				RowPresenter.ViewHolder vh = super.createRowViewHolder(parent);
				View actionsView = vh.view.findViewById(R.id.details_overview_actions_background);
				actionsView.setBackgroundColor(getActivity().getResources().getColor(R.color.detail_view_actionbar_background));

				View detailsView = vh.view.findViewById(R.id.details_frame);

				if (detailsView != null) {
					detailsView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
				return vh;
			}
		};

		FullWidthDetailsOverviewSharedElementHelper mHelper = new FullWidthDetailsOverviewSharedElementHelper();
		mHelper.setSharedElementEnterTransition(getActivity(), TRANSITION_NAME);
		rowPresenter.setListener(mHelper);
		rowPresenter.setParticipatingEntranceTransition(false);
		mHelper.setSharedElementEnterTransition(getActivity(), "hero");

        // The entrance transition is held until the delayed runnable at the end of this method
        // calls startEntranceTransition.
        prepareEntranceTransition();

		ListRowPresenter relatedRowPresenter = new ListRowPresenter();
		relatedRowPresenter.setShadowEnabled(false);

		// Setup PresenterSelector to distinguish between the different rows

		ClassPresenterSelector rowPresenterSelector = new ClassPresenterSelector();
		// Rows are matched to presenters by class: the DetailsOverviewRow at index 0, and ListRows
		// for the related rows after it.
		rowPresenterSelector.addClassPresenter(DetailsOverviewRow.class, rowPresenter);
		rowPresenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());
		mRowsAdapter = new ArrayObjectAdapter(rowPresenterSelector);

		// Default labels for the related action and related row title. They are replaced below for
		// a product in a tp 3 catalog, for any video, and for a tp 3 or tp 11 catalog; in those
		// cases the play action's second line is also cleared.
		String RelatedTitle = "Все серии";
		mActionRelated = new Action(ACTION_RELATED, "Все", "Серии");

		// Setup DetailsOverviewRow which is used to represent the Product that
		// is represented by the DetailsFragment

		DetailsOverviewRow detailsOverview = new DetailsOverviewRow(object);

		Resources res = getResources();
		String sPlayAction = res.getString(R.string.watch_1);
		String sPlayAction2 = res.getString(R.string.watch_2);

		String sImgUrl = "";
		if (object instanceof ApiProduct) sImgUrl = ((ApiProduct) object).getCardImageUrl();
		if (object instanceof ApiProduct) setTitle(((ApiProduct) object).name);
		// For a product, its catalog supplies the related rows and is what PlayFirst plays from.
		if (object instanceof ApiProduct) {
			catalog = ((ApiProduct) object).getCatalog();
			if(catalog.tp==3) {
				sPlayAction2 = "";
				mActionRelated = new Action(ACTION_RELATED, "Рекомендуем");
				RelatedTitle = "Рекомендуем";
			}
		}

		if (object instanceof ApiVideo) sImgUrl = ((ApiVideo) object).getCardImageUrl();
		if (object instanceof ApiVideo) setTitle(((ApiVideo) object).name);
		// The video is stored so that PlayFirst plays it instead of the first video loaded.
		if (object instanceof ApiVideo) {
			sPlayAction2 = "";
			mActionRelated = new Action(ACTION_RELATED, "Рекомендуем");
			catalog = ((ApiVideo) object).getCatalog();
			RelatedTitle = "Рекомендуем";
			video = (ApiVideo)object;
		}

		if (object instanceof ApiCatalog) {
			catalog = (ApiCatalog) object;
			sImgUrl = ((ApiCatalog) object).getCardImageUrl();
			setTitle(((ApiCatalog) object).name);
			if(catalog.tp==3 || catalog.tp==11) {
				mActionRelated = new Action(ACTION_RELATED, "Рекомендуем");
				RelatedTitle = "Рекомендуем";
				sPlayAction2 = "";
			}
		}

        final DetailsOverviewRow finalDetailsOverview = detailsOverview;
        // The card image loads asynchronously, and the row's image is set only when
        // onResourceReady delivers a bitmap. default_background is Glide's error drawable for a
        // failed load.
        Glide.with(this)
                .load(sImgUrl)
                .asBitmap()
                .dontAnimate()
                .error(R.drawable.default_background)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                        finalDetailsOverview.setImageBitmap(getActivity(), resource);
                    }
                });

		// Add Play Action

		ArrayObjectAdapter actionAdapter = new ArrayObjectAdapter();
		// The play action comes first and the related action second in the overview row.
		mActionBuy = new Action(ACTION_PLAY, sPlayAction, sPlayAction2);
		actionAdapter.add(mActionBuy);
		actionAdapter.add(mActionRelated);
		detailsOverview.setActionsAdapter(actionAdapter);

		mRowsAdapter.add(detailsOverview);

		// Setup related row

		setOnItemViewClickedListener(this);

		// Related rows depend on catalog.tp. Type 10 adds one row per child catalog, or one for
		// the catalog itself when it has no children. Type 11 adds one row of the channel's list
		// for id 0, drawn with CardPresenter. Any other value adds one row of the catalog's
		// videos. For types 10 and other, getVideo supplies the row adapter before load() is
		// called.
		if (catalog != null) {
			switch (catalog.tp) {
				case 10:
					ApiCatalog[] list = catalog.getChildren();
					if (list == null) list = new ApiCatalog[]{catalog};
					for (ApiCatalog cat : list) {
						HeaderItem header = new HeaderItem(0, cat.name);
						DataObjectAdapter listRowAdapter = cat.getVideo(new GlobalPresenter());
						cat.load();
						mRowsAdapter.add(new ListRow(header, listRowAdapter));
					}
					break;
				case 11:
					ApiCatalog[] itmlist = catalog.getChannel().getList(0);
					HeaderItem header = new HeaderItem(0, RelatedTitle);
					DataObjectAdapter listRowAdapter = new DataObjectAdapter(new CardPresenter());
					listRowAdapter.setData(itmlist);
					ListRow listRow = new ListRow(header, listRowAdapter);
					mRowsAdapter.add(listRow);
					break;
				default:
					header = new HeaderItem(0, RelatedTitle);
					listRowAdapter = catalog.getVideo(new GlobalPresenter());
					catalog.load();
					listRow = new ListRow(header, listRowAdapter);
					mRowsAdapter.add(listRow);
					break;
			}
		}

		setAdapter(mRowsAdapter);
        // After 500 ms the entrance transition starts and listeners are set, so the rows are
        // already in the adapter when the transition runs.
        final Handler h = new Handler();
        final long delay = 500L; //milliseconds

        h.postDelayed(new Runnable(){
            public void run(){
                // The screen may be closed by then.
                if (getActivity() == null) return;
                startEntranceTransition();
                setupEventListeners();
            }
        }, delay);
	}

	/**
	 * The related action moves selection to row 1, the first related row, and the play action
	 * calls PlayFirst; any other action shows a toast. Card clicks are sent as a "mainClick" event
	 * with the item under "object", the extra key onEvent reads.
	 */
	@Override
	public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {

		if (item instanceof Action) {
			Action action = (Action) item;
			if (action.getId() == ACTION_RELATED) {
				setSelectedPosition(1);
			} else if (action.getId() == ACTION_PLAY) {
				PlayFirst();
			} else Toast.makeText(getActivity(), "action_cicked", Toast.LENGTH_LONG).show();
		}

		if (item instanceof DataObject) {
            Intent intent = new Intent();
            intent.putExtra("object", (DataObject)item);
            GlobalVar.GlobalVars().action("mainClick", 0, intent);
		}

	}

	@Override
	public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
		// Any row after the overview row gets the related background color; selecting the overview
		// row clears it.
		if (mRowsAdapter.indexOf(row) > 0) {
			int backgroundColor = getResources().getColor(R.color.detail_view_related_background);
			getView().setBackgroundColor(backgroundColor);
		} else {
			getView().setBackground(null);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the cover bitmap when the fragment is destroyed.
		mDetailsBackground.setCoverBitmap(null);
	}

    /**
     * Takes the catalog's channel and that channel's list for this catalog's id. Unless the
     * catalog is tp 3, the list's first entry is loaded instead of the catalog. From the loaded
     * videos it plays, in order of precedence: the video whose id equals a product's video_id,
     * then the stored video, then the first loaded video. The intent always carries this
     * fragment's catalog id, not that of the loaded entry.
     */
    protected void PlayFirst() {
        ApiChannel mChannel = ApiChannel.get(catalog.channel_id);
        ApiCatalog[] list = mChannel.getList(catalog.id);
        ApiCatalog catalog_play = catalog;
        if(list!=null && catalog.tp!=3) {
            catalog_play = list[0];
        }
            catalog_play.load(new DataSource.LoaderAll() {
                public void onLoad(DataObject[] all) {
                    ApiVideo videoPlay;
                    if(video==null) {
                        videoPlay = (ApiVideo) all[0];
                    } else {
                        videoPlay = video;
                    }
                    if(object instanceof ApiProduct) {
                        ApiProduct apiProduct = (ApiProduct)object;
                        for(ApiVideo itm : (ApiVideo[])all) {
                            if(itm.getId() == apiProduct.video_id) {
                                videoPlay = itm;
                                break;
                            }
                        }
                    }
                    Intent intent = new Intent(getActivity(), LBPlaybackActivity.class);
                    intent.putExtra(LBPlaybackActivity.CATALOG, catalog.getId());
                    intent.putExtra(LBPlaybackActivity.VIDEO, videoPlay.getId());
                    startActivity(intent);
                }

                public void onError(int code) {

                }
            });
    }
}
