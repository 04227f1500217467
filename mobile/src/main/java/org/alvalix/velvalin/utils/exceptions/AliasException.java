/*
 * Checked exception carrying only a detail message; it extends Exception directly, not the
 * Exceptions base.
 */
package org.alvalix.velvalin.utils.exceptions;

public class AliasException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public AliasException(final String detailedException) {
		super(detailedException);
	}
}
