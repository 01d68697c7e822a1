/*
 * Tests an authentication URL on behalf of a verified user. It reads the URL template, charset,
 * user name and password from optional children, fills in the template, and hands it to
 * AuthDispatcher with a TestAuthCallback that receives the outcome. Unverified users are only
 * logged as warnings.
 */
package unnamed;

import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

import com.alsara.core.util.AuthDispatcher;

public class AuthUrlHandler extends AuthenticatedHandler {
	final static Logger log = Logger.getLogger(AuthUrlHandler.class);

	@Override
	public final void handle(SessionHandler handler, Object message) {
		XmlNode req = (XmlNode)message;
		
		BuddySession logininfo = authenticate(handler, message);
		if (logininfo == null)
			return;

		if (!logininfo.isVerified()) {
			log.warn("Testing authurl, no permission - "+logininfo.getName());
			return;
		}
		
		String authUrl = "";
		String charSet = "";
		String authUserName = "";
		String authPassword = "";
		
		if (req.getChild("au") != null) {
			authUrl = req.getChild("au").getText().trim();
		}
		if (req.getChild("cs") != null) {
			charSet = req.getChild("cs").getText().trim();
		}
		if (req.getChild("uid") != null) {
			authUserName = req.getChild("uid").getText().trim();
		}
		if (req.getChild("pwd") != null) {
			authPassword = req.getChild("pwd").getText().trim();
		}
		
		TestAuthCallback cb = new TestAuthCallback(this,logininfo,authPassword,req);
		try {
			// Charset.forName runs only to validate the name: an empty or unknown charset throws,
			// and the catch reports code 3 with a ValidationException. Any other exception in this
			// block lands in that same catch.
			Charset.forName(charSet);
			String callUrl = buildAuthUrl(authUrl, charSet, authUserName, authPassword);
			// An empty or blank template yields a blank URL, which is reported as code 3 instead
			// of being dispatched.
			if (callUrl.trim().length() == 0) {
				cb.onResult(3,new ChatException("auth url error"));
			} else {
				AuthDispatcher.authenticate(callUrl, cb);
			}
		} catch (Exception e) {
			cb.onResult(3,new ValidationException("charset name error"));
			return;
		}
	}
	
	
	/**
	 * URL-encodes the name and password in the given charset and substitutes them for the
	 * %username% and %password% placeholders; if encoding fails, the template is returned
	 * unchanged.
	 */
	static String buildAuthUrl(String authurl, String charset, String authName, String authPass) {
		String newUrl = authurl;
		try {
			String nameEncoded = URLEncoder.encode(authName, charset);
			String passEncoded = URLEncoder.encode(authPass, charset);
			newUrl = replaceParam("%username%", nameEncoded, newUrl);
			newUrl = replaceParam("%password%", passEncoded, newUrl);
		} catch (Exception e) {
		}
		return newUrl;
	}
	
	private static String replaceParam(String paramName, String paramValue, String url) {
		String newUrl = url;
		String oldUrl = url;
		// Only the first occurrence is replaced: "a?u=%username%&v=%username%" with "bob" becomes
		// "a?u=bob&v=%username%". A missing placeholder leaves the URL as is.
		int pos = newUrl.indexOf(paramName);
		if (pos >= 0) {
			newUrl = oldUrl.substring(0,pos)+paramValue+oldUrl.substring(pos+paramName.length());
		}
		return newUrl;
	}
}
