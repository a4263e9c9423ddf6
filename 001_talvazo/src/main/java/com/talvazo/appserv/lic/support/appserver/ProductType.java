/*
 * Fixed set of product types, each with a display label, that license checks match
 * case-insensitively by label.
 */
package com.talvazo.appserv.lic.support.appserver;

public enum ProductType {

    UNIVERSAL("Universal"), 
    ENTERPRISE("Enterprise"), 
    SPRINGBOOT("SpringBoot"),
    LITE("Lite"),
    STANDARD("Standard");

    private final String label;

    /**
     * Hands out an array copy, so callers cannot alter a shared array.
     */
    private static ProductType[] copyValues() {
        return ProductType.values().clone();
    }

    ProductType(String label) {
        this.label = label;
    }

    public static ProductType fromLabel(String label) {
        ProductType[] values = copyValues();
        for (ProductType pt : values) {
            // A null label never matches, so fromLabel(null) returns null.
            if (pt.label.equalsIgnoreCase(label)) {
                return pt;
            }
        }
        return null;
    }

    /**
     * Produces [Universal, Enterprise, SpringBoot, Lite, Standard], in declaration order.
     */
    public static String labelsText() {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        sb.append("[");
        for (ProductType pt : copyValues()) {
            if (i++ != 0) {
                sb.append(", ");
            }
            sb.append(pt.label);
        }
        sb.append("]");
        return sb.toString();
    }

    @Override
    public final String toString() {
        // Messages and string concatenation show the label, such as SpringBoot rather than
        // SPRINGBOOT.
        return label;
    }
}
