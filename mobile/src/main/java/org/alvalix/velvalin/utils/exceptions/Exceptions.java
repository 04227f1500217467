/*
 * Abstract checked base shared by the name, email and password validation exceptions; it only
 * passes the detail message up to Exception.
 */
package org.alvalix.velvalin.utils.exceptions;

public abstract class Exceptions extends Exception {

	private static final long serialVersionUID = 1L;

	public Exceptions(final String detailedException) {
		super(detailedException);
	}
}
