package com.belnoro.chat.util;

import androidx.core.content.FileProvider;

/**
 * ContentProvider about photo selection.
 *
 */
public class PhotoFileProvider extends FileProvider {
}
