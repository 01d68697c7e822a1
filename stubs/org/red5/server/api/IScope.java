/*
 * Stand-in for the Red5 media server API (org.red5.server.api.IScope). Red5 is a host program and is
 * not rebuilt here; this stand-in only lets the media transport run. A scope is an application or a
 * room on the media server; here it is only a type.
 */
package org.red5.server.api;

public interface IScope {
}
