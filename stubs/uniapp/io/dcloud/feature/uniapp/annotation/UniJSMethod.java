/*
 * Stand-in for the uni-app SDK (the host program that loads this plug-in; it is not served by any
 * registry). Marks a module method that the page's JavaScript may call.
 */
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    /**
     * Whether the runtime calls the method on the UI thread.
     */
    boolean uiThread() default true;
}
