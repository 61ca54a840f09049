/*
 * Typed read access to a setting's value. asInt and asLong exist only with a defaultValue
 * fallback.
 */
package de.solnotor.bpc.api;

import java.util.List;
import java.util.Map;

public interface SettingValue {

	boolean asBoolean();

	boolean asBoolean(boolean defaultValue);

	int asInt(int defaultValue);

	long asLong(long defaultValue);

	String asString();

	String asString(String defaultValue);

	String asTrimmedString(String defaultValue);

	List asList();

	List asList(List defaultValue);

	Map asMap();

	Map asMap(Map defaultValue);

}
