/*
 * Contract for presenters, which are bound to a view and later released.
 */
package com.belnoro.chat.base.mvp;

public interface IPresenter<V> {
    void attachView(V mvpView);

    void detachView();
}
