/*
 * Marks a field with the name of its database column, kept at run time so reflection can read it.
 */
package com.belnoro.sdk.sqllite.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description 对应数据表字段名
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD})
public @interface DBField {

    String column();
}
