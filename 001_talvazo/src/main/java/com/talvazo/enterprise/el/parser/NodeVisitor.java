/*
 * Callback applied to a parse-tree node, allowed to throw any exception.
 */
package com.talvazo.enterprise.el.parser;

import org.apache.el.parser.Node;

public interface NodeVisitor {

    void visit(Node node) throws Exception;
}
