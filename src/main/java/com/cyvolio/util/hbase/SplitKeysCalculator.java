/*
 * Supplies an array of split keys, each given as a byte array.
 */
package com.cyvolio.util.hbase;

public interface SplitKeysCalculator
{
	public byte[][] calcSplitKeys();
}
