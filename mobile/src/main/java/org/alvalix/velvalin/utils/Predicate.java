/*
 * Single test applied to each element by the ListUtils helpers.
 */
package org.alvalix.velvalin.utils;

public interface Predicate<T> {
	boolean apply(T element);
}
