/*
 * Lets a class add its own checks, thrown as SanityException, to the annotation-driven ones.
 */
package com.landarix.java.sanity;

public interface SanityCheckable {

    /**
     * Runs after the object's required fields and its children have passed their checks.
     */
    void sanityCheck() throws SanityException;
}
