/*
 * Lists the device's MediaStore audio files as stored Music records, plays them through the
 * app-wide MusicService, and drives the lights through LightTool. initData builds the adapter and
 * a one-item swipe delete menu, then starts loadLocalMusic. Each loader queries MediaStore on a
 * background thread and saves a record for each unknown song longer than a minute. It then
 * replaces mDataSet with MusicManager.findAll(true, false) on the main thread. currentPosition
 * marks the playing row and is shared by the click handlers, the service listener and the adapter;
 * -1 means no row is marked. A swipe delete only flags the record, and the sync button's reload
 * clears that flag again.
 */
package com.fenvezo.light.fragment;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvezo.light.R;
import com.fenvezo.light.app.App;
import com.fenvezo.light.app.BottomFragment;
import com.fenvezo.light.model.bean.Music;
import com.fenvezo.light.model.dao.MusicManager;
import com.fenvezo.light.service.MusicService;
import com.fenvezo.light.util.DialogUtil;
import com.fenvezo.light.util.LightTool;
import com.fenvezo.light.util.Tools;
import com.fenvezo.light.util.UIUtil;
import com.fenvezo.light.widget.swipe.SwipeMenu;
import com.fenvezo.light.widget.swipe.SwipeMenuCreator;
import com.fenvezo.light.widget.swipe.SwipeMenuItem;
import com.fenvezo.light.widget.swipe.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

