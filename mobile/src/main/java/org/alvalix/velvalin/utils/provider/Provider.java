package org.alvalix.velvalin.utils.provider;

import static org.alvalix.velvalin.utils.https.MyHttpClient.HTTP_REQUEST_TYPE.GET;
import static org.alvalix.velvalin.utils.https.MyHttpClient.HTTP_REQUEST_TYPE.POST;
import static org.alvalix.velvalin.utils.https.MyHttpClient.HTTP_REQUEST_TYPE.PUT;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.alvalix.velvalin.utils.accounts.User;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.alvalix.velvalin.utils.delegates.OnHttpRequestListener;
import org.alvalix.velvalin.utils.https.Http;
import org.alvalix.velvalin.utils.https.MyHttpClient.HTTP_REQUEST_TYPE;
import org.alvalix.velvalin.utils.json.E911AddressData;
import org.alvalix.velvalin.utils.json.RequestData;
import org.alvalix.nettalkcommon.utils.Logger;

/**
 * Base class for each provider. It is responsible to execute all the requests related with app logic.
 */

public abstract class Provider extends Http {

	private static final String TAG = Provider.class.getCanonicalName();
	private Context context;
	private PROVIDER_TYPE providerType;

	/**
	 * Types of providers
	 */

	public enum PROVIDER_TYPE {
		GOOGLE, FACEBOOK, VELVALIN;

		/**
		 * The returned number is what is sent as the "provider" field in several requests. A
		 * constant added without its own case returns 0.
		 */
		public int getId() {
			int id = 0;
			switch (this) {
			case GOOGLE:
				id = 11;
				break;

			case VELVALIN:
				id = 3;
				break;

			case FACEBOOK:
				id = 12;
				break;
			}
			return id;
		}
	}

	/**
	 * Every request made through this provider uses the API credentials passed to Http here.
	 */
	public Provider(PROVIDER_TYPE providerType, Context context) {
		super(ConfigurationPreferences.API_USERNAME, ConfigurationPreferences.API_PASSWORD);
		this.context = context;
		this.providerType = providerType;
	}

	/**
	 * Types of requests.
	 */

	public enum REQUEST_TYPE {
		TOKEN, CUSTOMER_INFO, DEVICE_INFO, SELECTED_DEVICE, ENABLE_DEVICE, CREATE_USER, ACTIVATION_CODE, ADD_VIRTUAL_DEVICE, RESET_PASSWORD, NPA_AVAILABILITY_BY_STATE, NPA_NXX_AVAILABILITY_BY_NPA, RESERVE_ASIGN_DID_FROM_NPA_NXX, ADD_UPDATE_E911, AVAILABLE_PURCHASE_ITEMS, IAB_PURCHASE_ITEM, CHECK_CALL_RATE, CONTACT_UPLOAD_ROSTER, PUSH_MESSAGE, PUSH_REGISTRATION, PUSH_REGISTRATION_GCM, UPDATE_LOCAL_PHONE, CRYPTO_KEYS, SUPPORT_CREATE_TICKET, SUPPORT_CREATE_THREAD, SUPPORT_INITIALIZE_USER, SUPPORT_GET_TICKETS, SUPPORT_GET_THREADS, SUPPORT_GET_DEPARTMENTS
	}

	/**
	 * Get the register status of a user
	 * 
	 * @param listener
	 *            the listener to handle the response
	 * @param data
	 *            the body of the http request
	 */

	public void getCustomerInfo(final OnHttpRequestListener listener, RequestData data) {
		String url = ConfigurationPreferences.VELVALIN_API_DOMAIN + "user/authenticate";
		// This writes into the caller's RequestData before the thread starts, so the same object
		// carries the provider id into any later request it is reused for.
		data.putInt("provider", providerType.getId());
		excecuteRequest(GET, listener, url, data, REQUEST_TYPE.CUSTOMER_INFO);
	}

