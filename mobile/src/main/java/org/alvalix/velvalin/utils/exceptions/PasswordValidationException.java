/*
 * Checked password validation failure built on the Exceptions base, carrying only a detail
 * message.
 */
package org.alvalix.velvalin.utils.exceptions;

public class PasswordValidationException extends Exceptions {

	private static final long serialVersionUID = 1L;
	
	public PasswordValidationException(final String detailedException) {
		super(detailedException);
	}

}
