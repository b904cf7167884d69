/*
 * Marks a field as the id column, giving its column name and an autoincrement flag, both readable
 * reflectively at run time.
 */
package com.belnoro.sdk.sqllite.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD})
public @interface DBId {

    String id();
    boolean autoincrement();

}
