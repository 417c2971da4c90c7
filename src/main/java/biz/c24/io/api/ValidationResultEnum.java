/*
 * Defines a closed set of validation outcomes as shared constants, each pairing a display name,
 * returned by toString, with a numeric code. Callers can compare results by identity, so
 * serialization must not produce extra copies. Each instance records a construction ordinal, and
 * readResolve maps a deserialized copy back to the constant with that ordinal. Ordinals follow
 * declaration order, so the constant declarations and the INSTANCES array must list the same
 * constants in the same order.
 */
package biz.c24.io.api;

import java.io.Serializable;

/**
 *  The result of a validation on an object of
 *  type ComplexDataObject.
 */
public class ValidationResultEnum implements Serializable
{
   /**
    * VALID and WELL_FORMED both carry code 0, so getCode cannot tell them apart; compare the
    * instances or their names instead.
    */
   public static final ValidationResultEnum VALID =  new ValidationResultEnum("Valid", 0);
   public static final ValidationResultEnum WELL_FORMED =  new ValidationResultEnum("Well Formed", 0);
   public static final ValidationResultEnum FAILED =  new ValidationResultEnum("Failed", 2);
   public static final ValidationResultEnum FAILED_INITIATOR_NOT_FOUND = new ValidationResultEnum("Initiator(s) not found", 3);
   public static final ValidationResultEnum FAILED_TERMINATOR_NOT_FOUND = new ValidationResultEnum("Terminator(s) not found", 4);
   public static final ValidationResultEnum FAILED_DELIMITER_NOT_FOUND = new ValidationResultEnum("Delimiter(s) not found", 5);
   public static final ValidationResultEnum FAILED_CARDINALITY_TEST = new ValidationResultEnum("Minimum required instances of object not found", 6);
   public static final ValidationResultEnum FAILED_CHOICE_ELEMENT_NOT_FOUND = new ValidationResultEnum("Choice element not found", 7);
   public static final ValidationResultEnum FAILED_ENUMERATION_MISMATCH = new ValidationResultEnum("Enumeration not matched", 8);
   public static final ValidationResultEnum FAILED_SYNTAX_NOT_FOUND = new ValidationResultEnum("Syntax object not found", 9);
   public static final ValidationResultEnum FAILED_NOT_ENOUGH_DATA = new ValidationResultEnum("Not enough data", 10);
   public static final ValidationResultEnum FAILED_FORMAT_ERROR = new ValidationResultEnum("Format error", 11);
   public static final ValidationResultEnum FAILED_RUNTIME_EXCEPTION = new ValidationResultEnum("Runtime exception thrown", 12);
   public static final ValidationResultEnum FAILED_UNRECOGNISED_DATA_AT_END_OF_INPUT = new ValidationResultEnum("Found unexpected input data after fully parsed component", 13);
   public static final ValidationResultEnum FAILED_SET_MISSING_MANDATORY_ELEMENTS = new ValidationResultEnum("Set node found to be missing one or more mandatory elements", 14);
   public static final ValidationResultEnum FAILED_RULE_ERROR = new ValidationResultEnum("User defined validation rule error", 15);
   public static final ValidationResultEnum FAILED_PATTERN_MISMATCH = new ValidationResultEnum("Pattern Mismatch Error", 16);
   public static final ValidationResultEnum FAILED_INVALID_LENGTH = new ValidationResultEnum("Value is longer or shorter than required", 17);
   public static final ValidationResultEnum FAILED_CHOICE_SUBFIELD_COUNT = new ValidationResultEnum("Branch of a choice node was not found", 18);
   public static final ValidationResultEnum FAILED_INVALID_XPATH = new ValidationResultEnum("Invalid xpath", 19);
   public static final ValidationResultEnum FAILED_INVALID_RANGE = new ValidationResultEnum("Invalid range specified", 20);
   public static final ValidationResultEnum FAILED_INVALID_NAMESPACES = new ValidationResultEnum("Invalid namespaces", 21);
   public static final ValidationResultEnum FAILED_FIXED_VALUE_MISMATCH = new ValidationResultEnum("Fixed value not matched", 22);
   public static final ValidationResultEnum FAILED_INVALID_XQUERY = new ValidationResultEnum("Invalid xquery", 23);
   
