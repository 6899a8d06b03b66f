/*
 * Integration tests that start one HBase mini cluster for the whole class and run every check
 * against its ZooKeeper quorum and port. The checks cover table creation, writes, reads, deletes,
 * scans, reconnection, the named factory, Base64 long decoding and the Spring service. Each test
 * works on its own table name, so tests can share the cluster in any order. The helpers build a
 * filled table, pull row keys out of scan results, and list live ZooKeeper client threads to
 * detect connections left open.
 */
package com.cyvolio.util.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import com.cyvolio.service.hbase.HBaseService;

/**
 * 每个功能一个测试，全部跑在同一个HBase迷你集群上
 */
public class HBaseTest {
	private static HBaseTestingUtility util = new HBaseTestingUtility();
	private static String zkHosts;
	private static String zkPort;

	@BeforeClass
	public static void startCluster() throws Exception {
		util.startMiniCluster();
		// The quorum and client port are read only after startMiniCluster has the cluster running,
		// and every HBase built below is given these two strings.
		zkHosts = util.getConfiguration().get("hbase.zookeeper.quorum");
		zkPort = String.valueOf(util.getZkCluster().getClientPort());
	}

	@AfterClass
	public static void stopCluster() throws Exception {
		util.shutdownMiniCluster();
	}

	/** 建一张只有族 f 的表，写入 rw0..rw(n-1) */
	private static HBase table(String name, int n) throws Exception {
		// The caller owns the returned wrapper and must close it; for example, n=3 gives rows rw0,
		// rw1 and rw2 with f:q values val0, val1 and val2.
		HBase h = new HBase(zkHosts, zkPort);
		h.set(name);
		h.createTable(new String[] { "f" });
		for (int i = 0; i < n; i++)
			h.insertRow("rw" + i, "f", "q", "val" + i);
		return h;
	}

	private static List<String> rows(List<List<Map<String, String>>> scan) {
		List<String> rows = new ArrayList<String>();
		for (List<Map<String, String>> row : scan)
			rows.add(row.get(0).get("Row"));
		return rows;
	}

