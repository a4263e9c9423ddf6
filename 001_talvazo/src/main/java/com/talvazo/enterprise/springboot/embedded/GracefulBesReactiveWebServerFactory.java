/*
 * Makes the reactive factory build a GracefulBesWebServer, passing whether the port is
 * non-negative, the shutdown setting and the naming flag.
 */
package com.talvazo.enterprise.springboot.embedded;

import com.talvazo.enterprise.web.Embedded;

public class GracefulBesReactiveWebServerFactory extends BesReactiveWebServerFactory {

	public GracefulBesReactiveWebServerFactory() {}

	@Override
	protected BesWebServer getBesWebServer(final Embedded bes) {
		return new GracefulBesWebServer(bes, getPort() >= 0, getShutdown(), getUseNaming());
	}
}
