package com.belnoro.chat.ui.activity;

import com.belnoro.chat.base.mvp.IView;
import com.belnoro.chat.presenter.SatisfactionPresenter;

/**
 * Reports whether a previewed file opened; the view is typed to SatisfactionPresenter.
 */
public interface OfficePreviewView extends IView<SatisfactionPresenter> {
    void onFileOpenSuccess();
    void onFileOpenFailed();
}
