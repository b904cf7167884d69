// Stand-in for the TBS document reader view (com.tencent.tbs:tbssdk's constructor always throws): shows the opened document's name.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class TbsReaderView extends FrameLayout {

    public interface ReaderCallback {
        void onCallBackAction(Integer actionType, Object args, Object result);
    }

    private static final List<String> TYPES = Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt");

    private final TextView page;

    public TbsReaderView(Context context, ReaderCallback callback) {
        super(context);
        page = new TextView(context);
        page.setGravity(Gravity.CENTER);
        addView(page);
    }

    /**
     * Whether the reader opens documents with this extension.
     */
    public boolean preOpen(String fileType, boolean unused) {
        return fileType != null && TYPES.contains(fileType.toLowerCase());
    }

    /**
     * Opens the document at the bundle's "filePath".
     */
    public void openFile(Bundle bundle) {
        page.setText(new File(bundle.getString("filePath")).getName());
    }

    public void onStop() {
        page.setText("");
    }
}
