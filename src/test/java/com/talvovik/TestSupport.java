/*
 * Shared fixtures for the report tests. Connect opens a new JDBC connection from the Database
 * element of conf/SGConfiguration.conf, and Sql and Query run statements on it. LoadGroups resets
 * the tables to one known customer group, and MailListener captures the posts of the mail gateway.
 * Each Sql or Query call opens and closes its own connection, so nothing carries over between
 * calls except what is in the database.
 */
package com.talvovik;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/* Database and mail helpers for the tests, against the PostgreSQL that stubs/services starts */
public class TestSupport {

	public static Connection Connect() throws Exception {
		// Uses the first Database element only. Its Password attribute is Base64 and is decoded
		// before use.
		Element db = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("conf/SGConfiguration.conf")).getElementsByTagName("Database").item(0);
		// The database host is localhost on the fixed port 32010.
		return DriverManager.getConnection("jdbc:postgresql://localhost:32010/" + db.getAttribute("DatabaseName"),
				db.getAttribute("UserName"), new String(Base64.getDecoder().decode(db.getAttribute("Password"))));
	}

	public static void Sql(String... statements) throws Exception {
		// All statements share one connection and run in order, each committing on its own under
		// JDBC's default auto-commit. The first statement to fail throws, and the rest are
		// skipped.
		try (Connection conn = Connect(); Statement stmt = conn.createStatement()) {
			for (String sql : statements)
				stmt.execute(sql);
		}
	}

	public static String Query(String sql) throws Exception {
		try (Connection conn = Connect(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			// Returns the first column of the first row, or null when there is no row or the value
			// is SQL NULL.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/* Empties the report tables and loads customer group 1 of managed server mgd: clients cli1 and cli2,
	 * the file job FilesJob (4) and the VMware job VmJob (5), and the group's SMTP settings with the password
	 * "smtp-secret" stored as EncryptionAPI reads it */
	public static void LoadGroups(int mgd) throws Exception {
		// A single truncate clears all these tables first, so each test starts from these rows
		// alone.
		Sql("truncate sg_groups, managed_servers, email_report_config, sgmailer_configuration, backup_group_details, plugin_configured_unit_details,"
				+ " client_backup_config, incremental_backup_report, vm_level_backup_report, client_report_details, backup_host_master,"
				+ " backup_vm_master, sg_group_mapping_details, sg_group_host_details",
			"insert into sg_groups values (" + mgd + ", 1, 'Cust', 2, 0), (" + mgd + ", 2, 'cli1', 3, 1), (" + mgd + ", 3, 'cli2', 3, 1),"
				+ " (" + mgd + ", 4, 'FilesJob', 4, 2), (" + mgd + ", 5, 'VmJob', 4, 3)",
			"insert into managed_servers values (" + mgd + ", 'BDR-" + mgd + "')",
			"insert into backup_group_details values (" + mgd + ", 4, 0, 0, 0, 1024, 4096), (" + mgd + ", 5, 12, 1, 0, 2048, 8192)",
			"insert into plugin_configured_unit_details values (" + mgd + ", 'cli1', 'FilesJob', 0), (" + mgd + ", 'cli2', 'VmJob', 0)",
			"insert into sgmailer_configuration values (" + mgd + ", 1, 'smtp.test.example', 'reports@test.example', 25, 1, 'LOGIN',"
				+ " 'reports@test.example', '\\x0b000000f66165380dc731145a3da8cf22f2ed19', 1, 1, 0, '')");
	}

	/* Records each posted form and answers SUCCESS, as the product's mail gateway does */
	public static class MailListener implements AutoCloseable {
		public final List<Map<String, String>> forms = new ArrayList<Map<String, String>>();
		private final HttpServer server;

		public MailListener() throws Exception {
			// Port 0 lets the system pick a free port, which Url reads back.
			server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			server.createContext("/", exchange -> {
				Map<String, String> form = new HashMap<String, String>();
				// Parses the body as a URL-encoded form: it splits pairs on & and then on the
				// first =. A key with no = maps to an empty string.
				for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
					String[] kv = pair.split("=", 2);
					form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
				forms.add(form);
				// 7 is the byte length of SUCCESS.
				exchange.sendResponseHeaders(200, 7);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write("SUCCESS".getBytes(StandardCharsets.UTF_8));
				}
			});
			server.start();
		}

		public String Url() {
			return "http://localhost:" + server.getAddress().getPort() + "/email/processmail.sgp";
		}

		public void close() {
			// Stops at once. Later posts then fail to connect, which the gateway-down test relies
			// on.
			server.stop(0);
		}
	}
}
