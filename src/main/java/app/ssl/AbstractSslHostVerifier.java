/*
 * Reads the peer's first certificate, collects its CN values and its DNS and IP subject-alt names,
 * and passes both lists to the subclass's verifyNames, which can call verifyHosts with its own
 * wildcard strictness. verify turns any SSLException into false, while verifySocket lets it
 * propagate to the caller.
 */
package app.ssl;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Checks a host against the names of the peer's certificate: its CN and its DNS and IP subject-alt
 * names. Subclasses choose the rule through verifyNames.
 */
@Deprecated
public abstract class AbstractSslHostVerifier implements SslHostVerifier {

	@Override
	public final boolean verify(String host, SSLSession session) {
		try {
			// getPeerCertificates throws SSLPeerUnverifiedException, which is an SSLException,
			// when the peer was not authenticated, so that case also returns false.
			verifyCertificate(host, session.getPeerCertificates());
			return true;
		} catch (SSLException e) {
			return false;
		}
	}

	@Override
	public final void verifySocket(String host, SSLSocket ssl) throws IOException {
		verifyCertificate(host, ssl.getSession().getPeerCertificates());
	}

	private void verifyCertificate(String host, Certificate[] chain) throws SSLException {
		X509Certificate cert = (X509Certificate) chain[0];
		List<String> cns = new ArrayList<>();
		// getName gives the RFC 2253 form, e.g. "CN=a.com,O=Org", which yields cns ["a.com"]; the
		// "CN=" test ignores case.
		for (String part : cert.getSubjectX500Principal().getName().split(",")) {
			if (part.trim().toUpperCase(Locale.ROOT).startsWith("CN=")) {
				cns.add(part.trim().substring(3));
			}
		}
		List<String> alts = new ArrayList<>();
		try {
			Collection<List<?>> names = cert.getSubjectAlternativeNames();
			if (names != null) {
				// Each entry is a [type, value] list; types 2 and 7 carry String values, so the
				// casts hold for the entries kept.
				for (List<?> name : names) {
					// 2 = DNS name, 7 = IP address
					if ((Integer) name.get(0) == 2 || (Integer) name.get(0) == 7) {
						alts.add((String) name.get(1));
					}
				}
			}
		} catch (CertificateParsingException e) {
			// Wrapping it as an SSLException lets verify report a malformed extension as false,
			// like a mismatch.
			throw new SSLException(e);
		}
		verifyNames(host, cns.toArray(new String[0]), alts.toArray(new String[0]));
	}

	/**
	 * Passes when one of the names matches the host. A "*" matches a run of characters; with
	 * strictWithSubDomains that run may not span a dot, so "*.a.com" holds "x.a.com" but not
	 * "y.x.a.com".
	 */
	protected final void verifyHosts(String host, String[] cns, String[] subjectAlts,
			boolean strictWithSubDomains) throws SSLException {
		List<String> names = new ArrayList<>();
		// Only the first CN is checked, even when the subject has several.
		if (cns != null && cns.length > 0 && cns[0] != null) {
			names.add(cns[0]);
		}
		if (subjectAlts != null) {
			for (String alt : subjectAlts) {
				if (alt != null) {
					names.add(alt);
				}
			}
		}
		if (names.isEmpty()) {
			throw new SSLException("Certificate for <" + host + "> doesn't contain CN or DNS subjectAlt");
		}
		// The host is trimmed and lowercased, and each name is lowercased, so "A.COM" matches a
		// name "a.com".
		String h = host.trim().toLowerCase(Locale.ROOT);
		for (String name : names) {
			if (matches(h, name.toLowerCase(Locale.ROOT), strictWithSubDomains)) {
				return;
			}
		}
		throw new SSLException("hostname in certificate didn't match: <" + host + "> != " + names);
	}

	private static boolean matches(String host, String name, boolean strict) {
		// Only the first "*" is a wildcard; a later one must match literally.
		int star = name.indexOf('*');
		if (star < 0) {
			return host.equals(name);
		}
		String prefix = name.substring(0, star);
		String suffix = name.substring(star + 1);
		// The length test stops the prefix and suffix from overlapping: name "a*a" has prefix and
		// suffix "a", and host "a" starts and ends with "a" but is shorter than 2, so it fails.
		if (host.length() < prefix.length() + suffix.length()
				|| !host.startsWith(prefix) || !host.endsWith(suffix)) {
			return false;
		}
		// When strict, the part the star covers must contain no dot: for "*.a.com" and host
		// "y.x.a.com" that part is "y.x", so the match fails. The covered part may also be empty.
		return !strict || host.substring(prefix.length(), host.length() - suffix.length()).indexOf('.') < 0;
	}
}
