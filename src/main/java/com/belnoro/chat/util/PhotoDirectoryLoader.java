package com.belnoro.chat.util;

import android.content.Context;

import androidx.loader.content.CursorLoader;

public class PhotoDirectoryLoader extends CursorLoader {

    /**
     * Protected, so only subclasses can create it, with the context they are given.
     */
    protected PhotoDirectoryLoader(Context context) {
        super(context);
    }

}
