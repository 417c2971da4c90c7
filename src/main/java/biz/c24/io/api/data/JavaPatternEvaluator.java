package biz.c24.io.api.data;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * This class is used to evaluate regular expressions using the default java regular expression package.
 * @see biz.c24.io.api.data.RegExpEvaluator
 */
public class JavaPatternEvaluator implements RegExpEvaluator 
{
	private String regex;
	
	/**
	 * Null means no pattern: matches accepts everything, and split and replace return the input.
	 */
	private Pattern pattern;
	
	/**
	 * Creates an evaluator without a pattern, which matches any value.
	 */
	public JavaPatternEvaluator()
	{}
	
	/**
	 * Create an instance of a RegExpEvaluator with the supplied <code>Pattern</code> to evaluate.
	 * <p>
	 * @param pattern is a valid regular expression that this class will be used to evaluate.
	 * @see java.util.regex.Pattern for regular expressions supported by this class.
	 */
	public JavaPatternEvaluator(String pattern)
	{
		setRegex(pattern);
	}
	
	/* (non-Javadoc)
	 * @see biz.c24.io.api.data.RegExpEvaluator#setRegex(java.lang.String)
	 */
	public void setRegex(String regex)
	{
		if(regex != null)
		{
			try
			{
				// The pattern is compiled before regex is assigned, so a bad pattern leaves both
				// fields as they were and the PatternSyntaxException reaches the caller.
				pattern = Pattern.compile(regex);
				this.regex = regex;
			}
			catch(PatternSyntaxException pse)
			{
				throw pse;
			}		
		}
		else
		{
			pattern = null;
			this.regex = null;
		}
	}

	/* (non-Javadoc)
	 * @see biz.c24.io.api.data.RegExpEvaluator#getRegex()
	 */
	public String getRegex()
	{
		return regex;
	}
	
	/* (non-Javadoc)
	 * @see biz.c24.io.api.data.RegExpEvaluator#matches(java.lang.String)
	 */
	public boolean matches(String s)
	{
		if(pattern != null)
		{
			// The whole value has to match
			return pattern.matcher(s).matches();
		}
		else
			return true;
	}
	
	/* (non-Javadoc)
	 * @see biz.c24.io.api.data.RegExpEvaluator#split(java.lang.String)
	 */
	public String[] split(String s)
	{
		if(pattern != null)
		{
			// Trailing empty strings are dropped. For example, "," on "a,b,," gives ["a","b"].
			return pattern.split(s);
		}
		else
			return new String[]{s};
	}
	
	/* (non-Javadoc)
	 * @see biz.c24.io.api.data.RegExpEvaluator#replace(java.lang.String, java.lang.String, boolean)
	 */
	public String replace(String original, String replacement, boolean firstOnly)
	{
		if(pattern != null)
		{
			// The replacement follows Matcher rules, so '$' and '\' must be escaped to be taken
			// literally.
			if(firstOnly)
			{
				return pattern.matcher(original).replaceFirst(replacement);
			}
			else
			{
				return pattern.matcher(original).replaceAll(replacement);
			}
		}
		else
			return original;
	}

}
