/*
 * Two-tab music screen with its own back label. A tab click recolors both labels, sets the
 * selected state of the tab strip and swaps the fragment in the content area. initEvent opens the
 * first tab. Each fragment is created on first use and then only hidden or shown. Destroying the
 * activity pauses the shared music service if one exists.
 */
package com.fenvezo.light.activity;

import android.graphics.Color;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvezo.light.R;
import com.fenvezo.light.app.App;
import com.fenvezo.light.app.BottomActivity;
import com.fenvezo.light.fragment.CloudMusicFragment;
import com.fenvezo.light.fragment.MyMusicFragment;

public class KaraokeModeActivity extends BottomActivity implements View.OnClickListener {
    TextView mTvCloud;
    TextView mTvMyMusic;
    TextView mTvBack;
    LinearLayout mLinearLayout;
    CloudMusicFragment mCloudMusicFragment;
    MyMusicFragment mMyMusicFragment;

    @Override
    protected void initTopBar() {

    }

    @Override
    protected void initView() {
        mTvCloud = (TextView) findViewById(R.id.tv_cloud);
        mTvMyMusic = (TextView) findViewById(R.id.tv_my_music);
        mTvBack = (TextView) findViewById(R.id.tv_back);
        mLinearLayout = (LinearLayout) findViewById(R.id.ll_select_part);
        mTvCloud.setOnClickListener(this);
        mTvMyMusic.setOnClickListener(this);
        mTvBack.setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_cloud:
                // The strip is unselected for the first tab and selected for the second, so its
                // selected state tracks the current tab.
                mLinearLayout.setSelected(false);
                mTvMyMusic.setTextColor(Color.WHITE);
                // The current tab's label uses the main color and the other label goes white.
                mTvCloud.setTextColor(getResources().getColor(R.color.color_main));
                hideAllFrags(getSupportFragmentManager().beginTransaction());
                setSelection(0);
                break;
            case R.id.tv_my_music:
                mLinearLayout.setSelected(true);
                mTvCloud.setTextColor(Color.WHITE);
                mTvMyMusic.setTextColor(getResources().getColor(R.color.color_main));
                hideAllFrags(getSupportFragmentManager().beginTransaction());
                setSelection(1);
                break;
        }
    }

    @Override
    protected void initEvent() {
        // Opens the first fragment when the screen starts, without changing the label colors set
        // by the layout.
        setSelection(0);
    }

    @Override
    protected int setLayoutView() {
        return R.layout.activity_karaok;
    }

    /**
     * Hides only fragments that exist and are visible; a null field means that tab was never
     * opened.
     */
    public void hideAllFrags(FragmentTransaction t) {
        if (mCloudMusicFragment != null && !mCloudMusicFragment.isHidden())
            t.hide(mCloudMusicFragment);
        if (mMyMusicFragment != null && !mMyMusicFragment.isHidden())
            t.hide(mMyMusicFragment);
    }

    /**
     * Index 0 is the cloud fragment and 1 the my-music fragment. Any other index only hides both
     * and commits.
     */
    public void setSelection(int index) {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        hideAllFrags(t);
        switch (index) {
            case 0:
                if (mCloudMusicFragment == null) {
                    mCloudMusicFragment = new CloudMusicFragment();
                    t.add(R.id.content, mCloudMusicFragment);
                } else {
                    t.show(mCloudMusicFragment);
                }
                break;
            case 1:
                if (mMyMusicFragment == null) {
                    mMyMusicFragment = new MyMusicFragment();
                    t.add(R.id.content, mMyMusicFragment);
                } else {
                    t.show(mMyMusicFragment);
                }
                break;
        }
        // Does not throw if the state was already saved, but the change can be lost on restore.
        t.commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Checked for null because App may hold no music service; pausing stops playback once the
        // screen goes away.
        if (App.getInstance().getMusicService() != null)
            App.getInstance().getMusicService().pause();
    }
}
