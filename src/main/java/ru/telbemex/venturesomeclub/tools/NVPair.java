/*
 * Holds two final strings that are set once in the constructor. Nothing checks them, so either may
 * be null.
 */
package ru.telbemex.venturesomeclub.tools;

/**
 * An immutable name/value pair of strings: a request header or a form parameter.
 */
public class NVPair {
	private final String name;
	private final String value;

	public NVPair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
