/*
 * Serializable product record with a name, code, message, weight type, group numbers, price base
 * and a list of states; two products are equal when their codes are equal. The constructor fills
 * in defaults for every field except name, code and group numbers.
 */
package ru.garveza;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Product implements Serializable {
	
	private static final long serialVersionUID = -5472957796477529065L;
	
	private String name;
	/**
	 * Код.
	 */
	private String code;
	private Message message;
	private WeightType weightType;
	private List<Integer> groupNumbers;
	private int priceBase;
	private List<ProductState> productStates; 
	
	/**
	 * Defaults are weight type WEIGHT, price base 1000, an empty mutable state list and a fresh
	 * Message. groupNumbers stays null, which toString prints as none.
	 */
	public Product() {
		super();
		setWeightType(WeightType.WEIGHT);
		setPriceBase(1000);
		setProductStates(new ArrayList<ProductState>());
		message = new Message();
	}
	
	public void setCode(String code) {
		this.code = code;
	}
	public String getCode() {
		return code;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public void setWeightType(WeightType weightType) {
		this.weightType = weightType;
	}
	public WeightType getWeightType() {
		return weightType;
	}
	public void setGroupNumbers(List<Integer> groupNumbers) {
		this.groupNumbers = groupNumbers;
	}
	public List<Integer> getGroupNumbers() {
		return groupNumbers;
	}
	public void setPriceBase(int priceBase) {
		this.priceBase = priceBase;
	}
	public int getPriceBase() {
		return priceBase;
	}
	
	public String toString() {
		String result = "";
		
		// message is dereferenced here, so toString throws NullPointerException after
		// setMessage(null).
		result = "\nName: "+name+"\nCode: "+code+"\nMessageNumber=" + message.getMessageNumber() + "\nPriceBase="+priceBase+"\nWeightType="+weightType+"";
		if (getGroupNumbers()!=null) result = result+"\nGroups numbers: "+getGroupNumbers().toString();
		else result = result+"\nGroups numbers: none";
		
		if (getProductStates()!=null) result = result+"\nProductStates:\n "+getProductStates().toString()+"";
		else result = result+"\n\nProductStates: none\n";
		
		result = result+"\n";
        		
		return result;
		
	}
	public void setProductStates(List<ProductState> productStates) {
		this.productStates = productStates;
	}
	public List<ProductState> getProductStates() {
		return productStates;
	}
	public void setMessage(Message message) {
		this.message = message;
	}
	public Message getMessage() {
		return message;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == null)
			return false;
		if(obj instanceof Product){
			// A product with a null code equals no other product, not even itself, because the
			// null check fails before any comparison.
			return getCode() != null && getCode().equals(((Product)obj).getCode());
		}else{
			return false;
		}
		
	}
}
