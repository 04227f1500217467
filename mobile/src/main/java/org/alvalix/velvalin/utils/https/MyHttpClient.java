/*
 * Builds one pooled, thread-safe Apache HttpClient per instance and sends JSON requests through
 * it. The constructor calls createHttpClient, which wires TLS with the custom trust manager and
 * host verifier, connection limits, the user agent and a preemptive Basic-auth interceptor fed by
 * the given credentials. execute then builds a POST, PUT or GET from a RequestData, adds JSON
 * headers and an optional custom header, and runs it on that shared client. Failures at
 * construction or per request are logged and surface as a null response.
 */
package org.alvalix.velvalin.utils.https;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.json.RequestData;
import org.alvalix.nettalkcommon.utils.Logger;

@SuppressWarnings("deprecation")
public class MyHttpClient {
	
	private static final String TAG = MyHttpClient.class.getSimpleName();

	// Connection params
	private static final int TIMEOUT = 3000;
	/**
	 * Pool caps: at most 20 open connections in total and 10 per route, so a single host can hold
	 * at most half the pool.
	 */
	private static final int MAX_CONNECTIONS = 20;
	private static final int MAX_CONN_PER_ROUTE = 10;
	/**
	 * Kept false so request bodies go out right away instead of waiting for a 100-continue reply
	 * from the server.
	 */
	private static final boolean sUseExpectContinue = false;
	/**
	 * Sent as the User-Agent header on every request through this client.
	 */
	private static final String sUserAgent = "VoiceApp Android";
	
	private static final String TRUSTSTORE_PASSWORD = "TRUSTSTORE_PASSWORD_PLACEHOLDER";
	
	/**
	 * Stays null when createHttpClient threw in the constructor; execute checks this and then
	 * returns null.
	 */
	private HttpClient httpClient;
	private File localTrustStoreFile;
	private static TrustManager[] trustManagers;
	/**
	 * Interceptor built in createHttpClient that attaches Basic credentials before the first
	 * request instead of after a 401 challenge.
	 */
	private HttpRequestInterceptor mPreemptiveAuth; 
	
	/**
	 * Chooses which request kind execute builds.
	 */
	public enum HTTP_REQUEST_TYPE {
		PUT,
		GET,
		POST
	}
	
	public MyHttpClient() {
		// Delegates with empty strings for both credential parts.
		this("", "");
	}

	public MyHttpClient(String headerUsername, String headerPassword) {
		// Only the two checked TLS setup exceptions are caught; on either, httpClient stays null
		// and every later execute call returns null.
		try {
			httpClient = createHttpClient(new UsernamePasswordCredentials(headerUsername, headerPassword));
		} catch (KeyManagementException e) {
			Logger.d(TAG, "Unable to create the http client: " + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			Logger.d(TAG, "Unable to create the http client: " + e.getMessage());
		}
	}
	
	/**
	* Creates and returns the httpClient.
	* 
	* @param usernamePassword the user name and password.
	* @return the httpclient we have been working on, for connecting to the services.
	* 
	* @throws NoSuchAlgorithmException 
	* @throws KeyManagementException 
	*/
	private HttpClient createHttpClient(UsernamePasswordCredentials usernamePassword) throws NoSuchAlgorithmException, KeyManagementException {
		
		// Certificate trust is delegated wholly to MyTrustManager; the null arguments leave key
		// managers and randomness to the provider defaults.
		MyTrustManager myTrustManager = new MyTrustManager();
		TrustManager []tms = {myTrustManager};
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, tms, null);
		
		// Hands the host verifier to the socket factory that is registered for https below.
		MySSLSocketFactory socketFactory = new MySSLSocketFactory(sslContext, new MyHostVerifier());
		
		HttpParams params = new BasicHttpParams();
		// Sets UTF-8 as the protocol's default content charset and HTTP/1.1 as the version; the
		// 3000 ms timeout bounds connection setup.
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUseExpectContinue(params, sUseExpectContinue);
	    HttpProtocolParams.setUserAgent(params, sUserAgent); 
		
		// Multi-Threaded connection
		ConnPerRoute connPerRoute = new ConnPerRouteBean(MAX_CONN_PER_ROUTE);
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
		ConnManagerParams.setMaxTotalConnections(params, MAX_CONNECTIONS);
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Plain http goes to port 80 with the standard socket factory; https is registered below
		// on port 443.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		
		// Use the custom socket factory when available,
		// otherwise the standard SSLSocketFactory
		SocketFactory httpsSocketFactory = SSLSocketFactory.getSocketFactory();
		if (socketFactory != null)
			httpsSocketFactory = socketFactory;
		
		schemeRegistry.register(new Scheme("https", httpsSocketFactory, 443));

		// To handle multi threaded
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		
		// Runs before each request: if no auth scheme is set yet for the target, it looks up
		// credentials for that host and port and, when found, installs Basic auth so the
		// Authorization header is sent on the first attempt. Once a scheme is set, later requests
		// leave the state untouched.
		mPreemptiveAuth = new HttpRequestInterceptor( ) {
		        public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
		                AuthState authState = (AuthState)
		                        context.getAttribute(ClientContext.TARGET_AUTH_STATE);
		                CredentialsProvider credsProvider = (CredentialsProvider)
		                        context.getAttribute(ClientContext.CREDS_PROVIDER);
		                HttpHost targetHost = (HttpHost)
		                        context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
		                if (authState.getAuthScheme() == null) {
		                        AuthScope authScope = new AuthScope(targetHost.getHostName(),
		                                        targetHost.getPort());
		                        Credentials creds = credsProvider.getCredentials(authScope);
		                        if(creds != null) {
		                                authState.setAuthScheme(new BasicScheme());
		                                authState.setCredentials(creds);
		                        }
		                }
		        }
		};

