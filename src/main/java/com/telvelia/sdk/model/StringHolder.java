/*
 * Wraps one string that is passed in at construction.
 */
package com.telvelia.sdk.model;

public class StringHolder {
	
	private String text;
	
	public StringHolder(String text) {
		this.text = text;
	}
}