	/**
	 * Get the information of a registered device.
	 * 
	 * @param listener
	 *            the listener to handle the response
	 * @param data
	 *            the body of the http request
	 */

	public void getDeviceInfo(final OnHttpRequestListener listener, RequestData data) {
		String url = ConfigurationPreferences.VELVALIN_API_DOMAIN + "user/device";
		excecuteRequest(GET, listener, url, data, REQUEST_TYPE.DEVICE_INFO);
	}

	/**
	 * Enable a user device.
	 * 
	 * @param listener
	 *            the listener to handle the response
	 * @param data
	 *            the body of the http request
	 */

	public void excecuteEnableDeviceRequest(OnHttpRequestListener listener, RequestData data) {
		String url = ConfigurationPreferences.VELVALIN_API_DOMAIN + "phone/link";
		excecuteRequest(POST, listener, url, data, REQUEST_TYPE.ENABLE_DEVICE);
	}

	/**
	 * Create a user.
	 * 
	 * @param listener
	 *            the listener to handle the response
	 * @param data
	 *            the body of the http request
	 */

	public void createUser(final OnHttpRequestListener listener, RequestData data) {
		String url = ConfigurationPreferences.VELVALIN_API_DOMAIN + "user/user";
		data.putInt("provider", providerType.getId());
		excecuteRequest(POST, listener, url, data, REQUEST_TYPE.CREATE_USER);
	}

	/**
	 * Reset the password of a user.
	 * 
	 * @param listener
	 *            the listener to handle the response
	 * @param data
	 *            the body of the http request
	 */

	public void requestResetPassword(OnHttpRequestListener listener, RequestData data) {
		// Sent as GET, so the fields in data are passed by Http.get rather than as a POST body.
		String url = ConfigurationPreferences.VELVALIN_API_DOMAIN + "user/recover";
		excecuteRequest(GET, listener, url, data, REQUEST_TYPE.RESET_PASSWORD);
	}

	/**
	 * Add a virtual device.
	 * 
	 * @param listener
	 *            the listener to handle the response
	 * @param data
	 *            the body of the http request
	 */

	public void addDeviceVirtual(OnHttpRequestListener listener, RequestData data) {
		// "user/device" is also used with GET for device info and with PUT for push registration.
		// Only the HTTP method and the REQUEST_TYPE tell these requests apart.
		String url = ConfigurationPreferences.VELVALIN_API_DOMAIN + "user/device";
		excecuteRequest(POST, listener, url, data, REQUEST_TYPE.ADD_VIRTUAL_DEVICE);
	}

	/**
	 * Request an activation code.
	 * 
	 * @param listener
	 *            the listener to handle the response
	 * @param data
	 *            the body of the http request
	 */

	public void requestActivationCode(OnHttpRequestListener listener, RequestData data) {
		String url = ConfigurationPreferences.VELVALIN_API_DOMAIN + "user/authcode";
		excecuteRequest(GET, listener, url, data, REQUEST_TYPE.ACTIVATION_CODE);
	}

	/**
	 * Check NPA availability by the code of a state.
	 * 
	 * @param listener
	 *            the listener to handle the response
	 * @param data
	 *            the body of the http request
	 */

	public void requestNpaAvailabilityByState(OnHttpRequestListener listener, RequestData data) {
		String url = ConfigurationPreferences.VELVALIN_API_DOMAIN + "did/availability";
		// The same "did/availability" endpoint serves both lookups, and this "type" value of "npa"
		// selects the state query.
		data.putString("type", "npa");
		excecuteRequest(GET, listener, url, data, REQUEST_TYPE.NPA_AVAILABILITY_BY_STATE);
	}

	/**
	 * Check the availability of NPA/NXX by a given the three-digit numeric NPA
	 * prefix.
	 * 
	 * @param listener
	 *            the listener to handle the response
	 * @param data
	 *            the body of the http request
	 */