   /**
    * The SWIFT results continue the code sequence from 24 to 28. Like the constants above, they
    * take their ordinals from their position in this list.
    */
   public static final ValidationResultEnum SWIFT_BLOCK_NOT_FOUND = new ValidationResultEnum("SWIFT message block not found", 24);
   public static final ValidationResultEnum SWIFT_INVALID_TAG_FOUND = new ValidationResultEnum("Invalid SWIFT field Tag found", 25);
   public static final ValidationResultEnum SWIFT_FIELD_FORMAT_ERROR = new ValidationResultEnum("Invalid SWIFT field found", 26);
   public static final ValidationResultEnum SWIFT_UNRECOGNISED_DATA_AT_END_OF_INPUT = new ValidationResultEnum("Found unexpected input data after fully parsed message", 27);
   public static final ValidationResultEnum SWIFT_MISSING_MANDATORY_ELEMENTS = new ValidationResultEnum("Missing one or more mandatory fields", 28);
   
   private final String name;
   private final int code;

   /**
    * Private, so the constants declared here are the only instances, and each one takes the next
    * ordinal as it is built.
    */
   private ValidationResultEnum(String name, int code)
   {
      this.name = name;
      this.code = code;
   }

   public String toString()
   {
      // The name is the text shown for a result; ParserError.toString starts its output with it,
      // as in "Failed (...) at offset 3".
      return this.name;
   }

   /**
    * @return the numeric code of this result
    */
   public int getCode() {
      return code;
   }

   /**
    * Static initializers run in textual order, so the constants above are built while this field
    * still holds its default 0 and take ordinals 0 to 28. This explicit reset runs only
    * afterwards, and no instance is created after it.
    */
   private static int nextOrdinal = 0;
   /**
    * Unlike the static counter, this field is serialized with the object, so it survives a round
    * trip and indexes INSTANCES on the way back.
    */
   private final int ordinal = nextOrdinal++;
   // Instances in declaration order, indexed by ordinal for deserialization
   private static final ValidationResultEnum[] INSTANCES =
   {
      VALID,
      WELL_FORMED,
      FAILED,
      FAILED_INITIATOR_NOT_FOUND,
      FAILED_TERMINATOR_NOT_FOUND,
      FAILED_DELIMITER_NOT_FOUND,
      FAILED_CARDINALITY_TEST,
      FAILED_CHOICE_ELEMENT_NOT_FOUND,
      FAILED_ENUMERATION_MISMATCH,
      FAILED_SYNTAX_NOT_FOUND,
      FAILED_NOT_ENOUGH_DATA,
      FAILED_FORMAT_ERROR,
      FAILED_RUNTIME_EXCEPTION,
      FAILED_UNRECOGNISED_DATA_AT_END_OF_INPUT,
      FAILED_SET_MISSING_MANDATORY_ELEMENTS,
      FAILED_RULE_ERROR,
      FAILED_PATTERN_MISMATCH,
      FAILED_INVALID_LENGTH,
      FAILED_CHOICE_SUBFIELD_COUNT,
      FAILED_INVALID_XPATH,
      FAILED_INVALID_RANGE,
      FAILED_INVALID_NAMESPACES,
      FAILED_FIXED_VALUE_MISMATCH,
      FAILED_INVALID_XQUERY,
      SWIFT_BLOCK_NOT_FOUND,
      SWIFT_INVALID_TAG_FOUND,
      SWIFT_FIELD_FORMAT_ERROR,
      SWIFT_UNRECOGNISED_DATA_AT_END_OF_INPUT,
      SWIFT_MISSING_MANDATORY_ELEMENTS
   };

   /**
    * Replaces a deserialized copy with the shared constant, so identity comparisons keep working.
    * For example, a stream holding FAILED carries ordinal 2, and INSTANCES[2] is FAILED. An
    * ordinal outside the array throws ArrayIndexOutOfBoundsException.
    */
   private Object readResolve()
   {
      return INSTANCES[ordinal];
   }
}
