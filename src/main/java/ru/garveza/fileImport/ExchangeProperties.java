package ru.garveza.fileImport;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Settings of an import and its modifiers. A child made by createChildPropFromElement holds the
 * attributes of its element and reads every other key from its parent at the time of the call.
 */
public class ExchangeProperties
{
	private ExchangeProperties parent = null;
	private Map<String, String> properties = new HashMap<String, String>();

	public ExchangeProperties()
	{
	}

	public ExchangeProperties(Map<String, String> properties)
	{
		// Copies the given map, so later changes to it do not show here.
		this.properties.putAll(properties);
	}

	public void put(String key, String value)
	{
		properties.put(key, value);
	}

	/**
	 * @return the value, or null when no one holds the key
	 */
	public String get(String key)
	{
		// containsKey, not a null check: a key held here with a null value hides the parent's
		// value.
		if (properties.containsKey(key)) return properties.get(key);
		return parent == null ? null : parent.get(key);
	}

	public String get(String key, String defaultValue)
	{
		String value = get(key);
		return value == null ? defaultValue : value;
	}

	public boolean existsKey(String key)
	{
		// True also for a key held with a null value, for which get returns null.
		return properties.containsKey(key) || (parent != null && parent.existsKey(key));
	}

	/**
	 * @return a copy of the parent's values with this one's own over them
	 */
	public Map<String, String> getAllProperies()
	{
		// The recursion starts from the root, so the nearer levels overwrite the farther ones.
		Map<String, String> result = parent == null ? new HashMap<String, String>() : parent.getAllProperies();
		result.putAll(properties);
		return result;
	}

	public ExchangeProperties createChildPropFromElement(Element element)
	{
		ExchangeProperties child = new ExchangeProperties();
		// The parent is linked, not copied, so later puts to the parent show through the child.
		child.parent = this;
		// A null element gives a child with no keys of its own.
		if (element != null)
		{
			NamedNodeMap attributes = element.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++)
			{
				Node attribute = attributes.item(i);
				child.put(attribute.getNodeName(), attribute.getNodeValue());
			}
		}
		return child;
	}
}
