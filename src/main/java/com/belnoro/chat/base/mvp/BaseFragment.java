/*
 * Base for MVP screens built on the platform Fragment. The layout is inflated once and reused when
 * the view is recreated, bindUI runs only on that first inflation, and initData runs each time
 * onActivityCreated fires. The presenter goes through the same lazy create, attach and detach
 * cycle as in the activity base.
 */
package com.belnoro.chat.base.mvp;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment<P extends IPresenter> extends Fragment implements IView<P> {
    protected Activity activity;
    private P presenter;
    private View rootView;
    protected LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // When the cached root is returned again after the view was destroyed, it is first removed
        // from its old parent, because adding a View that already has a parent throws
        // IllegalStateException.
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), null);
            bindUI(rootView);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * 初始化数据
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData(savedInstanceState);
    }

    protected P getPresenter() {
        if (presenter == null) {
            synchronized (BaseFragment.class) {
                if (presenter == null) {
                    presenter = createPresenter();
                }
                if (presenter != null) presenter.attachView(this);
            }
        }
        return presenter;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is stored, and onDetach clears it again.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (activity != null) {
            activity = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getPresenter() != null) {
            getPresenter().detachView();
        }
        presenter = null;
    }

    public P createPresenter() {
        return null;
    }
}
