package biz.c24.io.api.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lends out the formats of a number type, one index per format pattern. Formats are not thread
 * safe, so each borrower takes one (a copy when all are lent) and gives it back.
 */
public class FormatPool implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final Format[] prototypes;

    private final List[] free;

    /**
     * Creates a pool for the given patterns (DecimalFormat syntax); with none, index 0 holds the
     * plain format, which writes numbers without grouping and keeps every digit of a BigDecimal.
     * @param patterns the patterns, or null
     */
    public FormatPool(String[] patterns)
    {
        if (patterns == null || patterns.length == 0)
        {
            prototypes = new Format[] { new PlainNumberFormat() };
        }
        else
        {
            prototypes = new Format[patterns.length];
            for (int i = 0; i < patterns.length; i++)
            {
                DecimalFormat f = new DecimalFormat(patterns[i], DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                f.setParseBigDecimal(true);
                prototypes[i] = f;
            }
        }
        free = new List[prototypes.length];
        for (int i = 0; i < free.length; i++)
        {
            free[i] = new ArrayList();
        }
    }

    /**
     * Gets the number of formats.
     * @return the count
     */
    public int size()
    {
        return prototypes.length;
    }

    /**
     * Borrows the format at an index.
     * @param index the index
     * @return a format nobody else holds
     */
    public synchronized Format takeFormat(int index)
    {
        List list = free[index];
        return list.isEmpty() ? (Format) prototypes[index].clone() : (Format) list.remove(list.size() - 1);
    }

    /**
     * Gives back a format borrowed with takeFormat.
     * @param index the index it was taken from
     * @param format the format
     */
    public synchronized void giveFormat(int index, Format format)
    {
        free[index].add(format);
    }

    /**
     * The format used when a number type has no pattern: BigDecimal and BigInteger are written
     * in full (plain, no exponent), other numbers by their own toString (doubles always show a
     * fraction, e.g. "12.0"). Parsing reads the longest numeric prefix as a BigDecimal.
     */
    static class PlainNumberFormat extends NumberFormat
    {
        private static final long serialVersionUID = 1L;

        private static final String[] SPECIAL = { "INF", "-INF", "NaN" };

        private static final double[] SPECIAL_VALUE = { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NaN };

        public StringBuffer format(Object number, StringBuffer toAppendTo, FieldPosition pos)
        {
            if (number instanceof BigDecimal)
            {
                return toAppendTo.append(((BigDecimal) number).toPlainString());
            }
            if (number instanceof BigInteger)
            {
                return toAppendTo.append(number);
            }
            if (number instanceof Float && !((Float) number).isNaN() && !((Float) number).isInfinite())
            {
                String s = new BigDecimal(number.toString()).toPlainString();
                return toAppendTo.append(s.indexOf('.') < 0 ? s + ".0" : s);
            }
            return super.format(number, toAppendTo, pos);
        }

        public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos)
        {
            if (Double.isNaN(number))
            {
                return toAppendTo.append("NaN");
            }
            if (Double.isInfinite(number))
            {
                return toAppendTo.append(number < 0 ? "-INF" : "INF");
            }
            String s = BigDecimal.valueOf(number).toPlainString();
            return toAppendTo.append(s.indexOf('.') < 0 ? s + ".0" : s);
        }

        public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos)
        {
            return toAppendTo.append(number);
        }

        public Number parse(String source, ParsePosition pp)
        {
            int start = pp.getIndex();
            int i = start;
            int n = source.length();
            for (int k = 0; k < SPECIAL.length; k++)
            {
                if (source.startsWith(SPECIAL[k], start))
                {
                    pp.setIndex(start + SPECIAL[k].length());
                    return Double.valueOf(SPECIAL_VALUE[k]);
                }
            }
            if (i < n && (source.charAt(i) == '+' || source.charAt(i) == '-'))
            {
                i++;
            }
            int digits = 0;
            while (i < n && Character.isDigit(source.charAt(i)))
            {
                i++;
                digits++;
            }
            if (i < n && source.charAt(i) == '.')
            {
                int j = i + 1;
                while (j < n && Character.isDigit(source.charAt(j)))
                {
                    j++;
                    digits++;
                }
                i = j;
            }
            if (digits == 0)
            {
                pp.setErrorIndex(start);
                return null;
            }
            if (i < n && (source.charAt(i) == 'e' || source.charAt(i) == 'E'))
            {
                int j = i + 1;
                if (j < n && (source.charAt(j) == '+' || source.charAt(j) == '-'))
                {
                    j++;
                }
                int k = j;
                while (k < n && Character.isDigit(source.charAt(k)))
                {
                    k++;
                }
                if (k > j)
                {
                    i = k;
                }
            }
            pp.setIndex(i);
            return new BigDecimal(source.substring(start, i));
        }
    }
}
