package biz.c24.io.api.data;

import biz.c24.io.api.presentation.Sink;
import biz.c24.io.api.presentation.Source;
import biz.c24.io.api.presentation.XMLSink;
import biz.c24.io.api.presentation.XMLSource;

import java.io.Serializable;

/**
 * A data model: the namespace and settings shared by its types and components, and the source
 * and sink that read and write its data (XML unless set otherwise).
 */
public class DataModel implements Serializable
{
    private static final DataModel BUILT_IN = new DataModel();

    static
    {
        BUILT_IN.setTargetNamespace("http://www.w3.org/2001/XMLSchema");
    }

    private String name;
    private String uniqueID;
    private String targetNamespace;
    private FormEnum elementFormDefault = FormEnum.UNQUALIFIED;
    private FormEnum attributeFormDefault = FormEnum.UNQUALIFIED;
    private Source source;
    private Sink sink;

    /** @return the model of the built-in types */
    public static DataModel getBuiltInInstance()
    {
        return BUILT_IN;
    }

    /** @return the name */
    public String getName()
    {
        return name;
    }

    /** @param name the name */
    public void setName(String name)
    {
        this.name = name;
    }

    /** @return the unique ID that licences name, or null */
    public String getUniqueID()
    {
        return uniqueID;
    }

    /** @param uniqueID the unique ID */
    public void setUniqueID(String uniqueID)
    {
        this.uniqueID = uniqueID;
    }

    /** @return the target namespace, or null */
    public String getTargetNamespace()
    {
        return targetNamespace;
    }

    /** @param targetNamespace the target namespace */
    public void setTargetNamespace(String targetNamespace)
    {
        this.targetNamespace = targetNamespace;
    }

    /** @return the form of element names that do not set one (UNQUALIFIED by default) */
    public FormEnum getElementFormDefault()
    {
        return elementFormDefault;
    }

    /** @param elementFormDefault the form of element names that do not set one */
    public void setElementFormDefault(FormEnum elementFormDefault)
    {
        this.elementFormDefault = elementFormDefault;
    }

    /** @return the form of attribute names that do not set one (UNQUALIFIED by default) */
    public FormEnum getAttributeFormDefault()
    {
        return attributeFormDefault;
    }

    /** @param attributeFormDefault the form of attribute names that do not set one */
    public void setAttributeFormDefault(FormEnum attributeFormDefault)
    {
        this.attributeFormDefault = attributeFormDefault;
    }

    /** @param source the source that reads this model's data */
    public void setSource(Source source)
    {
        this.source = source;
    }

    /** @param sink the sink that writes this model's data */
    public void setSink(Sink sink)
    {
        this.sink = sink;
    }

    /** @return a new copy of the model's source, an XMLSource if none is set */
    public Source source()
    {
        return source != null ? (Source) source.clone() : new XMLSource();
    }

    /** @return a new copy of the model's sink, an XMLSink if none is set */
    public Sink sink()
    {
        return sink != null ? (Sink) sink.clone() : new XMLSink();
    }
}
