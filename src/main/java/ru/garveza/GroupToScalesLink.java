/*
 * Serializable pair of a product group number and a scales number, compared and hashed by both
 * values.
 */
package ru.garveza;

import java.io.Serializable;

public class GroupToScalesLink implements Serializable {
	
	private static final long serialVersionUID = 4298445303276176945L;
	
	private int productsGroupNumber; 
	private int scalesNumber;
	
	public boolean equals (Object otherObject) {
		
		// A null argument fails instanceof and gives false.
		if (!(otherObject instanceof GroupToScalesLink)) return false;
		// Both numbers must match, so group 1 with scales 2 differs from group 2 with scales 1.
		if (getProductsGroupNumber()==((GroupToScalesLink)otherObject).getProductsGroupNumber() && getScalesNumber()==((GroupToScalesLink)otherObject).getScalesNumber()) return true;
		return false;
		
	}
		
	public int hashCode() {
		// Example: group 3 and scales 4 give 31*3+4 = 97. The setters change the hash, so a link
		// must not be changed while it is held in a hash set or map.
		return 31 * productsGroupNumber + scalesNumber;
	}

	public GroupToScalesLink(int productsGroupNumber, int scalesNumber) {
		this.productsGroupNumber = productsGroupNumber;
		this.scalesNumber = scalesNumber;
	}

	public String toString() {
		
		return "\nLink from group "+this.productsGroupNumber+" to scales "+scalesNumber;
		
	}

	public int getProductsGroupNumber() {
		return productsGroupNumber;
	}

	public void setProductsGroupNumber(int productsGroupNumber) {
		this.productsGroupNumber = productsGroupNumber;
	}

	public int getScalesNumber() {
		return scalesNumber;
	}

	public void setScalesNumber(int scalesNumber) {
		this.scalesNumber = scalesNumber;
	}
}
