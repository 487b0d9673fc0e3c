package ru.garveza.fileImport.modifiers;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import ru.garveza.fileImport.ExchangeProperties;
import ru.garveza.fileImport.MainLogger;

/**
 * Преобразует значение полей в строки скриптом на JavaScript
 * 
 *
 */
public class ModifierScriptFields extends AbstractModifierChangeFields {
	private String script = null;
	private ScriptEngine engine = null;
	private CompiledScript compiledScript = null;
    
	public ModifierScriptFields(){
		this(null);
	}
	
	public ModifierScriptFields(ExchangeProperties aProp){
		super(aProp);
		
		this.script = prop.get("script", "");

		// create a script engine manager
		try {
			// When no "js" engine is available, engine is null and the cast throws
			// NullPointerException, which this catch does not handle. A syntax error only disables
			// the script.
			engine = new ScriptEngineManager().getEngineByName("js");
			compiledScript = ((Compilable)engine).compile(script);
		} catch (ScriptException e) {
			MainLogger.logger.error("ModifierScriptFields",e);
			compiledScript = null;
		}

		
	}
	
	protected boolean isAllowProcessingLine(){
		return true;
	}
	
    /**
     * The script reads and writes the variable str. The engine is shared, so this method is not
     * thread-safe. If the script leaves a non-String in str, the cast fails.
     */
    protected String getNewFieldValue(String str) throws Exception {
    	if (compiledScript != null) {
      	engine.put("str", str);
        	compiledScript.eval();
        	str = (String) engine.get("str");
    	}
    	return str;
    }
}
