/*
 * Holds one product's parameters at one place: four prices, barcode, PLU, department and scales
 * with their names, expiration and a Status. Prices, location numbers and expiration are
 * primitives that default to 0, so an unset price cannot be told apart from a zero one.
 */
package ru.garveza;

import java.io.Serializable;

/**
 * Параметры товара в отделе или на весах: цены, штрихкод, PLU, срок годности.
 * Номер весов 0 означает, что параметры относятся к отделу.
 */
public class ProductState implements Serializable {
	private static final long serialVersionUID = -1872302960372947150L;
	private int price;
	private int addPrice1;
	private int addPrice2;
	private int addPrice3;
	private String barCode;
	/**
	 * plu is the only nullable number here, so a state with no PLU keeps null.
	 */
	private Integer plu;
	private int departmentNumber;
	private String departmentName;
	/**
	 * The default 0 matches the department-level meaning from the class comment, so a state built
	 * without setting the scales reads as a department state.
	 */
	private int scalesNumber;
	private String scalesName;
	private int expiration;
	private Status status;

	public int getPrice() {
		return price;
	}
	public void setPrice(int price) {
		this.price = price;
	}
	public int getAddPrice1() {
		return addPrice1;
	}
	public void setAddPrice1(int addPrice1) {
		this.addPrice1 = addPrice1;
	}
	public int getAddPrice2() {
		return addPrice2;
	}
	public void setAddPrice2(int addPrice2) {
		this.addPrice2 = addPrice2;
	}
	public int getAddPrice3() {
		return addPrice3;
	}
	public void setAddPrice3(int addPrice3) {
		this.addPrice3 = addPrice3;
	}
	public String getBarCode() {
		return barCode;
	}
	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}
	public Integer getPlu() {
		return plu;
	}
	public void setPlu(Integer plu) {
		this.plu = plu;
	}
	public int getDepartmentNumber() {
		return departmentNumber;
	}
	public void setDepartmentNumber(int departmentNumber) {
		this.departmentNumber = departmentNumber;
	}
	public String getDepartmentName() {
		return departmentName;
	}
	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}
	public int getScalesNumber() {
		return scalesNumber;
	}
	public void setScalesNumber(int scalesNumber) {
		this.scalesNumber = scalesNumber;
	}
	public String getScalesName() {
		return scalesName;
	}
	public void setScalesName(String scalesName) {
		this.scalesName = scalesName;
	}
	public int getExpiration() {
		return expiration;
	}
	public void setExpiration(int expiration) {
		this.expiration = expiration;
	}
	public Status getStatus() {
		return status;
	}
	public void setStatus(Status status) {
		this.status = status;
	}
}
