package ru.garveza.fileImport.datatypes;

import java.rmi.Naming;
import java.util.ArrayList;
import java.util.List;

import ru.garveza.Logger;
import ru.garveza.Message;
import ru.garveza.Product;
import ru.garveza.ProductState;
import ru.garveza.WeightType;
import ru.garveza.fileImport.ExchangeProperties;
import ru.garveza.fileImport.MainLogger;
import ru.garveza.remote.IScalesComponent;

/**
 * Imports products, each line yielding one product with a single product state, through the local
 * RMI scales service.
 */
public class ProductDataType extends AbstractDataType {
	
	public ProductDataType(String mnemonics, String delimiter, ExchangeProperties prop) {
		super (mnemonics, delimiter, prop);
	}

	/**
	 * Если в списке мнемоник присутствует значение ITEM, то вернём TRUE
	 */
	@Override
	public boolean enoughMnemonics() {
		return lMnemonics.contains("ITEM");
	}
	/**
	 * Импорт данных по товарам
	 * @param importStr - текущая строка данных
	 * @return - результат - true = OK, false = ERROR
	 */
	@Override
	protected boolean importStr(String importStr){
		boolean result = false;
		try {
			
			Product p = new Product();
			// Without an ITEM value the code is "0", though enoughMnemonics requires ITEM to be
			// declared.
			String s = isNull (getFieldByName("Item", lMnemonics, importStr, delimiter),"0");
			MainLogger.logger.debug("Item = " + s);
		// *ITEM - код
			p.setCode(s);
			p.setGroupNumbers(new ArrayList<>());
			Message m = new Message();
			s = isNull(getFieldByName("MessageNmb", lMnemonics, importStr, delimiter),"0");
		// *MESSAGENMB - код сообщения - по-умолчанию 0
			m.setMessageNumber(Integer.valueOf(s));
			p.setMessage(m);
		// *NAME - наименование - по-умолчанию пустая строка
			s = isNull(getFieldByName("Name", lMnemonics, importStr, delimiter),"");
			p.setName(s);
		// *PRICEBASE - единицы хранения цены - по-умолчанию 1
			s = isNull(getFieldByName("PriceBase", lMnemonics, importStr, delimiter),"1");
			p.setPriceBase(Integer.parseInt(s));
		// ITEMTYPE - тип единиц номенклатуры - 0 = весовой, иначе штучный; если нет значения, то не задан
			s = isNull(getFieldByName("ItemType", lMnemonics, importStr, delimiter),null);
			if (s == null) 
				p.setWeightType(null);
			else {
				if (s.equals("0"))
					p.setWeightType(WeightType.WEIGHT);
				else 
					p.setWeightType(WeightType.NON_WEIGHT);
			}
		
			
			List<ProductState> productStates = new ArrayList<ProductState>();
			ProductState ps = new ProductState();
			s = isNull(getFieldByName("Price", lMnemonics, importStr, delimiter),"0");
			MainLogger.logger.debug("Price = " + s);
			// Prices are stored in hundredths: "12.345" gives 1234.5 rounded to 1235. Float
			// precision applies, and a comma decimal separator fails parsing.
			ps.setPrice(Math.round(100 * Float.parseFloat(s)));
			s = isNull(getFieldByName("Price_1", lMnemonics, importStr, delimiter),"0");
			ps.setAddPrice1(Math.round(100 * Float.parseFloat(s)));
			s = isNull(getFieldByName("Price_2", lMnemonics, importStr, delimiter),"0");
			ps.setAddPrice2(Math.round(100 * Float.parseFloat(s)));
			s = isNull(getFieldByName("Price_3", lMnemonics, importStr, delimiter),"0");
			ps.setAddPrice3(Math.round(100 * Float.parseFloat(s)));
			// BARCODE - штрих-код - если нет такого значения, то null
			s = isNull(getFieldByName("BarCode", lMnemonics, importStr, delimiter),null);
			ps.setBarCode(s);
			// DEPART - номер отдела - если нет такого значения, то поставим 1
			s = isNull(getFieldByName("Depart", lMnemonics, importStr, delimiter),"1");
			ps.setDepartmentNumber(Integer.parseInt(s));
			// VALIDITY - срок годности - если нет такого значения, то поставим 1
			s = isNull(getFieldByName("Validity", lMnemonics, importStr, delimiter),"1");
			ps.setExpiration(Integer.parseInt(s));
			
			// PLU - номер PLU - если значение не число, то ошибка
			s = getFieldByName("PLU", lMnemonics, importStr, delimiter);
			if (s != null) {
				ps.setPlu(Integer.valueOf(s));
			} else {
				ps.setPlu(null);
			}
			
			// DeviceNmb - номер весов - если нет такого значения, то поставим 0
			s = isNull(getFieldByName("DeviceNmb", lMnemonics, importStr, delimiter),"0");
			ps.setScalesNumber(Integer.parseInt(s));			
			
			// если номер весов задан, то номер отдела обнуляется
			if (ps.getScalesNumber() != 0)
				ps.setDepartmentNumber(0);
			
			productStates.add(ps);
			p.setProductStates(productStates);
			
			IScalesComponent scalesComponent = (IScalesComponent) Naming.lookup("rmi://127.0.0.1:1099/ScalesService");
			Logger.mainLogger.debug("STARTING IMPORT PRODUCT");
			s = isNull(getFieldByName("Operation", lMnemonics, importStr, delimiter), "0");
			// Operation 1 removes the product; any other value, or none, imports it.
			if (s.equals("1"))
				scalesComponent.removeProduct(p);
			else
				scalesComponent.importProduct(p);

			Logger.mainLogger.debug("ENDING IMPORT PRODUCT");
			result = true;
			
		} catch (Exception e) {
			MainLogger.logger.error("ProductDataType",e);
			result = false;
		}
		return result;
	}

	/**
	 * Manual check of field lookup: prints "456".
	 */
	public static void main(String[] args) {
		ProductDataType p = new ProductDataType("Item;PLU", "|", new ExchangeProperties());
		System.out.println(p.getFieldByName("plu", p.lMnemonics, "123|456|qweqw|234", "|"));
	}

}
