/*
 * Hosts two fragments in one content area, switched by two tab labels, and keeps the screen on
 * while it is open. setSelection builds one transaction that hides whichever fragment is visible.
 * It then adds the chosen fragment on first use or shows it later, marks its tab and retitles the
 * toolbar. Both back paths pause the shared music service and send the stop mode to the light, and
 * so does switching to the second tab.
 */
package com.fenvezo.light.activity;

import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenvezo.light.R;
import com.fenvezo.light.app.App;
import com.fenvezo.light.app.BaseActivity;
import com.fenvezo.light.fragment.MusicRhythmFragment;
import com.fenvezo.light.fragment.SpeechRhythmFragment;
import com.fenvezo.light.util.LightTool;

public class InterestModeActivity extends BaseActivity {

    private TextView tvMusic, tvSpeech;
    private MusicRhythmFragment musicRhythmFragment;
    private SpeechRhythmFragment speechRhythmFragment;

    @Override
    protected void initData() {

    }

    /**
     * Pauses the shared music service if it exists and stops the light's mode. An
     * exception from pause is printed and swallowed, so the light command is still sent.
     */
    private void stopMusicAndLight() {
        if (App.getInstance().getMusicService() != null) {
            try {
                App.getInstance().getMusicService().pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (LightTool.getInstance() != null)
            LightTool.getInstance().startMode(LightTool.ALL_STOP);

    }

    @Override
    protected void setBackPress() {
        // setBackPress is the base class's back hook and onBackPressed handles the system back
        // key. Both stop music and light first, so neither way out leaves them running.
        stopMusicAndLight();
        super.setBackPress();
    }

    @Override
    public void onBackPressed() {
        stopMusicAndLight();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initEvent() {
        tvMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelection(0);
            }
        });
        tvSpeech.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelection(1);
            }
        });
    }

    @Override
    protected int setLayoutView() {
        return R.layout.activity_sexmode;
    }

    @Override
    protected String setToolbarTitle() {
        return getResources().getString(R.string.music_rhythm);
    }

    @Override
    protected void initView() {
        //设置屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        tvMusic = (TextView) findViewById(R.id.tv_music);
        tvSpeech = (TextView) findViewById(R.id.tv_speech);
        // Runs after both tabs are found because setSelection marks them selected; the screen
        // opens on the first tab.
        setSelection(0);
    }

    public void hideAllFrags(FragmentTransaction t) {
        // Both tabs are cleared before anything else, so only the one setSelection picks ends up
        // selected.
        tvMusic.setSelected(false);
        tvSpeech.setSelected(false);
        // A null fragment has never been created and has nothing to hide.
        if (musicRhythmFragment != null && !musicRhythmFragment.isHidden()) {
            t.hide(musicRhythmFragment);
            tvMusic.setSelected(false);
        }
        if (speechRhythmFragment != null && !speechRhythmFragment.isHidden())
            t.hide(speechRhythmFragment);
    }

    public void setSelection(int index) {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        hideAllFrags(t);
        switch (index) {
            case 0:
                tvMusic.setSelected(true);
                mToolbarTitle.setText(getResources().getString(R.string.music_rhythm));
                // A fragment is created and added only on its first selection and is shown after
                // that. Each one keeps its state across tab switches.
                if (musicRhythmFragment == null) {
                    musicRhythmFragment = new MusicRhythmFragment();
                    t.add(R.id.content, musicRhythmFragment);
                } else {
                    t.show(musicRhythmFragment);
                }
                break;
            case 1:
                // Only the move to the second tab stops music and light; returning to the first
                // tab restarts neither.
                stopMusicAndLight();
                tvSpeech.setSelected(true);
                mToolbarTitle.setText(getResources().getString(R.string.speech_rhythm));
                if (speechRhythmFragment == null) {
                    speechRhythmFragment = new SpeechRhythmFragment();
                    t.add(R.id.content, speechRhythmFragment);
                } else {
                    t.show(speechRhythmFragment);
                }
                break;
        }
        // Unlike commit, this does not throw if the activity state was already saved, but the
        // change can be lost when that state is restored.
        t.commitAllowingStateLoss();
    }
}
