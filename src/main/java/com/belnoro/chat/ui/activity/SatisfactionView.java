package com.belnoro.chat.ui.activity;

import com.belnoro.chat.base.mvp.IView;
import com.belnoro.chat.presenter.SatisfactionPresenter;

/**
 * Reports whether the satisfaction rating was taken; the view is typed to SatisfactionPresenter.
 */
public interface SatisfactionView extends IView<SatisfactionPresenter> {
    /**
     * Called once the server has taken the rating. EvaluateActivity then closes.
     */
    void onSatisfactionPosted();
    void onSatisfactionFailed();
}
