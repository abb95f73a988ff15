/*
 * Holds shared precompiled patterns for splitting on pipe, "»", comma and space, so callers need
 * not recompile them each time.
 */
package com.zenvavel.busRiderML.v2.util;

import java.util.regex.Pattern;

public class StringUtils {

    public static Pattern pipePattern = Pattern.compile("\\|");
    public static Pattern bracketPattern = Pattern.compile("»");
    public static Pattern commaPattern = Pattern.compile(",");
    public static Pattern spacePattern = Pattern.compile(" ");

}
