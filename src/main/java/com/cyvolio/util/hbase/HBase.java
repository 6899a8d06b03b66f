/*
 * Wraps one HBase client connection, configured for a ZooKeeper quorum, together with an Admin and
 * a current table handle. It offers table creation and deletion, puts, deletes, gets and scans.
 * The constructor connects immediately. set must then pick a table before any row, get or scan
 * method, since those use the table field, and createTable and deleteTable use the tableName it
 * stores. Rows are flattened by result2List into one string map per cell. close releases table,
 * admin and connection independently.
 */
package com.cyvolio.util.hbase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;

public class HBase {
	private static Logger log = Logger.getLogger(HBase.class);
	private String zkHosts;
	private String zkPort;
	/**
	 * Null until set is called; check also reuses it to reopen the table after a reconnect.
	 */
	private TableName tableName;
	private Configuration configuration;
	private Connection connection;
	private Admin admin;
	private Table table;
	private ScheduledExecutorService ses = new ScheduledThreadPoolExecutor(1);

	public HBase(String zkHosts, String zkPort) throws Exception {
		this.zkHosts = zkHosts;
		this.zkPort = zkPort;

		configuration = HBaseConfiguration.create();
		configuration.set("hbase.zookeeper.quorum", zkHosts);
		configuration.set("hbase.zookeeper.property.clientPort", zkPort);
		// The parent znode is fixed to /hbase rather than taken from the caller.
		configuration.set("zookeeper.znode.parent", "/hbase");

		// Timeouts are in milliseconds, so 10000 is 10 s. Three retries with a 1000 ms pause bound
		// how long a failing call keeps retrying.
		configuration.set("hbase.rpc.timeout", "10000");
		configuration.set("ipc.socket.timeout", "10000");
		configuration.set("hbase.client.retries.number", "3");
		configuration.set("hbase.client.pause", "1000");
		configuration.set("zookeeper.session.timeout", "10000");
		configuration.set("zookeeper.recovery.retry", "3");
		configuration.set("zookeeper.recovery.retry.intervalmill", "1000");

		// Connection and admin are created here, so each HBase instance owns its own connection
		// until close.
		connection = ConnectionFactory.createConnection(configuration);
		admin = connection.getAdmin();
	}

	/**
	 * Calling it again switches the target, replacing both the table field and the tableName used
	 * by createTable and deleteTable.
	 */
	public void set(String tableName) throws IOException {
		this.tableName = TableName.valueOf(tableName);
		table = connection.getTable(this.tableName);
	}

