package com.zenvavel.base.util;

import java.util.regex.Pattern;

/*
 * Groups helpful resources for dealing with strings.
 */
public class StringUtils {
	// precompiled regular expressions
	public static Pattern pipePattern = Pattern.compile("\\|");
	public static Pattern bracketPattern = Pattern.compile("»"); //character used is not an actual bracket!
	public static Pattern commaPattern = Pattern.compile(",");
	public static Pattern spacePattern = Pattern.compile(" ");
}
