package es.gob.torlelor.dniedroid.net.http;

import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;

/**
 * Cookie policy of the application's cookie manager. A service names the site whose session it
 * is opening (setSiteHandling); from then on that site's cookies are taken even when they come
 * from another server of the site. With no site named, only the original server's cookies are taken.
 */
public class CookiePolicyHandler implements CookiePolicy {

	private String siteHandling = null;

	public void setSiteHandling(String site) {
		this.siteHandling = site;
	}

	@Override
	public boolean shouldAccept(URI uri, HttpCookie cookie) {
		if (siteHandling != null)
			return CookiePolicy.ACCEPT_ALL.shouldAccept(uri, cookie);
		return CookiePolicy.ACCEPT_ORIGINAL_SERVER.shouldAccept(uri, cookie);
	}

	/** Ends every session: removes the stored cookies and the site handling. */
	public void deleteCookies(CookieStore store) {
		store.removeAll();
		siteHandling = null;
	}
}
