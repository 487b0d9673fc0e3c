/*
 * Serializable product group holding a number, a name, product codes and scales numbers. Both
 * lists start as null until set, and the getters return the stored lists themselves.
 */
package ru.garveza;

import java.io.Serializable;
import java.util.List;

/**
 * Группа товаров: номер, название, коды товаров и номера весов группы.
 */
public class ProductsGroup implements Serializable {
	private static final long serialVersionUID = 3519207846130852219L;
	private int number;
	private String name;
	/**
	 * Unlike the lists in ProductsFilter, these are not initialized, so callers must check for
	 * null before iterating.
	 */
	private List<String> productsCodes;
	private List<Integer> scalesNumbers;

	public int getNumber() {
		return number;
	}
	public void setNumber(int number) {
		this.number = number;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public List<String> getProductsCodes() {
		return productsCodes;
	}
	public void setProductsCodes(List<String> productsCodes) {
		this.productsCodes = productsCodes;
	}
	public List<Integer> getScalesNumbers() {
		return scalesNumbers;
	}
	public void setScalesNumbers(List<Integer> scalesNumbers) {
		this.scalesNumbers = scalesNumbers;
	}
}
