/*
 * Serializable description of one scales that refers to its departments and product groups by
 * number only. The two lists start as null and are returned as stored. port is an Integer that may
 * be null, while status is a plain int.
 */
package ru.garveza;

import java.io.Serializable;
import java.util.List;

/**
 * Весы: номер, название, модель (тип устройства), адрес и порт, состояние, отделы и группы товаров.
 */
public class Scales implements Serializable {
	private static final long serialVersionUID = -8260376015383245093L;
	private int scalesNumber;
	private String scalesName;
	private String scalesModel;
	private String address;
	/**
	 * TCPPort also takes an Integer port and unboxes it when connecting, so a null port passed on
	 * from here fails there with NullPointerException.
	 */
	private Integer port;
	/**
	 * status is a raw int, unlike the Status type that ProductState and ProductInDepart use.
	 */
	private int status;
	/**
	 * notLoad is false on a new object until it is set.
	 */
	private boolean notLoad;
	/**
	 * Department and group links are plain numbers, so nothing here checks that they refer to
	 * existing records.
	 */
	private List<Integer> departmentNumbersList;
	private List<Integer> productsGroupsList;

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
	public String getScalesModel() {
		return scalesModel;
	}
	public void setScalesModel(String scalesModel) {
		this.scalesModel = scalesModel;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public Integer getPort() {
		return port;
	}
	public void setPort(Integer port) {
		this.port = port;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public boolean isNotLoad() {
		return notLoad;
	}
	public void setNotLoad(boolean notLoad) {
		this.notLoad = notLoad;
	}
	public List<Integer> getDepartmentNumbersList() {
		return departmentNumbersList;
	}
	public void setDepartmentNumbersList(List<Integer> departmentNumbersList) {
		this.departmentNumbersList = departmentNumbersList;
	}
	public List<Integer> getProductsGroupsList() {
		return productsGroupsList;
	}
	public void setProductsGroupsList(List<Integer> productsGroupsList) {
		this.productsGroupsList = productsGroupsList;
	}
}
