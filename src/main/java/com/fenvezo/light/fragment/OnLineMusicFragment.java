/*
 * Shows a server-provided playlist in a ListView, grouped under caption rows, and lets a tap
 * start, pause or resume a track through the app-wide MusicService while setting the lights from
 * that track's stored light values. initData builds the adapter over mDataSet and fetches the
 * list; the HTTP callback parses it, and updateData refills mDataSet on the UI thread and switches
 * the LoadPageView between its loading, error, empty and content pages. currentPosition marks the
 * highlighted row and is reset to -1 whenever the service's current screen is not ON_LINE_SCREEN.
 * Caption rows carry group id -1000, are drawn differently and are ignored on tap.
 */
package com.fenvezo.light.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvezo.light.R;
import com.fenvezo.light.app.App;
import com.fenvezo.light.app.BottomFragment;
import com.fenvezo.light.model.MusicEntity;
import com.fenvezo.light.model.MusicList;
import com.fenvezo.light.model.bean.Music;
import com.fenvezo.light.service.MusicService;
import com.fenvezo.light.util.HttpUtil;
import com.fenvezo.light.util.LightTool;
import com.fenvezo.light.util.Tools;
import com.fenvezo.light.widget.LoadPageView;

import java.util.ArrayList;
import java.util.List;

public class OnLineMusicFragment extends BottomFragment {

    /**
     * Overlay for the loading, network-error and no-data pages; a tap on it repeats the request.
     */
    private LoadPageView mLoadPagegView;
    private ListView mListView;
    private ItemMusicAdapter mAdapter;

    private MusicService musicService;
    /**
     * Index into mDataSet of the highlighted row, caption rows counted, or -1 when no row of this
     * list is current.
     */
    private int currentPosition;
    /**
     * The adapter wraps this same list, so it is cleared and refilled in place rather than
     * replaced, and after a tap the same list is handed to the service.
     */
    private ArrayList<Music> mDataSet;
    /**
     * Registered with the app-wide service while this fragment has its view.
     */
    private MusicService.MusicServiceListener musicServiceListener;

    @Override
    protected int setContentView() {
        return R.layout.fragment_music_online;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        mListView = (ListView)view.findViewById(R.id.listView);
        mLoadPagegView = (LoadPageView)view.findViewById(R.id.load_pageg_view);
        // The loading page stays until updateData or onFailed replaces it.
        mLoadPagegView.showLoadingPage();
    }

    @Override
    protected void initData() {
        currentPosition = -1;
        mDataSet = new ArrayList<Music>();
        mAdapter = new ItemMusicAdapter(getActivity(),mDataSet);

        musicService = App.getInstance().getMusicService();
        mListView.setAdapter(mAdapter);
        // Requested only after the adapter is attached, so updateData can refresh it.
        requestDataFromServer();
    }

