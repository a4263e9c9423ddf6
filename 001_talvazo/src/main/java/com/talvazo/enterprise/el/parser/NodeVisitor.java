package com.talvazo.enterprise.el.parser;

public interface NodeVisitor {

    /**
     * This method is declared to throw Exception, so implementations may fail with checked
     * exceptions.
     */
    void visit(Node node) throws Exception;
}
