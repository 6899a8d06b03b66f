/*
 * Supplies raw row-key bytes, a new one per nextId call.
 */
package com.cyvolio.util.hbase;

public interface RowKeyGenerator
{
	byte[] nextId();
}
