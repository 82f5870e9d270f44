package app.ssl;

import java.io.IOException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

/**
 * The common interface of hostname verifiers.
 */
@Deprecated
public interface SslHostVerifier extends HostnameVerifier {

	/**
	 * Checks the supplied hostname against the given CN and subject-alt names.
	 *
	 * @param host a hostname
	 * @param cns CN fields
	 * @param subjectAlts subject-alt fields
	 * @throws SSLException if the check fails
	 */
	void verifyNames(String host, String[] cns, String[] subjectAlts) throws SSLException;

	/**
	 * Verifies the host against an SSL socket.
	 * @param host a hostname
	 * @param ssl SSL socket
	 * @throws IOException if the check fails
	 */
	void verifySocket(String host, SSLSocket ssl) throws IOException;
}
