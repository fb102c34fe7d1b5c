package com.landarix.java.sanity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose objects are checked after reading: its {@link MustExist} fields (including
 * those of its superclasses) must be set, its fields are checked in turn, and
 * {@link SanityCheckable#sanityCheck()} runs when the class implements it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SanityCheck {
}
