package org.alvalix.velvalin.utils;

import java.security.SecureRandom;
import java.util.Random;
import java.util.regex.Pattern;

import org.alvalix.velvalin.utils.exceptions.AliasException;
import org.alvalix.velvalin.utils.exceptions.EmailValidationException;
import org.alvalix.velvalin.utils.exceptions.NameValidationException;
import org.alvalix.velvalin.utils.exceptions.PasswordValidationException;

public class Validator {

	/** The Constant rfc2822. */
	private static final Pattern rfc2822 = Pattern
			.compile("^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$", Pattern.CASE_INSENSITIVE);

	/** The Constant CARD_MIN_LENGTH. */
	public static final int CARD_MIN_LENGTH = 13;
	
	/** The Constant CARD_MAX_LENGTH. */
	public static final int CARD_MAX_LENGTH = 16;
	
	/**
	 * Checks if is null or empty.
	 *
	 * @param string the string
	 * @return true, if is null or empty
	 */
	public static boolean isNullOrEmpty(String string) {
		return string == null || string.equals("");
	}

	/**
	 * Check if String contains only numeric characters.
	 *
	 * @param string the string
	 * @return true, if is numeric
	 */
	public static boolean isNumeric(String string){
		// Null or empty gives false, even though "[0-9]*" would match an empty string.
		return isNullOrEmpty(string) ? false : string.matches("[0-9]*");
	}
	
	/**
	 * Checks if is phone number.
	 *
	 * @param string the string
	 * @return true, if is phone number
	 */
	public static boolean isPhoneNumber(String string){
		// Digits, spaces, parentheses, underscore and hyphen only; a leading "+" is rejected.
		return isNullOrEmpty(string) ? false : string.matches("[0-9 ()_-]*");
	}
	
	/**
	 * Compare two Strings if they are equals
	 *
	 * @param string1 the string1
	 * @param string2 the string2
	 * @return true, if is the same strings.
	 */
	public static boolean checkFieldsEquals(String string1, String string2){
		// string1 must be non-null.
		return string1.equals(string2);
	}
	
	/**
	 * Validate the Email format.
	 *
	 * @param email the email
	 * @return true, if it's email format.
	 * @throws EmailValidationException the email validation exception
	 */
	public static boolean validateEmailFormat(String email) throws EmailValidationException {
		// Null or empty returns false. A non-empty malformed address throws rather than returning
		// false.
		boolean retval = false;
		if(isNullOrEmpty(email)){
			retval = false;
		} else {
			if (rfc2822.matcher(email).matches()) {
				retval = true;
			} 
			else {
				throw new EmailValidationException("Invalid email format");
			}
		}
		return retval;
	}
	
	/**
	 * Validate the password format.
	 *
	 * @param password the password
	 * @return true, if is valid password
	 * @throws PasswordValidationException the password validation exception
	 */
	public static boolean validatePassword(String password) throws PasswordValidationException {
		// Rules are checked in order: 8 to 32 characters, at least one letter and one digit, then
		// only letters, digits and _@!#$%. The first rule that fails decides the message.
		boolean retval = false;
		if(isNullOrEmpty(password)){
			retval = false;
		} else {
			if(password.length() > 32 || password.length() < 8){
				throw new PasswordValidationException("Password should be 8 to 32 characters long");
			}
			else if(!password.matches("(?=.*[a-zA-Z])(?=.*[0-9]).*")){
				throw new PasswordValidationException("Must contains at least one letter and one number");
			}
			else if(!password.matches("[a-zA-Z0-9_@!#$%]*")){
				throw new PasswordValidationException("Special characters allowed _@!#$%");
			}
			else {
				retval = true;
			}
		}
		return retval;
	}

	/**
	 * Validate the alias format.
	 *
	 * @param alias the alias
	 * @return true, if is valid alias
	 * @throws AliasException the alias exception
	 */
	public static boolean validateAlias(String alias) throws AliasException {
		// Null or empty returns false; any character other than an ASCII letter or digit throws.
		boolean retval = false;
		if(isNullOrEmpty(alias)){
			retval = false;
		} else {
			if(!alias.matches("[a-zA-Z0-9]*")){
				throw new AliasException("Only numbers and letters allowed");
			} else {
				retval = true;
			}
		}
		return retval;
	}
	/**
	 * Validate the name format.
	 *
	 * @param Name the name
	 * @return true, if is valid namer
	 * @throws NameValidationException the name validation exception
	 */
	public static boolean validateName(String Name) throws NameValidationException {
		// Same rules as validateAlias, but throws NameValidationException.
		boolean retval = false;
		if(isNullOrEmpty(Name)){
			retval = false;
		} else {
			if(!Name.matches("[a-zA-Z0-9]*")){
				throw new NameValidationException("Only alphanumeric allowed");
			} else {
				retval = true;
			}
		}
		return retval;
	}
	
	/**
	 * Generates a new random password.
	 * 
	 * @return a String representing the password
	 */
	public static String generateRandomPassword() {
		String[] poolLetters = { "a", "b", "c", "d", "e", "f",
								 "g", "h", "i", "j", "k", "l", 
								 "m", "n", "o", "p", "q", "r",
								 "s", "t", "u", "v", "w", "x", 
								 "y", "z", "0", "1", "2", "3", 
								 "4", "5", "6", "7", "8", "9" };

		StringBuffer response = new StringBuffer();
		Random generator = new SecureRandom();

		try {
			// Length is 8 to 31, because nextInt(24) returns 0 to 23.
			int length = generator.nextInt(24) + 8;

			for (int x = 0; x < length; x++) {
				response.append(poolLetters[generator.nextInt(poolLetters.length)]);
			}

			// A candidate without both a letter and a digit fails validation, and the method
			// recurses until one passes.
			if (!validatePassword(response.toString())) {
				return generateRandomPassword();
			}

		} catch (Exception e) {
			return generateRandomPassword();
		}

		return response.toString();
	}
	
	/**
	 * Method verifies if the incoming string contains an emergency matched 
	 * format e.g. !911! 
	 * 
	 * @param word  String to validate
	 * @return		True if the string contains !911! or false if not.
	 */
	public static boolean isEmergency(String word) {
		// Null or empty input gives false.
		return isNullOrEmpty(word) ? false : word.matches(".*![^\\s-].*[^\\s-]!.*");
	}
}
