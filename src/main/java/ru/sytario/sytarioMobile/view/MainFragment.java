/*
 * Builds the home screen: a carousel fragment for id 0 at the top, and a vertical list of channel
 * rows below it, pulled up to overlap the carousel. The fragment is its own loader callback.
 * onCreateView starts ApiChannel.load, and onLoad later drops the channel with id 18 and puts the
 * remaining channels on the list, each row drawn by ChannelsHolder. Until onLoad runs, the list
 * has no adapter.
 */
package ru.sytario.sytarioMobile.view;

import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Arrays;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.events.EventsFragmentV4;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.views.ApiViewAdapter;
import ru.sytario.common.views.FocusType;
import ru.sytario.common.widget.ListVertical;
import ru.sytario.mobilelib.widgets.CarouselFragment;
import ru.sytario.sytarioMobile.R;
import ru.sytario.sytarioMobile.holders.ChannelsHolder;

/**
 * A simple fragment subclass.
 * Use the {@link MainFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MainFragment extends EventsFragmentV4 implements DataSource.LoaderAll{
    protected static String TAG=MainFragment.class.getSimpleName();

    protected ApiViewAdapter mChanells;
    protected ListVertical channelsList;

    /**
     * The arguments Bundle is empty, so onCreate has nothing to read from it.
     */
    public static MainFragment newInstance() {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    public MainFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_main, container, false);
        init();

        View carousel = mMainView.findViewById(R.id.carouselParent);
        CarouselFragment.setHeight(carousel);

        // The carousel goes through the child fragment manager, so it is tied to this fragment's
        // view.
        CarouselFragment carouselFragment = CarouselFragment.newInstance(0);
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.carouselParent, carouselFragment);
        fragmentTransaction.commit();
        carouselFragment.focus();

        Log.i(TAG,"HH:"+GlobalVar.GlobalVars().h()+" h:"+carousel.getLayoutParams().height);

        int margin;

        // The margin is 16% of the carousel height. For example, a height of 600 gives 96, so the
        // channel list starts 96 px higher and covers the carousel's lower edge.
        margin = Math.round( carousel.getLayoutParams().height * 16f / 100);
        channelsList=(ListVertical) mMainView.findViewById(R.id.channelsList);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext());
        channelsList.setLayoutManager(mLayoutManager);

        LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams)channelsList.getLayoutParams());
        lp.setMargins(0, -margin, 0, 0);
        channelsList.setLayoutParams(lp);

        // The results arrive in onLoad, or in onError, on this fragment.
        ApiChannel.load(this);


        return mMainView;
    }


    @Override
    public void onLoad(DataObject[] all) {

        // Channel 18 is excluded from the list, which is then cut to the channels kept
        ApiChannel[] apiList=new ApiChannel[all.length];
        int cnt=0;
        // The cast needs the array's runtime type to be ApiChannel[] or a subtype; any other array
        // type throws ClassCastException.
        for (ApiChannel apiObj:(ApiChannel[])all){
            if ( apiObj.id!=18 ) {
                apiList[cnt]=apiObj;
                cnt++;
            }
        }
        // Trims the array to the channels that were kept. For example, five channels with one of
        // them id 18 leave cnt at 4 and an array of length 4.
        apiList=Arrays.copyOf(apiList,cnt);
        // The row adapter's select handler does nothing, because clicks are handled inside
        // ChannelsHolder by its label and product list.
        mChanells=new ApiViewAdapter(apiList, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, DataObject item, FocusType bClick) {
            }
        },ChannelsHolder.class,all.length!=0? all[0].getId():0,false);
        channelsList.setAdapter(mChanells);
    }

    @Override
    public void onError(int code) {

    }
}