		DefaultHttpClient defaultHttp = new DefaultHttpClient(cm, params);
		// Index 0 puts the interceptor ahead of the built-in request interceptors, so the auth
		// state is filled before the client's own authorization step reads it.
		defaultHttp.addRequestInterceptor(mPreemptiveAuth, 0);
		// Credentials are registered for any host, any port (-1) and any realm, so the
		// interceptor's host-and-port lookup finds them for every target.
		defaultHttp.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, -1, AuthScope.ANY_REALM), usernamePassword);
		return defaultHttp;
	}
	
	/**
	 * Sends one request of the given type and returns the raw response, or null when the client is
	 * missing or building or sending throws one of the caught exceptions. POST and PUT send
	 * body.toJson() as the entity; GET appends body.toUrl() to the URL.
	 */
	public HttpResponse execute(HTTP_REQUEST_TYPE type, String httpsurl, RequestData body) {
		
		if (httpClient == null) {
			return null;
		}
		
		try {		
			// Read once; the custom header is added only when both name and value are non-empty,
			// so a set name with an empty value adds nothing.
			String customHeaderName = body.getCustomHeaderName();
			String customHeaderValue = body.getCustomHeaderValue();
			
			switch (type) {		
				case POST:
					
					HttpPost postRequest = new HttpPost(httpsurl);
					// Create input parameter
					StringEntity input = new StringEntity(body.toJson());
					postRequest.setEntity(input);
					// POST and PUT both declare JSON in Accept and Content-type, matching the
					// toJson body.
					postRequest.setHeader("Accept", "application/json");
					postRequest.setHeader("Content-type", "application/json");
					
					if (!Validator.isNullOrEmpty(customHeaderName) && !Validator.isNullOrEmpty(customHeaderValue)) {
						postRequest.setHeader(body.getCustomHeaderName(), body.getCustomHeaderValue());
					}
					
					// Runs on the shared pooled client; the caller gets the response with its
					// entity still unread.
					return httpClient.execute(postRequest);						
				case PUT:
					
					HttpPut putRequest = new HttpPut(httpsurl);
					// Create input parameter
					StringEntity inputEntity = new StringEntity(body.toJson());
					putRequest.setEntity(inputEntity);
					putRequest.setHeader("Accept", "application/json");
					putRequest.setHeader("Content-type", "application/json");
					
					if (!Validator.isNullOrEmpty(customHeaderName) && !Validator.isNullOrEmpty(customHeaderValue)) {
						putRequest.setHeader(body.getCustomHeaderName(), body.getCustomHeaderValue());
					}

					return httpClient.execute(putRequest);						
				case GET:
					
					// GET carries no entity; the toUrl suffix is concatenated as is, so any
					// separator must come from toUrl or the passed URL.
					String httpsGetUrl = httpsurl + body.toUrl();
					HttpGet getRequest = new HttpGet(httpsGetUrl);
					getRequest.setHeader("Accept", "application/json");
					getRequest.setHeader("Content-type", "application/json");
					
					if (!Validator.isNullOrEmpty(customHeaderName) && !Validator.isNullOrEmpty(customHeaderValue)) {
						getRequest.setHeader(body.getCustomHeaderName(), body.getCustomHeaderValue());
					}

					return httpClient.execute(getRequest);						
			}
			
		} catch (UnsupportedEncodingException e) {
			Logger.d(TAG, "UnsupportedEncodingException: " + e.getMessage());
		} catch (ClientProtocolException e) {
			// ClientProtocolException extends IOException, so its clause must come before the
			// IOException one or the code would not compile.
			Logger.d(TAG, "ClientProtocolExeption: " + e.getMessage());
		} catch (IOException e) {
			Logger.d(TAG, "IOException: " + e.getMessage());
		}
		// Reached after any caught failure; runtime exceptions, for example from a null body, are
		// not caught here and reach the caller.
		return null;
	}
}
