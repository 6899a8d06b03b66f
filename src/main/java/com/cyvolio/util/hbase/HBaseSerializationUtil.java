/*
 * Decodes Base64 text to bytes and reads them as a big-endian long; null or blank input gives 0.
 */
package com.cyvolio.util.hbase;

import org.apache.directory.api.util.Base64;
import org.apache.hadoop.hbase.util.Bytes;

public abstract class HBaseSerializationUtil
{

	public static Long base64ToLong(String base64)
	{
		if (base64 == null || "".equals(base64.trim())) return 0L;
		byte[] decode = Base64.decode(base64.toCharArray());
		return Bytes.toLong(decode);
	}

}
