/*
 * Runs a JavaScript script, compiled once in the constructor, on each configured field or, with no
 * fields configured, on the whole line. The value goes in and comes back through the engine
 * variable str.
 */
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
			// A missing "js" engine or a syntax error only disables the script.
			engine = new ScriptEngineManager().getEngineByName("js");
			if (engine == null) throw new ScriptException("No JavaScript engine");
			compiledScript = ((Compilable)engine).compile(script);
		} catch (ScriptException e) {
			MainLogger.logger.error("ModifierScriptFields",e);
			// A null compiled script makes getNewFieldValue return every value unchanged.
			compiledScript = null;
		}

		
	}
	
	protected boolean isAllowProcessingLine(){
		return true;
	}
	
    protected String getNewFieldValue(String str) throws Exception {
    	if (compiledScript != null) {
      	// Each call overwrites the engine's str binding before it evaluates the script.
      	engine.put("str", str);
        	compiledScript.eval();
        	// If the script leaves a non-string in str, such as a number, the cast throws
        	// ClassCastException, and it propagates out of modify.
        	str = (String) engine.get("str");
    	}
    	return str;
    }
}
