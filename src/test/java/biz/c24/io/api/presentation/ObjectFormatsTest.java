/*
 * Converts between plain serializable Java objects and ComplexDataObjects, and writes data objects
 * to interchange bytes and spreadsheets. A person model is declared whose complex type names are
 * the Java class names, and dump renders any data object as a compact name{@attr=...;element=...;}
 * string so results from different routes compare as text against ANN. write either serializes a
 * Java object with ObjectOutputStream or runs a sink over a data object, and hands the bytes back
 * as an input stream for the next reader. The spreadsheet tests place each field at a cell offset
 * and read it back through SSSource, including a cell whose value no longer fits its type.
 */
package biz.c24.io.api.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.BooleanDataType;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.LongDataType;
import biz.c24.io.api.data.StringDataType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.Test;

/**
 * Jobs 1-4: Java objects to and from data objects, interchange, spreadsheets.
 */
public class ObjectFormatsTest
{
    /**
     * ADMIN has an empty class body, so its runtime class is an anonymous subclass of Kind, not
     * Kind itself; ann() uses ADMIN, so conversion has to cope with that case.
     */
    public enum Kind { USER, ADMIN { } }

    public static class Address implements Serializable
    {
        private String city;
        public String getCity() { return city; }
        public void setCity(String city) { this.city = city; }
    }

    /**
     * name is reached through a getter and setter, while kind, address and friend are
     * package-private fields with none, so conversion has to handle both kinds of member.
     */
    public static class Person implements Serializable
    {
        private String name;
        Kind kind;
        Address[] address;
        /**
         * friend has the enclosing class as its type; setting it to the person itself forms the
         * cycle that job1 expects to be rejected.
         */
        Person friend;
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    /**
     * Expected dump of ann(): the enum appears by its constant name, and each array entry becomes
     * one repeated address element, in array order.
     */
    private static final String ANN = "person{name=Ann;kind=ADMIN;address=address{city=Oslo;};address=address{city=Rome;};}";
    private final DataModel model = new DataModel();
    private final Element personEl = personElement();

    /**
     * Each complex type is named after its fully qualified Java class; kind is declared as a
     * string, address repeats without limit to match the array, and friend reuses the person type,
     * which makes the model recursive.
     */
    private Element personElement()
    {
        ComplexDataType address = new ComplexDataType();
        address.setName(Address.class.getName());
        address.addElementDecl(new Element("city", 1, 1, StringDataType.getInstance(), model));
        ComplexDataType person = new ComplexDataType();
        person.setName(Person.class.getName());
        person.addElementDecl(new Element("name", 1, 1, StringDataType.getInstance(), model));
        person.addElementDecl(new Element("kind", 1, 1, StringDataType.getInstance(), model));
        person.addElementDecl(new Element("address", 0, -1, address, model));
        person.addElementDecl(new Element("friend", 0, 1, person, model));
        return new Element("person", 1, 1, person, model);
    }

    private static Person ann()
    {
        Person p = new Person();
        p.setName("Ann");
        p.kind = Kind.ADMIN;
        p.address = new Address[] {new Address(), new Address()};
        p.address[0].setCity("Oslo");
        p.address[1].setCity("Rome");
        return p;
    }

    static String dump(Object o)
    {
        if (!(o instanceof ComplexDataObject))
        {
            return String.valueOf(o);
        }
        ComplexDataObject c = (ComplexDataObject) o;
        StringBuilder b = new StringBuilder(c.getName()).append('{');
        for (int i = 0; i < c.getAttrDeclCount(); i++)
        {
            b.append('@').append(c.getAttrDecl(i).getName()).append('=').append(c.getAttr(c.getAttrDecl(i).getName())).append(';');
        }
        for (int i = 0; i < c.getElementDeclCount(); i++)
        {
            String n = c.getElementDecl(i).getName();
            for (int j = 0; j < c.getElementCount(n); j++)
            {
                b.append(n).append('=').append(dump(c.getElement(n, j))).append(';');
            }
        }
        return b.append('}').toString();
    }

    private static ByteArrayInputStream write(Sink sink, Object o) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null sink means plain Java serialization of o; otherwise o must be a
        // ComplexDataObject, and the sink writes it into the same buffer.
        if (sink == null)
        {
            new ObjectOutputStream(out).writeObject(o);
        }
        else
        {
            sink.setOutputStream(out);
            sink.writeObject((ComplexDataObject) o);
        }
        // Returning a ByteArrayInputStream lets callers reset() it and read the same bytes again.
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Test
    public void job1JavaObjectsToDataObjects() throws Exception
    {
        // The first route serializes a Person and lets JavaClassSource read that stream; the
        // second converts the live object directly; both must dump as ANN.
        assertEquals(ANN, dump(new JavaClassSource(write(null, ann())).readObject(personEl)));
        Person p = ann();
        assertEquals(ANN, dump(new JavaClassSource().convertObject(personEl, p)));
        // A person who is their own friend is cyclic, and the test expects convertObject to throw
        // IllegalStateException for it.
        p.friend = p;
        try
        {
            new JavaClassSource().convertObject(personEl, p);
            fail();
        }
        catch (IllegalStateException expected)
        {
        }
    }