	// 这里可以自己加个定时
	public Runnable check() {
		return new Runnable() {
			public void run() {
				System.out.println("connection checked");
				try {
					System.out.println(connection.isClosed());
					System.out.println(connection.isAborted());

					if (connection.isClosed()) {
						System.out.println("connection will rebuild");
						connection = ConnectionFactory.createConnection(configuration);
						admin = connection.getAdmin();
						table = connection.getTable(tableName);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Table and admin are closed before the connection they come from. Each step catches its own
	 * IOException, so one failure does not skip the rest.
	 */
	public void close() {
		try {
			if (null != table)
				table.close();
		} catch (IOException e) {
			log.warn(e.getMessage(), e);
		}
		try {
			if (null != admin)
				admin.close();
		} catch (IOException e) {
			log.warn(e.getMessage(), e);
		}
		try {
			if (null != connection)
				connection.close();
		} catch (IOException e) {
			log.warn(e.getMessage(), e);
		}
	}

	/**
	 * Each string in cols becomes one column family of the table named by set. If the table
	 * already exists it is left unchanged and only a warning is logged.
	 */
	public void createTable(String[] cols) throws IOException {
		if (admin.tableExists(tableName)) {
			log.warn(tableName.getNameAsString() + " talbe is exists!");
		} else {
			HTableDescriptor hTableDescriptor = new HTableDescriptor(tableName);
			for (String col : cols) {
				HColumnDescriptor hColumnDescriptor = new HColumnDescriptor(col);
				hTableDescriptor.addFamily(hColumnDescriptor);
			}
			admin.createTable(hTableDescriptor);
		}
	}

	public void deleteTable() throws IOException {
		// HBase requires a table to be disabled before deleting it; a table that does not exist is
		// ignored.
		if (admin.tableExists(tableName)) {
			admin.disableTable(tableName);
			admin.deleteTable(tableName);
		}
	}

	public void listTables() throws IOException {
		HTableDescriptor hTableDescriptors[] = admin.listTables();
		for (HTableDescriptor hTableDescriptor : hTableDescriptors) {
			System.out.println(hTableDescriptor.getNameAsString());
		}
	}

	/**
	 * Writes one cell; Bytes.toBytes stores each string as its UTF-8 bytes.
	 */
	public void insertRow(String rowkey, String colFamily, String col, String val) throws IOException {
		table.put(row2put(rowkey, colFamily, col, val));
	}

	public void insertRows(List<Put> puts) throws IOException {
		table.put(puts);
	}

	/**
	 * Builds a Put holding one cell; putAddColumn can add more cells so several columns of a row
	 * go out in one write.
	 */
	public Put row2put(String rowkey, String colFamily, String col, String val) throws IOException {
		Put put = new Put(Bytes.toBytes(rowkey));
		put.addColumn(Bytes.toBytes(colFamily), Bytes.toBytes(col), Bytes.toBytes(val));
		return put;
	}

	public void putAddColumn(Put put, String colFamily, String col, String val) {
		put.addColumn(Bytes.toBytes(colFamily), Bytes.toBytes(col), Bytes.toBytes(val));
	}

	/**
	 * A Delete carrying only the row key removes every cell in that row.
	 */
	public void deleRow(String rowkey, String colFamily, String col) throws IOException {
		Delete delete = new Delete(Bytes.toBytes(rowkey));
		table.delete(delete);
	}

	public void deleColumnFamily(String rowkey, String colFamily, String col) throws IOException {
		Delete delete = new Delete(Bytes.toBytes(rowkey));
		delete.addFamily(Bytes.toBytes(colFamily));
		table.delete(delete);
	}

	public void deleColumn(String rowkey, String colFamily, String col) throws IOException {
		Delete delete = new Delete(Bytes.toBytes(rowkey));
		delete.addColumn(Bytes.toBytes(colFamily), Bytes.toBytes(col));
		table.delete(delete);
	}

	/**
	 * Builds one Delete per key and sends them all in a single batch call.
	 */
	public void deleRows(List<String> rowkeys) throws IOException {
		List<Delete> deleteList = new ArrayList<Delete>();
		for (String rowkey : rowkeys) {
			Delete delete = new Delete(Bytes.toBytes(rowkey));
			deleteList.add(delete);
		}
		table.delete(deleteList);
	}

	public Result getRowResult(String rowkey) throws IOException {
		Get get = new Get(Bytes.toBytes(rowkey));
		return table.get(get);
	}

	public Result getRowResult(String rowkey, String colFamily) throws IOException {
		Get get = new Get(Bytes.toBytes(rowkey));
		get.addFamily(Bytes.toBytes(colFamily));
		return table.get(get);
	}

	public Result getRowResult(String rowkey, String colFamily, String col) throws IOException {
		Get get = new Get(Bytes.toBytes(rowkey));
		get.addFamily(Bytes.toBytes(colFamily));
		get.addColumn(Bytes.toBytes(colFamily), Bytes.toBytes(col));
		return table.get(get);
	}

	public List<Map<String, String>> getRowList(String rowkey) throws IOException {
		return result2List(getRowResult(rowkey));
	}

	public List<Map<String, String>> getRowList(String rowkey, String colFamily) throws IOException {
		return result2List(getRowResult(rowkey, colFamily));
	}

	public List<Map<String, String>> getRowList(String rowkey, String colFamily, String col) throws IOException {
		return result2List(getRowResult(rowkey, colFamily, col));
	}

	/**
	 * One map per cell, keyed Row, ColumnFamily, Timestamp, Qualifier and StringValue. Bytes are
	 * decoded with the platform default charset. For example, row rw1 with cells f:q1 and f:q2
	 * gives two maps, both with Row "rw1".
	 */
	public List<Map<String, String>> result2List(Result result) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Cell cell : result.rawCells()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("Row", new String(CellUtil.cloneRow(cell)));
			map.put("ColumnFamily", new String(CellUtil.cloneFamily(cell)));
			map.put("Timestamp", String.valueOf(cell.getTimestamp()));
			map.put("Qualifier", new String(CellUtil.cloneQualifier(cell)));
			map.put("StringValue", new String(CellUtil.cloneValue(cell)));
			list.add(map);
		}
		return list;
	}

	/**
	 * A full-table scan that loads every row into memory as one inner list.
	 */
	public List<List<Map<String, String>>> scanData() throws IOException {
		Scan scan = new Scan();
		ResultScanner resultScanner = table.getScanner(scan);
		List<List<Map<String, String>>> list = new ArrayList<List<Map<String, String>>>();
		for (Result result : resultScanner) {
			list.add(result2List(result));
		}
		return list;
	}

	/**
	 * Keys become UTF-8 bytes, so the range follows byte order, not numeric order: "10" sorts
	 * before "9".
	 */
	public List<List<Map<String, String>>> scanData(String startRow, String stopRow) throws IOException {
		return scanData(Bytes.toBytes(startRow), Bytes.toBytes(stopRow));
	}

	public List<List<Map<String, String>>> scanData(byte[] startRow, byte[] stopRow) throws IOException {
		Scan scan = new Scan();
		// The start row is inclusive and the stop row exclusive. With start "a" and stop "c", rows
		// "a1" and "b2" are returned but row "c" is not.
		scan.setStartRow(startRow);
		scan.setStopRow(stopRow);
		ResultScanner resultScanner = table.getScanner(scan);
		List<List<Map<String, String>>> list = new ArrayList<List<Map<String, String>>>();
		for (Result result : resultScanner) {
			list.add(result2List(result));
		}
		return list;
	}

	public List<List<Map<String, String>>> scanData(Scan scan) throws IOException {
		// Columns, filters or caching set on the caller's Scan all apply here.
		ResultScanner resultScanner = table.getScanner(scan);
		List<List<Map<String, String>>> list = new ArrayList<List<Map<String, String>>>();
		for (Result result : resultScanner) {
			list.add(result2List(result));
		}
		return list;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public Connection getConnection() {
		return connection;
	}

	public Admin getAdmin() {
		return admin;
	}

	public Table getTable() {
		return table;
	}

	/**
	 * Writes rows rw0 to rw999 into family f, qualifier q1, one every 3 s, which takes about 50
	 * minutes in total.
	 */
	public static void main(String[] args) throws Exception {

		String zkHosts = "zk-host.example";
		String zkPort = "2181";

		HBase h = new HBase(zkHosts, zkPort);
		h.set("sampleTest");	
		for (int i = 0;i<1000;i++)
		{
			h.insertRow("rw"+i,"f","q1", "val"+i);
			System.out.println(i);
			Thread.sleep(3000);
		}
	}
}
