/*
 * Runs named test classes through JUnit and prints one summary to standard output. Names are
 * queued with addClassName and resolved when run is called; any class that cannot be loaded is
 * reported and left out.
 */
package biz.c24.io.api.test;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * This class runs test cases defined using {@link C24Test}.
 */
public class TestRunner {
	
	private final List<String> classNames = new LinkedList<String>();
	
	
	/**
	 * Prints "OK (1 test)" or "OK (n tests)" on success, otherwise the counts followed by each
	 * failure on its own line.
	 */
	public void run(){
		Result result = JUnitCore.runClasses(resolveTestClasses());
		
		final StringBuilder message = new StringBuilder("\n\n");
		final int runCount = result.getRunCount();
		
		if(result.wasSuccessful()){
			message.append("OK (")
				   .append(runCount)
				   .append((runCount == 1) ? " test)" : " tests)");
		}
		else{
			message.append("FAILURES!!!\n")
				   .append("Tests run: ")
				   .append(runCount)
				   .append(",  ")
				   .append("Failures: ")
				   .append(result.getFailureCount());
			for (final Failure failure : result.getFailures()) {
				message.append("\n - ").append(failure);
			}
		}
		
		System.out.println(message);
    }
	
	protected void addClassName(final String className){
		classNames.add(className);
	}
	
	/**
	 * i counts only loaded classes, so copyOf trims the unused slots: three names with one
	 * unloadable yield a two-element array.
	 */
	private Class[] resolveTestClasses(){
		final Class[] testClasses = new Class[classNames.size()];
		
		int i = 0;
		for(String className : classNames){
			try{
				testClasses[i] = Class.forName(className);
				i++;
			}
			catch (LinkageError e) {
				System.out.println("Error loading test class: " + e.getLocalizedMessage());
			} 
			catch (ClassNotFoundException e) {
				System.out.println("Error loading test class: " + e.getLocalizedMessage());
			}
		}
		
		return Arrays.copyOf(testClasses, i);
	}
}
