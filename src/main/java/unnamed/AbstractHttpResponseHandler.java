package unnamed;

import com.alsara.core.http.CountingKeepAlivePolicy;
import com.alsara.core.http.KeepAlivePolicy;
import com.alsara.core.http.StandardResponseFormatter;

public abstract class AbstractHttpResponseHandler
        extends SessionHandlerFactory2 {

    /**
     * Declared before responseCache so it already holds 300 when the policy below is built; field
     * initializers run in order.
     */
    private int responseTimeout = 300;

    private StandardResponseFormatter responseFormatter = new StandardResponseFormatter();

    private KeepAlivePolicy responseCache = new CountingKeepAlivePolicy(
            this.responseTimeout);

    public final StandardResponseFormatter getResponseFormatter() {
        return responseFormatter;
    }

    public final KeepAlivePolicy getResponseCache() {
        return responseCache;
    }

}
