/*
 * Parse-tree leaf for an integer literal, parsed on first use and then cached.
 */
package com.talvazo.enterprise.el.parser;

import org.apache.el.parser.SimpleNode;
import org.apache.el.lang.EvaluationContext;

import jakarta.el.ELException;

import java.math.BigInteger;

public final class AstInteger extends SimpleNode {

    private volatile Number number;


    public AstInteger(int id) {
        super(id);
    }


    protected Number getInteger() {

        if (number == null) {

            try {
                try {
                    // Long is tried first; text beyond its range, such as 9223372036854775808,
                    // throws here and is parsed as a BigInteger.
                    number = Long.valueOf(image);
                } catch (NumberFormatException nfe) {
                    number = new BigInteger(image);
                }
            } catch (ArithmeticException | NumberFormatException e) {
                throw new ELException(e);
            }
        }

        return number;
    }


    @Override
    public Class<?> getType(EvaluationContext ctx)
            throws ELException {
        // Gives Long or BigInteger, depending on which parse succeeded.
        return getInteger().getClass();
    }


    @Override
    public Object getValue(EvaluationContext ctx)
            throws ELException {
        return getInteger();
    }
}
