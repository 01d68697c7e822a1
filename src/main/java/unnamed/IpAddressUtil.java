package unnamed;

/**
 * IPv4 address helpers for the ban lists and the connection policy.
 */
public final class IpAddressUtil
{
    /**
     * a.b.c.d as a*2^24+b*2^16+c*2^8+d; -1 when the text is not an IPv4 address.
     */
    public static double ipToNumber(final String ip)
    {
        if (!isValidIp(ip)) {
            return -1;
        }
        final String[] parts = ip.trim().split("\\.");
        double n = 0;
        for (int i = 0; i < 4; i++) {
            n = n * 256 + Integer.parseInt(parts[i]);
        }
        return n;
    }

    public static boolean isLessThan(final double a, final double b)
    {
        return a < b;
    }

    /**
     * Both ends of a range are valid addresses.
     */
    public static boolean bothValid(final String from, final String to)
    {
        return isValidIp(from) && isValidIp(to);
    }

    public static boolean isValidIp(final String ip)
    {
        if (ip == null) {
            return false;
        }
        // The -1 limit keeps trailing empty parts, so "1.2.3.4." gives five parts and fails.
        final String[] parts = ip.trim().split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            // Digits only, so a sign or an inner space fails. Leading zeros pass: "010" reads as
            // 10.
            if (!parts[i].matches("\\d{1,3}") || Integer.parseInt(parts[i]) > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * 10/8, 172.16/12, 192.168/16 and the loopback 127/8.
     */
    public static boolean isPrivateAddress(final String ip)
    {
        // An invalid address gives -1, which lies in no range, so it is not private.
        final double n = ipToNumber(ip);
        return inRange(n, "10.0.0.0", "10.255.255.255") || inRange(n, "172.16.0.0", "172.31.255.255")
            || inRange(n, "192.168.0.0", "192.168.255.255") || inRange(n, "127.0.0.0", "127.255.255.255");
    }

    private static boolean inRange(final double n, final String low, final String high)
    {
        return n >= ipToNumber(low) && n <= ipToNumber(high);
    }
}