	public void requestNpaNxxAvailabilityByNpa(OnHttpRequestListener listener, RequestData data) {
		String url = ConfigurationPreferences.VELVALIN_API_DOMAIN + "did/availability";
		// "npanxx" selects the query by NPA prefix on the shared availability endpoint.
		data.putString("type", "npanxx");
		excecuteRequest(GET, listener, url, data, REQUEST_TYPE.NPA_NXX_AVAILABILITY_BY_NPA);
	}

	/**
	 * Reserve and assign a new phone number from the NPA/NXX prefix.
	 * 
	 * @param listener
	 *            the listener to handle the response
	 * @param data
	 *            the body of the http request
	 */

	public void requestReserveAsignDidFromNpaNxx(OnHttpRequestListener listener, RequestData data) {
		String url = ConfigurationPreferences.VELVALIN_API_DOMAIN + "did/assign";
		// The number is requested as a random pick and flagged as primary. Both values overwrite
		// any "type" or "primary" the caller already set in data.
		data.putString("type", "random");
		data.putBoolean("primary", true);
		excecuteRequest(POST, listener, url, data, REQUEST_TYPE.RESERVE_ASIGN_DID_FROM_NPA_NXX);
	}

	/**
	 * Adds or updates information based on the E911 standard for addressing a
	 * user on our service.
	 * 
	 * @param listener
	 *            the listener to handle the response
	 * @param data
	 *            the body of the http request
	 */

	public void requestAddUpdateE911(OnHttpRequestListener listener, RequestData data) {
		// Precondition: data must be an E911AddressData, otherwise the cast throws
		// ClassCastException on the caller's thread. The device id is read from User synchronously
		// before the request thread starts.
		String url = ConfigurationPreferences.VELVALIN_API_DOMAIN + "e911/e911";
		((E911AddressData) data).setDeviceId(new User(context).getDeviceId());
		excecuteRequest(POST, listener, url, data, REQUEST_TYPE.ADD_UPDATE_E911);
	}

	/**
	 * Get the available purchase items.
	 * 
	 * @param listener
	 *            the listener to handle the response
	 * @param data
	 *            the body of the http request
	 */

	public void requestAvailablePurchaseItems(OnHttpRequestListener listener, RequestData data) {
		String url = ConfigurationPreferences.VELVALIN_API_DOMAIN + "emarket/item";
		excecuteRequest(GET, listener, url, data, REQUEST_TYPE.AVAILABLE_PURCHASE_ITEMS);
	}

	/**
	 * Purchase an item.
	 * 
	 * @param listener
	 *            the listener to handle the response
	 * @param data
	 *            the body of the http request
	 */

	public void requestIabPurchaseItem(OnHttpRequestListener listener, RequestData data) {
		String url = ConfigurationPreferences.VELVALIN_API_DOMAIN + "emarket/purchase";
		// The provider id is added so the purchase is recorded against the same provider type the
		// user signed in with.
		data.putInt("provider", providerType.getId());
		excecuteRequest(POST, listener, url, data, REQUEST_TYPE.IAB_PURCHASE_ITEM);
	}

	/**
	 * Check the call rates.
	 * 
	 * @param listener
	 *            the listener to handle the response
	 * @param data
	 *            the body of the http request
	 */

	public void requestCallRates(OnHttpRequestListener listener, RequestData data) {
		String url = ConfigurationPreferences.VELVALIN_API_DOMAIN + "phone/rates";
		excecuteRequest(GET, listener, url, data, REQUEST_TYPE.CHECK_CALL_RATE);
	}

	/**
	 * Upload the contact roster.
	 * 
	 * @param listener
	 *            the listener to handle the response
	 * @param data
	 *            the body of the http request
	 */

	public void requestUploadRoster(OnHttpRequestListener listener, RequestData data) {
		String url = ConfigurationPreferences.VELVALIN_API_DOMAIN + "user/contact";
		excecuteRequest(PUT, listener, url, data, REQUEST_TYPE.CONTACT_UPLOAD_ROSTER);
	}

