package biz.c24.io.api;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.EventMessage;

/**
 *  Describes an error found while parsing: its result type,
 *  the object and component being parsed, a message and
 *  the location in the input.
 */
public class ParserError
{
   private final ValidationResultEnum result;
   private final ComplexDataObject context;
   private final DataComponent component;

   /**
    * message and fieldName are not final because the getters fill them on first use.
    */
   private String message;
   private final EventMessage eventMessage;
   private final Exception exception;
   private String fieldName;
   private final StringBuffer fieldNameBuffer;
   private final int componentIndex;
   private final int offset;
   private final int lineNumber;
   private final int columnNumber;

   /**
    * Each constructor sets just one message source (message, eventMessage or exception) and leaves
    * the other two null.
    */
   public ParserError(ValidationResultEnum result,
      ComplexDataObject context,
      DataComponent component,
      String message,
      String fieldName,
      int offset,
      int lineNumber,
      int columnNumber)
   {
      this.result = result;
      this.context = context;
      this.component = component;

      this.message = message;
      this.eventMessage = null;
      this.exception = null;
      this.fieldName = fieldName;
      this.fieldNameBuffer = null;
      // For repeating components (max cardinality other than 1), the index is the count of
      // same-named elements already in context, taken now. With two already parsed it is 2.
      // Otherwise it is -1, and toString then leaves the index out.
      if (null != context && null != component && 1 != component.getMaxCardinality()) {
         this.componentIndex = context.getElementCount(component.getName());
      } else {
         this.componentIndex = -1;
      }
      this.offset = offset;
      this.lineNumber = lineNumber;
      this.columnNumber = columnNumber;
   }

   public ParserError(ValidationResultEnum result,
      ComplexDataObject context,
      DataComponent component,
      EventMessage eventMessage,
      StringBuffer fieldNameBuffer,
      int offset,
      int lineNumber,
      int columnNumber)
   {
      this.result = result;
      this.context = context;
      this.component = component;

      this.message = null;
      this.eventMessage = eventMessage;
      this.exception = null;
      this.fieldName = null;
      // The buffer itself is kept. getFieldName reads its contents on the first call.
      this.fieldNameBuffer = fieldNameBuffer;
      if (null != context && null != component && 1 != component.getMaxCardinality()) {
         this.componentIndex = context.getElementCount(component.getName());
      } else {
         this.componentIndex = -1;
      }
      this.offset = offset;
      this.lineNumber = lineNumber;
      this.columnNumber = columnNumber;
   }

   public ParserError(ValidationResultEnum result,
      ComplexDataObject context,
      DataComponent component,
      Exception e,
      StringBuffer fieldNameBuffer,
      int offset,
      int lineNumber,
      int columnNumber)
   {
      this.result = result;
      this.context = context;
      this.component = component;

      this.message = null;
      this.eventMessage = null;
      this.exception = e;
      this.fieldName = null;
      this.fieldNameBuffer = fieldNameBuffer;
      if (null != context && null != component && 1 != component.getMaxCardinality()) {
         this.componentIndex = context.getElementCount(component.getName());
      } else {
         this.componentIndex = -1;
      }
      this.offset = offset;
      this.lineNumber = lineNumber;
      this.columnNumber = columnNumber;
   }

   /**
    * Returns the Result of this Error.
    * @return the ValidationResultEnum type of this result
    */
   public ValidationResultEnum getResult()
   {
      return result;
   }

   /** 
    * The ComplexDataObject in whose context this error was
    * discovered.
    * @return the context object 
    */
   public ComplexDataObject getContext()
   {
      return context;
   }

   /**
    * The DataComponent describing the simple/complex data element 
    * that was being parsed when this error was discovered.
    * @return the DataComponent being parsed
    */
   public DataComponent getComponent()
   {
      return component;
   }

   /**
    * An error message about this failure, taken from the given message,
    * event message or exception.
    * @return a message describing the failure, or an empty string.
    * @see #toString()
    */
   public String getMessage()
   {
      // A given message wins over the event message, which wins over the exception message. If the
      // exception message is null, message stays null and is worked out again on each call.
      if (null == message) {
         if (null != eventMessage) {
            message = eventMessage.toString();
         } else if (null != exception) {
            message = exception.getMessage();
         } else {
            message = "";
         }
      }
      return message;
   }

   /**
    * Returns the name of the field being parsed.
    * @return the field name
    */
   public String getFieldName()
   {
      // Cached on first read, so later changes to the buffer are not seen.
      if ((null == fieldName) && (null != fieldNameBuffer)) {
         fieldName = fieldNameBuffer.toString();
      }
      return fieldName;
   }

   /** The offset to the field in its input.
    * @return the offset
    */
   public int getOffset()
   {
      return offset;
   }

   /**
    * The line number in the input at which the error was found.
    * @return the line number
    */
   public int getLineNumber()
   {
      return lineNumber;
   }

   /**
    * The column number in the input at which the error was found.
    * @return the column number
    */
   public int getColumnNumber()
   {
      return columnNumber;
   }

   /**
    * Serialize the error to a string made of the result, the message,
    * the offset, line and column where available, the field name and,
    * for repeating components, the component index.
    * @return the error as a string
    * @see #getResult
    * @see #getMessage
    * @see #getFieldName
    * @see #getOffset
    * @see #getLineNumber
    * @see #getColumnNumber
    */
   public String toString()
   {
      StringBuffer sb = new StringBuffer();
      sb.append(result.toString());
      String msg = getMessage();
      if ((null != msg) && !msg.equals(""))
      {
    	  // The first letter is lowercased to read within the sentence: "Bad value" becomes "(bad
    	  // value)".
    	  sb.append(" (")
         .append(Character.toLowerCase(msg.charAt(0)))
         .append(msg.substring(1))
         .append(')');
      }
      sb.append(" at");
      // A negative offset is left out. A line number of 0 or less leaves out both line and column.
      if (0 <= offset) {
         sb.append(" offset ").append(offset);
      }
      if (0 < lineNumber) {
         sb.append(", line ").append(lineNumber)
            .append(", column ").append(columnNumber);
      }
      String fieldname = getFieldName();
      // A null field name is appended as the text "null".
      sb.append(" whilst attempting to parse ").append(fieldname);
      if (0 <= componentIndex) {
         sb.append('[').append(componentIndex).append(']');
      }
      return sb.toString();
   }
}
