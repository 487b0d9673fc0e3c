/*
 * Orders mnemonics by ascending id number, which StarterFileImport uses to build its mnemonics
 * string.
 */
package ru.garveza.fileImport;

import java.util.Comparator;

import ru.garveza.fileImport.configuration.MnemonicEntity;

class MnemonicNumberComparator implements Comparator<MnemonicEntity>{
    
	@Override
	public int compare(MnemonicEntity first, MnemonicEntity second) {
		return first.getId().getNumber().compareTo(second.getId().getNumber());
	}
	
}
