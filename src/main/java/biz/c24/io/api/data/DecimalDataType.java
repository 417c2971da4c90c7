/*
 * Number type whose values are `BigDecimal`. Parsing tries a direct `BigDecimal` construction when
 * no format is in use, then falls back to pooled `NumberFormat`s tried in index order. Formatting
 * borrows format 0 from the same pool and post-processes the text. Each format taken from
 * `formatPool` is handed back to the same index right after use. The shared instance from
 * `getInstance` is built with the singleton flag set.
 */
package biz.c24.io.api.data;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class DecimalDataType extends NumberDataType {

    /**
     * Zero. Handy.
     */
    private static final BigDecimal ZERO = BigDecimal.valueOf(0);

    /**
     * The DecimalDataType instance.
     */
    private static DecimalDataType instance;

    /**
     * Create a DecimalDataType instance
     */
    public DecimalDataType() {
        this(false);
    }

    DecimalDataType(boolean singleton) {
        super(singleton);
    }

    /**
     * Return a DecimalDataType instance. This is singleton.
     * 
     * @return the DecimalDataType instance
     */
    public static DataType getInstance() {
        if (instance == null) {
            // Created on the first call and reused by every later call.
            instance = new DecimalDataType(true);
        }

        return instance;
    }

    /**
     * @see biz.c24.io.api.data.SimpleDataType#createObject
     */
    Object createObject(DataComponent definingDataComponentDecl) {
        // New objects all start as the same shared zero constant.
        return ZERO;
    }

    /**
     * @see biz.c24.io.api.data.SimpleDataType#getValidObjectClass
     */
    public Class getValidObjectClass() {
        return BigDecimal.class;
    }

    /**
     * @see biz.c24.io.api.data.SimpleDataType#parseObjectOverride
     */
    Object parseObjectOverride(String str, ParsePosition pp) {
        Number num = null;

        if (!isFormatUsed()) {
            /* The simple case */
            try {
                num = new BigDecimal(str);
                // Marks the whole string as consumed.
                pp.setIndex(str.length());
            } catch (NumberFormatException nfe){
                // swallow, will not be a decimal
            }
        }

        if (num == null) {
            int count = getFormatsCount();
            // Stops at the first format that returns a non-null number.
            for (int i = 0; i < count && num == null; i++) {
                NumberFormat numberFormat = (NumberFormat) formatPool.takeFormat(i);
                num = numberFormat.parse(str, pp);
                formatPool.giveFormat(i, numberFormat);
            }
        }

        if (num != null && num instanceof BigDecimal) {
            return num;
        } else if (num != null) {
            try {
                // Converts through the decimal text, e.g. `Long` 42 becomes "42" and then
                // `BigDecimal` 42. A `Double` NaN gives "NaN", which throws, so the method returns
                // null.
                return new BigDecimal(num.toString());
            } catch (NumberFormatException nfe) {
                // swallow, will not be a decimal
            }
        }
        return null;
    }


    @Override
    public String formatObjectOverride(Object obj) {
        if ( obj == null ) {
            // Null formats as an empty string instead of failing.
            return "";
        }
        
        if (!(obj instanceof Number)) {
            throw new IllegalArgumentException("Can not format instance of class " + obj.getClass());
        }

        NumberFormat numberFormat = (NumberFormat) formatPool.takeFormat(0);
        String str = numberFormat.format(obj);
        formatPool.giveFormat(0, numberFormat);

        // With no explicit format, a trailing ".0" is dropped, e.g. "5.0" becomes "5".
        if (!isFormatUsed() && str.endsWith(".0")) {
            str = str.substring(0, str.length() - 2);
        }

        // Removes the first '.', e.g. "12.34" becomes "1234". A '.' at position 0 is kept because
        // `pos` must be above 0.
        if (isDecimalSeparatorNeverShown()) {
            int pos = str.indexOf('.');
            if (0 < pos) {
                str = str.substring(0, pos) + str.substring(pos + 1);
            }
        }

        return str;
    }

}
