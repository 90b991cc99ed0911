/*
 * Holds a monetary amount as a double, compares by exact value and prints with Double.toString.
 */
package com.jalsafen.utils.iso8583.codec;

import java.io.Serializable;

public class Amount implements Serializable{
	
	double value;
	public Amount(double value){
		this.value = value;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == null || !(obj instanceof Amount)) {
			return false;
		}
		return this.value == ((Amount)obj).value;
	}

	@Override
	public int hashCode() {
		// Truncates toward zero, so 12.75 hashes to 12.
		return (int)value;
	}

	@Override
	public String toString() {
		return Double.toString(value);
	}
}
