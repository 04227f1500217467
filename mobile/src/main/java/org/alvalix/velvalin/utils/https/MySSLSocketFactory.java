package org.alvalix.velvalin.utils.https;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The https socket factory of MyHttpClient: TLS sockets from the given context (and so from its
 * trust managers), whose peer must pass the given host verifier after the handshake.
 * <p>
 * It implements the socket factory interfaces rather than extending
 * org.apache.http.conn.ssl.SSLSocketFactory: the platform (android-all) carries its own older copy
 * of that class, without the SSLContext constructors of httpclient 4.5, and that copy is the one
 * loaded at run time. These interfaces are the same in both.
 */
@SuppressWarnings("deprecation")
public class MySSLSocketFactory implements LayeredSocketFactory {

	private final javax.net.ssl.SSLSocketFactory mFactory;
	private final X509HostnameVerifier mHostVerifier;

	public MySSLSocketFactory(SSLContext sslContext, MyHostVerifier hostVerifier) {
		mFactory = sslContext.getSocketFactory();
		mHostVerifier = hostVerifier;
	}

	@Override
	public Socket createSocket() throws IOException {
		return mFactory.createSocket();
	}

	/**
	 * Connects (with the connection timeout of the params), does the TLS handshake and checks the
	 * host name; the socket is closed when any of that fails.
	 */
	@Override
	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
			throws IOException {
		if (host == null) {
			throw new IllegalArgumentException("Target host may not be null.");
		}
		if (params == null) {
			throw new IllegalArgumentException("Parameters may not be null.");
		}
		SSLSocket sslSocket = (SSLSocket) (sock != null ? sock : createSocket());
		try {
			if (localAddress != null || localPort > 0) {
				sslSocket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
			}
			try {
				sslSocket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
			} catch (SocketTimeoutException e) {
				throw new ConnectTimeoutException("Connect to " + host + ":" + port + " timed out");
			}
			sslSocket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		} catch (IOException e) {
			closeQuietly(sslSocket);
			throw e;
		}
		return handshake(sslSocket, host);
	}

	@Override
	public boolean isSecure(Socket sock) throws IllegalArgumentException {
		if (sock == null) {
			throw new IllegalArgumentException("Socket may not be null.");
		}
		if (!(sock instanceof SSLSocket)) {
			throw new IllegalArgumentException("Socket not created by this factory.");
		}
		if (sock.isClosed()) {
			throw new IllegalArgumentException("Socket is closed.");
		}
		return true;
	}

	/**
	 * TLS over an already connected socket (a proxy tunnel), host name checked the same way.
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return handshake((SSLSocket) mFactory.createSocket(socket, host, port, autoClose), host);
	}

	/** The TLS handshake and the host name check; the socket is closed when either fails. */
	private SSLSocket handshake(SSLSocket sslSocket, String host) throws IOException {
		try {
			sslSocket.startHandshake();
			mHostVerifier.verify(host, sslSocket);
		} catch (IOException e) {
			closeQuietly(sslSocket);
			throw e;
		}
		return sslSocket;
	}

	private static void closeQuietly(Socket socket) {
		try {
			socket.close();
		} catch (IOException ignored) {
			// already failing
		}
	}
}
