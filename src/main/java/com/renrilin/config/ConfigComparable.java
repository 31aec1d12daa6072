/*
 * Adds isComparableValid(), a check for implementers to answer, to Comparable.
 */
package com.renrilin.config;

public interface ConfigComparable<T> extends Comparable<T>
{
	boolean isComparableValid();
}
