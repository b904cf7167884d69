package com.belnoro.chat.util;

import androidx.loader.content.CursorLoader;

public class PhotoDirectoryLoader extends CursorLoader {

    /**
     * Protected with a null context, so only subclasses can create it.
     */
    protected PhotoDirectoryLoader() {
        super(null);
    }

}
