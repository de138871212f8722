/*
 * Stand-in for React Native's ReactMethod: marks the methods JavaScript may call. Only a blocking
 * synchronous method's return value reaches JavaScript; the others' are dropped.
 */
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {
    boolean isBlockingSynchronousMethod() default false;
}
