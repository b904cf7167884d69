/*
 * Marks a class with its database table name, which ChatMsgDao and DaoProxy read reflectively to
 * choose the table they query.
 */
package com.belnoro.sdk.sqllite.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE})
public @interface DBTable {

    /**
     * 对应表名
     */
    String table();
}
