/*
 * Holds string pairs parsed from and written back to text like "a=1;b=2;", with int helpers that
 * store numbers as decimal strings.
 */
package gardatec.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class jniportabledoc {
	private Map<String, String> m_values = new HashMap<String, String>();
	
	public jniportabledoc() {
		
	}
	
	public jniportabledoc(String doc) {
		String[] kvs = doc.split(";");
		for (String kv : kvs) {			
			// A piece is kept only if it splits into exactly two items: "a=" gives one item, since
			// split drops trailing empty strings, and "a=b=c" gives three, so both are skipped.
			String[] items = kv.split("=");
			if (items.length == 2) {
				m_values.put(items[0], items[1]);
			}
		}
	}
	
	public String GetValue(String key, String defaultValue) {
		String value = defaultValue;
		
		try{
			String r = m_values.get(key);
			if (r != null) value = r;
		}catch(NumberFormatException e){

		}
	
		return value;
	}
	
	public int GetValue(String key, int defaultValue) {
		int value = defaultValue;
		
		try	{
			String r = m_values.get(key);
			// Text that does not parse as an int, such as "1.5", falls back to defaultValue.
			if (r != null) value = Integer.parseInt(r);
		}catch(NumberFormatException e){

		}
		
		return value;
	}
	
	public void SetValue(String key, String value) {
		m_values.put(key, value);
	}
	
	public void SetValue(String key, int value) {
		m_values.put(key, String.valueOf(value));
	}
	
	public String GetValue() {
		String value = "";
		
		// Order follows HashMap iteration, so it is not fixed; each pair ends with ";", and the
		// output parses back only when no key or value contains ";" or "=".
		Iterator<Map.Entry<String, String>> iter = m_values.entrySet().iterator();
		
		while (iter.hasNext()) {		
			Map.Entry<String, String> entry = iter.next();
			value = value + entry.getKey()+"="+entry.getValue()+";";
		}
		
		return value;
	}
}
