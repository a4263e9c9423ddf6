package com.talvazo.enterprise.webtier.startup;

import org.apache.tomcat.util.digester.SetPropertiesRule;

/**
 * use for collecting legacy SetAllPropertiesRule while digester does not
 * support any more
 */
@Deprecated
public class SetAllPropertiesRule extends SetPropertiesRule {
	/**
	 * Behaves as SetPropertiesRule; kept only so older configurations naming this class still
	 * load.
	 */
	public SetAllPropertiesRule() {
		super();
	}

	public SetAllPropertiesRule(String[] ignores) {
		super(ignores);
	}
}
