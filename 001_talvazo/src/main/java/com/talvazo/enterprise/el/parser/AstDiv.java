/*
 * Evaluates a division node by evaluating the left child, then the right child, and handing both
 * values to ELArithmetic.divide for coercion and the division itself.
 */
package com.talvazo.enterprise.el.parser;

import org.apache.el.parser.ArithmeticNode;
import org.apache.el.lang.ELArithmetic;
import org.apache.el.lang.EvaluationContext;

import jakarta.el.ELException;

public final class AstDiv extends ArithmeticNode {

    public AstDiv(int id) {
        super(id);
    }

    @Override
    public Object getValue(EvaluationContext ctx) throws ELException {
        Object obj0 = this.children[0].getValue(ctx);
        Object obj1 = this.children[1].getValue(ctx);

        return ELArithmetic.divide(obj0, obj1);
    }
}
