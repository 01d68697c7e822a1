/*
 * Keeps two lists of trimmed strings, one as given and one upper-cased, along with the owning
 * ServiceBase, and matches dotted addresses against the first list. An entry in that list is
 * either a single address or a "low|high" pair. pickPair builds such a pair with the address for
 * which IpAddressUtil.isLessThan holds placed first, and matchesRange reads each pair as an
 * inclusive low..high span. Subclasses supply reload and the counting methods.
 */
package unnamed;

import java.util.Vector;

import org.apache.log4j.Logger;

public abstract class AbstractListFilter {

    static {
        Logger.getLogger(AbstractListFilter.class);
    }

    private Vector words = new Vector();
    /**
     * Same rules as words, but each entry is also upper-cased, so lookups here ignore case.
     */
    private Vector upperWords = new Vector();
    private ServiceBase owner;


    public AbstractListFilter(ServiceBase owner) {
        this.owner = owner;
    }

    /**
     * When isLessThan(n1, n2) holds the key is "ip1|ip2", and otherwise it is "ip2|ip1". This
     * includes equal values, which give "ip2|ip1".
     */
    public final String pickPair(String ip1, String ip2) {
        double n1 = IpAddressUtil.ipToNumber(ip1);
        double n2 = IpAddressUtil.ipToNumber(ip2);
        String compositeKey = null;

        if (IpAddressUtil.isLessThan(n1, n2)) {
            compositeKey = new StringBuilder(String.valueOf(ip1)).append("|").append(ip2).toString();
        } else {
            compositeKey = new StringBuilder(String.valueOf(ip2)).append("|").append(ip1).toString();
        }

        return compositeKey;
    }


    public final void addWord(String word) {
        String trimmed = word.trim();
        words.add(trimmed);
    }

    public final void removeWord(String word) {
        String trimmed = word.trim();
        words.remove(trimmed);
    }

    public final boolean containsWord(String word) {
        String trimmed = word.trim();
        return words.contains(trimmed);
    }

    public final String[] getWords() {
        return (String[]) words.toArray(new String[0]);
    }

    public final void removeUpperWord(String word) {
        String trimmed = word.trim().toUpperCase();
        upperWords.remove(trimmed);
    }

    public final String[] getUpperWords() {
        return (String[]) upperWords.toArray(new String[0]);
    }

    public final boolean containsUpperWord(String word) {
        String trimmed = word.trim().toUpperCase();
        return upperWords.contains(trimmed);
    }

    public final void addUpperWord(String word) {
        String trimmed = word.trim().toUpperCase();
        upperWords.add(trimmed);
    }


    public final boolean matchesRange(String ip) {
        boolean b = false;
        double n2 = IpAddressUtil.ipToNumber(ip);
        // The loop runs over an array snapshot from getWords, so adds and removes made meanwhile
        // do not disturb it.
        String[] w = getWords();

        for (int i = 0; i < w.length; i++) {
            String word = w[i];
            int sepIndex;

            // entries are either a single address or a "low|high" range
            if ((sepIndex = word.indexOf('|')) > 0) {
                // An entry with '|' at index 0 fails the "> 0" test and is compared as a single
                // address. Only parts[0] and parts[1] are read, so "a|b|c" acts as the range a..b.
                String[] parts = word.split("\\|");
                double low = IpAddressUtil.ipToNumber(parts[0]);
                double high = IpAddressUtil.ipToNumber(parts[1]);
                if (n2 >= low && n2 <= high) {
                    b = true;
                    break;
                }
            } else {
                double n3 = IpAddressUtil.ipToNumber(word);
                if (n3 == n2) {
                    b = true;
                    break;
                }
            }
        }

        return b;
    }


    public abstract void reload();

    public abstract int countMatches(String ip);

    public abstract int countPrefix(String ip);

    public abstract int countSuffix(String ip);

    public abstract int countExact(String ip);


    public final ServiceBase getOwner() {
        return owner;
    }
}
