package com.belnoro.chat.base.mvp;

import java.lang.ref.WeakReference;

public class WeakPresenter<V extends IView> implements IPresenter<V> {

    private WeakReference<V> view;

    @Override
    public void attachView(V view) {
        this.view = new WeakReference<>(view);
    }

    @Override
    public void detachView() {
        if (this.view != null) {
            this.view = null;
        }
    }

    /**
     * Throws IllegalStateException before attachView, after detachView and once the view is
     * collected, so callers must still be attached.
     */
    protected V getView() {
        V attached = view != null ? view.get() : null;
        if (attached != null) {
            return attached;
        }
        throw new IllegalStateException("v is null");
    }
}
