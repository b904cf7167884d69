package com.belnoro.chat.base.mvp;

import java.lang.ref.WeakReference;

public class WeakPresenter<V extends IView> implements IPresenter<V> {

    private V view;

    @Override
    public void attachView(V view) {
        WeakReference<V> weakReference = new WeakReference<>(view);
        this.view = weakReference.get();
    }

    @Override
    public void detachView() {
        if (this.view != null) {
            this.view = null;
        }
    }

    /**
     * Throws IllegalStateException before attachView and after detachView, so callers must still
     * be attached.
     */
    protected V getView() {
        if (view != null) {
            return this.view;
        }
        throw new IllegalStateException("v is null");
    }
}
