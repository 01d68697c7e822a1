/*
 * Finishes a login once the name-existence check reports back. onResult takes a reason code,
 * settles a clash with a session already holding the same nick under the connection lock, stores
 * the credentials and builds a Login XML reply. For reasons 0 and 5 the reply gets user data, and
 * a ticket may pass through validateName. When validateName returns 1 and the security level is 4,
 * the reply is handed to an asynchronous callback instead of being sent here. addNickname serves
 * reason 0, completeLogin serves reason 5 and also registers the client, and sendLoginResult adds
 * group settings and sends the reply.
 */
package unnamed;

import com.alsara.core.util.AuthDispatcher;
import com.alsara.core.util.RetryingAuthTask;
import com.alsara.jchat.ServerBootstrap;

final class CheckUserExistCallback extends RetryingAuthTask {
	/**
	 * An empty password turns a nick clash into reason 2, makes reason 2 retryable below, and
	 * keeps addNickname from syncing user XML.
	 */
	private String password = "";
	
	/**
	 * Candidate nickname. An empty ticket skips validateName, and a null one throws when its
	 * length is read, ending in the catch-all log.
	 */
	protected final String ticket;
	
	/**
	 * Handed to setAvatar on reasons 0 and 5.
	 */
	private String secret = null;

	public CheckUserExistCallback(LoginHandler loginHandler,
            BuddySession user, String name, String password, String ticket, String secret) {
        super(user, name);
        this.password = password;
        this.ticket = ticket;
        this.secret = secret;
    }
	
