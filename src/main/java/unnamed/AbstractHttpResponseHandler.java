package unnamed;

import com.alsara.core.http.CountingKeepAlivePolicy;
import com.alsara.core.http.KeepAlivePolicy;
import com.alsara.core.http.StandardResponseFormatter;

public abstract class AbstractHttpResponseHandler
        extends SessionHandlerFactory2 {

    /**
     * Keep-alive limit of each connection's policy.
     */
    private int responseTimeout = 300;

    private StandardResponseFormatter responseFormatter = new StandardResponseFormatter();

    public final StandardResponseFormatter getResponseFormatter() {
        return responseFormatter;
    }

    /**
     * Returns a new policy on each call; called once per accepted connection, so each connection
     * counts its own keep-alive decisions.
     */
    public final KeepAlivePolicy getResponseCache() {
        return new CountingKeepAlivePolicy(this.responseTimeout);
    }

}
