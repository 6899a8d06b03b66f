/*
 * Spring service that reads a whole HBase table or a row range and returns it as nested lists, one
 * inner list of cell maps per row. Every scanTable overload builds a fresh HBase wrapper from the
 * injected ZooKeeper quorum and port, selects the table, scans, and closes the wrapper in finally.
 * Any exception is printed and the method returns null instead of a list.
 */
package com.cyvolio.service.hbase;

import com.cyvolio.util.hbase.HBase;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.Scan;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class HBaseService {
	/**
	 * Read from the property hbaseZks and handed as the ZooKeeper quorum to each HBase built here.
	 */
	@Value("${hbaseZks}")
	private String zks;
	
	/**
	 * Client port for that quorum, kept as a string because it goes straight into the HBase
	 * configuration.
	 */
	@Value("${hbaseZkport}")
	private String zkPort;
	

	/**
	 * 查询指定表中所有数据 <br>
	 * 
	 * @param tableName
	 *            表名
	 * @return 每行数据的单元格列表，出错时返回null
	 */
	public List<List<Map<String, String>>> scanTable(String tableName) {

		HBase hBase = null;
		try {

			hBase = new HBase(zks, zkPort);
			// set must run before scanData, because scanning uses the table handle that set opens.
			hBase.set(tableName);
			return hBase.scanData();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// If the constructor throws, hBase is still null and there is nothing to close.
			if (null != hBase)
				hBase.close();
		}
		// Reached only after an exception was caught and printed.
		return null;

	}

	/**
	 * 查询指定表中rowkey范围内的数据 <br>
	 * 
	 * @param tableName
	 *            表名
	 * @param startRow
	 *            查询范围中的起始rowkey，扫描指定rowkey范围内的数据
	 * @param stopRow
	 *            查询范围中的结束rowkey
	 * @return 每行数据的单元格列表，出错时返回null
	 */
	public List<List<Map<String, String>>> scanTable(String tableName,String startRow,String stopRow) {

		HBase hBase = null;
		try {

			hBase = new HBase(zks, zkPort);
			hBase.set(tableName);
			return hBase.scanData(startRow, stopRow);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != hBase)
				hBase.close();
		}
		return null;

	}


	/**
	 * Same flow as the String overload, but the range bounds are passed as raw key bytes.
	 */
	public List<List<Map<String, String>>> scanTable(String tableName,byte[] startRow,byte[] stopRow) {

		HBase hBase = null;
		try {

			hBase = new HBase(zks, zkPort);
			hBase.set(tableName);
			return hBase.scanData(startRow, stopRow);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != hBase)
				hBase.close();
		}
		return null;

	}

	
	
	/**
	 * The caller's Scan is used as given, with its own bounds and filters, while the table still
	 * comes from tableName.
	 */
	public List<List<Map<String, String>>> scanTable(String tableName,Scan scan) {

		HBase hBase = null;
		try {

			hBase = new HBase(zks, zkPort);
			hBase.set(tableName);
			return hBase.scanData(scan);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != hBase)
				hBase.close();
		}
		return null;

	}
	
	
	public String getZks() {
		return zks;
	}

	/**
	 * The setters let the service be configured by hand outside Spring, as main does.
	 */
	public void setZks(String zks) {
		this.zks = zks;
	}

	public String getZkPort() {
		return zkPort;
	}

	public void setZkPort(String zkPort) {
		this.zkPort = zkPort;
	}


	public static void main(String[] args) throws IOException {

		HBaseService hBaseService = new HBaseService();
		hBaseService.setZks("hbase-host.example");
		hBaseService.setZkPort("2181");
		List<List<Map<String, String>>> biz_no_interval = hBaseService.scanTable("biz_no_interval", "000001001:1467302400", "000001100:1468857600");
		
		System.out.println(biz_no_interval.size());
	}
}
