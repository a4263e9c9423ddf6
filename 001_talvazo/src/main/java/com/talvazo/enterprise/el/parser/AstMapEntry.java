/*
 * Parse-tree node that adds nothing beyond its id-taking constructor.
 */
package com.talvazo.enterprise.el.parser;

import org.apache.el.parser.SimpleNode;

public class AstMapEntry extends SimpleNode {

    public AstMapEntry(int id) {
        super(id);
    }

}
