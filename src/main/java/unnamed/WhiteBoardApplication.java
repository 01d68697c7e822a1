/*
 * Red5 application for a shared whiteboard. appConnect admits a client when the allowed page URL
 * list is "*" or when the client's pageUrl contains one of its comma-separated entries. It sets
 * bandwidth limits on stream-capable connections, defers to the base adapter, and closes any
 * rejected connection. newShape appends a shape to the shared object named by getSharedObjectName,
 * whose name comes from setName.
 */
package unnamed;

import java.util.HashMap;

import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IConnection;
import org.red5.server.api.Red5;
import org.red5.server.api.so.ISharedObject;
import org.red5.server.api.stream.IStreamCapableConnection;
import org.red5.server.api.stream.support.SimpleBandwidthConfigure;

/**
 * White board application.
 * 
 */
public final class WhiteBoardApplication extends ApplicationAdapter {
	
    private String name = "";
	
    /**
     * Holds either "*" or a comma-separated list of substrings. Entries are not trimmed after the
     * split, so "a, b" checks for " b".
     */
    private String allowedPageUrls = "*";

	
    public WhiteBoardApplication(final String allowedPageUrls) {
        this.allowedPageUrls = allowedPageUrls.trim();
    }

	
    @Override
	public final boolean appConnect(IConnection conn, Object[] params) {
        
		boolean isAllowed = false;
		
        if (allowedPageUrls.equals("*")) {
            isAllowed = true;
        } else if (conn.getConnectParams().get("pageUrl") != null) {
            String pageUrl = (String)conn.getConnectParams().get("pageUrl");
            String[] urlArray = allowedPageUrls.split(",");
            for (int i = 0; i < urlArray.length; i++) {
                if (pageUrl.indexOf(urlArray[i]) != -1) {
                    isAllowed = true;
                    break;
                }
            }
        }

        if (isAllowed) {
            measureBandwidth(conn);
            if (conn instanceof IStreamCapableConnection) {
                IStreamCapableConnection streamConn = (IStreamCapableConnection)conn;
                SimpleBandwidthConfigure ibw = new SimpleBandwidthConfigure();
                // Burst and max burst are 1024*8*1024 = 8,388,608, and the overall bandwidth is
                // 1024*2*1024 = 2,097,152.
                ibw.setMaxBurst(1024 * 8 * 1024);
                ibw.setBurst(1024 * 8 * 1024);
                ibw.setOverallBandwidth(1024 * 2 * 1024);
                streamConn.setBandwidthConfigure(ibw);
            }

            // The base adapter can still refuse the client, and that refusal also leads to the
            // close below.
            isAllowed = super.appConnect(conn, params);
        }
        
		if (!isAllowed) {
            conn.close();
        }
        
		return isAllowed;
    }

	
	public final void connect(Object client) {
    }

	
	public final void close(Object client) {
    }

    /**
     * A new shape is added in the shared object.
     * 
     * @param param the properties of the new shape
     */
    public final void newShape(final HashMap param) {
        
		IConnection conn = Red5.getConnectionLocal();
        ISharedObject currentSo = getSharedObject(conn.getScope(), getSharedObjectName());
        if (currentSo != null) {
            
			// beginUpdate and endUpdate group the counter write and the shape write into one
			// shared-object update.
			currentSo.beginUpdate();
            int lastId = 0;
            if (currentSo.getAttribute("lastId") != null) {
                lastId = (Integer)currentSo.getAttribute("lastId");
            }
            // IDs start at 1 on an empty object. With lastId 4, the shape gets id 5, clip "s5_mc"
            // and depth "5", and is stored under "s5"; param itself is modified in place.
            int shapeId = lastId + 1;
            param.put("clip", "s" + shapeId + "_mc");
            param.put("depth", shapeId + "");
            currentSo.setAttribute("lastId", shapeId);
            currentSo.setAttribute("s" + shapeId, param);
            currentSo.endUpdate();
        }        
    }

	
    public final String getSharedObjectName() {
        return "FCWhiteBoard." + name + ".whiteboard";
    }

	
    public final void setName(final String name) {
        this.name = name;
    }

}
