package ru.garveza.fileImport.modifiers;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.garveza.fileImport.ExchangeProperties;
import ru.garveza.fileImport.MainLogger;

/**
 * <p>Выбираем заданные в параметрах поля фиксированной ширины<br>
 * В параметре fixWeightFields перечисляются в формате: "номер первой позиции=ширина". Пример:<br>
 *    12=15;
 * 		63=8
 * <br>
 * По умолчанию считается что первый символ имеет номер 1. Изменяется параметром NumberFirstSymbol
 * </p>
 * <p>Параметры
 * <ul>
 * <li>fixWeightFields - список полей через разделитель
 * <li>delimiter - разделитель, которым разделяются выбранные поля в результате
 * <li>NumberFirstSymbol - Номер первого символа, 0 для нумерации с нуля, 1 для нумерации с 1 (по умолчанию)
 * </ul>
 * 
 *
 */
public class ModifierSelectFixWeightFields extends AbstractModifierEachRow {
	
	// Преднастройки
	private List<FixWidthField> fixWidthFields = null;
	private int NumberFirstSymbol=1;
	
	public ModifierSelectFixWeightFields(){
		this(null);
	}
	
	public ModifierSelectFixWeightFields(ExchangeProperties aProp){
		super(aProp);
		try {
			// NumberFirstSymbol shifts the configured offsets. With 1, "12=15" takes characters at
			// indices 11 to 25.
			this.NumberFirstSymbol = Integer.parseInt(prop.get("NumberFirstSymbol", "1"));
		}catch (Exception e) {
			this.NumberFirstSymbol = 1;
		}
	}
	
	/**
	 * Parsed lazily from fixWeightFields, with fields as the fallback. Tokens without
	 * "offset=length" are logged and skipped. m.find also accepts a pair embedded in other text.
	 */
	protected List<FixWidthField> getFixWidthField() {
		if (fixWidthFields == null){
			fixWidthFields = new ArrayList<FixWidthField>();
			StringTokenizer st =  new StringTokenizer(prop.get("fixWeightFields",prop.get("fields","")),",;|");
			while (st.hasMoreElements()) {
				try {
					Pattern p = Pattern.compile("(\\d+)[ ]*=[ ]*(\\d+)");
					String token = st.nextToken().trim();
					Matcher m = p.matcher(token);
					if (m.find()){
						Integer t1 = Integer.parseInt(m.group(1));
						Integer t2 = Integer.parseInt(m.group(2));
						fixWidthFields.add(new FixWidthField(t1,t2));
					} else {
						MainLogger.logger.warn("getFixWidthFields: 'offset=length' not found: " + token);
					}
				}catch (Exception e) {
					MainLogger.logger.warn("getFixWidthFields", e);
				}
			}
		}
		return fixWidthFields;
	}
	
	protected String changeStr(String str)  {
		StringBuilder sb = new StringBuilder("");
		
		for (int i=0; i < getFixWidthField().size(); i++){
			if (i!=0)
				sb.append(getDelimiter());
			try {
				// The end is clipped to the line length. A start beyond the line throws and the
				// field is skipped, but its delimiter has already been appended, so empty slots
				// are kept.
				sb.append(str.substring(getFixWidthField().get(i).getOffset()-NumberFirstSymbol,Math.min(getFixWidthField().get(i).getOffset()+getFixWidthField().get(i).getLength()-NumberFirstSymbol,str.length())).trim());
			}catch (Exception e) {				// Поле за пределами строки пропускаем
			}
		}
		
		return sb.toString();
	}

	/**
	 * Задает и хранит найденные поля фиксированной ширины (в fixWeightFields или fields)
	 * 
	 *
	 */
	class FixWidthField{
		private int offset;
		private int length;
		
		public FixWidthField(int offset, int length) {
			this.offset = offset;
			this.length = length;
		}

		public int getOffset() {
			return offset;
		}

		public void setOffset(int offset) {
			this.offset = offset;
		}

		public int getLength() {
			return length;
		}

		public void setLength(int length) {
			this.length = length;
		}
		
	}
}
