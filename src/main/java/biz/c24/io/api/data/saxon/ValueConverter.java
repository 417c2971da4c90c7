/*
 * Turns the field values of biz.c24 data objects into Saxon XPath values and type codes, so that
 * the objects can be queried with XPath. All three static methods follow the same plan: they
 * choose a branch by the Java class of the content, then narrow the choice by the field's
 * DataType. convertToValue builds the Saxon Value. getTypeAnnotation mirrors the same branches and
 * returns the matching StandardNames code, so a node's annotation agrees with its typed value.
 * convertToString returns Strings unchanged and sends all other content through convertToValue.
 * The class keeps no state, and no call order is needed.
 */
package biz.c24.io.api.data.saxon;

import biz.c24.io.api.data.AnyURIDataType;
import biz.c24.io.api.data.Base64BinaryDataType;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.EntitiesDataType;
import biz.c24.io.api.data.EntityDataType;
import biz.c24.io.api.data.GenericDateDataType;
import biz.c24.io.api.data.HexBinaryDataType;
import biz.c24.io.api.data.IDDataType;
import biz.c24.io.api.data.IDRefDataType;
import biz.c24.io.api.data.IDRefsDataType;
import biz.c24.io.api.data.ISO8601Date;
import biz.c24.io.api.data.ISO8601DateDataType;
import biz.c24.io.api.data.ISO8601DateTime;
import biz.c24.io.api.data.ISO8601DateTimeDataType;
import biz.c24.io.api.data.ISO8601Duration;
import biz.c24.io.api.data.ISO8601GDay;
import biz.c24.io.api.data.ISO8601GMonth;
import biz.c24.io.api.data.ISO8601GMonthDay;
import biz.c24.io.api.data.ISO8601GYear;
import biz.c24.io.api.data.ISO8601GYearMonth;
import biz.c24.io.api.data.ISO8601Time;
import biz.c24.io.api.data.ISO8601TimeDataType;
import biz.c24.io.api.data.LanguageDataType;
import biz.c24.io.api.data.NCNameDataType;
import biz.c24.io.api.data.NMTokenDataType;
import biz.c24.io.api.data.NMTokensDataType;
import biz.c24.io.api.data.NameDataType;
import biz.c24.io.api.data.NamespaceMapping;
import biz.c24.io.api.data.NegativeIntegerDataType;
import biz.c24.io.api.data.NonNegativeIntegerDataType;
import biz.c24.io.api.data.NonPositiveIntegerDataType;
import biz.c24.io.api.data.NormalizedStringDataType;
import biz.c24.io.api.data.NotationDataType;
import biz.c24.io.api.data.PositiveIntegerDataType;
import biz.c24.io.api.data.QNameDataType;
import biz.c24.io.api.data.TokenDataType;
import biz.c24.io.api.data.UnsignedByteDataType;
import biz.c24.io.api.data.UnsignedIntDataType;
import biz.c24.io.api.data.UnsignedLongDataType;
import biz.c24.io.api.data.UnsignedShortDataType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.Name10Checker;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.BigIntegerValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.DayTimeDurationValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.DurationValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.GDayValue;
import net.sf.saxon.value.GMonthDayValue;
import net.sf.saxon.value.GMonthValue;
import net.sf.saxon.value.GYearMonthValue;
import net.sf.saxon.value.GYearValue;
import net.sf.saxon.value.HexBinaryValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.NotationValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.TimeValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.YearMonthDurationValue;

/**
 * A utility class for converting objects.
 */
final class ValueConverter {

    /**
     * The private constructor stops instances being made, because every member is static.
     */
    private ValueConverter() {
        // Provide as a utility.
    }

