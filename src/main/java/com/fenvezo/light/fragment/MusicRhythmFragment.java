/*
 * Drives the music page that pairs playback from the shared MusicService with light effects from
 * the LightTool singleton. Playback state reaches the page through the service listener (title,
 * elapsed time, progress) and through updateState, which runs on resume and each time the page is
 * shown. While a song plays, updatePlay loads that song's stored mode, colour, brightness and
 * rhythm with readFromDB and applies them through setMode, which also saves later changes with
 * updateToDB. Buttons and a shake of the phone call prev, next and pause/play on the service, and
 * the light is re-synced 300 ms later. Pausing or hiding the page turns the light off.
 */
package com.fenvezo.light.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvezo.light.R;
import com.fenvezo.light.activity.MusicListActivity;
import com.fenvezo.light.app.App;
import com.fenvezo.light.app.BottomFragment;
import com.fenvezo.light.model.bean.Music;
import com.fenvezo.light.model.dao.MusicManager;
import com.fenvezo.light.service.MusicService;
import com.fenvezo.light.util.LightTool;
import com.fenvezo.light.util.Tools;
import com.fenvezo.light.widget.ColorPickerView;
import me.drakeet.materialdialog.MaterialDialog;

@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class MusicRhythmFragment extends BottomFragment implements View.OnClickListener {

	private TextView tvMusic, tvPass, tvDuration;
	private TextView tvThreeBreath, tvThreeChange, tvRedBreath, tvRedSplash, tvSingle;
	private ImageView ivMode, ivPrev, ivPausePlay, ivNext, ivList;
	private ImageView ivDarker, ivLighter, ivWeaker, ivStronger;
	private ProgressBar progressbar;
	private SeekBar seekBarBrightness, seekBarRhythm;
	private MusicService musicService;
	private boolean start;
	private Long pause;
	private boolean canRecord;
	// Working light state for the current song; readFromDB overwrites these from the song's stored
	// values, and setMode and updateToDB write them back.
	private int lightMode = LightTool.RED_QUICK;
	// brightness and rhythm hold the seek bars' progress values, which setMode hands to LightTool
	// before starting a mode.
	private int brightness = 50, rhythm = 50, singleColor = Color.RED;
	private LightTool lightTool;
	/**
	 * Registered with the app-wide service while this fragment has its view.
	 */
	private MusicService.MusicServiceListener musicServiceListener;

	@Override
	protected void initView(View view, Bundle savedInstanceState) {
		tvMusic = (TextView) view.findViewById(R.id.tv_music);
		ivMode = (ImageView) view.findViewById(R.id.iv_mode);
		ivPrev = (ImageView) view.findViewById(R.id.iv_prev);
		ivPausePlay = (ImageView) view.findViewById(R.id.iv_pause_play);
		ivNext = (ImageView) view.findViewById(R.id.iv_next);
		ivList = (ImageView) view.findViewById(R.id.iv_list);
		tvPass = (TextView) view.findViewById(R.id.tv_pass);
		progressbar = (ProgressBar) view.findViewById(R.id.progressbar);
		tvDuration = (TextView) view.findViewById(R.id.tv_duration);
		tvThreeBreath = (TextView) view.findViewById(R.id.tv_three_breath);
		tvThreeChange = (TextView) view.findViewById(R.id.tv_three_change);
		tvRedBreath = (TextView) view.findViewById(R.id.tv_red_breath);
		tvRedSplash = (TextView) view.findViewById(R.id.tv_red_splash);
		tvSingle = (TextView) view.findViewById(R.id.tv_single);
		seekBarBrightness = (SeekBar) view.findViewById(R.id.seek_bar_brightness);
		seekBarRhythm = (SeekBar) view.findViewById(R.id.seek_bar_rhythm);
		ivDarker = (ImageView) view.findViewById(R.id.iv_darker);
		ivLighter = (ImageView) view.findViewById(R.id.iv_lighter);
		ivWeaker = (ImageView) view.findViewById(R.id.iv_weaker);
		ivStronger = (ImageView) view.findViewById(R.id.iv_stronger);

		ivMode.setOnClickListener(this);
		ivPrev.setOnClickListener(this);
		ivNext.setOnClickListener(this);
		ivPausePlay.setOnClickListener(this);
		ivList.setOnClickListener(this);
		tvThreeBreath.setOnClickListener(this);
		tvThreeChange.setOnClickListener(this);
		tvRedBreath.setOnClickListener(this);
		tvRedSplash.setOnClickListener(this);
		tvSingle.setOnClickListener(this);

		tvThreeBreath.setSelected(true);
	}

	@Override
	protected void initData() {
		// The service comes from the application object, so this page and the local list page act
		// on the same player.
		musicService = App.getInstance().getMusicService();
		lightTool = LightTool.getInstance();

		start = false;
		pause = 0l;
		canRecord = false;

		mSensorMgr = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		sensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
	}

	private void setMode(int mode, int color) {
		setMode(mode, color, null);
	}

	// Changes take effect only while music plays. When stopped, only ALL_STOP is passed on, so a
	// paused song never starts a light effect.
	private void setMode(int mode, int color, View view) {
		// Nothing is done until initData has set lightTool.
		if (lightTool != null) {
			if (musicService.isPlaying()) {
				lightMode = mode;
				singleColor = color;
				// Brightness and rhythm are pushed before startMode, so the new effect starts with
				// the current slider values.
				lightTool.setBrightnessProgress(brightness);
				lightTool.setSplashProgress(rhythm);
				// ALL_STOP is never saved, so stopping the light keeps the song's stored mode for
				// the next time it plays.
				if (lightMode != LightTool.ALL_STOP) {
					updateToDB();
				}
				lightTool.startMode(mode, color);
				// The two-argument overload passes a null view, and changeMode then leaves the
				// highlighted mode button unchanged.
				changeMode(view);
			} else {
				if (mode == LightTool.ALL_STOP) {
					lightTool.startMode(LightTool.ALL_STOP);
				}
			}
		}
	}

	@Override
	protected void initEvent() {
		// The listener is kept in a field so onDestroyView can remove the same instance from the
		// service.
		musicService.setListener(musicServiceListener = new MusicService.MusicServiceListener() {

			@Override
			public void start(Music music) {
				tvDuration.setText(Tools.getMinFromMs(music.getDuration()));
				String musicName = music.getMusic_name();
				// Only these two lower-case suffixes are cut: "song.mp3" shows as "song", while
				// "SONG.MP3" is shown whole.
				if (musicName.endsWith(".mp3") || musicName.endsWith(".wma")) {
					tvMusic.setText(musicName.substring(0, musicName.length() - 4));
				} else {
					tvMusic.setText(musicName);
				}
			}

			@Override
			public void progress(int postion, Music music) {
				tvPass.setText(Tools.getMinFromMs(postion));
				// Percent of the track played, in whole numbers: 30000 ms into a 120000 ms song
				// gives 30000 * 100 / 120000 = 25.
				int pro = postion * 100 / music.getDuration();
				progressbar.setProgress(pro);
			}
		});
		seekBarBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The value is read only when the finger lifts, since onProgressChanged is empty;
				// the new brightness is applied and saved only if music is playing.
				brightness = seekBar.getProgress();
				setMode(lightMode, singleColor);
				ivDarker.setSelected(false);
				ivLighter.setSelected(false);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Both end icons stay highlighted while the thumb is being dragged and are cleared
				// on release.
				ivDarker.setSelected(true);
				ivLighter.setSelected(true);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		seekBarRhythm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				rhythm = seekBar.getProgress();
				setMode(lightMode, singleColor);
				ivWeaker.setSelected(false);
				ivStronger.setSelected(false);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				ivWeaker.setSelected(true);
				ivStronger.setSelected(true);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mSensorMgr != null) {
			mSensorMgr.unregisterListener(sensorEventListener);
		}
		// If a song is playing, this sets lightMode to ALL_STOP; updatePlay restores the stored
		// mode from the song on the next resume or show.
		setMode(LightTool.ALL_STOP, singleColor);
	}

	// Copies the four light fields onto the current song and saves it through MusicManager; with
	// no current song nothing is written.
	private void updateToDB() {
		Music music = musicService.getCurrentMusic();
		if (music != null) {
			music.setLight_rhythm(rhythm);
			music.setLight_brightness(brightness);
			music.setLight_model(lightMode);
			music.setLight_color(singleColor);
			MusicManager.update(music);
		}
	}

	private void readFromDB() {
		Music music = musicService.getCurrentMusic();
		if (music != null) {
			lightMode = music.getLight_model();
			brightness = music.getLight_brightness();
			rhythm = music.getLight_rhythm();
			singleColor = music.getLight_color();
			View view = null;
			// Picks the button that matches the stored mode; a mode with no case here, such as
			// ALL_STOP, leaves view null so the highlighted button stays as it was.
			switch (lightMode) {
			case LightTool.RED_QUICK:
				view = tvRedSplash;
				break;
			case LightTool.THREE_BREATH:
				view = tvThreeBreath;
				break;
			case LightTool.THREE_CHANGE:
				view = tvThreeChange;
				break;
			case LightTool.SINGLE_BREATH:
				view = tvSingle;
				break;
			case LightTool.RED_BREATH:
				view = tvRedBreath;
				break;
			}
			changeMode(view);
			// Moves the sliders to the stored values so the next slider release starts from this
			// song's settings.
			seekBarBrightness.setProgress(brightness);
			seekBarRhythm.setProgress(rhythm);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateState();
		// Registered here and unregistered in onPause; the listener also ignores shakes while the
		// page is hidden behind the speech tab, so shake-to-skip works only while this page is in
		// front.
		mSensorMgr.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onDestroyView() {
		// Removing the listener before the view goes away stops service callbacks from writing to
		// this page's dead text views.
		musicService.removeListener(musicServiceListener);
		super.onDestroyView();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hidden behind the speech tab, the page leaves the light to that tab, as onPause does.
		if (hidden) {
			setMode(LightTool.ALL_STOP, singleColor);
		} else {
			updateState();
		}
	}

	// Runs on resume and each time the page is shown, so the title, play icon and light follow the
	// service state.
	private void updateState() {
		if (musicService != null && musicService.getCurrentMusic() != null) {
			String musicName = musicService.getCurrentMusic().getMusic_name();
			if (musicName.endsWith(".mp3") || musicName.endsWith(".wma")) {
				tvMusic.setText(musicName.substring(0, musicName.length() - 4));
			} else {
				tvMusic.setText(musicName);
			}
		}
		if (musicService.isPlaying()) {
			ivPausePlay.setImageLevel(1);
			updatePlay();
		} else {
			ivPausePlay.setImageLevel(0);
			setMode(LightTool.ALL_STOP, singleColor);
		}
	}

	@Override
	protected int setContentView() {
		return R.layout.fragment_music_rhythm;
	}

	@Override
	public String setPageTitle() {
		return MusicRhythmFragment.class.getSimpleName();
	}

	// Clears the highlight on all five mode buttons, then marks only the given one; a null view
	// changes nothing.
	private void changeMode(View view) {
		if (view != null) {
			tvThreeBreath.setSelected(false);
			tvThreeChange.setSelected(false);
			tvRedBreath.setSelected(false);
			tvRedSplash.setSelected(false);
			tvSingle.setSelected(false);
			view.setSelected(true);
		}
	}

	// Reading first matters: setMode then applies the song's own stored mode and colour rather
	// than whatever the page last used.
	private void updatePlay() {
		readFromDB();
		setMode(lightMode, singleColor);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_mode:
			// Cycles the play mode 0, 1, 2 and back to 0: from 2 the sum 3 wraps to 0. The button
			// image level follows the same number.
			int mode = musicService.getMode() + 1;
			if (mode > 2) {
				mode = 0;
			}
			ivMode.setImageLevel(mode);
			musicService.setMode(mode);
			break;

		case R.id.iv_prev:
			musicService.prev();
			// The page refresh runs 300 ms after the call, so updatePlay reads the song and
			// playing state the service holds at that moment.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					updatePlay();
					ivPausePlay.setImageLevel(1);
				}
			}, 300);
			break;

		case R.id.iv_next:
			musicService.next();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					updatePlay();
					ivPausePlay.setImageLevel(1);
				}
			}, 300);
			break;

		case R.id.iv_pause_play:
			// With no songs to play, the button opens the music list screen instead of toggling
			// playback.
			if (musicService.isMusicListEmpty()) {
				startActivity(new Intent(getActivity(), MusicListActivity.class));
			} else {
				musicService.pauseOrPlay();
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						// The icon and light follow what the service reports after the delay, not
						// what the tap asked for.
						if (musicService.isPlaying()) {
							ivPausePlay.setImageLevel(1);
							updatePlay();
						} else {
							ivPausePlay.setImageLevel(0);
							setMode(LightTool.ALL_STOP, singleColor);
						}
					}
				}, 300);
			}
			break;

		case R.id.iv_list:
			startActivity(new Intent(getActivity(), MusicListActivity.class));
			break;

		case R.id.tv_three_breath:
			// The colour argument is 0x00 for the red-quick, three-breath and three-change modes.
			// Only the single and red breaths pass a real colour.
			setMode(LightTool.THREE_BREATH, 0x00, tvThreeBreath);
			break;

		case R.id.tv_three_change:
			setMode(LightTool.THREE_CHANGE, 0x00, tvThreeChange);
			break;

		case R.id.tv_red_breath:
			setMode(LightTool.RED_BREATH, Color.RED, tvRedBreath);
			break;

		case R.id.tv_red_splash:
			setMode(LightTool.RED_QUICK, 0x00, tvRedSplash);
			break;

		case R.id.tv_single:
			singleColorBreathOnClick();
			break;
		}
	}

	@SuppressLint("InflateParams")
	public void singleColorBreathOnClick() {
		// Each pick is held in picked; only Done passes it on, so Cancel leaves singleColor as it was.
		final int[] picked = {singleColor};
		// The picker opens on white, while picked starts from the current singleColor, so pressing
		// Done without touching the picker keeps the old colour.
		ColorPickerView cpv = new ColorPickerView(getActivity(), Color.WHITE);
		cpv.setListener(new ColorPickerView.OnColorChangedListener() {
			@Override
			public void colorChanged(int color) {
				picked[0] = color;
			}
		});
		final MaterialDialog materialDialog = new MaterialDialog(getActivity());
		RelativeLayout father = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The picker sits centred in a wrap-content RelativeLayout, 10 px below the top.
		lp.topMargin = 10;
		father.addView(cpv, lp);

		materialDialog.setView(father);
		materialDialog.setPositiveButton(R.string.finish, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// As with the other mode buttons, setMode ignores this unless a song is
						// playing, so a colour chosen while paused is dropped.
						setMode(LightTool.SINGLE_BREATH, picked[0], tvSingle);
						materialDialog.dismiss();
					}
				}).setNegativeButton(R.string.cancel, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						materialDialog.dismiss();
					}
				});
		materialDialog.show();
	}

	// ------摇晃下一首----------
	private SensorManager mSensorMgr;
	private Sensor sensor;
	// Time of the last accepted shake; starting at creation time, shakes in the first second after
	// the fragment is created are ignored too.
	long time = System.currentTimeMillis();
	private Vibrator vibrator;

	private SensorEventListener sensorEventListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent e) {
			int sensorType = e.sensor.getType();
			float[] values = e.values;
			float x = values[0];
			float y = values[1];
			// Only accelerometer events count, and only while the page is not hidden behind
			// another tab.
			if (sensorType == Sensor.TYPE_ACCELEROMETER && !isHidden()) {
				// A shake is an acceleration of at least 17 m/s² either way on the x or y axis;
				// the z axis is not checked.
				if (x >= 17 || x <= -17 || y >= 17 || y <= -17) {
					// At most one skip per second: further shakes within 1000 ms of the last
					// accepted one do nothing.
					if (System.currentTimeMillis() - time > 1000) {
						time = System.currentTimeMillis();
						vibrator.vibrate(100l);
						// Clicking the next button reuses its onClick path, including the delayed
						// light and icon refresh.
						ivNext.performClick();
					}
				}
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
}
