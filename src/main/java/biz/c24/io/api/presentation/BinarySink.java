package biz.c24.io.api.presentation;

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
import biz.c24.io.api.presentation.stream.BitDataWriter;
import biz.c24.io.api.presentation.stream.ByteAlignedBitDataWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

/**
 * Stream-based binary output handler
 */
public class BinarySink extends Sink {

  /**
   * Created in setOutputStream. Writing needs it to be non-null.
   */
  private ByteAlignedBitDataWriter writer;

  /**
   * Construct a new BinarySink without an output.
   */
  public BinarySink() {

  }


  /**
   * The argument is not read, so the copy has no output until setOutputStream is called.
   */
  public BinarySink(BinarySink clone) {

  }

  /**
   * Construct a new BinarySink writing output to an OutputStream.
   * @param out the java.io.OutputStream to write to.
   */
  public BinarySink(OutputStream out) {
    super(out);
  }
  
  @Override
  public void setOutputStream(OutputStream out)
  {
      super.setOutputStream(out);
      // A bit-level writer is needed because bitmaps and fields may use lengths that are not whole
      // bytes.
      writer = new BitDataWriter(out);
  }

  /**
   * Not supported - binary data can only be written to an OutputStream.
   * @param w the writer
   */

  public BinarySink(Writer w) {

    // Binary output needs raw bytes, so every character-stream sink is refused.
    throw new UnsupportedOperationException("Binary data can't be written into writer");
  }

  /**
   * Writes the specified object to the output as binary.
   * @param obj object to write.
   * @exception java.io.IOException if an I/O error occurs.
   */
  @Override
  public void writeObject(ComplexDataObject obj) throws IOException {
    // Initialisation is checked before the null test, so an unset sink fails even for a null
    // object.
    checkInit();
    if(obj == null) {
      return;
    }

    // The writer is closed even if writing fails. Nested objects go through writeInnerObject, so
    // the close happens once per top-level object.
    try {
      writeInnerObject(obj);
    } finally {
      writer.close();
    }

  }

  /**
   * Writes the specified object and its nested complex objects without closing the stream.
   *
   * @param obj object to write.
   * @exception java.io.IOException if an I/O error occurs.
   */
  private void writeInnerObject(ComplexDataObject obj)
          throws IOException {

    ComplexDataType type = obj.getType();

    // Choice and other content models are rejected, because only a fixed field order can be
    // written.
    if(ContentModelEnum.SEQUENCE != type.getContentModel()) {
      throw new IOException("Only sequence content model is supported in binary format!");
    } else {
      if( type.getInitiator() != null) {
        // Only the first initiator is written, as platform-charset bytes. The bit count is bytes ×
        // 8, e.g. 3 bytes give 24 bits.
        byte[] si = type.getInitiator()[0].getBytes();
        writer.write(si, si.length << 3);
      }

      //write bitmap
      writeBitMap(type.getBitMap(), obj);

      // Write out all element declarations
      for (int i = 0, eDeclCount = obj.getElementDeclCount(); i < eDeclCount; i++) {
        // The bitmap has already been written at this point, before any element data, after the
        // initiator.
        Element e = obj.getElementDecl(i);

        DataType dataType = e.getType();
        if (dataType instanceof SimpleDataType) {
          // Single simple type entity
          writeSimplePack(obj, e);
        } else if (e.getType() instanceof ComplexDataType) {
          // Regardless of whether or not they are 'maxOccurs' > 1, write out a chunk for each
          for (int j = 0, eCount = obj.getElementCount(e.getName()); j < eCount; j++) {
            // Each occurrence of a complex element is written in full, including its own
            // initiator, bitmap and terminator.
            Object eObj = obj.getElement(e.getName(), j);

            // Write out a normal chunk
            writeInnerObject((ComplexDataObject) eObj);
          }
        }

      }
      if(type.getTerminator() != null) {
        byte[] et = type.getTerminator()[0].getBytes();
        writer.write(et, et.length << 3);
      }
    }

  }

  /**
   * Write a bitmap to stream.
   * @param map Bitmap descriptor
   * @param o Object from where having information on which elements
   *          are present in complex type along with written chunk
   * @throws IOException
   */
  private void writeBitMap(BitMap map, ComplexDataObject o) throws IOException {
      if(null == map) {
          return; // nothing to do here!
      }

      // Use a temp set of images which are independent of the BitMap images.
      List images = map.createImages();

      // 0. set images for existing data

      int elementDeclCount = o.getElementDeclCount();
      // A bit is set only for elements that really occur in the data, not for every declared
      // element.
      for (int i = 0; i < elementDeclCount; i++) {
        Element e = o.getElementDecl(i);
        BitMapIndex idx = e.getBitMapIndex();
        int elementCount = o.getElementCount(e.getName()); // Use actual number present in data
        if(null != idx && 0 < elementCount) {
          idx.updateImage(images);
        }
      }

      // 1. set nested bitmaps

      int size = images.size();
      // Walks parts from last to first, so that a non-empty nested part sets its bit in the parent
      // part before that parent is itself tested. For example, part 2 sets a bit in part 1, and
      // then part 1 sets a bit in part 0.
      for (int i = size-1; 0 <= i; i--) {
          BitMap.Part part = (BitMap.Part)map.getParts().get(i);
          BitMapIndex ref = part.getParent();

          byte[] bytes = (byte[])images.get(i);
          if(null != ref && isNotEmpty(bytes)) {
            ref.updateImage(images);
          }
      }

      // 2. write

      for (int i = 0; i < size; i++) {
        BitMap.Part part = (BitMap.Part)map.getParts().get(i);
        BitMapIndex ref = part.getParent();

        byte[] bytes = (byte[])images.get(i);
        // A nested part is written only if its bit in the parent part is set. Top-level parts are
        // always written.
        if(null == ref || ref.isSetIn(images)) {
          writer.write(bytes, part.getLength());
        }
      }
  }

