/*
 * Serializable set of product search conditions, with a FilterFindType for each text or PLU
 * condition. By default the name matches by CONTAINS and the code, barcode and PLU by EQUALS,
 * weight is null and the three selection lists start empty. It holds no matching logic itself,
 * only the conditions.
 */
package ru.garveza;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Отбор товаров: по наименованию, коду, штрихкоду и PLU (каждый со своим вариантом сравнения),
 * по типу товара, по отделам, весам и группам. Незаданное условие (null или пустой список) не
 * ограничивает отбор.
 */
public class ProductsFilter implements Serializable {
	private static final long serialVersionUID = 6627930146170224411L;
	private String goodsName;
	/**
	 * Because the find types are preset, a filter with only goodsName set already matches by
	 * substring without any extra call.
	 */
	private FilterFindType goodsNameFindType = FilterFindType.CONTAINS;
	private String productCode;
	private FilterFindType productCodeFindType = FilterFindType.EQUALS;
	private String barcode;
	private FilterFindType barcodeFindType = FilterFindType.EQUALS;
	/**
	 * PLU is an Integer, and its find type stays EQUALS until it is changed, even when PLU itself
	 * is null.
	 */
	private Integer PLU;
	private FilterFindType PLUFindType = FilterFindType.EQUALS;
	private WeightType weight;
	/**
	 * The lists start empty, and the getters return the stored list itself, so callers can add to
	 * it directly. Passing null to a setter replaces that empty list with null.
	 */
	private List<Department> selectedDepartaments = new ArrayList<Department>();
	private List<Scales> selectedDevices = new ArrayList<Scales>();
	private List<ProductsGroup> selectedProductsGroups = new ArrayList<ProductsGroup>();

	public String getGoodsName() {
		return goodsName;
	}
	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}
	public FilterFindType getGoodsNameFindType() {
		return goodsNameFindType;
	}
	public void setGoodsNameFindType(FilterFindType goodsNameFindType) {
		this.goodsNameFindType = goodsNameFindType;
	}
	public String getProductCode() {
		return productCode;
	}
	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}
	public FilterFindType getProductCodeFindType() {
		return productCodeFindType;
	}
	public void setProductCodeFindType(FilterFindType productCodeFindType) {
		this.productCodeFindType = productCodeFindType;
	}
	public String getBarcode() {
		return barcode;
	}
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}
	public FilterFindType getBarcodeFindType() {
		return barcodeFindType;
	}
	public void setBarcodeFindType(FilterFindType barcodeFindType) {
		this.barcodeFindType = barcodeFindType;
	}
	public Integer getPLU() {
		return PLU;
	}
	public void setPLU(Integer PLU) {
		this.PLU = PLU;
	}
	public FilterFindType getPLUFindType() {
		return PLUFindType;
	}
	public void setPLUFindType(FilterFindType PLUFindType) {
		this.PLUFindType = PLUFindType;
	}
	public WeightType getWeight() {
		return weight;
	}
	public void setWeight(WeightType weight) {
		this.weight = weight;
	}
	public List<Department> getSelectedDepartaments() {
		return selectedDepartaments;
	}
	public void setSelectedDepartaments(List<Department> selectedDepartaments) {
		this.selectedDepartaments = selectedDepartaments;
	}
	public List<Scales> getSelectedDevices() {
		return selectedDevices;
	}
	public void setSelectedDevices(List<Scales> selectedDevices) {
		this.selectedDevices = selectedDevices;
	}
	public List<ProductsGroup> getSelectedProductsGroups() {
		return selectedProductsGroups;
	}
	public void setSelectedProductsGroups(List<ProductsGroup> selectedProductsGroups) {
		this.selectedProductsGroups = selectedProductsGroups;
	}
}
