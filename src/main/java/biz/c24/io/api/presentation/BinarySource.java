/*
 * Parses a bit-level binary stream into a tree of data objects, guided by Element and DataType
 * metadata. readObject starts at a root element and drives process recursively. Each node may
 * first match an initiator, is then read either as a sequence of children or as a simple value,
 * and may finally have to match a terminator. The reader is rolled back to a mark whenever a node
 * yields nothing, and bit maps read ahead of a sequence decide which children are attempted.
 * Failures are collected in a per-parse list and thrown together as one ParserException, and log
 * output goes through the logger of the element held in parentsTree.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserError;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.BinaryDataType;
import biz.c24.io.api.data.BitMap;
import biz.c24.io.api.data.BitMapIndex;
import biz.c24.io.api.data.BooleanDataType;
import biz.c24.io.api.data.ByteDataType;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DecimalDataType;
import biz.c24.io.api.data.DoubleDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.EventMessage;
import biz.c24.io.api.data.FloatDataType;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.IntegerDataType;
import biz.c24.io.api.data.LongDataType;
import biz.c24.io.api.data.NumberDataType;
import biz.c24.io.api.data.ShortDataType;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.StringDataType;
import biz.c24.io.api.data.UnsignedByteDataType;
import biz.c24.io.api.data.UnsignedIntDataType;
import biz.c24.io.api.data.UnsignedLongDataType;
import biz.c24.io.api.data.UnsignedShortDataType;
import biz.c24.io.api.presentation.stream.BitDataReader;
import biz.c24.io.api.presentation.stream.ByteAlignedBitDataReader;
import biz.c24.io.api.presentation.stream.DataReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class BinarySource extends Source {
   private boolean endOfDataRequired = true;
   /**
    * Failures recorded by createError during the current readObject call; replaced with a new list
    * on each call.
    */
   private List errors;
   /**
    * Elements whose logger is used for log output; readObject pushes the root and removes it only
    * when parsing succeeds.
    */
   private LinkedList parentsTree;
   /**
    * Supplies the ordered child element declarations that processSequenceContentModel iterates for
    * each sequence.
    */
   private Accelerator accelerator;
   /**
    * Buffer sizes passed to each new reader; a change takes effect only when setInputStream next
    * creates a reader.
    */
   private int lookAhead;
   private int lookBehind;
   /**
    * Created by setInputStream and null until then; ready and every read step dereference it.
    */
   private ByteAlignedBitDataReader reader;

   public BinarySource() {
      this.accelerator = new Accelerator();
      this.lookAhead = 8192;
      this.lookBehind = 8192;
   }

   /**
    * Copies only the end-of-data flag: look-ahead and look-behind return to 8192 and no reader is
    * shared, so the copy needs its own setInputStream.
    */
   public BinarySource(BinarySource clone) {
      this.accelerator = new Accelerator();
      this.lookAhead = 8192;
      this.lookBehind = 8192;
      this.endOfDataRequired = clone.endOfDataRequired;
   }

   public boolean ready() {
      // True while unread bytes remain; readObject uses it to detect trailing data.
      return 0 < this.reader.available();
   }

   public boolean isEndOfDataRequired() {
      return this.endOfDataRequired;
   }

   public int getLookAhead() {
      return this.lookAhead;
   }

   public void setLookAhead(int lookAhead) {
      if(null != this.reader) {
         this.warn("The new lookahead value will have effect after input stream resetting. Current value is " + this.lookAhead);
      }

      this.lookAhead = lookAhead;
   }

   public int getLookBehind() {
      return this.lookBehind;
   }

   public void setLookBehind(int lookBehind) {
      if(null != this.reader) {
         this.warn("The new lookbehind value will have effect after input stream resetting. Current value is " + this.lookBehind);
      }

      this.lookBehind = lookBehind;
   }

   public void setEndOfDataRequired(boolean required) {
      this.endOfDataRequired = required;
   }

   public void setInputStream(InputStream stream, URI systemId) {
      super.setInputStream(stream, systemId);
      // A fresh BitDataReader for each stream, configured with the current buffer sizes; any
      // previous reader and its marks are dropped.
      this.reader = new BitDataReader(stream);
      this.reader.setLookAhead(this.lookAhead);
      this.reader.setLookBehind(this.lookBehind);
   }

   public void setReader(Reader reader) {
      // Binary input needs raw bytes, so character readers are refused.
      throw new UnsupportedOperationException("Binary data can\'t be read from reader");
   }

   public ComplexDataObject readObject(Element element) throws IOException {
      this.checkInit();
      // A fresh error list and parent stack for each call keep an earlier parse's results out of
      // this one.
      this.errors = new ArrayList();
      this.parentsTree = new LinkedList();
      this.parentsTree.addFirst(element);
      if(this.isEnabledLogFor(Level.DEBUG)) {
         this.printProperties();
      }

      ComplexDataObject result = (ComplexDataObject)this.process(element);
      // With end of data required, any byte left after the root has been parsed counts as an
      // error, even when the root itself succeeded.
      if(this.isEndOfDataRequired() && this.ready()) {
         this.createError(ValidationResultEnum.FAILED_UNRECOGNISED_DATA_AT_END_OF_INPUT, element, new EventMessage("found unexpected data at end of input stream"));
      }

      if(this.isEnabledLogFor(Level.INFO)) {
         this.info("RESULT : " + (this.errors.isEmpty()?"success":"failed"));
      }

      if(!this.errors.isEmpty()) {
         // All collected errors are thrown at once; on this path the root stays in parentsTree.
         throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, this.parserErrors(this.errors));
      } else {
         this.parentsTree.remove(element);
         return result;
      }
   }

   public void readObject(ComplexDataObject context) throws IOException {
      throw new UnsupportedOperationException("unsupported method, use readObject(Element) instead");
   }

   public Object clone() {
      return new BinarySource(this);
   }

   private Object process(Element element) throws IOException {
      DataType type = element.getType();
      if(null != type.getInitiator()) {
         // startsFrom returns the index of the initiator alternative found at the current
         // position, or a negative value; with no match the element is absent, so null is returned
         // with nothing consumed.
         int index = this.reader.startsFrom(type.getInitiator());
         if(0 > index) {
            return null;
         }

         // length() << 3 turns the initiator's character count into bits; e.g. a 2-character
         // initiator skips 16 bits.
         this.reader.skip(type.getInitiator()[index].length() << 3);
      }

      // The mark is taken after the initiator, so the rollbacks below restore this point.
      DataReader.Locator pos = this.reader.mark();
      Object result = null;
      if(type instanceof ComplexDataType) {
         ComplexDataType complexType = (ComplexDataType)type;
         // Only sequence content is parsed; any other content model is recorded as an error and
         // leaves result null.
         if(complexType.getContentModel() == ContentModelEnum.SEQUENCE) {
            result = this.processSequenceContentModel(element);
         } else {
            if(this.isEnabledLogFor(Level.WARN)) {
               this.warn("Error - content model of complex node is invalid");
            }

            this.createError(ValidationResultEnum.FAILED_RUNTIME_EXCEPTION, element, new EventMessage("Error - content model of complex node is invalid"));
         }
      } else if(type instanceof SimpleDataType) {
         result = this.processSimpleType(element);
      } else {
         if(this.isEnabledLogFor(Level.WARN)) {
            this.warn("Unparseable type " + type.getName());
         }

         this.createError(ValidationResultEnum.FAILED_FORMAT_ERROR, element, new EventMessage("Unparseable type ").with(type.getName()));
      }

      // A null result means absent or failed; rolling back lets the parent try its next element
      // from the same position.
      if(null == result) {
         this.reader.rollback(pos);
      } else if(null != type.getTerminator()) {
         // A declared terminator must follow the value; if it doesn't, the node is undone and
         // reported absent.
         int index = this.reader.startsFrom(type.getTerminator());
         if(0 <= index) {
            this.reader.skip(type.getTerminator()[index].length() << 3);
         } else {
            this.reader.rollback(pos);
            result = null;
         }
      }

      return result;
   }

   private ComplexDataObject processSequenceContentModel(Element element) throws IOException {
      if(this.isEnabledLogFor(Level.DEBUG)) {
         this.debug("Sequence node found");
      }

      ComplexDataObject complexNode = (ComplexDataObject)element.createObject();
      ComplexDataType complexType = (ComplexDataType)element.getType();
      // Null when the type has no bit map, in which case every child is attempted.
      List map = this.readBitMap(complexType);
      Iterator i = this.accelerator.getList(complexNode).iterator();

      while(i.hasNext()) {
         Element elementDecl = (Element)i.next();
         long maxCardinality = elementDecl.getMaxCardinality();
         if(this.isEnabledLogFor(Level.DEBUG)) {
            this.debug("Maximum cardinality of " + elementDecl.getName() + " is " + (maxCardinality == -1L?"unbounded":String.valueOf(maxCardinality)));
         }

         long currentCardinality = 0L;
         // A child is read when there is no bit map, it has no bit map index, or its bit is set;
         // otherwise it counts zero instances, which still fails a nonzero minimum below.
         if(null == map || null == elementDecl.getBitMapIndex() || elementDecl.getBitMapIndex().isSetIn(map)) {
            // -1 means unbounded; with max 3, at most three instances are read, stopping early at
            // the first null from process.
            while(-1L == maxCardinality || currentCardinality < maxCardinality) {
               Object child = this.process(elementDecl);
               if(null == child) {
                  break;
               }

               ++currentCardinality;
               complexNode.addElement(elementDecl.getName(), child);
            }
         } else if(this.isEnabledLogFor(Level.INFO)) {
            this.info("Element " + elementDecl.getName() + " is skipped due readed Bit Map");
         }

         if(this.isEnabledLogFor(Level.INFO)) {
            this.info("Found a total of " + currentCardinality + " instance" + (currentCardinality == 1L?"":"s") + " of " + elementDecl.getName());
         }

         // Too few instances records a cardinality error such as "found 0 instances, expected 1"
         // and stops the loop, so later children are not attempted.
         if(currentCardinality < elementDecl.getMinCardinality()) {
            if(this.isEnabledLogFor(Level.INFO)) {
               this.info("The correct cardinality of " + elementDecl.getName() + " has not been found");
            }

            this.createError(ValidationResultEnum.FAILED_CARDINALITY_TEST, elementDecl, (new EventMessage("found ")).with(currentCardinality).with(" instances, expected ").with(elementDecl.getMinCardinality()));
            break;
         }
      }

      // An empty sequence without an initiator counts as absent so that process rolls back; with
      // an initiator, matching it alone makes the node present.
      if(0 == complexNode.getTotalElementCount() && null == complexType.getInitiator()) {
         complexNode = null;
      }

      return complexNode;
   }

   private boolean shouldParse(List map, BitMapIndex idx) {
      return null == map || idx.isSetIn(map);
   }

   private Object processSimpleType(Element element) throws IOException {
      if(this.isEnabledLogFor(Level.DEBUG)) {
         this.debug("Simple node found");
      }

      Object result = null;
      SimpleDataType simpleType = (SimpleDataType)element.getType();
      if(simpleType instanceof BooleanDataType) {
         if(this.isEnabledLogFor(Level.DEBUG)) {
            this.debug("Boolean node found");
         }

         BooleanDataType booleanType = (BooleanDataType)simpleType;

         try {
            // Reads getBitLength bits as an unsigned value: any nonzero value gives true, zero
            // gives false. The type's true and false values appear only in the error message.
            if(0 < this.reader.readUnsignedByte(booleanType.getBitLength())) {
               result = Boolean.TRUE;
            } else {
               result = Boolean.FALSE;
            }
         } catch (IOException e) {
            if(this.isEnabledLogFor(Level.DEBUG)) {
               this.info("Boolean value not found in data");
            }

            this.createError(ValidationResultEnum.FAILED_FORMAT_ERROR, element, (new EventMessage("expecting \'")).with(Utils.escape(booleanType.getTrueValue())).with("\' or \'").with(Utils.escape(booleanType.getFalseValue())).with("\'"));
         }
      } else if(simpleType instanceof NumberDataType) {
         if(this.isEnabledLogFor(Level.DEBUG)) {
            this.debug("Number node found");
         }

         NumberDataType numberType = (NumberDataType)simpleType;

         try {
            result = this.parseNumericData(numberType);
         } catch (IOException | NumberFormatException e) {
            if(this.isEnabledLogFor(Level.DEBUG)) {
               this.info("Number value not found in data");
            }

            this.createError(ValidationResultEnum.FAILED_FORMAT_ERROR, element, new EventMessage("expecting number"));
         }
      } else if(simpleType instanceof BinaryDataType) {
         if(this.isEnabledLogFor(Level.DEBUG)) {
            this.debug("Binary data node found");
         }

         BinaryDataType binaryType = (BinaryDataType)simpleType;

         try {
            // calculateSize returns 0 for an unusable length, and that case is reported as a
            // format error rather than read.
            int size = this.calculateSize(binaryType.getLengthSize(), binaryType.getMinLength(), binaryType.getMaxLength());
            if(0 < size) {
               if(this.isEnabledLogFor(Level.DEBUG)) {
                  this.debug("Binary data node found");
               }

               // size is in bytes, and << 3 gives the bit count the reader takes; e.g. 5 bytes
               // read 40 bits.
               result = this.reader.read(size << 3);
            } else {
               this.createError(ValidationResultEnum.FAILED_FORMAT_ERROR, element, new EventMessage("expecting binary data with a fixed or variable size"));
            }
         } catch (IOException e) {
            if(this.isEnabledLogFor(Level.DEBUG)) {
               this.info("Binary data value not found in data, but expected");
            }

            this.createError(ValidationResultEnum.FAILED_FORMAT_ERROR, element, new EventMessage("expecting string data"));
         }
      } else {
         // Types other than boolean, number, binary and string abort the whole parse with an
         // IOException instead of a recorded error.
         if(!(simpleType instanceof StringDataType)) {
            throw new IOException("Element " + element + " is not supported in binary format!");
         }

         if(this.isEnabledLogFor(Level.DEBUG)) {
            this.debug("String data node found");
         }

         StringDataType stringType = (StringDataType)simpleType;

         try {
            int size = this.calculateSize(stringType.getLengthSize(), stringType.getMinLength(), stringType.getMaxLength());
            if(0 < size) {
               if(this.isEnabledLogFor(Level.DEBUG)) {
                  this.debug("String data node found");
               }

               byte[] raw = this.reader.read(size << 3);
               // Without a configured encoding, the platform default charset decodes the bytes.
               if(null != this.getEncoding()) {
                  result = new String(raw, this.getEncoding());
               } else {
                  result = new String(raw);
               }
            } else {
               this.createError(ValidationResultEnum.FAILED_FORMAT_ERROR, element, new EventMessage("expecting string data with a fixed or variable size"));
            }
         } catch (IOException e) {
            if(this.isEnabledLogFor(Level.DEBUG)) {
               this.info("String data value not found in data, but expected");
            }

            this.createError(ValidationResultEnum.FAILED_FORMAT_ERROR, element, new EventMessage("expecting string data"));
         }
      }

      return result;
   }

   /**
    * Picks the Java representation from the number type, reading the type's bit length. Unsigned
    * types widen to the next larger type so their full range fits; e.g. an unsigned 8-bit 200
    * becomes Short 200. Short data surfaces as IOException.
    */
   private Object parseNumericData(NumberDataType type) throws IOException {
      if(type instanceof ByteDataType) {
         return new Byte(this.reader.readByte(type.getBitLength()));
      } else if(type instanceof ShortDataType) {
         return new Short(this.reader.readShort(type.getBitLength()));
      } else if(type instanceof IntDataType) {
         return new Integer(this.reader.readInteger(type.getBitLength()));
      } else if(type instanceof LongDataType) {
         return new Long(this.reader.readLong(type.getBitLength()));
      } else if(type instanceof UnsignedByteDataType) {
         return new Short((short)this.reader.readUnsignedByte(type.getBitLength()));
      } else if(type instanceof UnsignedShortDataType) {
         return new Integer(this.reader.readUnsignedShort(type.getBitLength()));
      } else if(type instanceof UnsignedIntDataType) {
         return new Long(this.reader.readUnsignedInteger(type.getBitLength()));
      } else if(type instanceof UnsignedLongDataType) {
         // BigInteger(1, ...) reads the bytes as a non-negative magnitude. shiftRight(-bitLength &
         // 7) drops the bits between bitLength and the next multiple of 8: 12 bits give -12 & 7 =
         // 4, and 64 bits give 0.
         return new BigInteger(1, this.reader.read(type.getBitLength())).shiftRight(-type.getBitLength() & 7);
      } else if(type instanceof FloatDataType) {
         // The bits are reinterpreted as an IEEE 754 value, not converted numerically.
         return new Float(Float.intBitsToFloat(this.reader.readInteger(type.getBitLength())));
      } else if(type instanceof DoubleDataType) {
         return new Double(Double.longBitsToDouble(this.reader.readLong(type.getBitLength())));
      } else if(type instanceof IntegerDataType) {
         // Same shift as the unsigned case, but the one-argument constructor reads the bytes as
         // two's complement, so the top bit carries the sign.
         return new BigInteger(this.reader.read(type.getBitLength())).shiftRight(-type.getBitLength() & 7);
      } else {
         // Decimals are stored as text: the bytes are decoded with the platform charset, trimmed
         // and parsed, and bad text throws NumberFormatException. Any other number type yields
         // null, which process treats as an absent value.
         return type instanceof DecimalDataType?new BigDecimal(new String(this.reader.read(type.getBitLength())).trim()):null;
      }
   }

   /**
    * Reads the bit map parts that precede a sequence's children and returns their byte images in
    * part order, or null when the type has no bit map.
    */
   private List readBitMap(ComplexDataType type) throws IOException {
      BitMap map = type.getBitMap();
      if(null != map) {
         if(this.isEnabledLogFor(Level.INFO)) {
            this.info("Found Bit Map on " + type.getName());
         }

         List images = new ArrayList();
         Iterator parts = map.getParts().iterator();

         while(parts.hasNext()) {
            BitMap.Part part = (BitMap.Part)parts.next();
            BitMapIndex idx = part.getParent();
            if(null != idx) {
               // A dependent part is read only if the part holding its controlling bit (1-based
               // getPartNo) has already been read and that bit is set. E.g. a part controlled by a
               // bit of part 1 is read when that bit is 1 and is otherwise omitted, which leaves
               // the list shorter.
               if(idx.getPartNo() - 1 < images.size() && idx.isSetIn(images)) {
                  images.add(this.reader.read(part.getLength()));
               }
            } else {
               // Parts without a parent index are always read.
               images.add(this.reader.read(part.getLength()));
            }
         }

         return images;
      } else {
         return null;
      }
   }

   /**
    * Last element of parentsTree, or null when it is empty.
    */
   private Element getCurrentParent() {
      return !this.parentsTree.isEmpty()?(Element)this.parentsTree.getLast():null;
   }

   boolean isEnabledLogFor(Level level) {
      return this.getLog().isEnabledFor(level);
   }

   /**
    * Uses the current parent's logger, so it needs a non-empty parentsTree.
    */
   private Logger getLog() {
      return this.getCurrentParent().getLog();
   }

   void warn(String text) {
      this.getLog().warn(text);
   }

   void info(String text) {
      this.getLog().info(text);
   }

   void debug(String text) {
      this.getLog().debug(text);
   }

   private void createError(ValidationResultEnum reason, Element component, EventMessage message) {
      // The offset is the reader's position at the moment the error is recorded; the two trailing
      // fields are fixed at -1.
      this.errors.add(new ParserError(reason, null, component, message.getMessage(), component.getName(), this.reader.getLocator().getOffset(), -1, -1));
   }

   private ParserError[] parserErrors(List errors) {
      return (ParserError[])errors.toArray(new ParserError[errors.size()]);
   }

   /**
    * Returns the byte size of a fixed or length-prefixed field, or 0 when the size can't be used.
    */
   private int calculateSize(int lengthSize, int min, int max) throws IOException {
      if(0 < lengthSize) {
         // The length prefix of lengthSize bits is consumed even when it is rejected.
         long length = this.reader.readUnsignedInteger(lengthSize);
         // Rejects lengths whose bit count (length << 3) would overflow an int, i.e. above
         // Integer.MAX_VALUE >> 3 = 268435455, and lengths over a positive max; e.g. with max 10 a
         // prefix of 12 gives 0. min is not checked here, and a prefix of 0 also gives 0, which
         // callers report as an error.
         if(0L > length || (Integer.MAX_VALUE >> 3) < length || (0 < max && max < length)) {
            return 0;
         }

         return (int)length;
      } else {
         // Without a prefix only a fixed size works: min 4 and max 4 give 4, while min 1 and max 4
         // give 0.
         return max == min?min:0;
      }
   }

   /**
    * Logs the settings that affect the parse, at debug level, before parsing starts.
    */
   private void printProperties() {
      this.getLog().debug("Starting parse with affected properties:");
      this.getLog().debug("End of data is required: " + (this.endOfDataRequired?"yes":"no"));
      this.getLog().debug("Look ahead: " + this.lookAhead);
      this.getLog().debug("Look behind: " + this.lookBehind);
      this.getLog().debug("Income data charset: " + (this.getEncoding() != null?this.getEncoding():"UTF-8"));
      if(null != this.getCurrentParent()) {
         this.getLog().debug("Expected element: " + this.getCurrentParent().getClass().getName());
      } else {
         this.getLog().debug("Expected element was not specified");
      }

   }
}
