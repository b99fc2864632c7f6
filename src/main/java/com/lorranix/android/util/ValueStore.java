/*
 * Lazily created process-wide store that maps String keys to any Object in a HashMap. Every access
 * goes through getInstance, and initialize only forces the single instance to be created early.
 */
package com.lorranix.android.util;

import java.util.HashMap;

/**
 * Singleton key/value storage
 * 
 * 
 */
public final class ValueStore {	
	
	private ValueStore(){
		super();
		values = new HashMap<String,Object>();
	}
	
	public static void initialize(){
		instance = getInstance();
	}
	
	public static ValueStore getInstance(){
		// Creates the instance on the first call and returns the same object on every later call.
		instance = (instance == null?new ValueStore():instance);
		return instance;
	}
	
	private HashMap<String,Object> values = null;
	static ValueStore instance = null;
	
	public Object get(String key){
		return values.get(key);
	}
	
	public boolean put(String key,Object val){
		// Returns true only when the key already held a non-null value that is now replaced. A new
		// key, or one that held null, gives false.
		return values.put(key, val) != null;
	}
}
