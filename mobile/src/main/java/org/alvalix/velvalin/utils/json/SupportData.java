/*
 * Builds support-desk requests authenticated with ConfigurationPreferences.SUPPORT_API_KEY. The
 * DEFAULT_TYPE_* strings ("new", "reply", "tickets", "thread") are values for the inherited "type"
 * key. The constructor presets the provider name. The string setters skip empty input and return
 * whether the field was stored, while the paging setters store any int. The FIELD_RESPONSE_*
 * constants name keys in the reply.
 */
package org.alvalix.velvalin.utils.json;

import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;

public class SupportData extends RequestData {

    public static final String FIELD_REQUEST_NAME = "name";

    public static final String FIELD_REQUEST_EMAIL = "email";

    public static final String FIELD_REQUEST_SUBJECT = "subject";

    public static final String FIELD_REQUEST_DEPARTMENT = "department";

    public static final String FIELD_REQUEST_PRIORITY = "priority";

    public static final String FIELD_REQUEST_TICKET_TYPE = "tickettype";

    public static final String FIELD_REQUEST_PROVIDER_NAME = "providername";

    public static final String FIELD_REQUEST_CONTENT = "content";

    /**
     * The request key "id" has the same text as FIELD_RESPONSE_ID.
     */
    public static final String FIELD_REQUEST_ID = "id";

    public static final String FIELD_REQUEST_PAGE_SIZE = "pagesize";

    public static final String FIELD_REQUEST_PAGE_NUMBER = "pagenumber";

    public static final String FIELD_RESPONSE_CONTENT = "content";

    public static final String FIELD_RESPONSE_ID = "id";

    public static final String FIELD_RESPONSE_TYPE = "type";

    public static final String FIELD_RESPONSE_SUBJECT = "subject";

    public static final String FIELD_RESPONSE_DEPARTMENT = "department";

    public static final String FIELD_RESPONSE_DEPARTMENTS = "departments";

    public static final String FIELD_RESPONSE_STATUS = "status";

    public static final String FIELD_RESPONSE_DATE = "date";

    public static final String FIELD_RESPONSE_CREATION_DATE = "creation_date";

    public static final String FIELD_RESPONSE_EMAIL = "email";

    public static final String FIELD_RESPONSE_TICKET = "ticket";
    
    /**
     * "ticketDisplayId" and "ticket_display_id" are distinct reply keys, so one cannot stand in
     * for the other.
     */
    public static final String FIELD_RESPONSE_TICKET_DISPLAY_ID = "ticketDisplayId";
    
    public static final String FIELD_RESPONSE_TICKET_DISPLAY_ID_TICKETS = "ticket_display_id";

    public static final String FIELD_RESPONSE_TICKETS = "tickets";

    public static final String FIELD_RESPONSE_THREAD = "thread";

    public static final String DEFAULT_TYPE_NEW = "new";

    public static final String DEFAULT_TYPE_REPLY = "reply";

    public static final String DEFAULT_TYPE_TICKETS = "tickets";

    public static final String DEFAULT_TYPE_THREAD = "thread";

    public static final String DEFAULT_PRIORITY_HIGHT = "high";

    public static final String DEFAULT_PROVIDER_NAME_KAYAKO = "kayako";

    public static final String DEFAULT_DEPARTMENT_DEVELOPMENT = "development";

    public SupportData() {
        super(FIELD_REQUEST_CUSTOM_HEADER_NAME, ConfigurationPreferences.SUPPORT_API_KEY);

        // Goes through the public setter, so a later setProviderName call with a non-empty value
        // replaces "providername".
        setProviderName(DEFAULT_PROVIDER_NAME_KAYAKO);
    }

    /**
     * Stored under "tickettype", which is separate from the inherited "type" key.
     */
    public boolean setTicketType(String type) {
        if (!Validator.isNullOrEmpty(type))
            return super.putString(FIELD_REQUEST_TICKET_TYPE, type);
        return false;
    }

    public boolean setPriority(String priority) {
        if (!Validator.isNullOrEmpty(priority))
            return super.putString(FIELD_REQUEST_PRIORITY, priority);
        return false;
    }

    public boolean setDepartment(String department) {
        if (!Validator.isNullOrEmpty(department))
            return super.putString(FIELD_REQUEST_DEPARTMENT, department);
        return false;
    }

    public boolean setSubject(String subject) {
        if (!Validator.isNullOrEmpty(subject))
            return super.putString(FIELD_REQUEST_SUBJECT, subject);
        return false;
    }

    public boolean setName(String name) {
        if (!Validator.isNullOrEmpty(name))
            return super.putString(FIELD_REQUEST_NAME, name);
        return false;
    }

    /**
     * The email goes under "email", not under the inherited "username" key.
     */
    public boolean setEmail(String email) {
        if (!Validator.isNullOrEmpty(email))
            return super.putString(FIELD_REQUEST_EMAIL, email);
        return false;
    }

    public boolean setProviderName(String providerName) {
        if (!Validator.isNullOrEmpty(providerName))
            return super.putString(FIELD_REQUEST_PROVIDER_NAME, providerName);
        return false;
    }

    /**
     * The content is trimmed by putString, so leading and trailing whitespace in the message body
     * is dropped.
     */
    public boolean setContent(String content) {
        if (!Validator.isNullOrEmpty(content))
            return super.putString(FIELD_REQUEST_CONTENT, content);
        return false;
    }

    /**
     * The ticket id is stored under the generic "id" key.
     */
    public boolean setTicketId(String ticketId) {
        if (!Validator.isNullOrEmpty(ticketId))
            return super.putString(FIELD_REQUEST_ID, ticketId);
        return false;
    }

    /**
     * No bounds check: 0 or a negative size is stored as given. putInt returns true unless a
     * JSONException occurs.
     */
    public boolean setPageSize(int size) {
        return super.putInt(FIELD_REQUEST_PAGE_SIZE, size);
    }

    /**
     * Behaves like setPageSize, writing "pagenumber" with no range check.
     */
    public boolean setPageNumber(int pageNumber) {
        return super.putInt(FIELD_REQUEST_PAGE_NUMBER, pageNumber);
    }
}
