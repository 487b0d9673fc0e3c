/*
 * Serializable row for a product's current state in one department or on one scales: product data,
 * barcode, entry time, four prices, shelf life, status and location. Its identity in equals and
 * hashCode rests on productCode, barcode, departmentNumber and scalesNumber only. Two rows that
 * differ only in price or status are therefore the same element of a HashSet or the same HashMap
 * key.
 */
package ru.garveza;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

/**
 * Действующее состояние товара в отделе или на весах.
 */
public class ProductInDepart implements Serializable {
	private static final long serialVersionUID = 1456063853102389251L;
	private String productCode;
	private String productName;
	private WeightType weightType;
	/**
	 * priceBase, expiresIn and the location numbers are primitives that default to 0, while price
	 * and the three additional prices are Integers that may be null.
	 */
	private int priceBase;
	private Integer messageNumber;
	private String barcode;
	private Timestamp datein;
	private Integer price;
	private Integer addPrice1;
	private Integer addPrice2;
	private Integer addPrice3;
	private int expiresIn;
	private Status status;
	private int departmentNumber;
	private String departmentName;
	private int scalesNumber;

	public String getProductCode() {
		return productCode;
	}
	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}
	public String getProductName() {
		return productName;
	}
	public void setProductName(String productName) {
		this.productName = productName;
	}
	public WeightType getWeightType() {
		return weightType;
	}
	public void setWeightType(WeightType weightType) {
		this.weightType = weightType;
	}
	public int getPriceBase() {
		return priceBase;
	}
	public void setPriceBase(int priceBase) {
		this.priceBase = priceBase;
	}
	public Integer getMessageNumber() {
		return messageNumber;
	}
	public void setMessageNumber(Integer messageNumber) {
		this.messageNumber = messageNumber;
	}
	public String getBarcode() {
		return barcode;
	}
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}
	public Timestamp getDatein() {
		return datein;
	}
	public void setDatein(Timestamp datein) {
		this.datein = datein;
	}
	public Integer getPrice() {
		return price;
	}
	public void setPrice(Integer price) {
		this.price = price;
	}
	public Integer getAddPrice1() {
		return addPrice1;
	}
	public void setAddPrice1(Integer addPrice1) {
		this.addPrice1 = addPrice1;
	}
	public Integer getAddPrice2() {
		return addPrice2;
	}
	public void setAddPrice2(Integer addPrice2) {
		this.addPrice2 = addPrice2;
	}
	public Integer getAddPrice3() {
		return addPrice3;
	}
	public void setAddPrice3(Integer addPrice3) {
		this.addPrice3 = addPrice3;
	}
	public int getExpiresIn() {
		return expiresIn;
	}
	public void setExpiresIn(int expiresIn) {
		this.expiresIn = expiresIn;
	}
	public Status getStatus() {
		return status;
	}
	public void setStatus(Status status) {
		this.status = status;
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

	/**
	 * One actual state of a product is one row: the same code and barcode in the same department
	 * or on the same scales.
	 */
	@Override
	public boolean equals(Object obj) {
		// instanceof also rejects null, and an instance of a subclass can be equal to this one.
		if (!(obj instanceof ProductInDepart))
			return false;
		ProductInDepart other = (ProductInDepart) obj;
		// Objects.equals counts two null codes or two null barcodes as equal. For example, code
		// "A1", barcode null, department 3 and scales 0 on both sides gives true even when the
		// prices differ.
		return Objects.equals(productCode, other.productCode) && Objects.equals(barcode, other.barcode)
				&& departmentNumber == other.departmentNumber && scalesNumber == other.scalesNumber;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields that equals compares, so equal rows always share a hash code.
		// Changing any of the four after the object is put in a hash set leaves it unreachable
		// there.
		return Objects.hash(productCode, barcode, departmentNumber, scalesNumber);
	}
}
