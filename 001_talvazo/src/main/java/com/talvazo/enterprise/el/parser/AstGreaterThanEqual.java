/*
 * Evaluates a greater-or-equal node; both children are evaluated before any null check.
 */
package com.talvazo.enterprise.el.parser;

import org.apache.el.parser.BooleanNode;
import org.apache.el.lang.ELSupport;
import org.apache.el.lang.EvaluationContext;

import jakarta.el.ELException;

public final class AstGreaterThanEqual extends BooleanNode {

    public AstGreaterThanEqual(int id) {
        super(id);
    }

    @Override
    public Object getValue(EvaluationContext ctx) throws ELException {
        Object obj0 = this.children[0].getValue(ctx);
        Object obj1 = this.children[1].getValue(ctx);
        // Identical references, including two nulls, count as equal, so null >= null is true while
        // null >= 1 is false.
        if (obj0 == obj1) {
            return Boolean.TRUE;
        }
        if (obj0 == null || obj1 == null) {
            return Boolean.FALSE;
        }
        return (ELSupport.compare(ctx, obj0, obj1) >= 0) ? Boolean.TRUE
                : Boolean.FALSE;
    }
}
