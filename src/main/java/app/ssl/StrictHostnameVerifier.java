/*
 * Host name verifier whose name check calls the inherited verifyHosts with its final flag set to
 * true and which reports itself as "STRICT"; one shared instance is provided.
 */
package app.ssl;

import javax.net.ssl.SSLException;

@Deprecated
public class StrictHostnameVerifier extends AbstractSslHostVerifier {

	public static final StrictHostnameVerifier instance = new StrictHostnameVerifier();

	@Override
	public final void verifyNames(final String host, final String[] cns,
			final String[] subjectAlts) throws SSLException {
		verifyHosts(host, cns, subjectAlts, true);
	}

	@Override
	public final String toString() {
		return "STRICT";
	}
}
