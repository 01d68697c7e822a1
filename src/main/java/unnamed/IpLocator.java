/*
 * Maps an IPv4 address to a location name using a CSV table loaded once at construction. Each row
 * becomes a range entry, and lookups binary-search these entries, which requires the file to list
 * ranges in ascending, non-overlapping order.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

public final class IpLocator {

    /**
     * lookupLocation reads each entry's latitude as the range start and its longitude as the range
     * end.
     */
    private final ArrayList entries = new ArrayList();

    public IpLocator() {
        loadDatabase();
    }

    public final String lookupLocation(String ipAdress) {
        String result = "Unknown";

        // The loopback address returns at once; input without four dot-separated numbers throws.
        if (ipAdress.equals("127.0.0.1")) return "Localhost";
        String originalIpAddress = ipAdress;
        String[] splitterArray = ipAdress.split("\\.");
        int[] ipValues = new int[4];
        for (int i = 0; i < 4; i++) {
            ipValues[i] = Integer.parseInt(splitterArray[i]);
        }
        double intIpAddress = ipValues[0]*256.0*256.0*256.0 + ipValues[1]*256.0*256.0 + ipValues[2]*256.0 + ipValues[3];
      
        // binary search over the sorted address ranges
        int testPosition;
    	int bottomLimit = 0,
        	upperLimit = entries.size() - 1;

        for (; bottomLimit <= upperLimit;) {
        	testPosition = (int) Math.floor((bottomLimit + upperLimit)/2);

            GeoPoint entry = (GeoPoint)entries.get(testPosition);
            double startIp = entry.latitude;
            double endIp = entry.longitude;
            if (startIp <= intIpAddress && intIpAddress <=endIp ) {
            	result = entry.name;
            	break;
            }

            // Below the probed range the search moves to the lower half, otherwise to the upper;
            // if nothing matches the result stays "Unknown".
            if (intIpAddress < startIp)
                upperLimit = testPosition - 1;
            else {
                bottomLimit = testPosition + 1;
            }
        }

        return result;
    }

    private void loadDatabase() {
        String csvFileName = "lib" + com.alsara.jchat.ServerBootstrap.fileSeparator + com.alsara.jchat.ServerBootstrap.ipToCountryFile;
        // Any read or parse error stops loading silently and keeps the rows read so far.
        try (FileReader reader = new FileReader(csvFileName);
                BufferedReader buffReader = new BufferedReader(reader)) {
            // The first line is a header and is skipped.
            String cachedString = buffReader.readLine();// reads the head line.
            String[] splitterArray = null;
            String multilineStr = null;
            while ((multilineStr = buffReader.readLine()) != null) {
                multilineStr = multilineStr.trim();
                if (multilineStr.length() <=0)
                    continue;
                // A row must split into exactly five quoted fields; the first two become the
                // numeric range bounds and the fifth the name, and other rows are skipped.
                splitterArray = multilineStr.split("\",\"");
                if (splitterArray.length != 5)
                    continue;
                String strIpFrom = splitterArray[0].replaceAll("\"", "");
                String street = splitterArray[1].replaceAll("\"", "");
                String position = splitterArray[4].replaceAll("\"", "");

                GeoPoint entry = new GeoPoint(Double.parseDouble(strIpFrom), Double.parseDouble(street), position);
                entries.add(entry);
            }
        } catch (Exception e) {
        }
    }
}
