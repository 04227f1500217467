package org.alvalix.velvalin.models;

/**
 * Keeps information about the application security items.
 */
public class SecurityItem {

	
	public enum SECURITY_TYPE {
		
		/**
		 * Indicates there is not security associated with Address
		 */	
		TYPE_NO_SECURE, 
		
		/**
		 * Indicates a PIN security for accessing a specific address
		 */
		TYPE_PIN; 
		
		/**
		 * Numeric code for each type: TYPE_NO_SECURE is 0 and TYPE_PIN is 1. setType(int) reads
		 * the same codes back, so the two must change together.
		 */
		public int getId() {
			
			int id = 0;
			
			switch(this) {
			case TYPE_PIN:
				id = 1;
				break;
				
			case TYPE_NO_SECURE:
				id = 0;
				break;
			}
			
			return id;
		}
		
	};
	
	private SECURITY_TYPE mType;
	private String mAddress;
	private String mPin;
	
	/**
	 * Sets the type of security
	 * 
	 * @param type
	 */
	public void setType(SECURITY_TYPE type) {
		mType = type;
	}
	
	/**
	 * Only 1 maps to TYPE_PIN. Any other value, including negative or unknown codes, falls back to
	 * TYPE_NO_SECURE.
	 */
	public void setType(int type) {
		
		switch(type) {
		case 1:
			mType = SECURITY_TYPE.TYPE_PIN;
			break;
			
		default:
			mType = SECURITY_TYPE.TYPE_NO_SECURE;
			break;
		}
	}
	
	/**
	 * Sets the phone address to be secured
	 * 
	 * @param address
	 */
	public void setAddress(String address) {
		mAddress = address;
	}
	
	/**
	 * Sets the pin for this security
	 * 
	 * @param pin
	 */
	public void setPin(String pin) {
		mPin = pin;
	}
	
	/**
	 * Gets the type of security
	 * 
	 * @return
	 * @see SECURITY_TYPE
	 */
	public int getType() {
		// mType starts null, so this throws NullPointerException if no type has been set yet.
		return mType.getId();
	}
	
	/**
	 * Gets the phone address
	 * 
	 * @return
	 */
	public String getAddress() {
		return mAddress;
	}
	
	/**
	 * Gets the pin for this security
	 * 
	 * @return
	 */
	public String getPin() {
		return mPin;
	}
	
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		sb.append("Address (");
		sb.append(mAddress);
		sb.append(") with security (");
		sb.append(mType);
		sb.append(") and pin (");
		sb.append(mPin);
		sb.append(")");
		
		return sb.toString();
	}
}
