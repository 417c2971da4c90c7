/*
 * Runs a data-driven JUnit check. A subclass registers input files with their format names, a root
 * element name, and the validation failures it expects for each file. The single test method
 * parses each file, validates the resulting object and compares the outcome with those
 * expectations. FailureRecorder collects the failure events, and toXPathString turns each one into
 * a path key for lookup in the expected-failure maps. setRootElement and the add methods must be
 * called before test() runs.
 */
package biz.c24.io.api.test;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.ValidationEvent;
import biz.c24.io.api.data.ValidationListener;
import biz.c24.io.api.data.ValidationManager;
import biz.c24.io.api.presentation.Source;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public abstract class C24Test {
	
	/**
	 * Collects only failed validation events, in arrival order, and ignores passed ones; a fresh
	 * recorder is made for each file, so counts never mix between files.
	 */
	class FailureRecorder implements ValidationListener{
		private List<ValidationEvent> failures = new LinkedList<ValidationEvent>();
		
		public void validationPassed(final ValidationEvent ve){
		}
		
		public void validationFailed(final ValidationEvent ve){
			failures.add(ve);
		}
		
		public List<ValidationEvent> getFailures() {
			return failures;
		}
	}
	
	
	/**
	 * Builds the location key matched against expected paths. Index 0 adds no suffix, so the first
	 * occurrence reads "f" while index 2 reads "f[3]". A component not held by the context leaves
	 * index at -1 and inserts "..?../", which the expected path must then contain too.
	 */
	static String toXPathString(final ValidationEvent failure){
		final StringBuilder sb = new StringBuilder();
		final ComplexDataObject context = failure.getContext();
		if(context == null){
			sb.append("/").append(failure.getFieldName());
		}else{
			sb.append(Utils.xpath(context, false)).append("/");
			
			int index = context.containsChild(failure.getComponent()) ? context.getChildIndex(failure.getComponent(), failure.getObject()) : -1;
			if (index < 0){
				sb.append("..?../");
			}
			
			sb.append(failure.getFieldName())
			  .append((index > 0) ? "["+(index+1)+"]" : "");
			
		}
		
		return sb.toString();
	}
	
	
	/**
	 * File location, relative to the test's package folder, mapped to the format name passed to
	 * SourceSinkType.createSource.
	 */
	private final Map<String, String> sourceFiles = new HashMap<String, String>();
	/**
	 * File location mapped to expected failure path and its exact message.
	 */
	private final Map<String, Map<String, String>> suiteFailures = new HashMap<String, Map<String,String>>();
	private ClassLoader classLoader;
	private String rootElement;

	public C24Test(){
		classLoader = getClass().getClassLoader();
	}
	
	protected void setRootElement(String rootElement) {
		this.rootElement = rootElement;
	}
	
	protected void addSourceFile(String location, String type){
		sourceFiles.put(location, type);
	}
	
	/**
	 * A null path or message still registers the file with an empty map, marking it as expected to
	 * pass; repeating a path keeps only the last message.
	 */
	protected void addFailure(String file, String path, String message){
		Map<String,String> caseFailures = suiteFailures.get(file);
		if(caseFailures == null){
			caseFailures = new HashMap<String,String>();
			suiteFailures.put(file, caseFailures);
		}
		
		if(path != null && message != null){
			caseFailures.put(path,message);
		}
	}
	
	
	@Test
	public void test() throws Exception {
		// Files are looked up on the classpath under the subclass's package folder, e.g. package
		// a.b with file "x.xml" resolves to "a/b/x.xml".
		final String baseDir = getClass().getPackage().getName().replaceAll("\\.", "/");
		
		InputStream in = null;
		try{
			for (final Map.Entry<String, String> entry : sourceFiles.entrySet()) {
				final String sourceFile = new StringBuilder(baseDir).append("/").append(entry.getKey()).toString();
				final String sourceType = entry.getValue();
				
				// Get the appropriate Source
				final Source source = SourceSinkType.createSource(sourceType, classLoader);
				// createSource yields null for unknown names and for formats with no source class,
				// such as "HTML".
				Assert.assertNotNull(new StringBuilder("Could not create Source for ").append(sourceFile).append(" (").append(sourceType).append(")").toString(), source);
				
				// Open test file
				if((in = classLoader.getResourceAsStream(sourceFile)) == null){
					// Reached only when the lookup returned null, so this assertion always fails,
					// naming the missing path.
					Assert.assertNotNull(new StringBuilder("Could not find file: ").append(sourceFile).toString(), in);
				}
				
				// Open the SLang unmarshaller
				source.setInputStream(in);
				
				// Create the corresponding target Element instance
				final Element element = Utils.deriveElement(rootElement, classLoader);
				
				// Read the data object from the source
				final ComplexDataObject cdo = source.readObject(element);
				
				// Validate the object, recording the failures events
				ValidationManager validationManager = new ValidationManager();
				FailureRecorder recorder = new FailureRecorder(); 
				validationManager.addValidationListener(recorder);
				boolean actualOutcome = validationManager.validateByEvents(cdo);
				
				// No map or an empty map means a clean pass. Otherwise both the count and every
				// location and message must match.
				Map<String, String> expectedFailures = suiteFailures.get(entry.getKey());
				boolean expectPass = expectedFailures == null || expectedFailures.isEmpty();
				
				Assert.assertEquals(new StringBuilder("Validation should have ").append(expectPass? "passed" :"failed" ).toString(), expectPass, actualOutcome);
				
				if(!expectPass){
					List<ValidationEvent> actualFailures = recorder.getFailures();
					
					// Compare expected results to received failure statements
					Assert.assertEquals("Incorrect failure count recorded", expectedFailures.size(), actualFailures.size());
					// Each recorded failure must map to an expected path with the identical
					// message; two failures at one location are both checked against the single
					// message stored for it.
					for(ValidationEvent f : recorder.getFailures()){
						final String actualLocation = toXPathString(f);
						final String expectedMessage = expectedFailures.get(actualLocation);
						Assert.assertNotNull("Incorrect failure location recorded: " + actualLocation, expectedMessage);
						Assert.assertEquals("Incorrect failure message recorded for location: "+ actualLocation,
											expectedMessage, 
											f.getMessage());
					}
				}
			}
		}
		finally{
			if(in != null){
				try { in.close(); }catch (IOException e){}
			}
		}
	}
}
