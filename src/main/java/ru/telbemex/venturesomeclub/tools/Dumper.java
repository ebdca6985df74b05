/*
 * Builds a debug text from one object's fields by reflection. Fields of superclasses are not
 * included, since getDeclaredFields returns only the class's own.
 */
package ru.telbemex.venturesomeclub.tools;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Reflection dump for debug reports: every field declared by the object's class, static ones
 * included, as "name = value" lines. A field that cannot be read shows its exception instead.
 */
public class Dumper {
	/**
	 * Lines end with carriage return and line feed.
	 */
	static final String CR = "\r\n";

	public static String dump(Object o) {
		StringBuilder sb = new StringBuilder();
		for (Field f : o.getClass().getDeclaredFields()) {
			sb.append(f.getName()).append(" = ");
			try {
				// Lets private fields be read. Any failure here or in get lands in the catch below
				// and is printed in place of the value.
				f.setAccessible(true);
				// Wrapped in an array so that arrays, primitive ones too, print their elements.
				String s = Arrays.deepToString(new Object[] { f.get(o) });
				// deepToString brackets the one-element array, so the first and last characters
				// are cut: "[[1, 2]]" becomes "[1, 2]".
				sb.append(s, 1, s.length() - 1);
			} catch (Throwable t) {
				sb.append("<").append(t).append(">");
			}
			sb.append(CR);
		}
		return sb.toString();
	}
}
