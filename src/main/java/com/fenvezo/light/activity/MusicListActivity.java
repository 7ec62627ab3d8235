/*
 * Two-tab music list with its own back label: one tab for local music and one for online music.
 * Tab clicks set the strip's selected state, recolor the labels and swap fragments in the content
 * area through setSelection. Each fragment is added on its first selection and after that only
 * hidden or shown. initData opens the local tab, and the back label finishes the activity.
 */
package com.fenvezo.light.activity;

import android.graphics.Color;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvezo.light.R;
import com.fenvezo.light.app.BottomActivity;
import com.fenvezo.light.fragment.LocalMusicFragment;
import com.fenvezo.light.fragment.OnLineMusicFragment;

public class MusicListActivity extends BottomActivity {

    private TextView tvLocal, tvOnLine, tvBack;
    private LocalMusicFragment localMusicFragment;
    private OnLineMusicFragment onLineMusicFragment;
    private LinearLayout llSelectPart;

    @Override
    protected void initTopBar() {

    }

    @Override
    protected void initView() {
        tvLocal = (TextView) findViewById(R.id.tv_local);
        tvOnLine = (TextView) findViewById(R.id.tv_online);
        tvBack = (TextView) findViewById(R.id.tv_back);
        llSelectPart = (LinearLayout) findViewById(R.id.ll_select_part);
    }

    @Override
    protected void initData() {
        // Opens the local tab at start; the label colors stay as the layout sets them until a tab
        // is clicked.
        setSelection(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initEvent() {
        tvLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The strip is unselected for the local tab and selected for the online tab, so
                // its selected state follows the current tab.
                llSelectPart.setSelected(false);
                tvOnLine.setTextColor(Color.WHITE);
                // The current tab's label uses the main color and the other goes white.
                tvLocal.setTextColor(getResources().getColor(R.color.color_main));
                hideAllFrags(getSupportFragmentManager().beginTransaction());
                setSelection(0);
            }
        });
        tvOnLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llSelectPart.setSelected(true);
                tvLocal.setTextColor(Color.WHITE);
                tvOnLine.setTextColor(getResources().getColor(R.color.color_main));
                hideAllFrags(getSupportFragmentManager().beginTransaction());
                setSelection(1);
            }
        });
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected int setLayoutView() {
        return R.layout.activity_music_list;
    }

    /**
     * Skips null fragments (never opened) and already hidden ones.
     */
    public void hideAllFrags(FragmentTransaction t) {
        if (localMusicFragment != null && !localMusicFragment.isHidden())
            t.hide(localMusicFragment);
        if (onLineMusicFragment != null && !onLineMusicFragment.isHidden())
            t.hide(onLineMusicFragment);
    }

    /**
     * Index 0 is the local fragment and 1 the online one. Any other index only hides both.
     */
    public void setSelection(int index) {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        hideAllFrags(t);
        switch (index) {
            case 0:
                if (localMusicFragment == null) {
                    localMusicFragment = new LocalMusicFragment();
                    t.add(R.id.content, localMusicFragment);
                } else {
                    t.show(localMusicFragment);
                }
                break;
            case 1:
                if (onLineMusicFragment == null) {
                    onLineMusicFragment = new OnLineMusicFragment();
                    t.add(R.id.content, onLineMusicFragment);
                } else {
                    t.show(onLineMusicFragment);
                }
                break;
        }
        // Does not throw after the state is saved, but the change may be lost on restore.
        t.commitAllowingStateLoss();
    }
}
