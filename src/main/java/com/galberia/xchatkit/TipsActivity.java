/*
 * Shows a TipsView in an activity whose window takes no touches (FLAG_NOT_TOUCHABLE), and while
 * alive publishes itself in the static shown; tipLines is a concurrent queue held on the class,
 * usable from any thread.
 */
package com.galberia.xchatkit;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Shows the agent's lines (tipLines) over the app in a see-through window that lets touches pass.
 */
public class TipsActivity extends Activity {
    static final Collection<TipLine> tipLines = new ConcurrentLinkedQueue<>();
    static TipsActivity shown;
    TipsView tipsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        tipsView = new TipsView(this);
        setContentView(tipsView);
        shown = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the instance still published clears it, so a newer one created before this destroy
        // stays in shown.
        if (shown == this) {
            shown = null;
        }
    }
}
