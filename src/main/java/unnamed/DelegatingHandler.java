package unnamed;

/**
 * 委派 XML 訊息處理
 */
public abstract class DelegatingHandler implements MessageHandler {
	
	/**
	 * 委派對象
	 */
	private HandlerChain next;
	
	public DelegatingHandler() {}
	
	/**
	 * 取得處理程序
	 * 
	 * @return 委派對象
	 */
	public final HandlerChain getDispatcher() {
		return next;
	}
	
	/**
	 * 設定處理程序
	 * 
	 * @param next 委派對象
	 */
	public final void setNext(HandlerChain next) {
		this.next = next;
	}
	
	/**
	 * 處理相應輸入訊息
	 */
	public void handle(SessionHandler sessionHandler, Object message) {
		// When no next handler is set, the message is silently dropped.
		if (this.next != null) {
			this.next.dispatch(sessionHandler, message);
		}
	}
}
