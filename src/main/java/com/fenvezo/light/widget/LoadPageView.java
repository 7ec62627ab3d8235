/*
 * Shows one of four status pages (loading, load error, no data, network error) inflated from one
 * layout into this LinearLayout, or hides itself entirely. setType hides all four pages, records
 * the type, then shows the chosen page and the container. While an error or empty page is up, a
 * tap anywhere notifies the page listener and switches to the loading page.
 */
package com.fenvezo.light.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.fenvezo.light.R;

public class LoadPageView extends LinearLayout implements View.OnClickListener {

    private static final String tag = "LoadPageView";

    public enum Type{
        TYPE_LOADING, TYPE_LOADING_ERROR,TYPE_NODATA,TYPE_NETWORK_ERROR,TYPE_HIDE
    }

    public interface onPageClickListener{
        void onClick(View v);
    }

    private View mLoadingPage;
    private View mErrorPage;
    private View mNodataPage;
    private View mNetworkErrorPage;

    private Type mCurrentType;

    private onPageClickListener mListener;

    public LoadPageView(Context context) {
        this(context,null);
    }

    public LoadPageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // With attachToRoot true, inflate returns this view itself, so the click listener below is
        // set on the container rather than on one page.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_error_page,this,true);


        mLoadingPage=findViewById(R.id.ll_laoding_data);
        mErrorPage=findViewById(R.id.ll_loading_error);
        mNodataPage=findViewById(R.id.ll_no_data);
        mNetworkErrorPage = findViewById(R.id.ll_network_error);

        view.setOnClickListener(this);

        // Starts hidden with no current type, so taps do nothing until a page is shown.
        setVisibility(GONE);
    }

    public void showLoadingPage(){
        setType(Type.TYPE_LOADING);
    }
    public void showLoadingErrorPage(){
        setType(Type.TYPE_LOADING_ERROR);
    }
    public void showNodataPage(){
        setType(Type.TYPE_NODATA);
    }
    public void showNetworkErrorPage(){
        setType(Type.TYPE_NETWORK_ERROR);
    }

    //设置页面点击监听
    public void setPageClickListener(onPageClickListener listener){
        mListener = listener;
    }

    public void setType(Type type){

        hideAllPage();

        mCurrentType = type;

        switch (type){
            case TYPE_LOADING:
                setVisibility(VISIBLE);
                mLoadingPage.setVisibility(VISIBLE);
                break;
            case TYPE_LOADING_ERROR:
                setVisibility(VISIBLE);
                mErrorPage.setVisibility(VISIBLE);
                break;
            case TYPE_NODATA:
                setVisibility(VISIBLE);
                mNodataPage.setVisibility(VISIBLE);
                break;
            case TYPE_NETWORK_ERROR:
                setVisibility(VISIBLE);
                mNetworkErrorPage.setVisibility(VISIBLE);
                break;
            // TYPE_HIDE lands here and hides the container as well as the pages.
            default:
                hideAllPage();
                setVisibility(GONE);
                break;
        }
    }
    private void hideAllPage() {
        mErrorPage.setVisibility(GONE);
        mLoadingPage.setVisibility(GONE);
        mNetworkErrorPage.setVisibility(GONE);
        mNodataPage.setVisibility(GONE);
    }

    //关闭页面
    public void dissmis(){
        hideAllPage();
        setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        // The listener runs before the switch to loading, so a type it sets during the callback is
        // replaced by the loading page.
        if(mListener != null && (mCurrentType == Type.TYPE_LOADING_ERROR
                                || mCurrentType == Type.TYPE_NODATA
                                || mCurrentType == Type.TYPE_NETWORK_ERROR)){

            mListener.onClick(this);
            setType(Type.TYPE_LOADING);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }
}
