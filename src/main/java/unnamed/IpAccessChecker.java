package unnamed;

import java.net.InetAddress;

/**
 * The IP address allowed checker.
 * </p>
 * 
 */
public final class IpAccessChecker {
	/**
	 * ip address allowed check. if not set '*' in serverapi ips setting. just allowed the configured ip address. allowed
	 * ip address can be set as string IP address.
	 */
	public static boolean isAddressAllowed(ClientSession session) {
		boolean found = false;
		// With the server API disabled, no address is allowed, not even by a '*' entry.
		if (!ServerSettings2.isServerApiEnabled()) {
			found = false;
		} else if (session == null || !session.isConnected()) {
			found = false;
		} else {
			/** find the allowed address set. * */
			final InetAddress address = session.getRemoteAddress();
			final String[] ips = ServerSettings2.getAllowedAddresses();

			for (int i = 0; i < ips.length; i++) {
				final String ip = ips[i];

				// A '*' entry allows every address. Entries are checked in order.
				if (ip.equals("*")) {
					return true;
				}
				try {
					// Entries may be host names. One that fails to resolve is skipped.
					if (address.equals(InetAddress.getByName(ip))) {
						return true;
					}
				} catch (Exception e) {
					// ignore it.
				}
			}
		}
		return found;
	}
}
