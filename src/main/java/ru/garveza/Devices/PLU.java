/*
 * Holds one PLU as a serializable data object with public fields; fillPlu returns it from the
 * remote component and Bizerba_BS.loadPLU reads it. Range checks happen in the driver, not here.
 */
package ru.garveza.Devices;

import java.io.Serializable;

public class PLU implements Serializable{

	private static final long serialVersionUID = 2759863123812835368L;
	
	public enum WeightType {
		WEIGHT, NON_WEIGHT
	}

	public int number;
	public int department;
	public String firstLine;
	public String secondLine;
	public String thirdLine;
	public String fourthLine;
	public int price;
	public int addPrice1;
	public int addPrice2;
	public int addPrice3;
	public int expired;
	public int messageNumber;
	public String productCode;
	public String productName;
	public String barcode;
	public WeightType type;
}
