package ru.garveza;

import java.io.Serializable;

public class ScalesJob implements Serializable{
	
	private static final long serialVersionUID = 632509578688454288L;

	private Integer plu;
	
	private Integer deviceNumber;
	
	private Long goodsStateId;
	
	private Long currentStateId;

	/**
	 * @return the plu
	 */
	public Integer getPlu() {
		return plu;
	}

	/**
	 * @param plu the plu to set
	 */
	public void setPlu(Integer plu) {
		this.plu = plu;
	}

	/**
	 * @return the deviceNumber
	 */
	public Integer getDeviceNumber() {
		return deviceNumber;
	}

	/**
	 * @param deviceNumber the deviceNumber to set
	 */
	public void setDeviceNumber(Integer deviceNumber) {
		this.deviceNumber = deviceNumber;
	}

	/**
	 * @return the goodsStateId
	 */
	public Long getGoodsStateId() {
		return goodsStateId;
	}

	/**
	 * @param goodsStateId the goodsStateId to set
	 */
	public void setGoodsStateId(Long goodsStateId) {
		this.goodsStateId = goodsStateId;
	}

	/**
	 * @return the currentStateId
	 */
	public Long getCurrentStateId() {
		return currentStateId;
	}

	/**
	 * @param currentStateId the currentStateId to set
	 */
	public void setCurrentStateId(Long currentStateId) {
		this.currentStateId = currentStateId;
	}
}
