/*
 * Background loop that samples online-user counts every five minutes and appends them to traffic
 * files. There is one server-wide file under ServerBootstrap.dataPath and one per group in a
 * subdirectory named after the group. Each line holds the time in milliseconds, a formatted date
 * and the count, separated by commas and ended by CRLF. Errors are caught per file write, so one
 * failed file does not stop the others or the loop.
 */
package unnamed;

import com.alsara.jchat.ServerBootstrap;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class TrafficRecorder implements Runnable {
	
    private static final Logger logger = Logger.getLogger(TrafficRecorder.class);

    /**
     * hh is a twelve-hour hour, so only the a marker tells morning readings from evening ones. The
     * instance is used only inside run.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");

	
    public void run() {
		
        // The loop never exits. Even an InterruptedException from sleep is only logged, and the
        // next sample follows at once.
        while (true) {
			
            try {
				
                // record server traffic
                OutputStream outputStream = null;
				
                try {
					
                    Date now = new Date();
                    long timeMillis = now.getTime();
                    String dateString = dateFormat.format(now);
                    // The server-wide count comes from BuddySession.count(), while the group lines
                    // use each group's getOnlineUserCount().
                    int count = BuddySession.count();
					
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append(timeMillis);
                    stringBuffer.append(",");
                    stringBuffer.append(dateString);
                    stringBuffer.append(",");
                    stringBuffer.append(count);
                    stringBuffer.append("\r\n");

                    String fileName = ServerBootstrap.dataPath + ServerBootstrap.fileSeparator + "traffic.txt";
                    // The file is opened in append mode and closed on every sample, so each pass
                    // adds exactly one line; getBytes uses the platform default charset.
                    outputStream = new BufferedOutputStream(new FileOutputStream(fileName, true));
                    outputStream.write(stringBuffer.toString().getBytes());
                } catch (Exception e) {
                    logger.error("Record server traffic error: " + e);
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }

                recordGroupTraffic();
				
                // 5 minutes
                Thread.sleep(300000);
				
            } catch (Exception e) {
			
                logger.error("Record traffic error: " + e);
            }
        }
    }

	
    private void recordGroupTraffic() {
		
        // record group traffic
        ChatGroup3[] groups = ChatGroup3.getAllGroups();
		
        for (ChatGroup3 group : groups) {
			
            OutputStream outputStream = null;
            try {
                Date now = new Date();
                DateFormatter dateFormatter = group.getDateFormatter();
                // The time is formatted with the group's formatter and parsed back, so the stored
                // number is whatever parseDateTime gives for that text, not the raw clock value.
                long timeMillis = dateFormatter.parseDateTime(dateFormatter.formatDateTime(now));
                String dateString = group.getDateFormatter().formatDateTime(now);
                int count = group.getOnlineUserCount();

                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(timeMillis);
                stringBuffer.append(",");
                stringBuffer.append(dateString);
                stringBuffer.append(",");
                stringBuffer.append(count);
                stringBuffer.append("\r\n");

                // Each group writes into its own subdirectory named by getGroupName().
                String fileName = ServerBootstrap.dataPath + ServerBootstrap.fileSeparator
                                  + group.getGroupName() + ServerBootstrap.fileSeparator
                                  + "traffic.txt";
                // If a group's directory does not exist, FileOutputStream throws; the error is
                // logged and the remaining groups are still recorded.
                outputStream = new BufferedOutputStream(new FileOutputStream(fileName, true));
                outputStream.write(stringBuffer.toString().getBytes());
            } catch (Exception e) {
                logger.error("Record group traffic error: " + e);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

}
