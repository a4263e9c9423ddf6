/*
 * Evaluates a less-than node, giving false when either operand is null.
 */
package com.talvazo.enterprise.el.parser;

import org.apache.el.parser.BooleanNode;
import org.apache.el.lang.ELSupport;
import org.apache.el.lang.EvaluationContext;

import jakarta.el.ELException;

public final class AstLessThan extends BooleanNode {

    public AstLessThan(int id) {
        super(id);
    }

    @Override
    public Object getValue(EvaluationContext ctx) throws ELException {
        Object obj0 = this.children[0].getValue(ctx);
        // When the left value is null, the right child is never evaluated.
        if (obj0 == null) {
            return Boolean.FALSE;
        }
        Object obj1 = this.children[1].getValue(ctx);
        if (obj1 == null) {
            return Boolean.FALSE;
        }

        // Only a strictly negative result from ELSupport.compare gives true.
        return (ELSupport.compare(ctx, obj0, obj1) < 0) ? Boolean.TRUE
                : Boolean.FALSE;
    }

}
