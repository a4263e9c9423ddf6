/*
 * Forwards every DynamicMBean operation to the MBean registered in the given MBeanServer under
 * targetObjectName, so reads, writes, invocations and the MBeanInfo all come from that target. The
 * target is looked up by name on each call, not at construction. It may therefore be registered
 * after this object is created. If it is unregistered later, calls fail only when they are made.
 */
package com.talvazo.enterprise.gjc.spi.jmx;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * DynamicMBean that delegates all calls to the MBean registered under the target ObjectName.
 */
public class BasicDataSourceMBean implements DynamicMBean {

	private final MBeanServer mBeanServer;
	private final ObjectName targetObjectName;

	public BasicDataSourceMBean(MBeanServer mBeanServer, ObjectName targetObjectName) {
		this.mBeanServer = mBeanServer;
		this.targetObjectName = targetObjectName;
	}

	public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
		try {
			return mBeanServer.getAttribute(targetObjectName, attribute);
		} catch (InstanceNotFoundException e) {
			// A missing target is reported as MBeanException, because the DynamicMBean signature
			// does not declare InstanceNotFoundException.
			throw new MBeanException(e);
		}
	}

	public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException,
			MBeanException, ReflectionException {
		try {
			mBeanServer.setAttribute(targetObjectName, attribute);
		} catch (InstanceNotFoundException e) {
			throw new MBeanException(e);
		}
	}

	public AttributeList getAttributes(String[] attributes) {
		try {
			return mBeanServer.getAttributes(targetObjectName, attributes);
		} catch (Exception e) {
			// DynamicMBean.getAttributes declares no checked exceptions, so any failure here,
			// including a missing target, surfaces as RuntimeException.
			throw new RuntimeException(e);
		}
	}

	public AttributeList setAttributes(AttributeList attributes) {
		try {
			return mBeanServer.setAttributes(targetObjectName, attributes);
		} catch (Exception e) {
			// As in getAttributes, every checked failure, such as a missing target, is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException,
			ReflectionException {
		try {
			return mBeanServer.invoke(targetObjectName, actionName, params, signature);
		} catch (InstanceNotFoundException e) {
			throw new MBeanException(e);
		}
	}

	public MBeanInfo getMBeanInfo() {
		try {
			return mBeanServer.getMBeanInfo(targetObjectName);
		} catch (Exception e) {
			// getMBeanInfo cannot throw checked exceptions either, so a missing target becomes a
			// RuntimeException with this message.
			throw new RuntimeException("Failed to get MBeanInfo for target", e);
		}
	}
}
