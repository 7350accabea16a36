/*
 * Loads database and S3 settings from conf/SGConfiguration.conf into instance fields that the work
 * methods then use to connect. Initialize must run first, because every other method logs through
 * the stored logger. ParseXMLGetDBNameAndMinDelPer must run before DoVacuum, and
 * ParseXmlForS3DbCheck before CheckFullBackupCount, because both parsers fill the shared host,
 * user, password and database fields through ParseDatabaseElement. DoVacuum lets its exceptions
 * reach the caller, while the S3 methods catch them and only log them.
 */
package com.talvovik.VacuumProcess;

import java.io.File;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.S3Object;

/*
 * Vacuums the tables of a repository's database whose dead rows pass the configured share,
 * and compares the full backups recorded in the database with those stored in S3.
 * Both read their settings from conf/SGConfiguration.conf.
 */
public class VacuumThread {
	private int _repoID;
	private String _subLevelName;
	private Logger log4j;
	private String _host = "";
	private String _user = "";
	private String _password = "";
	private String _dbName = "";
	/**
	 * Used as the threshold whenever no matching Vacuum element overrides it.
	 */
	private int _minDeletePercentage = 20;
	/**
	 * The port is fixed here and is not read from the configuration.
	 */
	private int _DBPort = 32010;
	private String _s3Endpoint = "";
	private String _s3Region = "";
	private String _s3BucketName = "";
	private String _s3AccessKey = "";
	private String _s3SecretKey = "";

	public void Initialize(int repoID, String subLevelName, Logger log4j) {
		_repoID = repoID;
		_subLevelName = subLevelName;
		this.log4j = log4j;
	}

	/*
	 * Reads the Database element of the configuration file and returns the parsed document
	 */
	private Document ParseDatabaseElement() throws Exception {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// Turns off external entities and external DTD loading, so parsing reads only the
		// configuration file itself.
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(new File("conf/SGConfiguration.conf"));

		Element dbEle = (Element) doc.getElementsByTagName("Database").item(0);
		if (dbEle != null) {
			_host = dbEle.getAttribute("HostName");
			_user = dbEle.getAttribute("UserName");
			// The password is stored Base64-encoded, and the decoded bytes become a String in the
			// platform's default charset; a missing attribute decodes to an empty password.
			_password = new String(Base64.getDecoder().decode(dbEle.getAttribute("Password")));
			_dbName = dbEle.getAttribute("DatabaseName");
		}
		// An empty or missing HostName, or a missing Database element, falls back to localhost.
		if (_host.length() <= 0)
			_host = "localhost";
		return doc;
	}

	public void ParseXMLGetDBNameAndMinDelPer() throws Exception {
		Document doc = ParseDatabaseElement();
		NodeList vacuumList = doc.getElementsByTagName("Vacuum");
		for (int i = 0; i < vacuumList.getLength(); i++) {
			Element vacEle = (Element) vacuumList.item(i);
			// If several Vacuum elements match the repository, the last one wins. If none match,
			// the database name from the Database element and the default threshold stay in force.
			// A missing or non-numeric MinDeletePercentage throws NumberFormatException to the
			// caller.
			if (String.valueOf(_repoID).equals(vacEle.getAttribute("RepositoryID"))) {
				_dbName = vacEle.getAttribute("DatabaseName");
				_minDeletePercentage = Integer.parseInt(vacEle.getAttribute("MinDeletePercentage"));
			}
		}
		log4j.info("RepoID : " + _repoID + " : Database : " + _dbName + " : MinDeletePercentage : " + _minDeletePercentage);
	}

