/*
 * Delays a fragment's real content until it becomes visible to the user. If it is created while
 * hidden, it returns a tagged FrameLayout placeholder. Once setUserVisibleHint reports visibility,
 * it calls onLazyLoad, whose setContentLayout call swaps the inflated layout into that
 * placeholder. The dataLoaded and visibleNow flags gate the onResumeLazy, onPauseLazy, onVisible
 * and onInvisible hooks, so these fire only after loading and not twice in a row. onDestroyView
 * resets dataLoaded, so a recreated view loads lazily again.
 */
package com.belnoro.chat.base.mvp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * fragment视图懒加载
 */
public class LazyFragment extends Fragment {

    private View contentView;
    private boolean dataLoaded = false;//加载完成标志
    private int userVisibleState = -1;//用户可见状态：-1未设置 0不可见 1可见
    private boolean lazyEnabled = true;// 启用懒加载
    private ViewGroup container;
    private LayoutInflater inflater;
    /**
     * Placeholder returned while content is delayed; setContentLayout and setContent later put the
     * real views inside it.
     */
    private FrameLayout frameLayout;
    /**
     * True between a dispatched onVisible and the next onInvisible, so onStart and
     * setUserVisibleHint do not both report the same change.
     */
    private boolean visibleNow = false;
    private Bundle savedBundle; //缓存以下次使用
    protected Activity attachedActivity;

    /**
     * 创建并返回内容视图
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;
        setupContent(savedInstanceState);
        // If no content was produced, the base Fragment's default view is returned.
        return contentView == null ? super.onCreateView(inflater, container, savedInstanceState) : contentView;
    }

    /**
     * 设置内容 根据配置，在适当时机加载内容初始化数据操作
     */
    private void setupContent(Bundle savedInstanceState) {
        this.savedBundle = savedInstanceState;
        // An explicit setUserVisibleHint call takes priority; before any such call the framework's
        // hint is used.
        boolean visible = (userVisibleState == -1) ? getUserVisibleHint() : userVisibleState == 1;
        if (lazyEnabled) {
            if (visible && !dataLoaded) {
                //可见状态，不为空 可按需加载
                onLazyLoad(savedInstanceState);
                dataLoaded = true;
            } else {
                LayoutInflater lf = inflater != null ? inflater : attachedActivity != null ? LayoutInflater
                        .from(attachedActivity) : null;
                // Needs an attached activity as the FrameLayout's context; lf is null if both the
                // inflater and the activity are missing.
                frameLayout = new FrameLayout(attachedActivity);
                frameLayout.setTag("framelayout");
                View content = onCreateContentView(lf, frameLayout);
                if (content != null) {
                    frameLayout.addView(content);
                }
                frameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                        .MATCH_PARENT));
                setContent(frameLayout);
            }
        } else {
            //不支持懒加载模型，直接加载数据
            onLazyLoad(savedInstanceState);
            dataLoaded = true;
        }
    }

    protected View getChildView() {
        // Unwraps the placeholder so callers get the real layout: the first child of the tagged
        // FrameLayout, or contentView itself when no placeholder was used.
        if (contentView != null && contentView instanceof FrameLayout && "framelayout".equals(contentView.getTag())) {
            return ((FrameLayout) contentView).getChildAt(0);
        }
        return contentView;
    }

    /**
     * 获取创建完启用懒加载功能的contentView
     */
    protected View getContentView() {
        return contentView;
    }

    /**
     * 设置contentView
     *
     * @param layoutResID 布局资源ID
     */
    protected void setContentLayout(int layoutResID) {
        // A contentView that already has a parent means the placeholder is on screen, so the new
        // layout replaces its children. Inflating with frameLayout as root, without attaching,
        // gives the layout FrameLayout layout params.
        if (lazyEnabled && getContentView() != null && getContentView().getParent() != null) {
            // hack 化处理，避免重复创建
            frameLayout.removeAllViews();
            View content = inflater.inflate(layoutResID, frameLayout, false);
            frameLayout.addView(content);
        } else {
            contentView = inflater.inflate(layoutResID, container, false);
        }
    }

    /**
     * 设置contentView
     *
     */
    protected void setContent(View contentView) {
        if (lazyEnabled && getContentView() != null && getContentView().getParent() != null) {
            // hack 化处理，避免重复创建
            frameLayout.removeAllViews();
            frameLayout.addView(contentView);
        } else {
            this.contentView = contentView;
        }
    }

    /**
     * 懒加载尚未触发时，创建放入占位容器的内容视图
     */
    protected View onCreateContentView(LayoutInflater inflater, FrameLayout parent) {
        return null;
    }

    /**
     * 懒加载
     *
     * @param savedInstanceState 保存的状态
     */
    protected void onLazyLoad(Bundle savedInstanceState) {

    }

    /**
     * 页面销毁
     */
    protected void onLazyDestroy() {

    }

    /**
     * 页面不可见时调用
     */
    protected void onInvisible() {

    }

    /**
     * 界面可见时触发
     */
    protected void onVisible() {
    }

    protected void onResumeLazy() {

    }

    protected void onPauseLazy() {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisibleState = isVisibleToUser ? 1 : 0;
        // Example: a hidden page gets a placeholder; when the user swipes to it, this call sets
        // dataLoaded, runs onLazyLoad with the bundle saved at creation, then onResumeLazy, and
        // the block below sends onVisible in the same call.
        if (isVisibleToUser && !dataLoaded && getContentView() != null) {
            // 对用户可见、数据未加载、contentView已创建
            dataLoaded = true;
            onLazyLoad(savedBundle);
            onResumeLazy();
        }
        if (dataLoaded && getContentView() != null) {
            // 可见状态发生改变时需要调用
            if (isVisibleToUser) {
                visibleNow = true;
                onVisible();
            } else {
                visibleNow = false;
                onInvisible();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume and pause hooks are forwarded only after the content has been loaded.
        if (dataLoaded) {
            onResumeLazy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (dataLoaded) {
            onPauseLazy();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Covers coming back to a fragment that is already loaded and marked visible, such as
        // after the activity was stopped, where setUserVisibleHint is not called again.
        if (dataLoaded && !visibleNow && getUserVisibleHint()) {
            visibleNow = true;
            onVisible();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (dataLoaded && visibleNow && getUserVisibleHint()) {
            visibleNow = false;
            onInvisible();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            attachedActivity = (Activity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attachedActivity = null;
        // The fragment gives itself a new child fragment manager once onDetach returns.
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView = null;
        container = null;
        inflater = null;
        //页面已经销毁，通知页面销毁
        if (dataLoaded) {
            onLazyDestroy();
        }
        dataLoaded = false;
    }
}