    private void requestDataFromServer(){
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.httpGet("http://api.lightapp.example/model/default-lists", null,
                new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String result) {
                        // Logs the raw response body.
                        Log.e("TAG",result);
                        MusicList musicList = MusicList.parseJson(result);
                        updateData(musicList);
                    }

                    @Override
                    public void onFailed() {
                        // The callback can arrive after the fragment has detached, when
                        // getActivity() returns null.
                        if (getActivity() != null) {
                            mLoadPagegView.showNetworkErrorPage();
                        }
                    }
                });
    }

    /**
     * Rebuilds the list only when the response code is 0 and the fragment is still attached. Any
     * other code leaves the current page as it is.
     */
    void updateData(final MusicList musicList){
        if (musicList.getCode() == 0 && getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<MusicEntity> musicEntities = musicList.getResult();
                    mDataSet.clear();
                    // Captions come from a counter that advances by one whenever an entry's group
                    // id differs from it; for ids 1,1,2,3 the rows become caption, track, track,
                    // caption, track, caption, track. Counter values above 3 add no caption.
                    int group = 0;
                    for (MusicEntity wapper : musicEntities) {
                        if (wapper.getGroup().getId() != group){
                            group++;
                            switch (group){
                                case 1:
                                    // Group id -1000 marks a caption row; the adapter and the
                                    // click handler both test for it.
                                    mDataSet.add(new Music(-1000, false, getString(R.string.prelude), ""));
                                    break;
                                case 2:
                                    mDataSet.add(new Music(-1000, false, getString(R.string.excite), ""));
                                    break;
                                case 3:
                                    mDataSet.add(new Music(-1000, false, getString(R.string.slow), ""));
                                    break;
                            }
                        }
                        // Each track's url is joined to the file host prefix, and its own group id
                        // and duration are kept; the other arguments are the same constants for
                        // every track.
                        mDataSet.add(new Music(wapper.getTitle(),wapper.getArtist(),
                                "http://file.lightapp.example/" + wapper.getUrl(),false,
                                wapper.getGroup().getId(),1,
                                Color.RED,50,
                                50,false,wapper.getDuration()));
                    }
                    // getCount() reads mDataSet through the adapter, so an empty result shows the
                    // no-data page.
                    if (mAdapter.getCount() <= 0) {
                        mLoadPagegView.showNodataPage();
                    } else {
                        mLoadPagegView.dissmis();
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //可能上一个页面已经是播放状态，所以需要标识是不是当前的状态
        if (musicService.getCurrentScreen() != MusicService.ON_LINE_SCREEN) {
            currentPosition = -1;
        } else {
            currentPosition = musicService.getCurrentPos();
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initEvent() {
        mLoadPagegView.setPageClickListener(new LoadPageView.onPageClickListener() {
            @Override
            public void onClick(View view) {
                requestDataFromServer();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Taps on caption rows do nothing.
                if (mDataSet.get(position).getGroup_id() != -1000) {
                    // The whole list goes to the service under ON_LINE_SCREEN, captions included.
                    // The position here is therefore the same index that play() receives and
                    // getCurrentPos() later returns.
                    musicService.setMusicList(mDataSet, MusicService.ON_LINE_SCREEN);
                    // The previous row is kept so it can be redrawn without its mark.
                    int lastPosition = currentPosition;
                    currentPosition = position;
                    if (lastPosition != -1) {
                        // Redrawn after currentPosition has moved, so the rebind clears its
                        // selected status.
                        updateListViewItem(mDataSet.get(lastPosition));
                    }
                    updateListViewItem(mDataSet.get(currentPosition));
                    // Tapping the row that is already marked pauses it, or resumes it when paused.
                    if (lastPosition == currentPosition && musicService.isPlaying()) {
                        //正在播放
                        musicService.pause();
                        //关闭灯光
                        LightTool.getInstance().startMode(LightTool.ALL_STOP);
                    } else if (lastPosition == currentPosition) {
                        // The row is current but not playing, so this resumes it and restores its
                        // light settings.
                        musicService.pauseOrPlay();
                        readFromDB();
                    }else {
                        //说明点的不是正在播放的item
                        //播放音乐
                        musicService.play(position);
                        //根据当前音乐获取跟这首歌相关的灯光参数进行发送
                        readFromDB();
                    }
                }
            }
        });

        // The reference is kept so onDestroyView can remove this listener; when the service starts
        // a track for this list, the highlight follows the service's position.
        musicService.setListener(musicServiceListener = new MusicService.MusicServiceListener() {
            @Override
            public void start(Music music) {
                if (musicService.getCurrentScreen() == MusicService.ON_LINE_SCREEN) {
                    currentPosition = musicService.getCurrentPos();
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void progress(int postion, Music music) {

            }
        });
    }

    @Override
    public void onDestroyView() {
        // Pairs with setListener in initEvent, so the service stops calling into a fragment
        // without a view.
        musicService.removeListener(musicServiceListener);
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            // Only on showing; when this list is still current the mark is left as it is.
            if (musicService.getCurrentScreen() != MusicService.ON_LINE_SCREEN) {
                currentPosition = -1;
                mAdapter.notifyDataSetChanged();
            }
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Reads the light values from the service's current Music object; brightness and rhythm are
     * set before the mode starts.
     */
    private void readFromDB() {
        Music music = musicService.getCurrentMusic();
        if (music != null) {
            int lightMode = music.getLight_model();
            int brightness = music.getLight_brightness();
            int rhythm = music.getLight_rhythm();
            int lightColor = music.getLight_color();

            LightTool.getInstance().setBrightnessProgress(brightness);
            LightTool.getInstance().setSplashProgress(rhythm);
            LightTool.getInstance().startMode(lightMode, lightColor);
        }
    }

    /**
     * 更新ListViewItem
     */
    private void updateListViewItem(Music target) {
        // Rebinds only the visible row holding target, matched by reference; rows off screen get
        // their state when they scroll back in.
        int start = mListView.getFirstVisiblePosition();
        int j = mListView.getLastVisiblePosition();
        for (int i = start; i <= j; i++) {
            if (target == mListView.getItemAtPosition(i)) {
                // Children are indexed from the first visible row, hence the offset.
                View view = mListView.getChildAt(i - start);
                mListView.getAdapter().getView(i, view, mListView);
                break;
            }
        }
    }

    @Override
    public String setPageTitle() {
        // The page title is the class's simple name.
        return OnLineMusicFragment.class.getSimpleName();
    }


    /**
     * Binds Music rows to item_music views, styling caption rows and track rows differently.
     */
    class ItemMusicAdapter extends ArrayAdapter<Music>{
        private LayoutInflater layoutInflater;

        public ItemMusicAdapter(Context context, ArrayList<Music> list) {
            super(context, 0, list);
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are inflated only when none is recycled; the holder is cached in the tag so
            // later binds skip findViewById.
            if (null == convertView) {
                convertView = layoutInflater.inflate(R.layout.item_music, null);
                ViewHolder holder = new ViewHolder();
                holder.tvStatus = (TextView)convertView.findViewById(R.id.tv_status);
                holder.tvName = (TextView)convertView.findViewById(R.id.tv_name);
                holder.tvArtist = (TextView)convertView.findViewById(R.id.tv_artist);
                holder.tvTime = (TextView)convertView.findViewById(R.id.tv_time);
                holder.contentView = convertView;
                convertView.setTag(holder);
            }
            Music music = getItem(position);
            initializeViews(music, position, (ViewHolder)convertView.getTag());
            return convertView;
        }

        private void initializeViews(Music musicWapper,int position, ViewHolder holder) {
            // Caption rows hide status and time but remove the artist line from the layout.
            if (musicWapper.getGroup_id() == -1000) {
                holder.tvName.setText(musicWapper.getMusic_name());
                holder.tvName.setTextColor(getResources().getColor(R.color.color_main_text_hint_light));
                holder.contentView.setBackgroundColor(getResources().getColor(R.color.color_main_background));
                holder.tvStatus.setVisibility(View.INVISIBLE);
                holder.tvArtist.setVisibility(View.GONE);
                holder.tvTime.setVisibility(View.INVISIBLE);
            } else {
                // Every property is set again because a recycled view may last have shown a
                // caption.
                holder.tvName.setTextColor(Color.BLACK);
                holder.tvName.setText(musicWapper.getMusic_name());
                holder.contentView.setBackgroundColor(Color.WHITE);
                holder.tvArtist.setVisibility(View.VISIBLE);
                holder.tvArtist.setText(musicWapper.getArtist());
                holder.tvName.setVisibility(View.VISIBLE);
                holder.tvTime.setText(Tools.getMinFromMs(musicWapper.getDuration()));
                holder.tvTime.setVisibility(View.VISIBLE);
                holder.tvStatus.setVisibility(View.VISIBLE);
                // The selected status marks the row at currentPosition.
                if (position == currentPosition) {
                    holder.tvStatus.setSelected(true);
                } else {
                    holder.tvStatus.setSelected(false);
                }
            }
        }

        protected class ViewHolder {
            private TextView tvStatus,tvName,tvArtist,tvTime;
            private View contentView;
        }
    }
}
