package org.alvalix.velvalin.models;

import java.io.Serializable;
import java.util.Date;

/**
 * Class that represents an item in the support item.
 */
public class SupportItem implements Serializable {
	
	
	public enum TICKET_TYPE {
		
		TYPE_INCOMING,		// indicates that a ticket coming indicates a response from support team
		TYPE_OUTGOING;		// indicates a support ticket that user wants to send to support team
	}
	
	
	/**
	 * Never null after construction unless setType(null) is called later.
	 */
	private TICKET_TYPE mType;
	private String mTicketId;
	private String mSubject;
	private String mMessage;
	private String mStatus;
	private Date mDate;
	
	
	/**
	 * New tickets default to TYPE_OUTGOING. Subject, message, status and date stay null until set.
	 */
	public SupportItem(String ticketId) {
		
		mTicketId = ticketId;
		mType = TICKET_TYPE.TYPE_OUTGOING;
	}
	
	/**
	 * Chains to the one-argument constructor first, then replaces its default type.
	 */
	public SupportItem(String ticketId, TICKET_TYPE type) {
		
		this(ticketId);
		mType = type;
	}
	
	/**
	 * Sets the type of the Ticket
	 * 
	 * @param type
	 * @see TICKET_TYPE#TYPE_INCOMING
	 * @see TICKET_TYPE#TYPE_OUTGOING
	 */
	public void setType(TICKET_TYPE type) {
		mType = type;
	}
	
	/**
	 * Sets the subject for the ticket item
	 * 
	 * @param sub
	 */
	public void setSubject(String sub) {
		mSubject = sub;
	}
	
	/**
	 * Sets the message body for this ticket
	 * 
	 * @param msg
	 */
	public void setMessage(String msg) {
		mMessage = msg;
	}
	
	/**
	 * Sets the date for this ticket 
	 * 
	 * @param date
	 */
	public void setDate(Date date) {
		mDate = date;
	}
	
	/**
	 * Sets the status for this ticket
	 * 
	 * @param status
	 */
	public void setStatus(String status) {
		mStatus = status;
	}
	
	/**
	 * Gets the type of this ticket
	 * 
	 * @return
	 * @see TICKET_TYPE#TYPE_INCOMING
	 * @see TICKET_TYPE#TYPE_OUTGOING
	 */
	public TICKET_TYPE getType() {
		return mType;
	}
	
	/**
	 * Gets the ticket id number
	 * 
	 * @return
	 */
	public String getTicketId() {
		return mTicketId;
	}
	
	/**
	 * Gets the subject line for this message
	 * 
	 * @return
	 */
	public String getSubject() {
		return mSubject;
	}
	
	/**
	 * Gets the message body of this ticket
	 * 
	 * @return
	 */
	public String getMessage() {
		return mMessage;
	}
	
	/**
	 * Gets the date of this ticket item
	 * 
	 * @return
	 */
	public Date getDate() {
		// Returns the stored Date object itself, so changes made through this reference alter the
		// ticket.
		return mDate;
	}
	
	/**
	 * Gets the status of this ticket
	 * 
	 * @return
	 */
	public String getStatus() {
		return mStatus;
	}
}
