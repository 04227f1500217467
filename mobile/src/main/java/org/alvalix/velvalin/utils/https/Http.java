/*
 * Thin wrapper over MyHttpClient that turns POST, GET and PUT calls into execute with the matching
 * request type. Each method returns whatever execute returns, so callers receive null when the
 * client could not be built or the request failed.
 */
package org.alvalix.velvalin.utils.https;

import org.apache.http.HttpResponse;
import org.alvalix.velvalin.utils.json.RequestData;

public class Http extends MyHttpClient {
	
	public Http(String headerUsername, String headerPassword) {
		super(headerUsername, headerPassword);
	}
	
	public HttpResponse post(String httpsurl, RequestData body) {
		return execute(HTTP_REQUEST_TYPE.POST, httpsurl, body);
	}
	
	public HttpResponse get(String httpsurl, RequestData body) {
		return execute(HTTP_REQUEST_TYPE.GET, httpsurl, body);
	}
	
	public HttpResponse put(String httpsurl, RequestData body) {
		return execute(HTTP_REQUEST_TYPE.PUT, httpsurl, body);
	}
}
