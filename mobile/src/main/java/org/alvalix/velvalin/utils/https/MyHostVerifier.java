/*
 * Host check for HTTPS connections: the hostname must end with one of a fixed set of suffixes,
 * after which the inherited certificate name matching still runs; otherwise the handshake fails
 * with SSLException.
 */
package org.alvalix.velvalin.utils.https;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.alvalix.nettalkcommon.utils.Logger;

/**
* This HostnameVerifier accepts only hosts that end with one of the allowed server names.
*/
public class MyHostVerifier extends AbstractVerifier {
	
	String[] allowHost = {
			"voiceapp.example",
			"voiceappcarrier.example",
			"api.voiceapp.example",
			"api.stage.voiceapp.example",
			"203.0.113.178",
			"203.0.113.179"
	};

	@Override
	public void verify(String host, String[] cns, String[] subjectAlts)	throws SSLException {
		
	  Logger.d("", "############################################################# ====> The host is: " + host);
		
	  for (int i=0; i< allowHost.length; i++) {
		  if (host.endsWith(allowHost[i])) {
			  // Passing false selects non-strict subdomain matching in the inherited certificate
			  // check.
			  verify(host, cns, subjectAlts, false);
			  return;
		  }
	  }
	  
	  throw new SSLException("##################### Fail to verify the host.");
	}
}