	/**
	 * Send a push message.
	 * 
	 * @param listener
	 *            the listener to handle the response
	 * @param data
	 *            the body of the http request
	 */

	public void requestPushMessageSend(OnHttpRequestListener listener, RequestData data) {
		String url = ConfigurationPreferences.VELVALIN_API_DOMAIN + "notification/message";
		excecuteRequest(POST, listener, url, data, REQUEST_TYPE.PUSH_MESSAGE);
	}

	/**
	 * Store push notification registrations.
	 * 
	 * @param listener
	 *            the listener to handle the response
	 * @param data
	 *            the body of the http request
	 */

	public void requestPushRegistration(OnHttpRequestListener listener, RequestData data) {
		String url = ConfigurationPreferences.VELVALIN_API_DOMAIN + "user/device";
		// Unlike the GET and POST requests on the same URL, this one also carries the provider id.
		data.putInt("provider", providerType.getId());
		excecuteRequest(PUT, listener, url, data, REQUEST_TYPE.PUSH_REGISTRATION);
	}

	/**
	 * Update the local phone.
	 * 
	 * @param listener
	 *            the listener to handle the response
	 * @param data
	 *            the body of the http request
	 */

	public void requestUpdateLocalPhoneNumber(OnHttpRequestListener listener, RequestData data) {
		String url = ConfigurationPreferences.VELVALIN_API_DOMAIN + "phone/provision";
		excecuteRequest(PUT, listener, url, data, REQUEST_TYPE.UPDATE_LOCAL_PHONE);
	}

	/**
	 * Get the keys.
	 * 
	 * @param listener
	 *            the listener to handle the response
	 * @param data
	 *            the body of the http request
	 */

	public void requestCryptoKeys(OnHttpRequestListener listener, RequestData data) {
		String url = ConfigurationPreferences.VELVALIN_API_DOMAIN + "phone/cryptography";
		excecuteRequest(GET, listener, url, data, REQUEST_TYPE.CRYPTO_KEYS);
	}

	/**
	 * Create a new helpdesk ticket.
	 * 
	 * @param listener
	 *            the listener to handle the response
	 * @param data
	 *            the body of the http request
	 */

	public void requestSupportCreateTicket(OnHttpRequestListener listener, RequestData data) {
		String url = ConfigurationPreferences.VELVALIN_API_DOMAIN + "support/ticket";
		excecuteRequest(POST, listener, url, data, REQUEST_TYPE.SUPPORT_CREATE_TICKET);
	}

	/**
	 * Reply to a helpdesk ticket.
	 * 
	 * @param listener
	 *            the listener to handle the response
	 * @param data
	 *            the body of the http request
	 */

	public void requestSupportCreateThread(OnHttpRequestListener listener, RequestData data) {
		// Same URL and method as requestSupportCreateTicket. Whether a ticket or a thread reply is
		// created depends only on the contents of data, and the listener distinguishes the
		// responses by REQUEST_TYPE.
		String url = ConfigurationPreferences.VELVALIN_API_DOMAIN + "support/ticket";
		excecuteRequest(POST, listener, url, data, REQUEST_TYPE.SUPPORT_CREATE_THREAD);
	}

	/**
	 * Initialize the support user.
	 * 
	 * @param listener
	 *            the listener to handle the response
	 * @param data
	 *            the body of the http request
	 */

	public void requestSupportInitializeUser(OnHttpRequestListener listener, RequestData data) {
		String url = ConfigurationPreferences.VELVALIN_API_DOMAIN + "support/initializesupportuser";
		excecuteRequest(POST, listener, url, data, REQUEST_TYPE.SUPPORT_INITIALIZE_USER);
	}