	private Connection GetConnection() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://" + _host + ":" + _DBPort + "/" + _dbName, _user, _password);
	}

	public void DoVacuum() throws Exception {
		int vacuumedCount = 0;
		try (Connection conn = GetConnection(); Statement stmt = conn.createStatement()) {
			List<String> tables = new ArrayList<String>();
			try (ResultSet rSet = stmt.executeQuery("select schemaname, relname, n_live_tup, n_dead_tup from pg_stat_user_tables")) {
				while (rSet.next()) {
					String table = rSet.getString("relname");
					long live = rSet.getLong("n_live_tup");
					long dead = rSet.getLong("n_dead_tup");
					// An empty sub-level name selects every user table. Otherwise only tables with
					// exactly that name are kept, in whichever schemas they appear.
					if (!_subLevelName.isEmpty() && !_subLevelName.equals(table))
						continue;
					// Tables with no rows get 0 instead of dividing by zero. For example, 800 live
					// and 200 dead rows give 200*100/1000 = 20.0, which meets the default
					// threshold of 20.
					double deletePercentage = (live + dead) > 0 ? (dead * 100.0) / (live + dead) : 0;
					if (dead > 0 && deletePercentage >= _minDeletePercentage) {
						// Schema and table names are double-quoted so that mixed-case names keep
						// their case in the VACUUM command.
						tables.add("\"" + rSet.getString("schemaname") + "\".\"" + table + "\"");
						log4j.info("Vacuuming table : " + table + " : dead rows : " + dead + " : live rows : " + live + " : percentage : " + String.format("%.2f", deletePercentage));
					}
				}
			}
			// Tables are collected first and vacuumed only after the result set closes, because
			// executing on the same Statement would close the open ResultSet.
			for (String table : tables) {
				stmt.execute("VACUUM ANALYZE " + table);
				vacuumedCount++;
			}
		}
		log4j.info("Vacuum finished for RepoID : " + _repoID + " : tables vacuumed : " + vacuumedCount);
	}

	public void ParseXmlForS3DbCheck() {
		try {
			Document doc = ParseDatabaseElement();
			Element s3Ele = (Element) doc.getElementsByTagName("S3").item(0);
			if (s3Ele != null) {
				_s3Endpoint = s3Ele.getAttribute("Endpoint");
				_s3Region = s3Ele.getAttribute("Region");
				_s3BucketName = s3Ele.getAttribute("BucketName");
				_s3AccessKey = new String(Base64.getDecoder().decode(s3Ele.getAttribute("AccessKey")));
				_s3SecretKey = new String(Base64.getDecoder().decode(s3Ele.getAttribute("SecretKey")));
			}
		} catch (Exception e) {
			log4j.error("$$$ Error in reading the S3 settings :" + e.getMessage(), e);
		}
	}

	public void CheckFullBackupCount() {
		Set<String> dbBackups = new TreeSet<String>();
		Set<String> s3Backups = new TreeSet<String>();
		try {
			// Opens a database connection from the fields set by ParseDatabaseElement, so
			// ParseXmlForS3DbCheck must already have run. Each full backup becomes a
			// client/backup/full-id key in a sorted set.
			try (Connection conn = GetConnection(); Statement stmt = conn.createStatement();
					ResultSet rSet = stmt.executeQuery("select distinct client_name, backup_name, full_backup_id from incremental_backup_report"
							+ " where incremental_backup_id = 0 and backup_status in (1,10,24)")) {
				while (rSet.next())
					dbBackups.add(rSet.getString("client_name") + "/" + rSet.getString("backup_name") + "/" + rSet.getString("full_backup_id"));
			}

			// Path-style addressing with an endpoint override sends requests to the configured
			// endpoint with the bucket in the URL path.
			try (S3Client s3 = S3Client.builder()
					.endpointOverride(URI.create(_s3Endpoint))
					.region(Region.of(_s3Region))
					.forcePathStyle(true)
					.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(_s3AccessKey, _s3SecretKey)))
					.build()) {
				ListObjectsV2Request request = ListObjectsV2Request.builder().bucket(_s3BucketName).build();
				// The paginator fetches further listing pages as the loop iterates, so buckets
				// holding more keys than one page still get listed in full.
				for (S3Object object : s3.listObjectsV2Paginator(request).contents()) {
					// With a limit of 4, a key such as "c/b/17/file.dat" yields "c/b/17". A key
					// with fewer than four segments, such as "c/b/17", is skipped, and many
					// objects under one backup collapse to a single entry.
					String[] parts = object.key().split("/", 4);
					if (parts.length == 4)
						s3Backups.add(parts[0] + "/" + parts[1] + "/" + parts[2]);
				}
			}

			log4j.info("Full backups in database : " + dbBackups.size() + " : Full backups in S3 : " + s3Backups.size());
			// The sets are compared as whole sets, then each difference is logged in sorted order
			// in both directions.
			log4j.info(dbBackups.equals(s3Backups) ? "Full backups in database and S3 match" : "Full backups in database and S3 do not match");
			for (String backup : dbBackups)
				if (!s3Backups.contains(backup))
					log4j.info("Full backup missing in S3 : " + backup);
			for (String backup : s3Backups)
				if (!dbBackups.contains(backup))
					log4j.info("Full backup missing in database : " + backup);
		} catch (Exception e) {
			log4j.error("$$$ Error in comparing full backups between database and S3 :" + e.getMessage(), e);
		}
	}
}
