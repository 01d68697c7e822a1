/*
 * Creates one ResourceCodec per holder and returns that same instance on every call.
 */
package unnamed;

public final class ServiceHolder {

	private final ResourceCodec service;

	public ServiceHolder() {
		service = new ResourceCodec();
	}

	public final ResourceCodec getService() {
		return service;
	}
}
