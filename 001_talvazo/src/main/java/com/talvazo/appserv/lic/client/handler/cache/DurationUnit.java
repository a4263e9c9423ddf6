/*
 * Maps single-character unit symbols to millisecond lengths, counting a month as 30 days
 * (2,592,000,000 ms). fromSymbol resolves a symbol and throws IllegalArgumentException naming the
 * supported symbols when none matches.
 */
package com.talvazo.appserv.lic.client.handler.cache;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * 时间单位枚举
 */
enum DurationUnit {
    MONTH('M', 30L * 24 * 60 * 60 * 1000),
    DAY('d', 24L * 60 * 60 * 1000),
    HOUR('h', 60L * 60 * 1000),
    MINUTE('m', 60L * 1000);

    final char symbol;
    final long millis;

    private static DurationUnit[] copyValues() {
        return DurationUnit.values().clone();
    }

    DurationUnit(char symbol, long millis) {
        this.symbol = symbol;
        this.millis = millis;
    }

    /**
     * Matching is case-sensitive, so 'M' is month and 'm' is minute.
     */
    static DurationUnit fromSymbol(char symbol) {
        for (DurationUnit unit : copyValues()) {
            if (unit.symbol == symbol) {
                return unit;
            }
        }
        throw new IllegalArgumentException(
                String.format("Unknown time unit: '%c'. Supported units: %s",
                        symbol,
                        Arrays.stream(copyValues())
                                .map(unit -> String.valueOf(unit.symbol))
                                .collect(Collectors.joining(", "))
                )
        );
    }
}
