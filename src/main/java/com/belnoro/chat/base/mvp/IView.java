/*
 * Contract a screen fulfills: bind its views, name its layout resource, and load its initial data.
 */
package com.belnoro.chat.base.mvp;

import android.os.Bundle;
import android.view.View;

public interface IView<P> {

    /**
     * 绑定UI(findViewById)
     *
     * @param rootView rootView
     */
    void bindUI(View rootView);

    /**
     * 布局
     */
    int getLayoutId();

    /**
     * 初始化数据
     */
    void initData(Bundle savedInstanceState);
}
