/*
 * Connects the lazy-loading fragment to the MVP contract. When content is first due, it inflates
 * getLayoutId into the placeholder, binds views on the unwrapped child, then calls initData. It
 * detaches the presenter when the lazy content is destroyed.
 */
package com.belnoro.chat.base.mvp;

import android.os.Bundle;

/**
 * 支持懒加载的 MVP Fragment 基类
 */
public abstract class BaseLazyFragment<P extends IPresenter> extends LazyFragment implements IView<P> {
    private P presenter;

    @Override
    protected void onLazyLoad(Bundle savedInstanceState) {
        super.onLazyLoad(savedInstanceState);
        // A layout id of 0 or less skips inflation and bindUI, but initData still runs.
        if (getLayoutId() > 0) {
            setContentLayout(getLayoutId());
            bindUI(getChildView());
        }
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
    protected void onLazyDestroy() {
        super.onLazyDestroy();
        if (getPresenter() != null) {
            getPresenter().detachView();
        }
        presenter = null;
    }

    /**
     * Returns the current field, which is null whenever getPresenter calls it, so subclasses must
     * override this to get a presenter.
     */
    public P createPresenter() {
        return presenter;
    }
}
