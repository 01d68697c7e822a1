/*
 * Red5 application adapter that accepts or refuses each incoming connection by the page URL the
 * client reports. allowedPages is either "*", which accepts everyone, or a comma-separated list of
 * substrings; a connection is accepted when its pageUrl contains any one of them. Accepted
 * connections that can carry streams get fixed bandwidth limits. The parent adapter's appConnect
 * then gives the final answer, and any refused connection is closed.
 */
package unnamed;

import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IConnection;
import org.red5.server.api.IScope;
import org.red5.server.api.stream.IStreamCapableConnection;
import org.red5.server.api.stream.support.SimpleBandwidthConfigure;

public final class ConnectFilterApp extends ApplicationAdapter
{
    private IScope scope;
    
    private String allowedPages = "*";
    
    public ConnectFilterApp(String app)
    {
        // The trimmed argument replaces the "*" default; only the exact value "*" turns filtering
        // off.
        allowedPages = app.trim();
    }
    
    public final boolean appStart(IScope scope)
    {
        this.scope = scope;
        return true;
    }
    
    @Override
    public final boolean appConnect(IConnection connection, Object[] params)
    {
        boolean result = false;        
        
        if (allowedPages.equals("*"))
        {
            result = true;
        } else {
            if (connection.getConnectParams().get("pageUrl") != null)
            {
                String value = (String)connection.getConnectParams().get("pageUrl");
                
                // List items are not trimmed, so "a.com, b.com" searches for " b.com" with its
                // leading space.
                String[] s = allowedPages.split(",");
                
                for (int i = 0; i < s.length; i++)
                {
                    if (value.indexOf(s[i]) != -1)
                    {
                        result = true;
                        break;
                    }
                }
            } else {
                // When a list is configured, a client that sends no pageUrl is refused.
                result = false;
            }
        }
        
        if (result)
        {
            this.measureBandwidth(connection);

            if (connection instanceof IStreamCapableConnection) {
                IStreamCapableConnection streamConnection = (IStreamCapableConnection) connection;
                SimpleBandwidthConfigure massageData = new SimpleBandwidthConfigure();
                massageData.setMaxBurst(8388608);
                massageData.setBurst(8388608);
                massageData.setOverallBandwidth(2097152);
                streamConnection.setBandwidthConfigure(massageData);
            }
            
            // The parent adapter can still refuse a connection that passed the page check, and
            // that refusal also closes the connection below.
            result = super.appConnect(connection, params);
        }
        
        if (!result)
            connection.close();
        
        return result;
    }
    
    @Override
    public final void appDisconnect(IConnection conn)
    {
        conn.getScope();
        super.appDisconnect(conn);
    }
}