    @Test
    public void job2DataObjectsToJavaObjects() throws Exception
    {
        ComplexDataObject cdo = new JavaClassSource().convertObject(personEl, ann());
        // JavaClassSink writes a Java-serialized object, so ObjectInputStream can rebuild a Person
        // from it, and the check on kind shows the ADMIN constant comes back despite its anonymous
        // subclass.
        ByteArrayInputStream bytes = write(new JavaClassSink(), cdo);
        Person p = (Person) new ObjectInputStream(bytes).readObject();
        assertEquals(Kind.ADMIN, p.kind);
        // reset() returns to position 0, the default mark, so the same bytes are read a second
        // time, now by JavaClassSource.
        bytes.reset();
        assertEquals(ANN, dump(new JavaClassSource(bytes).readObject(personEl)));
    }

    @Test
    public void job3Interchange() throws Exception
    {
        ComplexDataObject cdo = new JavaClassSource().convertObject(personEl, ann());
        // Deserializing the interchange bytes with ObjectInputStream must give back an object that
        // dump renders as ANN.
        assertEquals(ANN, dump(new ObjectInputStream(write(new InterchangeSink(), cdo)).readObject()));
    }

    @Test
    public void job4Spreadsheets() throws Exception
    {
        ComplexDataType type = new ComplexDataType();
        // The id attribute is given StringDataType.class rather than an instance, and is placed at
        // cell B2.
        Attribute id = new Attribute("id", 0, 1, StringDataType.class, model);
        id.setSSOffset("B2");
        type.addAttrDecl(id);
        Element age = new Element("age", 1, 1, IntDataType.getInstance(), model);
        age.setSSOffset("C2");
        type.addElementDecl(age);
        Element item = new Element("item", 0, -1, StringDataType.getInstance(), model);
        // The repeating item starts at A5 and each further occurrence goes one row down, so the
        // second item "b" lands in A6, which POI addresses as row 5, column 0 because it counts
        // from zero.
        item.setSSOffset("A5");
        type.addElementDecl(item);
        Element root = new Element("sheet", 1, 1, type, model);
        ComplexDataObject cdo = (ComplexDataObject) root.createObject();
        cdo.setAttr("id", "X1");
        cdo.addElement("age", Integer.valueOf(42));
        cdo.addElement("item", "a");
        cdo.addElement("item", "b");
        // This workbook comes from one write; the SSSource below gets a second, separate write of
        // the same object.
        HSSFWorkbook workbook = new HSSFWorkbook(write(new SSSink(), cdo));
        assertEquals("b", workbook.getSheetAt(0).getRow(5).getCell(0).getStringCellValue());
        SSSource source = new SSSource();
        source.setInputStream(write(new SSSink(), cdo));
        assertEquals("sheet{@id=X1;age=42;item=a;item=b;}", dump(source.readObject(root)));
        // Row 1, column 2 is C2, the age cell; the text "x" there cannot be read as an int, so
        // reading the rewritten workbook must raise ParserException.
        workbook.getSheetAt(0).getRow(1).getCell(2).setCellValue("x");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        source.setInputStream(new ByteArrayInputStream(out.toByteArray()));
        try
        {
            source.readObject(root);
            fail();
        }
        catch (ParserException expected)
        {
        }
    }

    @Test
    public void spreadsheetCellsAreReadByValue() throws Exception
    {
        ComplexDataType type = new ComplexDataType();
        Element flag = new Element("flag", 1, 1, BooleanDataType.getInstance(), model);
        flag.setSSOffset("A1");
        type.addElementDecl(flag);
        Element big = new Element("big", 1, 1, LongDataType.getInstance(), model);
        big.setSSOffset("B1");
        type.addElementDecl(big);
        // Unlike job4, this workbook is built directly, with a boolean cell and a numeric cell.
        HSSFWorkbook workbook = new HSSFWorkbook();
        Row row = workbook.createSheet().createRow(0);
        row.createCell(0).setCellValue(true);
        // Numeric cells hold doubles; 9876543210123 is below 2^53, so the double is exact and the
        // long read from it equals the written number.
        row.createCell(1).setCellValue(9876543210123d);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        SSSource source = new SSSource();
        source.setInputStream(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("sheet{flag=true;big=9876543210123;}", dump(source.readObject(new Element("sheet", 1, 1, type, model))));
    }
}
