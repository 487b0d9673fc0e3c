/*
 * Serializable department record with a name, a number and a list of scales numbers, where the
 * number alone decides identity.
 */
package ru.garveza;

import java.io.Serializable;
import java.util.List;

public class Department implements Serializable {

	private static final long serialVersionUID = 5427126760022918523L;
	private String departmentName;
	private int departmentNumber;
	private List<Integer> scalesNumberList; 

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public void setDepartmentNumber(int departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public int getDepartmentNumber() {
		return departmentNumber;
	}

	public void setScalesNumberList(List<Integer> scalesNumberList) {
		this.scalesNumberList = scalesNumberList;
	}

	public List<Integer> getScalesNumberList() {
		return scalesNumberList;
	}
	
	/**
	 * A null scales list prints as [], so the output looks the same as for an empty list.
	 */
	public String toString() {
		if (getScalesNumberList()!=null)
			return "\nDepartmentName: "+departmentName+"\nNumber: "+this.departmentNumber+"\nScales: "+getScalesNumberList();
		else return "\nDepartmentName: "+departmentName+"\nNumber: "+this.departmentNumber+"\nScales: []"; 
	}
	
	@Override
	public int hashCode() {
		// Uses the number as the hash, matching equals. Departments with the same number but
		// different names therefore collapse to one entry in a hash set.
		return departmentNumber;
	}

	@Override
	public boolean equals(Object otherObject){		
		if( otherObject == null )
			return false;		
		if( !(otherObject instanceof Department) )
			return false;
		
		if (((Department)otherObject).getDepartmentNumber() == departmentNumber) return true;
		return false;
	}
}
