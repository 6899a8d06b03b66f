/*
 * Keeps a static registry of named HBase instances with one connection each. set registers a name
 * only the first time, and get returns null for unknown names.
 */
package com.cyvolio.util.hbase;

import java.util.concurrent.ConcurrentHashMap;

public class HBaseFactory
{
	private static ConcurrentHashMap<String, HBase> factory = new ConcurrentHashMap<String, HBase>();

	public static void set(String name, String zkHosts, String zkPort) throws Exception
	{
		if (factory.containsKey(name))
			return;

		factory.put(name, new HBase(zkHosts, zkPort));
	}

	public static HBase get(String name)
	{
		return factory.get(name);
	}

	public static ConcurrentHashMap<String, HBase> getHBases()
	{
		return factory;
	}

}
