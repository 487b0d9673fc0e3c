/*
 * Fixed set of import mnemonics, such as Header, PLU, BarCode, Price and DepartName.
 */
package ru.garveza;

public enum ImportMnemonics {
	Dummy, Header, Operation, Item, PLU, ItemType, BarCode, PriceBase, Price, Price_1, Price_2, Price_3, Depart, Validity, DeviceNmb, Name, MessageNmb, Message_1, Message_2, Message_3, Message_4, DepartName
}
