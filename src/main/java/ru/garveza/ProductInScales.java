/*
 * Serializable holder for a product placed in a PLU of one scales, with its loading state: product
 * data, barcode, entry and load times, four prices, expiration, PLU number, scales number and a
 * LoadStatus. Every field is a wrapper or reference type, so any of them may be null. It defines
 * no equals or hashCode, so instances compare by identity.
 */
package ru.garveza;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Товар в PLU весов и состояние его загрузки.
 */
public class ProductInScales implements Serializable {
	private static final long serialVersionUID = -4203394836546001857L;
	private String productCode;
	private String productName;
	private WeightType weightType;
	private Integer messageNumber;
	private String barcode;
	private Timestamp datein;
	/**
	 * dateToLoad is kept apart from datein, so the two times of one row can differ.
	 */
	private Timestamp dateToLoad;
	private Integer price;
	private Integer addPrice1;
	private Integer addPrice2;
	private Integer addPrice3;
	/**
	 * expiration is a Short here but an int in ProductState, so copying a value between them
	 * narrows it, and anything above 32767 does not fit.
	 */
	private Short expiration;
	/**
	 * plu and scalesNumber are Integers, unlike the int scalesNumber in ProductInDepart, so null
	 * is possible here.
	 */
	private Integer plu;
	private Integer scalesNumber;
	private LoadStatus status;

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
	public Timestamp getDateToLoad() {
		return dateToLoad;
	}
	public void setDateToLoad(Timestamp dateToLoad) {
		this.dateToLoad = dateToLoad;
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
	public Short getExpiration() {
		return expiration;
	}
	public void setExpiration(Short expiration) {
		this.expiration = expiration;
	}
	public Integer getPlu() {
		return plu;
	}
	public void setPlu(Integer plu) {
		this.plu = plu;
	}
	public Integer getScalesNumber() {
		return scalesNumber;
	}
	public void setScalesNumber(Integer scalesNumber) {
		this.scalesNumber = scalesNumber;
	}
	public LoadStatus getStatus() {
		return status;
	}
	public void setStatus(LoadStatus status) {
		this.status = status;
	}
}
