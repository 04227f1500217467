/*
 * Callback that receives a typed result plus any number of extra argument arrays.
 */
package org.alvalix.velvalin.utils;

public interface CallbackFunc<T> {
	void callback(T result, Object[]... args);
}