public class LocalMusicFragment extends BottomFragment {
    private ItemMusicLocalAdapter mAdapter;
    private ArrayList<Music> mDataSet;
    private SwipeMenuListView swipeMenuListView;
    private TextView tvSync;
    /**
     * Index into mDataSet of the row drawn as playing. The adapter reads it in initializeViews, so
     * a change only shows after notifyDataSetChanged or updateListViewItem.
     */
    private int currentPosition;
    private MusicService musicService;
    private Dialog dialog;
    /**
     * The URI, projection, where and sortOrder fields below are shared by both loaders. Of the
     * projected columns, only DISPLAY_NAME, DURATION, ARTIST and DATA are read.
     */
    private Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;//获取地址
    private String[] projection = {MediaStore.Audio.Media._ID,              //歌曲在媒体数据库中的ID
            MediaStore.Audio.Media.DISPLAY_NAME,        //歌曲文件的名字
            MediaStore.Audio.Media.DATA,                //歌曲文件的路径名
            MediaStore.Audio.Media.ALBUM,               //歌曲所在专辑名字
            MediaStore.Audio.Media.ARTIST,              //歌手名
            MediaStore.Audio.Media.DURATION,            //歌曲的总时长
            MediaStore.Audio.Media.SIZE};               //歌曲文件的大小
    /**
     * Keeps only rows whose MIME type is one of the two listed.
     */
    private String where = MediaStore.Audio.Media.MIME_TYPE + " in ('audio/mpeg','audio/x-ms-wma') ";//查询条件
    /**
     * Sorting by DATA orders the cursor rows by file path.
     */
    private String sortOrder = MediaStore.Audio.Media.DATA;//排序操作
    /**
     * Set in initData and read by the background loaders, so no load may start before initData.
     */
    ContentResolver resolver;
    /**
     * Registered with the app-wide service while this fragment has its view.
     */
    private MusicService.MusicServiceListener musicServiceListener;


    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        swipeMenuListView = (SwipeMenuListView) view.findViewById(R.id.swipeListView);
        tvSync = (TextView) view.findViewById(R.id.tv_sync);
    }

    @Override
    protected void initData() {

        currentPosition = -1;
        resolver = getActivity().getContentResolver();
        //初始化列表
        mDataSet = new ArrayList<>();
        mAdapter = new ItemMusicLocalAdapter(getActivity(), mDataSet);
        swipeMenuListView.setAdapter(mAdapter);

        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // Converts 90 dp to pixels for the screen density.
                deleteItem.setWidth(UIUtil.dipToPX(getActivity(), 90.0F));
                deleteItem.setIcon(R.mipmap.ic_delete_trash);
                // The only item the menu gets, which is why onMenuItemClick handles only index 0.
                menu.addMenuItem(deleteItem);
            }
        };

        swipeMenuListView.setMenuCreator(creator);

        // onResume, onHiddenChanged and onDestroyView use this reference without a null check, so
        // they rely on initData having run.
        musicService = App.getInstance().getMusicService();

        // Runs asynchronously; the list stays empty until onPostExecute.
        loadLocalMusic();

    }

    @Override
    public void onResume() {

        // If the service is playing from another screen's list, its position means nothing here,
        // so the mark is cleared.
        if (musicService.getCurrentScreen() == MusicService.LOCAL_SCREEN) {
            currentPosition = musicService.getCurrentPos();
        } else {
            currentPosition = -1;
        }

        mAdapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Unregisters the exact instance stored in initEvent, so the service stops calling into a
        // fragment without views.
        musicService.removeListener(musicServiceListener);
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        // Runs only when the fragment becomes visible. It clears the mark if another screen took
        // over playback; while the local list owns playback, the mark is left as it was.
        if (!hidden) {
            if (musicService.getCurrentScreen() != MusicService.LOCAL_SCREEN) {
                currentPosition = -1;
                mAdapter.notifyDataSetChanged();
            }
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Applies the current song's stored light settings to LightTool. Brightness and rhythm are set
     * before startMode, so the mode starts with them. Nothing happens if the service has no
     * current music.
     */
    private void readFromDB() {
        Music currentMusic = musicService.getCurrentMusic();
        if (currentMusic != null) {
            int lightMode = currentMusic.getLight_model();
            int brightness = currentMusic.getLight_brightness();
            int rhythm = currentMusic.getLight_rhythm();
            int lightColor = currentMusic.getLight_color();
            LightTool.getInstance().setBrightnessProgress(brightness);
            LightTool.getInstance().setSplashProgress(rhythm);
            LightTool.getInstance().startMode(lightMode, lightColor);
        }

    }

    @Override
    protected void initEvent() {
        swipeMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {

                // LOCAL_SCREEN is the value checked in onResume and in start(); passing it marks
                // the service's list as this fragment's, so currentPosition may follow the
                // service's position.
                musicService.setMusicList(mDataSet, MusicService.LOCAL_SCREEN);

                // The previous mark is kept so its row can be redrawn unselected and compared with
                // the tapped row.
                int lastCurrentPosition = currentPosition;
                currentPosition = position;

                // -1 means nothing was marked, so there is no old row to redraw and
                // mDataSet.get(-1) is avoided.
                if (lastCurrentPosition != -1) {
                    updateListViewItem(mDataSet.get(lastCurrentPosition));
                }
                updateListViewItem(mDataSet.get(currentPosition));

                // 再次点击正在播放的歌曲则暂停并关灯; a tap on it while paused resumes it with its light.
                if (lastCurrentPosition == currentPosition && musicService.isPlaying()) {
                    // Same row while playing: playback pauses and the lights stop.
                    musicService.pause();
                    LightTool.getInstance().startMode(LightTool.ALL_STOP);
                } else if (lastCurrentPosition == currentPosition) {
                    // Same row while not playing: pauseOrPlay toggles playback and the song's
                    // light settings are applied again.
                    musicService.pauseOrPlay();
                    readFromDB();
                } else {
                    // Different row: that position starts playing and its lights are applied.
                    musicService.play(position);
                    readFromDB();
                }

            }
        });

        tvSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike loadLocalMusic, this reload also restores songs that were swiped away.
                loadLocalMusicSync();

            }
        });

        swipeMenuListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The marked row cannot be deleted. Both this path and the normal one return
                // false.
                if (position == currentPosition) {
                    showToast(R.string.can_not_delete);
                    return false;
                }

                switch (index) {
                    case 0:

                        // Removing a row above the mark shifts the mark up by one. For example,
                        // with 5 marked and row 2 deleted, the mark becomes 4.
                        if (position < currentPosition) {
                            currentPosition -= 1;
                        }
                        Music music = mDataSet.get(position);
                        // A soft delete: the record stays stored with its deleted flag set, and
                        // the list is then rebuilt from the stored records.
                        music.setDeleted(true);

                        MusicManager.update(music);
                        loadLocalMusic();
                        break;
                }
                return false;
            }
        });

        // The listener is assigned within the same expression, so onDestroyView can remove this
        // instance.
        musicService.setListener(musicServiceListener = new MusicService.MusicServiceListener() {
            @Override
            public void progress(int postion, Music music) {

            }

            @Override
            public void start(Music music) {
                // When the service starts a song from this list, the mark follows the service's
                // position and every row is redrawn.
                if (musicService.getCurrentScreen() == MusicService.LOCAL_SCREEN) {
                    currentPosition = musicService.getCurrentPos();
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

    }

    /**
     * Finds the visible row holding this exact object, compared by reference, and has the adapter
     * rebind it into its existing child view. Rows off screen are skipped because getView binds
     * them when they scroll in.
     */
    private void updateListViewItem(Music music) {
        int firstPos = swipeMenuListView.getFirstVisiblePosition();
        int lastPos = swipeMenuListView.getLastVisiblePosition();
        for (int i = firstPos; i <= lastPos; i++) {
            if (music == swipeMenuListView.getItemAtPosition(i)) {
                // Child indexes count from the first visible row. For example, with first visible
                // row 10, item 12 is child 2.
                View view = swipeMenuListView.getChildAt(i - firstPos);
                swipeMenuListView.getAdapter().getView(i, view, swipeMenuListView);

                break;
            }
        }

    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_music_local;
    }

    @Override
    public String setPageTitle() {
        return "LocalMusicFragment";
    }

    private void loadLocalMusic() {

        new AsyncTask<Void, Void, Void>() {
            private List<Music> found;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog is kept in the shared field that onPostExecute hides. Both loaders
                // overwrite it.
                dialog = DialogUtil.showLoadingDialog(getActivity(), getString(R.string.loading), false);
                // The loading dialog cannot be dismissed by the user during this load.
                dialog.setCancelable(false);
            }

            @Override
            protected Void doInBackground(Void... params) {

                // If the query returns null, found stays null and onPostExecute keeps the current
                // list.
                Cursor cursor = resolver.query(contentUri, projection, where, null, sortOrder);
                if (cursor != null) {

                    // An empty cursor saves nothing, but findAll still runs.
                    if (cursor.moveToFirst()) {
                        int displayNameIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
                        int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                        int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                        int urlIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);

                        do {

                            String displayName = cursor.getString(displayNameIndex);
                            int duration = cursor.getInt(durationIndex);
                            String artist = cursor.getString(artistIndex);
                            String url = cursor.getString(urlIndex);

                            // 只收录时长超过一分钟的歌曲
                            if ((duration / 1000) > 60) {
                                // Duration is in milliseconds with integer division, so 60999 ms
                                // gives 60 and is skipped, while 61000 ms gives 61 and is kept. An
                                // existing record found by file path is left untouched, keeping
                                // its deleted flag and light settings.
                                Music cacheMusic = MusicManager.find(url);
                                if (cacheMusic == null) {
                                    // 没有缓存的
                                    Music music = new Music(displayName, artist, url, true, 1, 1, Color.RED, 50, 50, false, duration);
                                    // Only unknown songs are saved, with the fixed values passed
                                    // to the Music constructor.
                                    MusicManager.save(music);
                                }
                            }

                        } while (cursor.moveToNext());

                    }

                    cursor.close();

                    // The list is rebuilt from the stored records returned by findAll, not from
                    // the cursor rows, so songs saved before still appear. The adapter's list
                    // changes on the main thread, in onPostExecute.
                    found = MusicManager.findAll(true, false);

                }


                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (found != null) {
                    mDataSet.clear();
                    mDataSet.addAll(found);
                }
                // Runs before notifyDataSetChanged, so the redraw uses the corrected position.
                followPlayingSong();
                mAdapter.notifyDataSetChanged();
                // The dialog is hidden even when the query failed and the list was kept.
                DialogUtil.hideDialog(dialog);
            }
        }.execute();
    }

    /**
     * Same as loadLocalMusic, except that known songs are restored to not deleted and the dialog's
     * cancelable flag is not changed here.
     */
    private void loadLocalMusicSync() {

        new AsyncTask<Void, Void, Void>() {
            private List<Music> found;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = DialogUtil.showLoadingDialog(getActivity(), getString(R.string.loading), false);
            }

            @Override
            protected Void doInBackground(Void... params) {

                Cursor cursor = resolver.query(contentUri, projection, where, null, sortOrder);
                if (cursor != null) {

                    if (cursor.moveToFirst()) {
                        int displayNameIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
                        int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                        int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                        int urlIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);

                        do {

                            String displayName = cursor.getString(displayNameIndex);
                            int duration = cursor.getInt(durationIndex);
                            String artist = cursor.getString(artistIndex);
                            String url = cursor.getString(urlIndex);

                            if ((duration / 1000) > 60) {
                                Music cacheMusic = MusicManager.find(url);
                                if (cacheMusic == null) {
                                    // 没有缓存的
                                    Music music = new Music(displayName, artist, url, true, 1, 1, Color.RED, 50, 50, false, duration);
                                    MusicManager.save(music);
                                } else {

                                    // 有缓存的 恢复为未删除
                                    cacheMusic.setToDefault("deleted");
                                    // setToDefault resets the deleted field, and update stores
                                    // that change.
                                    MusicManager.update(cacheMusic);

                                }
                            }


                        } while (cursor.moveToNext());

                    }

                    cursor.close();

                    // Runs only when the query returned a cursor; otherwise found stays null and
                    // the old list is kept.
                    found = MusicManager.findAll(true, false);

                }


                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (found != null) {
                    mDataSet.clear();
                    mDataSet.addAll(found);
                }
                followPlayingSong();
                mAdapter.notifyDataSetChanged();
                DialogUtil.hideDialog(dialog);
            }
        }.execute();
    }

    /**
     * After a reload the playing song's row may have moved; the fragment's mark and the service's
     * index both follow it.
     */
    private void followPlayingSong() {
        Music playing = musicService.getCurrentMusic();
        if (currentPosition != -1 && musicService.getCurrentScreen() == MusicService.LOCAL_SCREEN && playing != null) {
            for (int i = 0; i < mDataSet.size(); i++) {
                // Rows are matched by id because the list holds new objects after a reload. The
                // loop does not break, so the last match wins.
                if (mDataSet.get(i).getId() == playing.getId()) {
                    currentPosition = i;
                    // Keeps the service's index in line with the row's new place in the reloaded
                    // list.
                    musicService.setCurrentPos(i);
                }
            }
        }
    }

    class ItemMusicLocalAdapter extends ArrayAdapter<Music> {
        private LayoutInflater layoutInflater;

        public ItemMusicLocalAdapter(Context context, ArrayList<Music> list) {

            // Resource 0 is passed because getView inflates its own layout instead of using
            // ArrayAdapter's default binding.
            super(context, 0, list);
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                // Inflating with a null parent means the row layout's own layout parameters are
                // not applied.
                convertView = layoutInflater.inflate(R.layout.item_music_local, null);
                holder = new ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tvArtist = (TextView) convertView.findViewById(R.id.tv_artist);
                holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                convertView.setTag(holder);
            }

            // 初始化数据

            Music musicLocal = getItem(position);
            // The holder comes from the view's tag, for both freshly inflated and recycled views.
            initializeViews(musicLocal, position, (ViewHolder) convertView.getTag());

            return convertView;
        }

        private void initializeViews(Music musicLocal, int position, ViewHolder holder) {


            holder.tvName.setText(musicLocal.getMusic_name());
            holder.tvArtist.setText(musicLocal.getArtist());
            holder.tvTime.setText(Tools.getMinFromMs(musicLocal.getDuration()));

            // Both branches are needed because a recycled view may still show a previous row's
            // selected state.
            if (position == currentPosition) {
                holder.tvStatus.setSelected(true);
            } else {
                holder.tvStatus.setSelected(false);
            }

        }

        /**
         * Caches the row's TextView lookups so a recycled row skips findViewById.
         */
        protected class ViewHolder {
            private TextView tvName;
            private TextView tvArtist;
            private TextView tvTime;
            private TextView tvStatus;

        }

    }


}
