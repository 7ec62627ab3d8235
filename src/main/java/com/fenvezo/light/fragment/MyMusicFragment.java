/*
 * Lists local songs and plays them through the shared MusicService. On first load it either reuses
 * the service's list, when that list is the local one and is playing, or scans MediaStore for MP3
 * and WMA files in a background task, saves tracks not yet in the database through MusicManager,
 * and hands the database's list to the service. Tapping a row starts or resumes that song, marks
 * it through currentPosition and opens the player screen.
 */
package com.fenvezo.light.fragment;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvezo.light.R;
import com.fenvezo.light.activity.MusicPlayerActivity;
import com.fenvezo.light.app.App;
import com.fenvezo.light.app.BottomFragment;
import com.fenvezo.light.model.bean.Music;
import com.fenvezo.light.model.dao.MusicManager;
import com.fenvezo.light.service.MusicService;
import com.fenvezo.light.util.DialogUtil;
import com.fenvezo.light.util.Tools;
import com.fenvezo.light.widget.adapter.CommonAdapter;
import com.fenvezo.light.widget.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class MyMusicFragment extends BottomFragment {

	private Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI; // 内容提供者Uri
	private String[] projection = { // 查询的列
	MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME,
			MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION,
			MediaStore.Audio.Media.SIZE, };
	private String where = MediaStore.Audio.Media.MIME_TYPE + " in ('audio/mpeg','audio/x-ms-wma') "; // 查询条件
	private String sortOrder = MediaStore.Audio.Media.DATA; // 按照音乐文件绝对路径排序;

	private ArrayList<Music> mDataSet;
	ContentResolver resolver;
	private MusicService musicService;
	/**
	 * Row index drawn as the current song; -1 marks no row until a tap or a resume reads the
	 * service's position.
	 */
	private int currentPosition;
	private Dialog dialog;

	ListView mListView;
	CommonAdapter mAdapter;

	@Override
	protected void initView(View view, Bundle savedInstanceState) {
		mListView = (ListView) view.findViewById(R.id.listview);
	}

	@Override
	protected void initData() {
		currentPosition = -1;
		resolver = getActivity().getContentResolver();
		mDataSet = new ArrayList<>();
		mAdapter = new CommonAdapter<Music>(getActivity(), mDataSet, R.layout.item_music_local) {

			@Override
			public void convert(ViewHolder holder, Music music, int position) {
				holder.setText(R.id.tv_name, music.getMusic_name());
				holder.setText(R.id.tv_artist, music.getArtist());
				holder.setText(R.id.tv_time, Tools.getMinFromMs(music.getDuration()));
				TextView tvStatus = holder.getView(R.id.tv_status);
				// Only the row at currentPosition gets the selected status look; the others are
				// cleared because list views reuse rows.
				if (position == currentPosition) {
					tvStatus.setSelected(true);
				} else {
					tvStatus.setSelected(false);
				}
			}
		};
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Four cases: playing the tapped row keeps it playing; playing another row
				// switches to the tapped one; paused on the tapped row resumes it; paused
				// elsewhere starts the tapped row.
				if (musicService.isPlaying()) {
					if (musicService.getCurrentPos() != position) {
						musicService.play(position);
					}
				} else {
					if (musicService.getCurrentPos() == position) {
						musicService.pauseOrPlay();
					} else {
						musicService.play(position);
					}
				}
				currentPosition = position;
				mAdapter.notifyDataSetChanged();
				startActivity(new Intent(getActivity(), MusicPlayerActivity.class));
			}
		});
		musicService = App.getInstance().getMusicService();
		// Reuses the service's list only if it is playing the local list. Otherwise playback is
		// paused and the list is rebuilt from storage.
		if (musicService.isPlaying() && musicService.getCurrentScreen() == MusicService.LOCAL_SCREEN) {
			mDataSet.clear();
			mDataSet.addAll(musicService.getMusicList());
			mAdapter.notifyDataSetChanged();
		} else {
			// Any playback from another list is paused before this page replaces the service's
			// list.
			musicService.pause();
			loadLocalMusic();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			// Hiding this page pauses the music, so playback from this list does not continue
			// behind another tab.
			musicService.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// With an empty list there is no row to mark, so the old position is kept.
		if (mDataSet.size() != 0) {
			currentPosition = musicService.getCurrentPos();
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void initEvent() {
	}

	@Override
	protected int setContentView() {
		return R.layout.fragment_my_music;
	}

	@Override
	public String setPageTitle() {
		return null;
	}

	private void loadLocalMusic() {
		new AsyncTask<Void, Void, Void>() {
			private List<Music> found;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The loading dialog cannot be cancelled, so it stays up until onPostExecute hides
				// it.
				dialog = DialogUtil.showLoadingDialog(getActivity(), getString(R.string.loading), false);
				dialog.setCancelable(false);
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Rows are filtered to MP3 and WMA MIME types and sorted by file path.
				Cursor cursor = resolver.query(contentUri, projection, where, null, sortOrder);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int name = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
						int duration = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
						int artist = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
						int path = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
						do {
							String music_name = cursor.getString(name);
							int time = cursor.getInt(duration);
							String music_artist = cursor.getString(artist);
							String music_path = cursor.getString(path);
							// Integer division keeps only tracks of 61 seconds or more: 60999 ms
							// gives 60 and is skipped, 61000 ms gives 61 and is kept.
							if (time / 1000 > 60) { // 去掉时间小于1分钟的
								// The file path is the key for duplicates; a track already in the
								// database keeps its stored record, including its light settings.
								Music tmp = MusicManager.find(music_path);
								if (tmp == null) {
									Music music = new Music(music_name, music_artist, music_path, true,
											1, 1, Color.RED, 50, 50, false, time);
									MusicManager.save(music);
								}
							}
						} while (cursor.moveToNext());
					}
					cursor.close();
					// The list is rebuilt from the database, not only from this scan, on the main
					// thread in onPostExecute. The service then gets it as the local list in order
					// mode.
					found = MusicManager.findAll(true, false);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// If the query returned no cursor, found stays null and the old list stays on
				// screen, but the dialog is still hidden.
				if (found != null) {
					mDataSet.clear();
					mDataSet.addAll(found);
					musicService.setMusicList(mDataSet, MusicService.LOCAL_SCREEN);
					musicService.setMode(MusicService.MODE_ORDER);
				}
				mAdapter.notifyDataSetChanged();
				DialogUtil.hideDialog(dialog);
			}
		}.execute();
	}

}