	/**
	 * Get the support tickets.
	 * 
	 * @param listener
	 *            the listener to handle the response
	 * @param data
	 *            the body of the http request
	 */

	public void requestSupportGetTickets(OnHttpRequestListener listener, RequestData data) {
		String url = ConfigurationPreferences.VELVALIN_API_DOMAIN + "support/ticket";
		excecuteRequest(GET, listener, url, data, REQUEST_TYPE.SUPPORT_GET_TICKETS);
	}

	/**
	 * Get the thread that belongs to a ticket.
	 * 
	 * @param listener
	 *            the listener to handle the requests
	 * @param data
	 *            the body of the http request
	 */

	public void requestSupportGetTicketThreads(OnHttpRequestListener listener, RequestData data) {
		// Same URL and method as requestSupportGetTickets. The fields in data select what is
		// returned, and the listener tells the responses apart by SUPPORT_GET_THREADS.
		String url = ConfigurationPreferences.VELVALIN_API_DOMAIN + "support/ticket";
		excecuteRequest(GET, listener, url, data, REQUEST_TYPE.SUPPORT_GET_THREADS);
	}

	/**
	 * Get a list of departments created for a helpdesk.
	 * 
	 * @param listener
	 *            the listener to handle the response
	 * @param data
	 *            the body of the http request
	 */

	public void requestSupportGetDepartments(OnHttpRequestListener listener, RequestData data) {
		String url = ConfigurationPreferences.VELVALIN_API_DOMAIN + "support/department";
		excecuteRequest(GET, listener, url, data, REQUEST_TYPE.SUPPORT_GET_DEPARTMENTS);
	}

	/**
	 * Execute a request to the service in a new thread.
	 */

	private void excecuteRequest(final HTTP_REQUEST_TYPE requestType, final OnHttpRequestListener listener, final String url, final RequestData data, final REQUEST_TYPE type) {
		// If any argument is null the request is silently dropped and neither listener callback
		// fires, so callers get no failure signal.
		if (requestType != null && listener != null && url != null && data != null && type != null) {
			Logger.d("", "########################### here is the request url: " + url);
			// Each call starts its own thread and there is no ordering between concurrent
			// requests. Both listener callbacks run on this worker thread, not on the caller's
			// thread.
			new Thread(new Runnable() {
				@Override
				public void run() {

					HttpResponse response = null;
					// These defaults are what the listener receives when the request throws: code
					// 0 and empty strings. If reading the body fails after the status line was
					// read, the real code and reason phrase are still passed with an empty body.
					int responseCode = 0;
					String headerMessage = "";
					String responseBody = "";

					// This is always followed by onRequestFinished on the same thread, since every
					// exception in the request is caught below.
					listener.onRequestStarted(type, providerType);

					try {

						switch (requestType) {
						case GET:
							// Provider.super dispatches to Http's implementation directly, so an
							// override of get, post or put in Provider or a subclass is not used
							// here.
							response = Provider.super.get(url, data);
							break;

						case POST:
							response = Provider.super.post(url, data);
							break;

						case PUT:
							response = Provider.super.put(url, data);
							break;
						}

						// extract data from the response
						responseCode = response.getStatusLine().getStatusCode();
						headerMessage = response.getStatusLine().getReasonPhrase();
						responseBody = EntityUtils.toString(response.getEntity());

					} catch (Exception e) {
						Logger.d(TAG, "Unable to execute request: " + e.getMessage());
					}

					Logger.d("", "####################### response code: " + responseCode);
					Logger.d("", "############# response header message: " + headerMessage);
					Logger.d("", "####################### response body length: " + responseBody.length());
					// A responseCode of 0 is how callers can tell a transport or parsing failure
					// from an HTTP error status.
					listener.onRequestFinished(type, providerType, responseCode, headerMessage, responseBody);
				}
			}).start();
		}
	}

	public PROVIDER_TYPE getProviderType() {
		return providerType;
	}
}
