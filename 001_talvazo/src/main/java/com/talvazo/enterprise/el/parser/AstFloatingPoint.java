/*
 * Parse-tree leaf for a floating-point literal; its text is parsed on first use and the result is
 * cached for both getValue and getType.
 */
package com.talvazo.enterprise.el.parser;

import org.apache.el.parser.SimpleNode;
import org.apache.el.lang.EvaluationContext;

import jakarta.el.ELException;

import java.math.BigDecimal;

public final class AstFloatingPoint extends SimpleNode {

    /**
     * Null until the first parse; volatile so that a value stored by one thread is seen by others.
     */
    private volatile Number number;


    public AstFloatingPoint(int id) {
        super(id);
    }


    public Number getFloatingPoint() {
        if (number == null) {

            try {
                Double d = Double.valueOf(image);
                // values outside the double range fall back to BigDecimal
                if (d.isInfinite() || d.isNaN() ) {
                    // For example, "1e400" becomes Infinity as a double, so it is kept exactly as
                    // a BigDecimal instead.
                    number = new BigDecimal(image);
                } else {
                    number = d;
                }
            } catch (NumberFormatException nfe) {
                throw new ELException(nfe);
            }
        }

        return number;
    }

    @Override
    public Object getValue(EvaluationContext ctx)
            throws ELException {
        return getFloatingPoint();
    }

    @Override
    public Class<?> getType(EvaluationContext ctx)
            throws ELException {
        // Gives Double or BigDecimal, depending on which branch parsed the literal.
        return getFloatingPoint().getClass();
    }
}
