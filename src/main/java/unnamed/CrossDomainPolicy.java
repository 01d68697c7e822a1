/*
 * Keeps a lowercased list of allowed domains, builds a Flash cross-domain policy document from the
 * server's listening ports, and checks whether a client address matches the list. buildPolicy must
 * run before getPolicy returns anything but null. addDomain and clearDomains change the list that
 * allows reads and that the next buildPolicy call uses.
 */
package unnamed;

import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;

import com.alsara.jchat.ServerBootstrap;

// Helper class to provide a Cross domain policy information for the Flash Player runtime.
public final class CrossDomainPolicy {

    private XmlNode policy = null;
    /**
     * addDomain stores entries lowercased, but the address passed to allows is not lowercased.
     */
    private Vector allowedDomains = new Vector();

    /**
     * Builds the policy file needed by the flash runtime.
     */
    public final void buildPolicy() {
        // The ports are the primary port, plus the secondary one when enabled, for example
        // "5000,5001". The generated policy always grants domain "*", whatever the list holds.
        String toPorts = ServerBootstrap.primaryServerPort + "";
        if (ServerBootstrap.secondaryEnabled) {
            toPorts = toPorts + "," + ServerBootstrap.secondaryServerPort;
        }

        Element root = new Element("cross-domain-policy");
        Element allow = new Element("allow-access-from");
        allow.setAttribute("domain", "*");
        allow.setAttribute("to-ports", toPorts);
        root.addContent(allow);
        for (int d = 0; d < allowedDomains.size(); d++) {
            String domainString = (String)allowedDomains.get(d);
            // A "*" entry only switches on ServerBootstrap.verboseMode here; it does not change
            // the generated XML.
            if (domainString.equals("*")) {
                // 表示接受所有域名的連接
                ServerBootstrap.verboseMode = true;
            }
        }
        Document policyDocument = new Document(root);
        policy = MessageDecoder2.decode(policyDocument);
    }

    /**
     * @return Returns the policy.
     */
    public final XmlNode getPolicy() {
        return policy;
    }

    /**
     * 增加允許連接的域名
     * @param domain
     */
    public final void addDomain(String domain) {
        allowedDomains.add(domain.toLowerCase());
    }

    /**
     * 清除所有的允許連接的域名
     */
    public final void clearDomains() {
        allowedDomains.clear();
    }

	
    public final boolean allows(String ipAddress) {
		
        // remove port from ipAddress
        int index = ipAddress.indexOf(":");
        // Only the first colon and everything after it are removed, and only when the colon is not
        // the first character.
        if (index > 0) {
            ipAddress = ipAddress.substring(0, index);
        }

        boolean acceptable = false;
        boolean isIp = IpAddressUtil.isValidIp(ipAddress);

        for (int d = 0, size = allowedDomains.size(); d < size; d++) {
            String domainString = (String)allowedDomains.get(d);
            if (domainString.equals("*")) {
                acceptable = true;
                break;
            }

            // ip
            if (isIp) {
                // Any valid private IP address is accepted as soon as the loop reaches a non-"*"
                // entry, whatever that entry holds. With an empty list, nothing is accepted.
                if (IpAddressUtil.isPrivateAddress(ipAddress)) {
                    acceptable = true;
                    break;
                }
            }

            // domain name

            if (domainString.substring(0,2).equals("*.")) {
                domainString = domainString.substring(2);
            }

            index = ipAddress.indexOf(domainString);
            // This is a suffix match. "*.example.com" becomes "example.com"; for
            // "chat.example.com", indexOf gives 5, which equals 16 minus 11, so the address is
            // accepted.
            if (index >= 0 && index == ipAddress.length() - domainString.length()) {
                acceptable = true;
                break;
            }
        }
        return acceptable;
    }

}
