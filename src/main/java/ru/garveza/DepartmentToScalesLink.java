/*
 * Serializable pair of a department number and a scales number, compared and hashed by both
 * values.
 */
package ru.garveza;

import java.io.Serializable;

public class DepartmentToScalesLink implements Serializable {
	
	private static final long serialVersionUID = -7847420241599849729L;
	
	private int departmentNumber; 
	private int scalesNumber;
	
	public boolean equals (Object otherObject) {
		
		// A null argument fails instanceof and gives false.
		if (!(otherObject instanceof DepartmentToScalesLink)) return false;
		// Both numbers must match, so department 1 with scales 2 differs from department 2 with
		// scales 1.
		if (getDepartmentNumber()==((DepartmentToScalesLink)otherObject).getDepartmentNumber() && getScalesNumber()==((DepartmentToScalesLink)otherObject).getScalesNumber()) return true;
		return false;
		
	}
	
	public int hashCode() {
		// Example: department 2 and scales 5 give 31*2+5 = 67. The setters change both fields, so
		// a link must not be changed while it is held in a hash set or map.
		return 31 * departmentNumber + scalesNumber;
	}

	public DepartmentToScalesLink(int departmentNumber, int scalesNumber) {
		this.departmentNumber = departmentNumber;
		this.scalesNumber = scalesNumber;
	}

	public int getDepartmentNumber() {
		return departmentNumber;
	}

	public void setDepartmentNumber(int departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public int getScalesNumber() {
		return scalesNumber;
	}

	public void setScalesNumber(int scalesNumber) {
		this.scalesNumber = scalesNumber;
	}
	
	public String toString() {
		
		return "\nLink from department "+departmentNumber+" to scales "+scalesNumber;
		
	}
}
