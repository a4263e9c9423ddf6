package com.talvazo.enterprise.springboot.embedded;

import org.springframework.boot.web.servlet.server.CookieSameSiteSupplier;

/**
 * Supplies the SameSite value of the cookies the application's context writes.
 */
@FunctionalInterface
public interface BesCookieSameSiteSupplier extends CookieSameSiteSupplier {
}
