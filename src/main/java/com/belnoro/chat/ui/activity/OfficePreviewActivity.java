/*
 * Shows an office document inside the app with the TbsReaderView from Tencent's X5 browser SDK.
 * initData reads the file path from the "office" intent extra and closes the activity when the
 * path is missing or empty. Otherwise it adds a full-size reader view to the root layout, and
 * loadDocument opens the file, using the external cache directory as the reader's temp path.
 * onDestroy stops the reader, and the back key closes the screen with a fade-out animation.
 */
package com.belnoro.chat.ui.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belnoro.chat.R;
import com.belnoro.chat.base.mvp.BaseActivity;
import com.lc.commonlib.FileUtils;
import com.tencent.smtt.sdk.TbsReaderView;

import java.io.File;

public class OfficePreviewActivity extends BaseActivity implements TbsReaderView.ReaderCallback{
    private TbsReaderView readerView;
    private String filePath;
    private LinearLayout rootLayout;

    @Override
    public void initData(Bundle savedInstanceState) {
        rootLayout = findViewById(R.id.ll_root);
        // The caller must put the document's local path under the "office" extra.
        filePath = getIntent().getStringExtra("office");
        Log.e("OfficePreviewActivity","path:"+filePath);
        if(filePath==null|| "".equals(filePath)){
            finish();
            return;
        }
        // The activity is its own ReaderCallback; its onCallBackAction ignores every event.
        readerView = new TbsReaderView(this, this);
        readerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.addView(readerView);
        loadDocument();
    }

    private void loadDocument() {
        Bundle bundle = new Bundle();
        File file = new File(filePath);
        // The reader needs a writable temp directory, so it is given the app's external cache
        // directory.
        String cache = getExternalCacheDir().getAbsolutePath();
        File tempPath = new File(cache);
        if (file.exists()) {
            bundle.putString("filePath", file.getPath());
            bundle.putString("tempPath", tempPath.getAbsolutePath());
            // The extension taken from the file name ("report.docx" gives "docx") decides whether
            // the reader can open the file. openFile runs only when preOpen returns true;
            // otherwise the activity stays open with an empty reader.
            if (readerView.preOpen(getFileExtension(FileUtils.getFileName(filePath)), false)) {
                readerView.openFile(bundle);
            }
        }
        else {
            finish();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.chat_activity_officepreview;
    }

    @Override
    public void onCallBackAction(Integer actionType, Object args, Object result) {
    }

    /**
     * When the name has no dot, lastIndexOf returns -1 and the whole name is returned. "a.b.pdf"
     * gives "pdf".
     */
    private String getFileExtension(String fileName) {
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // readerView is still null when initData finished early on a missing path.
        if (readerView != null) {
            readerView.onStop();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the closing transition uses chat_alpha_out with no enter
        // animation.
        this.overridePendingTransition(0,R.anim.chat_alpha_out);
    }

}
