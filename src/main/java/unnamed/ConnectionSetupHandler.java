/*
 * Prepares a newly accepted session: sets its idle time, installs the shared codec filter, and
 * appends each throttle filter that is given.
 */
package unnamed;

import java.util.Vector;

import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.traffic.WriteThrottleFilter;

public final class ConnectionSetupHandler extends SessionHandler {

    /**
     * Applied to both read and write idle through MINA's both-idle setting, in seconds.
     */
    private int idleTime = 300;
    
    /**
     * One filter instance, built on one codec factory, is shared by every session.
     */
    private static ProtocolCodecFilter codecFilter = new ProtocolCodecFilter(new ChatCodecFactory());

    public ConnectionSetupHandler(ClientSession s, Vector listeners
            , ConnectionThrottleFilter connectionThrottleFilter,  WriteThrottleFilter writeThrottleFilter) {
        super(s, listeners);
   
        s.getSession().getConfig().setBothIdleTime(idleTime);
        
        s.getSession().getFilterChain().addLast("codec", codecFilter);

        if (connectionThrottleFilter != null) {
            s.getSession().getFilterChain().addLast("connectionThrottleFilter", connectionThrottleFilter);
        }

        if (writeThrottleFilter != null) {
            s.getSession()
                    .getFilterChain()
                    .addLast("writeThrottleFilter", writeThrottleFilter);
        }
    }
}