    /**
     * Converts supplied data to XPath Value - mapping as closely as possible
     * the result type to the supplied type.
     * @param content The content of the field
     * @param type the supplied type
     * @param container parent object
     * @return the supplied data as an XPath Value
     * @throws IllegalArgumentException if mapping doesn't match the supplied data
     */
    static Value convertToValue(Object content, DataType type, ComplexDataObject container) throws IllegalArgumentException {
        // Null content becomes the empty xs:string rather than null, so callers always get a Value
        // back; getTypeAnnotation also reports XS_STRING for null, by its fallback.
        if (content==null) {

            // A shared constant is returned, so no new object is built for each empty field.
            return StringValue.EMPTY_STRING;
        }
        // A complex type with simple content is replaced by its content type before any test
        // below, so its value is mapped like a plain field of that simple type.
        if (type instanceof ComplexDataType)
            type = ((ComplexDataType)type).getContentType();

        // A java.util.Date is first rebuilt as the matching ISO8601 object, so the ISO8601
        // branches further down handle it; this step must stay ahead of those tests. If the type
        // sets neither the date flag nor the time flag, the content stays a Date and ends in the
        // unknown-type warning.
        if (type instanceof GenericDateDataType
                && content instanceof Date) {
            // Both flags set gives a date-time, only the date flag gives a date, and only the time
            // flag gives a time.
            final GenericDateDataType dtType = (GenericDateDataType) type;
            if (dtType.isDate() && dtType.isTime())
                content = ( (ISO8601DateTimeDataType) ISO8601DateTimeDataType.getInstance()).createObject((Date) content);
            else if (dtType.isDate())
                content = ( (ISO8601DateDataType) ISO8601DateDataType.getInstance()).createObject((Date) content);
            else if (dtType.isTime())
                content = ( (ISO8601TimeDataType) ISO8601TimeDataType.getInstance()).createObject((Date) content);
        }

        // For String content, the field type picks a restricted string type; each name or token
        // type is checked against its lexical rules through makeRestrictedString.
        if (content instanceof String) {
            // This is the XML 1.0 name checker that makeRestrictedString uses to judge name-like
            // values such as NCName, Name, ID and NMTOKEN.
            final NameChecker nc = Name10Checker.getInstance();
            // The tests run from the narrower schema types to the broader ones (NCName before
            // Name, token before normalizedString), so a type that matches more than one test
            // takes the first in this chain.
            if (type instanceof AnyURIDataType) {
                return new AnyURIValue((String)content);

            } else if (type instanceof LanguageDataType) {
                // The content is built as xs:language; the cast assumes makeRestrictedString gives
                // back a StringValue.
                return (StringValue) StringValue.makeRestrictedString((String)content, BuiltInAtomicType.LANGUAGE, nc);

            } else if (type instanceof NMTokenDataType) {
                return (StringValue) StringValue.makeRestrictedString((String)content, BuiltInAtomicType.NMTOKEN, nc);

            } else if (type instanceof IDDataType) {
                return (StringValue) StringValue.makeRestrictedString((String)content, BuiltInAtomicType.ID, nc);

            } else if (type instanceof IDRefDataType) {
                return (StringValue) StringValue.makeRestrictedString((String)content, BuiltInAtomicType.IDREF, nc);

            } else if (type instanceof EntityDataType) {
                return (StringValue) StringValue.makeRestrictedString((String)content, BuiltInAtomicType.ENTITY, nc);

            } else if (type instanceof NCNameDataType) {
                return (StringValue) StringValue.makeRestrictedString((String)content, BuiltInAtomicType.NCNAME, nc);

            } else if (type instanceof NameDataType) {
                return (StringValue) StringValue.makeRestrictedString((String)content, BuiltInAtomicType.NAME, nc);

            } else if (type instanceof TokenDataType) {
                return (StringValue) StringValue.makeRestrictedString((String)content, BuiltInAtomicType.TOKEN, nc);

            } else if (type instanceof NormalizedStringDataType) {
                return (StringValue) StringValue.makeRestrictedString((String)content, BuiltInAtomicType.NORMALIZED_STRING, nc);

            } else if ((type instanceof QNameDataType) || (type instanceof NotationDataType)) {
                // A lexical QName is split at its first colon; for example "xs:foo" has its colon
                // at index 2, giving prefix "xs" and local part "foo".
                final String lexicalQName = (String)content;
                final int colon = lexicalQName.indexOf(':');
                final String prefix;
                final String local;
                // With no colon the prefix is the empty string, so the lookup below resolves the
                // default namespace.
                if (colon < 0) {
                    // No prefix
                    prefix = "";
                    local = lexicalQName;
                } else {
                    // We have a prefix
                    prefix = lexicalQName.substring(0, colon);
                    // Everything after the first colon becomes the local part, so a second colon
                    // stays in the local name.
                    local = lexicalQName.substring(colon + 1);
                }
                // Find the namespace
                final NamespaceMapping mapping =
                    container.getNamespaceMappingForPrefix(prefix, true);
                // The prefix is resolved through the container's namespace mappings, so QName and
                // NOTATION strings need a container; no other branch uses it.
                final String uri = mapping.getUri();

                // QName and NOTATION share the parsing above and differ only in the value class
                // they build.
                if (type instanceof QNameDataType) {
                    return new QNameValue(prefix, uri, local, null);
                } else {
                    // The cast to AtomicType picks the constructor overload that takes a type
                    // argument.
                    return new NotationValue(prefix, uri, local, (AtomicType) null);
                }

            } else {
                // A String whose field type is none of those above becomes a plain xs:string.
                return new StringValue((String)content);
            }

        } else if (content instanceof Double) {
            // Double, Float and BigDecimal map straight to xs:double, xs:float and xs:decimal,
            // whatever the field type.
            return new DoubleValue((Double)content);

        } else if (content instanceof Float) {
            return new FloatValue((Float)content);

        } else if (content instanceof BigDecimal) {
            return new DecimalValue((BigDecimal)content);

        } else if (content instanceof BigInteger) {
            // A BigInteger keeps its full value in a BigIntegerValue; the field type only chooses
            // which integer subtype label it gets through convertToSubType.
            if (type instanceof NegativeIntegerDataType) {
                final BigIntegerValue b = new BigIntegerValue((BigInteger) content);
                b.convertToSubType(BuiltInAtomicType.NEGATIVE_INTEGER, false);
                return b;

            } else if (type instanceof NonPositiveIntegerDataType) {
                final BigIntegerValue b = new BigIntegerValue((BigInteger) content);
                b.convertToSubType(BuiltInAtomicType.NON_POSITIVE_INTEGER, false);
                return b;

            } else if (type instanceof PositiveIntegerDataType) {
                final BigIntegerValue b = new BigIntegerValue((BigInteger) content);
                b.convertToSubType(BuiltInAtomicType.POSITIVE_INTEGER, false);
                return b;

            } else if (type instanceof NonNegativeIntegerDataType) {
                final BigIntegerValue b = new BigIntegerValue((BigInteger) content);
                b.convertToSubType(BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
                return b;

            } else if (type instanceof UnsignedLongDataType) {
                final BigIntegerValue b = new BigIntegerValue((BigInteger) content);
                b.convertToSubType(BuiltInAtomicType.UNSIGNED_LONG, false);
                return b;

            } else {
                // A BigInteger of any other field type stays a plain xs:integer.
                return new BigIntegerValue((BigInteger)content);
            }

        } else if (content instanceof Long) {
            // A Long is labelled xs:unsignedInt only when the field says so, and xs:long
            // otherwise; the largest unsignedInt, 4294967295, does not fit in an int, which is why
            // this type sits under Long.
            if (type instanceof UnsignedIntDataType) {
                final Int64Value i64 = new Int64Value(((Long)content).longValue());
                i64.convertToSubType(BuiltInAtomicType.UNSIGNED_INT, false);
                return i64;

            } else {
                final Int64Value i64 = new Int64Value(((Long)content).longValue());
                i64.convertToSubType(BuiltInAtomicType.LONG, false);
                return i64;
            }

        } else if (content instanceof Integer) {
            // The same pattern holds one size down: unsignedShort reaches 65535, beyond a Java
            // short, so it is found under Integer, and all other Integers become xs:int.
            if (type instanceof UnsignedShortDataType) {
                final Int64Value i64 = new Int64Value(((Integer)content).intValue());
                i64.convertToSubType(BuiltInAtomicType.UNSIGNED_SHORT, false);
                return i64;

            } else {
                final Int64Value i64 = new Int64Value(((Integer)content).intValue());
                i64.convertToSubType(BuiltInAtomicType.INT, false);
                return i64;
            }

        } else if (content instanceof Short) {
            // unsignedByte reaches 255, beyond a Java byte, so it is found under Short; all other
            // Shorts become xs:short.
            if (type instanceof UnsignedByteDataType) {
                final Int64Value i64 = new Int64Value(((Short)content).intValue());
                i64.convertToSubType(BuiltInAtomicType.UNSIGNED_BYTE, false);
                return i64;

            } else {
                final Int64Value i64 = new Int64Value(((Short)content).intValue());
                i64.convertToSubType(BuiltInAtomicType.SHORT, false);
                return i64;
            }

        } else if (content instanceof Byte) {
            // A Byte is always labelled xs:byte, because this branch has no unsigned variant to
            // test.
            final Int64Value i64 = new Int64Value(((Byte)content).intValue());
            i64.convertToSubType(BuiltInAtomicType.BYTE, false);
            return i64;

        } else if (content instanceof Character) {
            // We make this xs:nonNegativeInteger.
            // TODO: Maybe we should use StringValue for all single ASCII chars
            return (StringValue) StringValue.makeRestrictedString(((Character)content).charValue() + "", BuiltInAtomicType.NON_NEGATIVE_INTEGER, null);

        } else if (content instanceof Boolean) {
            // BooleanValue.get hands back Saxon's shared true or false instance rather than
            // building a new one.
            return BooleanValue.get(((Boolean)content).booleanValue());

        } else if (content instanceof byte[]) {
            // A byte array becomes base64Binary or hexBinary by its field type; with any other
            // type no branch returns, so it skips the warning and reaches the final toString.
            if (type instanceof Base64BinaryDataType) {
                return new Base64BinaryValue((byte[])content);

            } else if (type instanceof HexBinaryDataType) {
                return new HexBinaryValue((byte[])content);
            }

        } else if (content instanceof ISO8601Duration) {
            final ISO8601Duration duration = (ISO8601Duration)content;

            // A duration with no year and no month part becomes an xs:dayTimeDuration, and an
            // all-zero duration lands here too; milliseconds are multiplied by 1000 into
            // microseconds, so 250 ms is passed as 250000.
            if ((duration.getYear() == 0) && (duration.getMonth() == 0)) {
                return new DayTimeDurationValue(
                    duration.isNegative() ? -1 : 1,
                    duration.getDay(), duration.getHour(), duration.getMinute(),
                    duration.getSecond(),
                    duration.getMilliSecond() * 1000);

            } else if ((duration.getDay() == 0)
                    && (duration.getHour() == 0)
                    && (duration.getMinute() == 0)
                    && (duration.getSecond() == 0)
                    && (duration.getMilliSecond() == 0)) {

                // A duration with only years and months becomes a signed count of months; for
                // example a negative duration of 1 year 2 months gives -(12*1+2) = -14.
                return YearMonthDurationValue.fromMonths(
                        (duration.isNegative() ? -1 : 1)*
                        (12 * duration.getYear() + duration.getMonth()));

            } else {
                // A duration that mixes both parts needs the general xs:duration; its first
                // argument is true for a positive duration, the inverse of isNegative.
                return new DurationValue(
                    !duration.isNegative(),
                    duration.getYear(), duration.getMonth(), duration.getDay(),
                    duration.getHour(), duration.getMinute(), duration.getSecond(),
                    duration.getMilliSecond() * 1000);
            }

        } else if (content instanceof ISO8601Date) {
            final ISO8601Date date = (ISO8601Date)content;
            // The zone offset is summed into minutes and then signed; for example a zone of -05:30
            // gives -(5*60+30) = -330. Each date and time branch below repeats this step.
            int tz = date.getZoneHour() * 60 + date.getZoneMinute();
            if (date.isZoneNegative()) {
                tz = -tz;
            }
            // An offset that sums to zero minutes takes the constructor without a timezone; the
            // year comes from century*100+year, so century 20 and year 24 give 2024.
            if (tz == 0) {
                return new DateValue(
                    date.getCentury() * 100 + date.getYear(),
                    (byte)date.getMonth(),
                    (byte)date.getDay());
            } else {
                return new DateValue(
                        date.getCentury() * 100 + date.getYear(),
                        (byte)date.getMonth(),
                        (byte)date.getDay(),
                        tz);
            }

        } else if (content instanceof ISO8601DateTime) {
            final ISO8601DateTime dt = (ISO8601DateTime)content;
            int tz = dt.getZoneHour() * 60 + dt.getZoneMinute();
            if (dt.isZoneNegative()) {
                tz = -tz;
            }
            // Unlike date and time, a date-time always passes its offset, so a zero offset stays
            // as an explicit timezone of 0 minutes.
            return new DateTimeValue(
                dt.getCentury() * 100 + dt.getYear(),
                (byte)dt.getMonth(),
                (byte)dt.getDay(),
                (byte)dt.getHour(),
                (byte)dt.getMinute(),
                (byte)dt.getSecond(),
                dt.getMilliSecond() * 1000,
                tz);

        } else if (content instanceof ISO8601Time) {
            final ISO8601Time dt = (ISO8601Time)content;
            int tz = dt.getZoneHour() * 60 + dt.getZoneMinute();
            if (dt.isZoneNegative()) {
                tz = -tz;
            }
            // As for a date, a zero offset builds the time without a timezone (Integer.MIN_VALUE).
            return new TimeValue(
                    (byte)dt.getHour(),
                    (byte)dt.getMinute(),
                    (byte)dt.getSecond(),
                    dt.getMilliSecond() * 1000,
                    tz == 0 ? Integer.MIN_VALUE : tz);

        } else if (content instanceof ISO8601GYear) {
            final ISO8601GYear dt = (ISO8601GYear)content;
            int tz = dt.getZoneHour() * 60 + dt.getZoneMinute();
            if (dt.isZoneNegative()) {
                tz = -tz;
            }
            // The year is rebuilt from its century and year parts as in the date branch, and the
            // offset is passed even when it is zero.
            return new GYearValue(dt.getCentury() * 100 + dt.getYear(), tz);

        } else if (content instanceof ISO8601GYearMonth) {
            final ISO8601GYearMonth dt = (ISO8601GYearMonth)content;
            int tz = dt.getZoneHour() * 60 + dt.getZoneMinute();
            if (dt.isZoneNegative()) {
                tz = -tz;
            }
            return new GYearMonthValue(
                dt.getCentury() * 100 + dt.getYear(),
                (byte)dt.getMonth(),
                tz);

        } else if (content instanceof ISO8601GMonth) {
            final ISO8601GMonth dt = (ISO8601GMonth)content;
            int tz = dt.getZoneHour() * 60 + dt.getZoneMinute();
            if (dt.isZoneNegative()) {
                tz = -tz;
            }
            // The month and day fields are narrowed to byte for the Saxon constructors, which
            // holds the usual ranges of 1 to 12 and 1 to 31.
            return new GMonthValue((byte)dt.getMonth(), tz);

        } else if (content instanceof ISO8601GMonthDay) {
            final ISO8601GMonthDay dt = (ISO8601GMonthDay)content;
            int tz = dt.getZoneHour() * 60 + dt.getZoneMinute();
            if (dt.isZoneNegative()) {
                tz = -tz;
            }
            return new GMonthDayValue(
                (byte)dt.getMonth(),
                (byte)dt.getDay(),
                tz);

        } else if (content instanceof ISO8601GDay) {
            final ISO8601GDay dt = (ISO8601GDay)content;
            int tz = dt.getZoneHour() * 60 + dt.getZoneMinute();
            if (dt.isZoneNegative()) {
                tz = -tz;
            }
            return new GDayValue((byte)dt.getDay(), tz);

        } else if (content instanceof String[]) {
            // A String array becomes a sequence of typed items when the field is a list type
            // (NMTOKENS, ENTITIES or IDREFS), and a single untyped value in every other case.
            final String[] list = (String[])content;
            BuiltInAtomicType bat = null;
            if (type instanceof NMTokensDataType) {
                bat = BuiltInAtomicType.NMTOKEN;

            } else if (type instanceof EntitiesDataType) {
                bat = BuiltInAtomicType.ENTITY;

            } else if (type instanceof IDRefsDataType) {
                bat = BuiltInAtomicType.IDREF;
            }

            if (bat != null) {
                // Each list item is checked as the single-item type of its list type; an empty
                // array gives an empty sequence.
                final StringValue[] values = new StringValue[list.length];
                for (int i=0; i<list.length; i++) {
                    values[i] = (StringValue)StringValue.makeRestrictedString(list[i], bat, null);
                }
                return new SequenceExtent(values);
            }
            // Any other array is joined with single spaces into one xs:untypedAtomic; for example
            // {"a","b"} gives "a b" and an empty array gives "". The buffer's starting size of 100
            // only sets its first capacity.
            final FastStringBuffer sb = new FastStringBuffer(100);
            for (int i=0; i<list.length; i++) {
                if (i != 0) {
                    sb.append(' ');
                }
                sb.append(list[i]);
            }
            return new UntypedAtomicValue(sb.condense());
        } else {
            // An unhandled content class is reported on standard error and then, like the
            // byte-array case above, falls through to the string fallback.
            System.err.println("Warning: ValueConverter: unknown type: " + type.getClass().getName() + " - " + type.getName());
        }
        // This fallback is reached by unhandled content classes, by byte arrays of other types and
        // by Dates that were not rebuilt; it wraps whatever toString returns.
        return new StringValue(content.toString());
    }

    /**
     * Return the type annotation that needs to be used for the give objet with
     * the given biz.c24.io.api.data type
     * @param content the content of the field
     * @param type   the biz.c24.io.api.data type of the field to use
     * @return int Type annotation to be used in representing the XPath nodes
     * (taken from net.sf.saxon.om.StandardNames)
     */
    static int getTypeAnnotation(Object content, DataType type) {
        // The complex type is unwrapped in the same way as in convertToValue, so both methods read
        // the same simple type and stay in step.
        if (type instanceof ComplexDataType)
            type = ((ComplexDataType)type).getContentType();

        // If its a string we have to do something special
        if (content instanceof String) {
            // These tests follow the same order as the String branch of convertToValue, so the
            // code returned names the type of the value that method builds; here QName and
            // NOTATION each get their own code.
            if (type instanceof AnyURIDataType) {
                return StandardNames.XS_ANY_URI;

            } else if (type instanceof LanguageDataType) {
                return StandardNames.XS_LANGUAGE;

            } else if (type instanceof NMTokenDataType) {
                return StandardNames.XS_NMTOKEN;

            } else if (type instanceof IDDataType) {
                return StandardNames.XS_ID;

            } else if (type instanceof IDRefDataType) {
                return StandardNames.XS_IDREF;

            } else if (type instanceof EntityDataType) {
                return StandardNames.XS_ENTITY;

            } else if (type instanceof NCNameDataType) {
                return StandardNames.XS_NCNAME;

            } else if (type instanceof NameDataType) {
                return StandardNames.XS_NAME;

            } else if (type instanceof TokenDataType) {
                return StandardNames.XS_TOKEN;

            } else if (type instanceof NormalizedStringDataType) {
                return StandardNames.XS_NORMALIZED_STRING;

            } else if (type instanceof QNameDataType) {
                return StandardNames.XS_QNAME;

            } else if (type instanceof NotationDataType) {
                return StandardNames.XS_NOTATION;

            } else {
                return StandardNames.XS_STRING;
            }

        } else if (content instanceof Double) {
            // The numeric codes follow the Java class just as in convertToValue: Double, Float and
            // BigDecimal ignore the field type.
            return StandardNames.XS_DOUBLE;

        } else if (content instanceof Float) {
            return StandardNames.XS_FLOAT;

        } else if (content instanceof BigDecimal) {
            return StandardNames.XS_DECIMAL;

        } else if (content instanceof BigInteger) {
            // The BigInteger subtype codes match the subtypes that convertToValue gives through
            // convertToSubType.
            if (type instanceof NegativeIntegerDataType) {
                return StandardNames.XS_NEGATIVE_INTEGER;

            } else if (type instanceof NonPositiveIntegerDataType) {
                return StandardNames.XS_NON_POSITIVE_INTEGER;

            } else if (type instanceof PositiveIntegerDataType) {
                return StandardNames.XS_POSITIVE_INTEGER;

            } else if (type instanceof NonNegativeIntegerDataType) {
                return StandardNames.XS_NON_NEGATIVE_INTEGER;

            } else if (type instanceof UnsignedLongDataType) {
                return StandardNames.XS_UNSIGNED_LONG;

            } else {
                return StandardNames.XS_INTEGER;
            }

        } else if (content instanceof Long) {
            // Long, Integer and Short return the unsigned code only for the matching unsigned
            // field type, as in convertToValue.
            if (type instanceof UnsignedIntDataType) {
                return StandardNames.XS_UNSIGNED_INT;

            } else {
                return StandardNames.XS_LONG;
            }

        } else if (content instanceof Integer) {
            if (type instanceof UnsignedShortDataType) {
                return StandardNames.XS_UNSIGNED_SHORT;

            } else {
                return StandardNames.XS_INT;
            }

        } else if (content instanceof Short) {
            if (type instanceof UnsignedByteDataType) {
                return StandardNames.XS_UNSIGNED_BYTE;

            } else {
                return StandardNames.XS_SHORT;
            }

        } else if (content instanceof Byte) {
            return StandardNames.XS_BYTE;

        } else if (content instanceof Character) {
            // We make this xs:nonNegativeInteger.
            return StandardNames.XS_NON_NEGATIVE_INTEGER;

        } else if (content instanceof Boolean) {
            // A Boolean maps to xs:boolean, whatever the field type.
            return StandardNames.XS_BOOLEAN;

        } else if (content instanceof byte[]) {
            // A byte array of any other type returns nothing here and falls to the XS_STRING
            // fallback without a warning.
            if (type instanceof Base64BinaryDataType) {
                return StandardNames.XS_BASE64_BINARY;

            } else if (type instanceof HexBinaryDataType) {
                return StandardNames.XS_HEX_BINARY;
            }

        } else if (content instanceof Date) {
            // A Date returns the code of the date, time or date-time value that convertToValue
            // rebuilds it as, by the date and time flags of its GenericDateDataType.
            if (type instanceof GenericDateDataType) {
                final GenericDateDataType dtType = (GenericDateDataType) type;
                if (dtType.isDate() && !dtType.isTime())
                    return StandardNames.XS_DATE;
                else if (dtType.isTime() && !dtType.isDate())
                    return StandardNames.XS_TIME;
            }
            // This code is reached when both flags are set, when neither is set, or when the type
            // is not a GenericDateDataType.
            return StandardNames.XS_DATE_TIME;

        } else if (content instanceof ISO8601Duration) {
            final ISO8601Duration duration = (ISO8601Duration)content;

            // The same three-way split is used as in convertToValue; for example 0 years, 0 months
            // and 3 days gives XS_DAY_TIME_DURATION.
            if ((duration.getYear() == 0) && (duration.getMonth() == 0)) {
                return StandardNames.XS_DAY_TIME_DURATION;

            } else if ((duration.getDay() == 0)
                    && (duration.getHour() == 0)
                    && (duration.getMinute() == 0)
                    && (duration.getSecond() == 0)
                    && (duration.getMilliSecond() == 0)) {
                return StandardNames.XS_YEAR_MONTH_DURATION;

            } else {
                return StandardNames.XS_DURATION;
            }

        } else if (content instanceof ISO8601Date) {
            // The ISO8601 classes map one to one to their XML Schema date and time codes.
            return StandardNames.XS_DATE;

        } else if (content instanceof ISO8601DateTime) {
            return StandardNames.XS_DATE_TIME;

        } else if (content instanceof ISO8601Time) {
            return StandardNames.XS_TIME;

        } else if (content instanceof ISO8601GYear) {
            return StandardNames.XS_G_YEAR;

        } else if (content instanceof ISO8601GYearMonth) {
            return StandardNames.XS_G_YEAR_MONTH;

        } else if (content instanceof ISO8601GMonth) {
            return StandardNames.XS_G_MONTH;

        } else if (content instanceof ISO8601GMonthDay) {
            return StandardNames.XS_G_MONTH_DAY;

        } else if (content instanceof ISO8601GDay) {
            return StandardNames.XS_G_DAY;

        } else if (content instanceof String[]) {
            // The list types return their list codes, while a plain String array matches the
            // untypedAtomic value that convertToValue joins.
            if (type instanceof NMTokensDataType) {
                return StandardNames.XS_NMTOKENS;

            } else if (type instanceof EntitiesDataType) {
                return StandardNames.XS_ENTITIES;

            } else if (type instanceof IDRefsDataType) {
                return StandardNames.XS_IDREFS;

            } else {
                return StandardNames.XS_UNTYPED_ATOMIC;
            }
        } else {
            // Unhandled content, including null, prints the warning and is reported as xs:string.
            System.err.println("Warning: ValueConverter: unknown type: " + type.getClass().getName() + " - " + type.getName());
        }
        // xs:string is also the result for a byte array whose type is neither base64 nor hex.
        return StandardNames.XS_STRING;
    }

    /**
     * Converts a native object to a string whilst respecting the type
     * @param content the object to be converted
     * @param type the datatype of the object
     * @param container the container object
     * @return String value of the object interpreted using its type information
     * @throws net.sf.saxon.trans.XPathException Unable to convert the object to a string
     */
    static String convertToString(Object content, DataType type, ComplexDataObject container) throws XPathException {
        String value;
        // A String is returned as it stands, with no restricted-type check and no QName prefix
        // lookup.
        if (content instanceof String) {
            value = (String) content;

        } else {
            // Handle all the atomic types so we don't duplicate the value conversion
            // logic.
            final Value xpathValue = convertToValue(content, type, container);
            // Other content goes through convertToValue and its XPath string form; for example
            // Integer 42 gives "42", and null content gives the empty string.
            value = xpathValue.getStringValue();
        }
        return value;
    }
}
