/*
 * Holds app-wide settings shared across the library.
 */
package com.lc.commonlib;

public class Constant {

    /**
     * When false, Logger suppresses everything except errors.
     */
    public static boolean IS_DEBUG;

    public static final String LANGUAGE_STYLE = "language_style";  // 语言设置字段

}
