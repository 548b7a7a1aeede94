/*
 * URL handler that lets java.net.URL parse jgtcp endpoints.
 */
package com.dortavan.axis.transport.javagroups.jgtcp;

import java.net.URL;

public class Handler extends java.net.URLStreamHandler {
  /**
   * The handler is used only to parse endpoints; opening a connection returns null.
   */
  protected java.net.URLConnection openConnection(URL u) {
	return null;
  }
}
