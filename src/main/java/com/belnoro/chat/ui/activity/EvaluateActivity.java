/*
 * Shows a rating bar and two verdict buttons, and on submit hands the stars and a verdict code to
 * SatisfactionPresenter. The presenter answers through the two SatisfactionView methods. Both show
 * a toast. Success also finishes the screen, while failure leaves the inputs in place so the user
 * can submit again.
 */
package com.belnoro.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RatingBar;

import com.belnoro.chat.R;
import com.belnoro.chat.base.mvp.BaseActivity;
import com.belnoro.chat.presenter.SatisfactionPresenter;
import com.lc.commonlib.ToastUtils;

/**
 * The satisfaction rating: stars and a verdict (0 satisfied, 1 so-so, 2 not satisfied, as on the
 * satisfaction card), sent through SatisfactionPresenter; closes once the server took it.
 */
public class EvaluateActivity extends BaseActivity<SatisfactionPresenter> implements SatisfactionView {

    public static void start(Context context) {
        Intent intent = new Intent(context, EvaluateActivity.class);
        // Starting an activity from a context that is not an activity, such as the application,
        // needs a new task, or startActivity throws.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.chat_activity_evaluate;
    }

    @Override
    public SatisfactionPresenter createPresenter() {
        return new SatisfactionPresenter();
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        final RatingBar ratingBar = findViewById(R.id.evaluate_rating);
        final RadioButton gene = findViewById(R.id.eval_gene_rb);
        final RadioButton yawp = findViewById(R.id.eval_yawp_rb);
        findViewById(R.id.eval_submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // gene checked gives 1 and yawp checked gives 2; with neither checked the code is
                // 0, satisfied.
                int type = gene.isChecked() ? 1 : yawp.isChecked() ? 2 : 0;
                getPresenter().postSatisfaction(ratingBar.getRating(), type);
            }
        });
    }

    @Override
    public void onSatisfactionPosted() {
        ToastUtils.getInsctance().show("评价成功");
        finish();
    }

    @Override
    public void onSatisfactionFailed() {
        // The screen stays open, so the same rating can be sent again.
        ToastUtils.getInsctance().show("评价失败，请重试");
    }
}
