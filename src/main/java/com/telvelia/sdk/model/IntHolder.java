/*
 * Mutable holder for one int, which starts at 0 unless a value is given.
 */
package com.telvelia.sdk.model;

public class IntHolder {
	private int value = 0;
	
	public IntHolder() {}
	
	public IntHolder(int value) {
		this.value = value;
	}
}