	@Override
	public final void onResult(int reason, Exception e) {
		{
			try {
				final ChatGroup3 group = user.getServer();
				Runnable completeTask = null;
				// Only reasons 0 and 5 touch shared state. The duplicate-user check and the
				// storing of credentials happen under the connection lock, so two logins for the
				// same name cannot interleave.
				if (reason == 0 || reason == 5) {
					synchronized (group.getConnectionLock()) {
						final BuddySession oldAttendee;
						// The clash is ignored when the new session's chat mode is stateFour.
						// Otherwise an empty password downgrades the reason to 2, while a
						// non-empty password schedules a DisconnectTask for the old session.
						if ((oldAttendee = group.findUserByNick(name)) != null && user.getChatMode() != ServerBootstrap.stateFour) {
							if (password.length() == 0) {
								reason = 2;
							} else {
								completeTask = new DisconnectTask(this, oldAttendee);
							}
						}
						// Credentials are stored unless the clash check above just set reason 2.
						if (reason != 2) {
							user.setCredentials(name, password);
						}
					}
					// The disconnect runs after the lock is released, so the connection lock is
					// not held while the old session is dropped.
					if (completeTask != null) {
                        completeTask.run();
                    }
				}
				// Example: a clash with an empty password sets reason 2, and while canRetry allows
				// it the check is resent instead of replying. Once retries run out, reason 2 falls
				// through to the reply branch and is logged.
				if (reason == 2 && password.length() == 0 && canRetry()) {
					send();
				} else {
					XmlNode reply = new XmlNode("Login");
					if (reason == 0) {
						reply.setAttribute("userid", user.getName());
						user.buildUserXmlNodes();
						user.setAvatar(secret);
						if (group.isPublicLogEnabled() && group.isPublicMessageButton()) {
							reply.setAttribute("mt", group.getMarkupMode() + "");
							reply.setAttribute("puurl", group.getPublicMessageRootUrl());
							reply.setAttribute("pufn", group.getPublicLabel());
						}
						if (ticket.length() > 0) {
							int checkResult;
							// A result of 0 accepts the ticket as nickname. A result of 1 either
							// defers to async authentication or accepts only when isNotRegistered
							// holds. Any other result leaves the nickname unchanged.
							if ((checkResult = group.validateName(ticket, user.getName(), user.profile.getNickname())) == 0) {
								user.profile.setNickname(ticket);
							} else if (checkResult == 1) {
								// When getSecurityLevel is 4, the reply is finished later by the async
								// callback. Returning here skips addNickname and sendLoginResult
								// for now.
								if (group.getSecurityLevel() == 4) {
									final RetryCallback response = new RetryCallback(this, user, "", group, reply);
									AuthDispatcher.authenticate(LoginHandler
											.buildLoginUrl(ticket, "", group), response);
									return;
								}
								if (group.isNotRegistered(ticket)) {
                                    user.profile.setNickname(ticket);
                                }
							}
						}

						this.addNickname(group, reply);
					}
					// Reason 5 also marks the user verified, appends the common fields and the
					// speech flag, and ends in completeLogin, which registers the client.
					if (reason == 5) {
						reply.setAttribute("userid", user.getName());
						user.buildUserXmlNodes();
						user.setAvatar(secret);
						user.setVerified(true);
						reply = LoginHandler.appendCommonFields(reply, group);
						
						reply.setAttribute("eec", group.isSpeechAllowed() ? "1" : "0");

						if (group.isPublicLogEnabled() && group.isPublicMessageButton()) {
							reply.setAttribute("mt", group.getMarkupMode() + "");
							reply.setAttribute("puurl", group.getPublicMessageRootUrl());
							reply.setAttribute("pufn", group.getPublicLabel());
						}
						if (ticket.length() > 0) {
							int checkResult;
							if ((checkResult = group.validateName(ticket, user.getName(), user.profile.getNickname())) == 0) {
								user.profile.setNickname(ticket);
							} else if (checkResult == 1) {
								if (group.getSecurityLevel() == 4) {
									final ResponseCallback response = new ResponseCallback(this, user, "", group, reply);
									AuthDispatcher.authenticate(LoginHandler
											.buildLoginUrl(ticket, "", group), response);
									return;
								}
								if (group.isNotRegistered(ticket)) {
                                    user.profile.setNickname(ticket);
                                }
							}
						}
						
	                    this.completeLogin(group, reply);
					} else {
						// Every reason other than 5 is logged here, including reason 0.
						group.logInfo(name + " login -- "
                            + LoginHandler.LOGIN_RESULTS[reason]);
					}
					// Reached for every reason unless an async callback took over through one of
					// the returns above.
					sendLoginResult(reason, group, reply);
				}
			} catch (final Exception e1) {
				// Any exception is only logged, and no reply reaches the client in that case.
				LoginHandler.log.error("Check user exist callback execute method catched error: " + e1);
			}
		}
	}
	/**
	 * Used for reason 5: it sets the nickname, syncs and embeds the user XML unconditionally,
	 * passes event code 1 to monitorEvent, then registers the client with the group.
	 */
	final void completeLogin(final ChatGroup3 group, XmlNode reply) {
		reply.setAttribute("nickname", user.profile.getNickname());

		user.syncFromServer();
		reply.addChild(user.buildUserXml());

		if (user.getCapabilities().length() > 0) {
            reply.setAttribute("c", user.getCapabilities());
        }

		group.messageBroadcaster.monitorEvent(user, 1);
		group.registerClient(user);
	}
	/**
	 * Differs from completeLogin in two ways: user XML is synced only when the password is
	 * non-empty, and the client is not registered.
	 */
	final void addNickname(ChatGroup3 group, XmlNode reply) {
		reply.setAttribute("nickname", user.profile.getNickname());

		if (password.length() > 0) {
			user.syncFromServer();
			reply.addChild(user.buildUserXml());
		}

		if (user.getCapabilities().length() > 0) {
            reply.setAttribute("c", user.getCapabilities());
        }

		group.messageBroadcaster.monitorEvent(user, 1);
	}
	/**
	 * Writes the result code and the group limits into the reply and sends it; ecp is present only
	 * when nickname changing is enabled.
	 */
	final void sendLoginResult(final int code, final ChatGroup3 group, final XmlNode reply) {
		reply.setAttribute("result", code + "");

		final String ecn = group.isChangeNickEnabled() ? "1" : "0";
		if (group.isChangeNickEnabled()) {
			reply.setAttribute("ecp", group.isExtendedProfileEnabled() ? "1" : "0");
		}
		final String ebl = group.isBuddyListEnabled() ? "1" : "0";

		reply.setAttribute("ecn", ecn);

		reply.setAttribute("mml", group.getClientXmlLoader().getMaxMessageLength() + "");
		reply.setAttribute("mpr", group.getClientXmlLoader().getMaxPostRow() + "");

		reply.setAttribute("ebl", ebl);

		user.getSender().send(reply);
	}
}
