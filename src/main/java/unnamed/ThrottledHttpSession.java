/*
 * Prepares an HTTP-tunnel client session. It hands the response formatter and keep-alive policy to
 * the underlying ScriptTunnelSession and sets a 300-second both-idle timeout. It then appends a
 * codec filter, followed by the optional connection and write throttle filters, to the MINA filter
 * chain.
 */
package unnamed;

import com.alsara.core.http.KeepAlivePolicy;
import com.alsara.core.http.ScriptTunnelSession;
import com.alsara.core.http.StandardResponseFormatter;

import java.util.Vector;

import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.traffic.WriteThrottleFilter;

public final class ThrottledHttpSession extends SessionHandler {
    /**
     * Applied once in the constructor, so changing it later has no effect on an existing session.
     */
    private int idleTimeSeconds = 300;

    public ThrottledHttpSession(ClientSession nioSession, Vector listeners, ConnectionThrottleFilter throttleFilter, WriteThrottleFilter throttled, StandardResponseFormatter responseFormatter, KeepAlivePolicy keepAlivePolicy) {
        // The casts below require nioSession to be a ScriptTunnelSession; anything else throws
        // ClassCastException and construction fails.
        super(nioSession, listeners);
        
        ((ScriptTunnelSession)nioSession).setResponseFormatter(responseFormatter);
        ((ScriptTunnelSession)nioSession).setKeepAlivePolicy(keepAlivePolicy);
        
        nioSession.getSession().getConfig().setBothIdleTime(idleTimeSeconds);
        ProtocolCodecFilter codecFilter = new ProtocolCodecFilter(
                new EncoderSelectingCodecFactory());
        // Filters are appended in order, so the throttles sit after the codec in the chain; a null
        // throttle filter is simply left out.
        nioSession.getSession().getFilterChain().addLast("codec", codecFilter);
        
        if (throttleFilter != null) {
            nioSession.getSession().getFilterChain().addLast("singleConnectionThrottleFilter", throttleFilter);
        }
        
        if (throttled != null) {
            nioSession.getSession().getFilterChain().addLast("writeThrottleFilter", throttled);
        }
    }
}