  private boolean isNotEmpty(byte[] bytes) {
      for (int i = 0; i < bytes.length; i++) {
        // Any non-zero byte makes the image count as non-empty.
        if(0 != (bytes[i] & 0xff)) {
          return true;
        }
      }
      return false;
  }

  private void writeSimplePack(ComplexDataObject obj, Element e)
                                 throws IOException {

    for (int j = 0, eCount = obj.getElementCount(e.getName()); j < eCount; j++) {
          // Handle one value at a time
          Object eObj = obj.getElement(e.getName(), j);

          // Get type from the Element declaration
          DataType type = e.getType();
          if( type.getInitiator() != null) {
            byte[] si = type.getInitiator()[0].getBytes();
            writer.write(si, si.length << 3);
          }

          write((SimpleDataType)type, eObj);
          if(type.getTerminator() != null) {
            byte[] et = type.getTerminator()[0].getBytes();
            writer.write(et, et.length << 3);
          }
    }

  }


  private void write(SimpleDataType type, Object value)
          throws IOException {

    if( type instanceof BooleanDataType) {
      BooleanDataType t = (BooleanDataType) type;
      if(Boolean.TRUE.equals(value)) {
        // All ones for true and zero for false, cut down to the type's bit length by the writer.
        writer.writeByte((byte)0xff, t.getBitLength());
      } else {
        writer.writeByte((byte)0, t.getBitLength());
      }
    }else if(type instanceof NumberDataType) {
      NumberDataType t = (NumberDataType) type;
      writeNumericData(t, value);
    } else if(type instanceof BinaryDataType) {
      byte[] data = (byte[])value;
      BinaryDataType t = (BinaryDataType)type;
      // A length prefix of getLengthSize bits comes first when the size is positive. For example,
      // a size of 16 with 5 bytes writes the value 5 in 16 bits, then 40 data bits.
      if (0 < t.getLengthSize()) {
        writer.writeLong(data.length, t.getLengthSize());
      }
      writer.write(data, data.length << 3);
    } else if(type instanceof StringDataType) {
      byte[] data = null;
      if (null != getEncoding()) {
        data = ((String) value).getBytes(getEncoding());
      } else {
        // With no encoding set, the bytes depend on the JVM default charset.
        data = ((String) value).getBytes(); //use jvm default
      }
      StringDataType t = (StringDataType)type;
      if (0 < t.getLengthSize()) {
        writer.writeLong(data.length, t.getLengthSize());
      }
      writer.write(data, data.length << 3);
    } else {
      // Simple types other than boolean, number, binary and string cannot be written.
      throw new IOException("Type " + type + " is not supported in binary format!");
    }
  }

  @Override
  public Object clone()  {
    return new BinarySink(this);
  }


    private void writeNumericData(NumberDataType t, Object value)
          throws IOException {
    if(t instanceof ByteDataType) {
      writer.writeByte((Byte)value, t.getBitLength());
    } else if( t instanceof ShortDataType) {
      writer.writeShort((Short)value, t.getBitLength());
    } else if( t instanceof IntDataType) {
      writer.writeInteger((Integer)value, t.getBitLength());
    } else if( t instanceof LongDataType) {
      writer.writeLong((Long)value, t.getBitLength());
    } else if(t instanceof UnsignedByteDataType) {
      // Unsigned values are held in the next wider Java type. Narrowing keeps the low bits, so a
      // Short of 200 becomes the byte 0xC8.
      writer.writeByte(((Short)value).byteValue(), t.getBitLength());
    } else if( t instanceof UnsignedShortDataType) {
      writer.writeShort(((Integer)value).shortValue(), t.getBitLength());
    } else if( t instanceof UnsignedIntDataType) {
      writer.writeInteger(((Long)value).intValue(), t.getBitLength());
    } else if( t instanceof UnsignedLongDataType) {
      writer.writeLong(((BigInteger)value).longValue(), t.getBitLength());
    } else if( t instanceof FloatDataType) {
      // Floats and doubles are written as their raw IEEE 754 bit patterns.
      writer.writeInteger(Float.floatToIntBits((Float)value), t.getBitLength());
    } else if( t instanceof DoubleDataType) {
      writer.writeLong(Double.doubleToLongBits((Double)value), t.getBitLength());
    } else if(t instanceof IntegerDataType) {
      // Two's complement in the type's fixed bit length.
      writer.writeLong(((BigInteger)value).longValue(), t.getBitLength());
    } else if( t instanceof DecimalDataType) {
      // The decimal is written as its toString text in the platform charset, which may use
      // exponent form such as 1E+3.
      byte[] data = ((BigDecimal)value).toString().getBytes();
      writer.write(data, t.getBitLength());
    }
  }

}
