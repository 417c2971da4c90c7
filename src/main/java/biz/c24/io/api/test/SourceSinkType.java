package biz.c24.io.api.test;

import biz.c24.io.api.presentation.BinarySink;
import biz.c24.io.api.presentation.InterchangeSink;
import biz.c24.io.api.presentation.SSSink;
import biz.c24.io.api.presentation.Sink;
import biz.c24.io.api.presentation.Source;
import biz.c24.io.api.presentation.TagValuePairSink;
import biz.c24.io.api.presentation.TextualSink;
import biz.c24.io.api.presentation.TextualSource;
import biz.c24.io.api.presentation.XMLSink;
import biz.c24.io.api.presentation.XMLSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The first argument is the display name used for lookup and toString. A null class means the type
 * cannot act as a source or a sink, respectively.
 */
public enum SourceSinkType {

	
	TEXTUAL("Textual", TextualSource.class, TextualSink.class),
	XML("XML", XMLSource.class, XMLSink.class), 
	BINARY("Binary", biz.c24.io.api.presentation.BinarySource.class, BinarySink.class),
	SPREADSHEET("Spreadsheet", biz.c24.io.api.presentation.SSSource.class, SSSink.class),
	HTML("HTML", null, null),
	DATABASE("Database", null, null),
	JAVA_CLASS("Java Class", biz.c24.io.api.presentation.JavaClassSource.class, biz.c24.io.api.presentation.JavaClassSink.class),
	INTERCHANGE("Interchange", null, InterchangeSink.class),
	TAG_VALUE_PAIR("Tag Value Pair", null, TagValuePairSink.class),
	JSON("JSON", biz.c24.io.api.presentation.JsonSource.class, biz.c24.io.api.presentation.JsonSink.class),
	SWIFT("SWIFT", biz.c24.io.api.presentation.SwiftSource.class, biz.c24.io.api.presentation.SwiftSink.class),
	FIX("FIX", biz.c24.io.api.presentation.FIXSource.class, null),
	MARSHALLING_DISABLED("Marshalling Disabled", null, null),
	;

	
	/**
	 * Resolves a source sink type from its description.
	 * 
	 * @param name The description of the desired source sink type.
	 * @return An enumeration matching the supplied description, null if no match could be found.
	 */
	public static SourceSinkType getFormatType(final String name){
		// Matching is exact and case-sensitive on the display name, such as "Tag Value Pair", not
		// on the constant name. A null name gives null.
		if(name != null){
			for (final SourceSinkType sourceSinkType : values()) {
				if(name.equals(sourceSinkType.getName())){
					return sourceSinkType;
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * Resolves a Source implementation by reference to a source sink type description.
	 * 
	 * @param name The name of the source type requiring resolution. This is the same as
	 * referred to by {@link #getName()}
	 * @param cl A {@link ClassLoader} instance that may be required to resolve dynamic 
	 * Slang objects.
	 * @return An instance of an object that can act as a Source of the requested type,
	 *  null if no matching Source can be found.
	 */
	public static Source createSource(final String name, final ClassLoader cl){
		final SourceSinkType sourceSinkType = getFormatType(name);
		// Unlike the instance method, this returns null rather than throwing when the name is
		// unknown or has no source class.
		return (sourceSinkType != null) && sourceSinkType.isSource() ? sourceSinkType.createSource(cl) : null;
	}
	
	
	/**
	 * Resolves a Sink implementation by reference to a source sink type description.
	 * 
	 * @param name The name of the sink type requiring resolution. This is the same as
	 * referred to by {@link #getName()}
	 * @param cl A {@link ClassLoader} instance that may be required to resolve dynamic 
	 * Slang objects.
	 * @return An instance of an object that can act as a Sink of the requested type,
	 *  null if no matching Sink can be found.
	 */
	public static Sink createSink(final String name, final ClassLoader cl){
		final SourceSinkType sourceSinkType = getFormatType(name);
		return (sourceSinkType != null) && sourceSinkType.isSink() ? sourceSinkType.createSink(cl) : null;
	}
	
	
	// Enumeration definition / interrogation
	
	private String name;
	private Class source;
	private Class sink;
	
	SourceSinkType(final String name, final Class source, final Class sink){
		this.name = name;
		this.source = source;
		this.sink = sink;
	}
	
	public String getName(){
		return name;
	}
	
	public boolean isSource(){
		return source != null;
	}
	
	public boolean isSink(){
		return sink != null;
	}
	
	public Source createSource(final ClassLoader cl){
		if(isSource()){
			try{
				// Needs a public no-argument constructor. Reflection failures are rethrown as
				// IllegalArgumentException carrying only the original message.
				return (Source)source.newInstance();
			}
			catch (InstantiationException e) {throw new IllegalArgumentException(e.getMessage());}
			catch (IllegalAccessException e) {throw new IllegalArgumentException(e.getMessage());}
		}
		// Reached only for types whose source class is null.
		throw new IllegalArgumentException("Can not create a source from " + getName());
	}

	public Sink createSink(final ClassLoader cl){
		if(isSink()){
			try{
				return (Sink)sink.newInstance();
			}
			catch (InstantiationException e) {throw new IllegalArgumentException(e.getMessage());}
			catch (IllegalAccessException e) {throw new IllegalArgumentException(e.getMessage());}
		}
		throw new IllegalArgumentException("Can not create a sink from " + getName());
	}

	@Override
	public String toString(){
		// Returns the display name, so getFormatType(type.toString()) resolves back to the same
		// constant.
		return getName();
	}
	
	
	public static List getEnumListSource(){
		return getEnumListSource(false);
	}
	public static List getEnumListSource(final boolean textOnly){
		final List l = new ArrayList (Arrays.asList(values()));
		// Removing at i shifts the next element into slot i, so i is stepped back to examine that
		// element too.
		for (int i = 0; i < l.size(); i++) {
			if(!((SourceSinkType) l.get(i)).isSource()){
				l.remove(i);
				i--;
			}
		}
		if(textOnly){//remove valid options that aren't text
			// The list holds enum objects, so this is List.remove(Object). It does nothing when
			// the constant was already filtered out, as INTERCHANGE is for sources.
			l.remove(JAVA_CLASS);
			l.remove(INTERCHANGE);
		}
		return l;
	}

	public static List getEnumListSink(){
		return getEnumListSink(false);
	}
	public static List getEnumListSink(final boolean textOnly){
		final List l = new ArrayList (Arrays.asList(values()));
		// Same in-place filter as the source list, keeping only types with a sink class.
		for (int i = 0; i < l.size(); i++) {
			if(!((SourceSinkType) l.get(i)).isSink()){
				l.remove(i);
				i--;
			}
		}
		if(textOnly){//remove valid options that aren't text
			l.remove(JAVA_CLASS);
			l.remove(INTERCHANGE);
		}
		return l;
	}
	
	
}
