/*
 * Base fragment that inflates the layout id returned by setContentView() and then calls initView,
 * initData and initEvent, in that order, once the view exists. Subclasses can therefore rely on
 * views being bound before data and listeners are set up. It keeps the attaching activity as
 * mContext and offers toast helpers that reuse one centred Toast.
 */
package com.fenvezo.light.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public abstract class BottomFragment extends Fragment {

    private View mRootView;
    protected Context mContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Set on attach and never cleared, so it still refers to the last activity after detach.
        mContext = activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(setContentView(), container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view, savedInstanceState);
        initData();
        initEvent();
    }

    protected abstract void initView(View view, Bundle savedInstanceState);

    protected abstract void initData();

    protected abstract int setContentView();

    public abstract String setPageTitle();

    protected abstract void initEvent();

    private Toast mToast;

    /**
     * The Toast is built once with the first message and then reused. Later calls update its text
     * and duration and show it again, so quick repeated calls replace the visible message rather
     * than queueing new toasts.
     */
    private void showToast(String msg, int time) {
        if (mToast == null && isAdded()) {
            mToast = Toast.makeText(getActivity(), msg, time);
        }
        // Not attached yet and no toast created before
        if (mToast == null) {
            return;
        }
        mToast.setDuration(time);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.setText(msg);
        mToast.show();

    }

    protected void showToast(final String msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    /**
     * 显示Toast
     *
     * @param id 字符串资源id
     */
    protected void showToast(final int id) {
        // getString needs an attached activity, so the message is dropped while the fragment is
        // detached.
        if (getActivity() != null) {
            showToast(getString(id));
        }
    }


    protected void showToastMsg(String msg) {
        showToast(msg);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }


}
