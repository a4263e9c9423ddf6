package com.talvazo.enterprise.webtier.servlets;

import org.apache.tomcat.util.res.StringManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

/**
 * Wrapper around a <code>jakarta.servlet.http.HttpServletRequest</code> that
 * keeps its own copies of the path information, request URI and servlet path
 * of the wrapped request, so that they can be changed independently of it.
 */

public class InvokerHttpRequest extends HttpServletRequestWrapper {
	// ----------------------------------------------------------- Constructors

	/**
	 * Construct a new wrapped request around the specified servlet request.
	 *
	 * @param request
	 *            The servlet request being wrapped
	 */
	public InvokerHttpRequest(HttpServletRequest request) {

		super(request);

		// Values are copied once here, so later changes to the wrapped request are not seen and
		// the package-private setters change only this wrapper.
		pathInfo = request.getPathInfo();
		pathTranslated = request.getPathTranslated();
		requestURI = request.getRequestURI();
		servletPath = request.getServletPath();
	}

	// ----------------------------------------------------- Instance Variables

	/**
	 * The descriptive information related to this implementation.
	 */
	protected static final String info = "com.talvazo.enterprise.webtier.servlets.InvokerHttpRequest/1.0";

	/**
	 * The extra path information for this request.
	 */
	protected String pathInfo = null;

	/**
	 * The translated path information for this request.
	 */
	protected String pathTranslated = null;

	/**
	 * The request URI for the original request.
	 */
	protected String requestURI = null;

	/**
	 * The servlet path for the mapped servlet.
	 */
	protected String servletPath = null;

	/**
	 * The string manager for this package.
	 */
	protected static StringManager sm = StringManager.getManager(Constants.Package);

	// ---------------------------------------------------------- Public Methods

	/**
	 * Override RequestFacade getPathInfo().
	 */
	@Override
	public String getPathInfo() {

		// Returns the copy taken at construction or the last value set through setPathInfo, never
		// the wrapped request's current value.
		return (pathInfo);

	}

	/**
	 * Override RequestFacade getPathTranslated().
	 */
	@Override
	public String getPathTranslated() {

		return (pathTranslated);

	}

	/**
	 * Override RequestFacade getRequestURI().
	 */
	@Override
	public String getRequestURI() {

		return (requestURI);

	}

	/**
	 * Override RequestFacade getServletPath().
	 */
	@Override
	public String getServletPath() {

		return (servletPath);

	}

	/**
	 * Return the descriptive information of this implementation.
	 */
	public String getInfo() {

		return (info);
	}

	// ------------------------------------------------------ Protected Methods

	/**
	 * Set the extra path information for this request.
	 *
	 * @param pathInfo
	 *            The extra path information for this request
	 */
	void setPathInfo(String pathInfo) {

		// Package-private, so only classes in this package can rewrite the paths this wrapper
		// reports.
		this.pathInfo = pathInfo;

	}

	/**
	 * Set the translated path information for this request.
	 *
	 * @param pathTranslated
	 *            The translated path information for this request
	 */
	void setPathTranslated(String pathTranslated) {

		this.pathTranslated = pathTranslated;

	}

	/**
	 * Set the request URI for the original request.
	 *
	 * @param requestURI
	 *            The request URI for the original request
	 */
	void setRequestURI(String requestURI) {

		this.requestURI = requestURI;

	}

	/**
	 * Set the servlet path for the mapped servlet.
	 *
	 * @param servletPath
	 *            The servlet path for the mapped servlet
	 */
	void setServletPath(String servletPath) {

		this.servletPath = servletPath;

	}

}
