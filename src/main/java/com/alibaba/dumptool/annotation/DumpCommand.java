/*
 * Marks command methods; runtime retention lets DumpCenter2 find it by reflection, and the
 * method's name becomes the command name.
 */
package com.alibaba.dumptool.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DumpCommand {
}
