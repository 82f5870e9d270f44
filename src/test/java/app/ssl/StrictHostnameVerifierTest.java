/*
 * Tests StrictHostnameVerifier.instance.verifyNames against one certificate's names: a host the
 * certificate names passes, even in another case, and so does the listed IP, while a wildcard
 * match deeper than one label, an unlisted name, or no names at all throws SSLException.
 */
package app.ssl;

import static org.junit.Assert.assertThrows;

import javax.net.ssl.SSLException;
import org.junit.Test;

public class StrictHostnameVerifierTest {
	private static final String[] CNS = {"example.org"};
	private static final String[] ALTS = {"*.example.org", "10.0.0.1"};

	@Test
	public void acceptsHostsTheCertificateNames() throws SSLException {
		StrictHostnameVerifier.instance.verifyNames("example.org", CNS, ALTS);
		// This host can only match through the wildcard alternative.
		StrictHostnameVerifier.instance.verifyNames("WWW.Example.org", CNS, ALTS);
		StrictHostnameVerifier.instance.verifyNames("10.0.0.1", CNS, ALTS);
	}

	@Test
	public void refusesWildcardDeeperThanOneLabel() {
		assertThrows(SSLException.class,
				() -> StrictHostnameVerifier.instance.verifyNames("a.b.example.org", CNS, ALTS));
	}

	@Test
	public void refusesNameTheCertificateDoesNotHold() {
		assertThrows(SSLException.class,
				() -> StrictHostnameVerifier.instance.verifyNames("example.com", CNS, ALTS));
		// With no common names and no alternatives, any host is refused.
		assertThrows(SSLException.class,
				() -> StrictHostnameVerifier.instance.verifyNames("example.org", null, new String[0]));
	}
}
