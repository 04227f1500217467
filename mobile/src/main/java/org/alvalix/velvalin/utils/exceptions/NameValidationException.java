/*
 * Checked name validation failure built on the Exceptions base, carrying only a detail message.
 */
package org.alvalix.velvalin.utils.exceptions;

public class NameValidationException extends Exceptions {

	private static final long serialVersionUID = 1L;
	
	public NameValidationException(final String detailedException) {
		super(detailedException);
	}
}
