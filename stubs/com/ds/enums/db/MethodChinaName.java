/*
 * Stand-in for the framework this code was written against: a method's display name.
 */
package com.ds.enums.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MethodChinaName {
    String cname();
}
