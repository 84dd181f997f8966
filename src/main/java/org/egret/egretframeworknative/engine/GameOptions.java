/*
 * Process-wide singleton holding named runtime options in one untyped map, shared by whoever calls
 * getInstance. The constructor seeds the egret root path, and init wipes the map and stores four
 * debug defaults as strings, so that seeded root entry is gone after init. String access goes
 * through toString on the stored object, and getDebugNoCache is true only when that string is
 * exactly "1".
 */
package org.egret.egretframeworknative.engine;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.egret.egretframeworknative.EgretContext;

public class GameOptions {
	public static final String DEBUG_NO_CACHE="debug.no_cache";
	public static final String DEBUG_MAX_VM_MEMORY="debug.max_vm_memory";
	public static final String DEBUG_VM_SHOW_LOG="debug.vm_show_log";
	public static final String DEBUG_MAX_GPU_MEMORY="debug.max_gpu_memory";

	private static final String TAG = "GameOptions";

	private static GameOptions instance = new GameOptions();

	/**
	 * Raw map, so any key and value type is accepted; callers cast on read.
	 */
	private HashMap options = new HashMap();

	private GameOptions() {
		this.options.put("egret.runtime.egretRoot", "egret");
	}

	public static GameOptions getInstance() {
		return instance;
	}

	public void clearOption() {
		if (this.options != null)
			this.options.clear();
	}

	public void dumpAllInfo() {
		Set set = this.options.entrySet();
		for(Iterator it = set.iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry)it.next();
			EgretContext.debug(TAG, entry.getKey() + ": " + entry.getValue());
		}
	}

	public boolean getDebugNoCache() {
		return "1".equals(getStringOption(DEBUG_NO_CACHE));
	}

	/**
	 * Returns null both for absent keys and for keys stored with a null value.
	 */
	public Object getOption(String optionName) {
		if (this.options.containsKey(optionName)) {
			return this.options.get(optionName);
		}
		return null;
	}

	/**
	 * Returns the live map, so changes by the caller modify the shared options directly.
	 */
	public HashMap getOptions() {
		return this.options;
	}

	public String getStringOption(String optionName) {
		Object obj = getOption(optionName);
		EgretContext.debug(TAG, "getStringOption: "+optionName+",value:"+obj);
		if (obj != null)
			return obj.toString();
		return null;
	}

	/**
	 * Clears everything first, including keys set earlier through setOption.
	 */
	public void init() {
		this.options.clear();
		this.options.put(DEBUG_NO_CACHE, "0");
		this.options.put(DEBUG_VM_SHOW_LOG, "1");
		this.options.put(DEBUG_MAX_VM_MEMORY, "0");
		this.options.put(DEBUG_MAX_GPU_MEMORY, "0");
	}

	public void setOption(String key, Object value) {
		this.options.put(key, value);
	}

	public void setStringOption(String optionName, String value) {
		EgretContext.debug(TAG, "setStringOption: "+optionName+","+value);
		setOption(optionName, value);
	}
}