	/** 活着的ZooKeeper客户端线程，未关闭的连接会留下它们 */
	private static List<Thread> zkClients() {
		List<Thread> clients = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("ReadOnlyZKClient"))
				clients.add(t);
		return clients;
	}

	@Test
	public void connectsPicksTableAndCloses() throws Exception {
		HBase h = new HBase(zkHosts, zkPort);
		h.set("pick");
		// set picks a table handle without creating it, so the table still does not exist.
		assertEquals(TableName.valueOf("pick"), h.getTable().getName());
		assertFalse(h.getAdmin().tableExists(TableName.valueOf("pick")));
		h.close();
		assertTrue(h.getConnection().isClosed());
	}

	@Test
	public void createsListsAndDeletesTables() throws Exception {
		HBase h = new HBase(zkHosts, zkPort);
		h.set("managed");
		h.createTable(new String[] { "f", "g" });
		TableName name = TableName.valueOf("managed");
		assertEquals(2, h.getAdmin().getDescriptor(name).getColumnFamilyCount());

		h.insertRow("r", "f", "q", "v");
		// Calling createTable again on an existing table must keep family g and the row already
		// written, as the next two asserts check.
		h.createTable(new String[] { "x" });
		assertTrue(h.getAdmin().getDescriptor(name).hasColumnFamily(Bytes.toBytes("g")));
		assertEquals(1, h.getRowList("r").size());

		// listTables prints to stdout, so stdout is captured here, and the finally block restores
		// it even if listTables throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			h.listTables();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("managed"));

		h.deleteTable();
		assertFalse(h.getAdmin().tableExists(name));
		h.close();
	}

	@Test
	public void writesRowsAndReadsThemBack() throws Exception {
		HBase h = table("written", 1);
		Put put = h.row2put("rw1", "f", "q", "val1");
		// Adding a second column to the same Put gives rw1 two cells, q and q2.
		h.putAddColumn(put, "f", "q2", "more");
		h.insertRows(Arrays.asList(put, h.row2put("rw2", "f", "q", "val2")));

		List<Map<String, String>> cells = h.getRowList("rw1");
		assertEquals(2, cells.size());
		// Cell 0 is q because HBase sorts qualifiers bytewise and "q" comes before "q2".
		Map<String, String> cell = cells.get(0);
		assertEquals("rw1", cell.get("Row"));
		assertEquals("f", cell.get("ColumnFamily"));
		assertEquals("q", cell.get("Qualifier"));
		assertEquals("val1", cell.get("StringValue"));
		// The timestamp is stored as a decimal string.
		assertTrue(Long.parseLong(cell.get("Timestamp")) > 0);
		assertEquals("more", h.getRowList("rw1", "f", "q2").get(0).get("StringValue"));
		assertEquals("val0", h.getRowList("rw0", "f").get(0).get("StringValue"));
		assertEquals(1, h.getRowList("rw2").size());
		h.close();
	}

	@Test
	public void deletesRowsFamiliesAndColumns() throws Exception {
		HBase h = new HBase(zkHosts, zkPort);
		h.set("deleted");
		h.createTable(new String[] { "f", "g" });
		for (String row : new String[] { "a", "b", "c", "d", "e" }) {
			Put put = h.row2put(row, "f", "q1", "1");
			h.putAddColumn(put, "f", "q2", "2");
			h.putAddColumn(put, "g", "q", "3");
			h.insertRows(Arrays.asList(put));
		}
		// The assertions define the results: row a ends up empty, b keeps only its two f cells, c
		// keeps f:q2 and g:q, and d and e are gone, so a full scan returns b and c.
		h.deleRow("a", "f", "q1");
		h.deleColumnFamily("b", "g", null);
		h.deleColumn("c", "f", "q1");
		h.deleRows(Arrays.asList("d", "e"));

		assertTrue(h.getRowList("a").isEmpty());
		assertEquals(2, h.getRowList("b").size());
		assertTrue(h.getRowList("b", "g").isEmpty());
		assertTrue(h.getRowList("c", "f", "q1").isEmpty());
		assertEquals(2, h.getRowList("c").size());
		assertEquals(Arrays.asList("b", "c"), rows(h.scanData()));
		h.close();
	}

	@Test
	public void scansAllRowsOrARange() throws Exception {
		HBase h = table("scanned", 5);
		assertEquals(Arrays.asList("rw0", "rw1", "rw2", "rw3", "rw4"), rows(h.scanData()));
		// The stop row is exclusive, so rw1 to rw3 yields rw1 and rw2.
		assertEquals(Arrays.asList("rw1", "rw2"), rows(h.scanData("rw1", "rw3")));
		// rw9 sorts past the last key, so the scan runs from rw3 to the end.
		assertEquals(Arrays.asList("rw3", "rw4"), rows(h.scanData(Bytes.toBytes("rw3"), Bytes.toBytes("rw9"))));
		assertEquals(Arrays.asList("rw4"), rows(h.scanData(new Scan().withStartRow(Bytes.toBytes("rw4")))));
		h.close();
	}

	@Test
	public void checkRebuildsAClosedConnection() throws Exception {
		HBase h = table("checked", 1);
		h.close();
		// check returns a Runnable, and running it after close must leave an open connection that
		// still reads the table.
		h.check().run();
		assertFalse(h.getConnection().isClosed());
		assertEquals("val0", h.getRowList("rw0").get(0).get("StringValue"));
		assertTrue(h.getAdmin().tableExists(TableName.valueOf("checked")));
		h.close();
	}

	@Test
	public void factoryKeepsTheFirstConnectionOfAName() throws Exception {
		HBaseFactory.set("main", zkHosts, zkPort);
		HBase first = HBaseFactory.get("main");
		// A second set under the same name, even with an unreachable host, must not replace the
		// first wrapper.
		HBaseFactory.set("main", "no-such-host", "1");
		assertSame(first, HBaseFactory.get("main"));
		assertSame(first, HBaseFactory.getHBases().get("main"));
		first.set("factory");
		first.createTable(new String[] { "f" });
		assertTrue(first.getAdmin().tableExists(TableName.valueOf("factory")));
		first.close();
	}

	@Test
	public void decodesBase64Longs() {
		String encoded = Base64.getEncoder().encodeToString(Bytes.toBytes(1234567890123L));
		assertEquals(Long.valueOf(1234567890123L), HBaseSerializationUtil.base64ToLong(encoded));
		// Null and blank input both yield 0 rather than throwing.
		assertEquals(Long.valueOf(0L), HBaseSerializationUtil.base64ToLong(null));
		assertEquals(Long.valueOf(0L), HBaseSerializationUtil.base64ToLong("  "));
	}

	@Test
	public void springServiceScansTables() throws Exception {
		// The setup wrapper is closed at once so that the thread check below sees only the
		// service's connections.
		table("served", 4).close();
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("hbaseZks", zkHosts);
		props.put("hbaseZkport", zkPort);
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// addFirst puts these values ahead of other property sources when hbaseZks and hbaseZkport
		// are resolved.
		context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("hbase", props));
		context.scan("com.cyvolio.service.hbase");
		context.refresh();
		HBaseService service = context.getBean(HBaseService.class);

		assertEquals(4, service.scanTable("served").size());
		assertEquals(Arrays.asList("rw1", "rw2"), rows(service.scanTable("served", "rw1", "rw3")));
		assertEquals(Arrays.asList("rw3"), rows(service.scanTable("served", Bytes.toBytes("rw3"), Bytes.toBytes("rw4"))));
		// With only a stop row, the scan runs from the first key up to rw1, exclusive.
		assertEquals(Arrays.asList("rw0"), rows(service.scanTable("served", new Scan().withStopRow(Bytes.toBytes("rw1")))));
		// The threads are recorded before scanning a missing table, which returns null. The loop
		// then waits up to 50 × 100 ms = 5 s for any new ZooKeeper client thread to end, so the
		// final assert shows that the connection opened for the failed scan was closed.
		List<Thread> clients = zkClients();
		assertNull(service.scanTable("missing"));
		for (int i = 0; i < 50 && !clients.containsAll(zkClients()); i++)
			Thread.sleep(100);
		assertTrue(clients.containsAll(zkClients()));
		context.close();
	}
}
