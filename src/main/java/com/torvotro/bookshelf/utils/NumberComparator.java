/*
 * Orders Number values by exact decimal value, through a singleton created on first use.
 */
package com.torvotro.bookshelf.utils;

import java.math.BigDecimal;
import java.util.Comparator;

public class NumberComparator implements Comparator<Number>
{
    private static NumberComparator mInstance = null;
    static public NumberComparator getInstance()
    {
        if (mInstance == null)
            mInstance = new NumberComparator();
        return mInstance;
    }

    @Override
    public int compare(Number lhs, Number rhs)
    {
        // Parsing toString into BigDecimal compares mixed types exactly; Integer 2 against Double
        // 2.0 gives 0.
        BigDecimal l = new BigDecimal(lhs.toString());
        BigDecimal r = new BigDecimal(rhs.toString());
        return l.compareTo(r);
    }
}
