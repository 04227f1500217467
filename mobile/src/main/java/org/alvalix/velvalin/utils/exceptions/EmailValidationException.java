/*
 * Checked email validation failure built on the Exceptions base, carrying only a detail message.
 */
package org.alvalix.velvalin.utils.exceptions;

public class EmailValidationException extends Exceptions {

	private static final long serialVersionUID = 1L;
	
	public EmailValidationException(final String detailedException) {
		super(detailedException);
	}
}
