package org.xx.armory.commons;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a class whose instances must not be shared between threads without outside
 * synchronization.
 */
@Documented
@Target(ElementType.TYPE)
public @interface NotThreadSafe {

    /**
     * Why the class is not thread safe, or how to use it safely.
     */
    String value() default "";
}
