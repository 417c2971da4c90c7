package biz.c24.io.api.test;

import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.PatternTypeEnum;
import biz.c24.io.api.data.StringDataType;

/**
 * Job 1: a user's data-driven test of an order model, on one valid and one failing XML file.
 */
public class OrderTest extends C24Test
{
    /**
     * The model's root type as generated code gives it: ref 1..1, then lines holding a code of
     * three capitals.
     */
    public static class Order extends ComplexDataType
    {
        private static Order instance;

        /** @return the type */
        public static synchronized Order getInstance()
        {
            if (instance == null)
            {
                DataModel model = new DataModel();
                StringDataType code = new StringDataType();
                code.setPatternMatch("[A-Z]{3}");
                code.setPatternType(PatternTypeEnum.XML_SCHEMA);
                ComplexDataType line = new ComplexDataType();
                line.setName("Line");
                line.addElementDecl(new Element("code", 1, 1, code, model));
                instance = new Order();
                instance.setName("Order");
                instance.setModel(model);
                instance.addElementDecl(new Element("ref", 1, 1, StringDataType.getInstance(), model));
                instance.addElementDecl(new Element("line", 0, DataComponent.CARDINALITY_UNBOUNDED, line, model));
            }
            return instance;
        }
    }

    /** The test as a user writes it. */
    public OrderTest()
    {
        setRootElement(Order.class.getName());
        addSourceFile("order-valid.xml", "XML");
        addFailure("order-valid.xml", null, null);
        addSourceFile("order-invalid.xml", "XML");
        addFailure("order-invalid.xml", "/Order/line/code", "The data 'abc' does not match the XML Schema pattern [A-Z]{3}");
        addFailure("order-invalid.xml", "/Order/line[3]/code", "The data 'de' does not match the XML Schema pattern [A-Z]{3}");
    }

    /** The same test expecting another message. */
    public static class WrongMessage extends OrderTest
    {
        /** Changes one expected message. */
        public WrongMessage()
        {
            addFailure("order-invalid.xml", "/Order/line[3]/code", "wrong");
        }
    }
}
