/*
 * Integration tests that run the vacuum process against a live PostgreSQL database and an S3-style
 * bucket on localhost, then judge the outcome by table statistics in pg_stat_user_tables and by
 * the text the process appends to its log file. LoadTables rebuilds two tables with known dead-row
 * shares before each vacuum test, because both vacuum tests vacuum the same tables. WaitFor polls
 * because those statistics lag, and LogAfter keeps only the log text written during one call, so
 * earlier runs in the same file do not affect the assertions.
 */
package com.talvovik.VacuumProcess;

import static com.talvovik.TestSupport.Query;
import static com.talvovik.TestSupport.Sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class StartVacuumProcessTest {

	static final HttpClient HTTP = HttpClient.newHttpClient();
	static final String BUCKET = "http://localhost:4568/acmebdr-backups/";

	// two tables of 100 rows: 90 of one are deleted, 25 of the other
	static void LoadTables() throws Exception {
		// Autovacuum is off so that only the process under test can set last_vacuum, and dropping
		// first gives fresh tables whose last_vacuum starts null. Shares of dead rows: vac_most
		// has 90 dead of 100 (90%), vac_some has 25 dead of 100 (25%), which lies between the
		// thresholds of 20 and 30 that the tests expect.
		Sql("drop table if exists vac_most, vac_some",
			"create table vac_most (id int) with (autovacuum_enabled = false)",
			"create table vac_some (id int) with (autovacuum_enabled = false)",
			"insert into vac_most select generate_series(1, 100)",
			"insert into vac_some select generate_series(1, 100)",
			"delete from vac_most where id > 10",
			"delete from vac_some where id > 75");
		// Only vac_some's dead-tuple count is awaited; vac_most is not checked before the test
		// goes on.
		WaitFor("select 1 from pg_stat_user_tables where relname = 'vac_some' and n_dead_tup = 25");
	}

	// the statistics reach pg_stat_user_tables a moment after the session that made them
	static String WaitFor(String query) throws Exception {
		String value = null;
		// Up to 50 tries 200 ms apart, about 10 seconds; the query runs before each sleep, so a
		// first hit returns at once, and a timeout returns null, which fails the callers'
		// assertNotNull.
		for (int i = 0; i < 50 && (value = Query(query)) == null; i++)
			Thread.sleep(200);
		return value;
	}

	static String LogAfter(String path, Executable run) throws Throwable {
		File log = new File(path);
		// The current length is the offset of the new text; a missing file reports 0, so then the
		// whole log counts as new.
		long from = log.length();
		run.execute();
		return new String(Files.readAllBytes(log.toPath())).substring((int) from);
	}

	@Test
	void VacuumsTheTablesWhoseDeletedRowsPassTheRepositorysPercentage() throws Throwable {
		LoadTables();

		// At 90%, vac_most passes repository 1's 30%, and vac_some at 25% does not, as the next
		// three assertions check.
		String log = LogAfter("log/Vacuum_1_32010.log", () -> new StartVacuumProcess().StartVac(1, ""));

		assertNotNull(WaitFor("select last_vacuum from pg_stat_user_tables where relname = 'vac_most' and last_vacuum is not null"));
		assertNull(Query("select last_vacuum from pg_stat_user_tables where relname = 'vac_some'"));
		assertTrue(log.contains("MinDeletePercentage : 30") && log.contains("Vacuuming table : vac_most : dead rows : 90 : live rows : 10 : percentage : 90.00"), log);
	}

	@Test
	void RepositoryWithNoVacuumElementTakesTheDatabaseAndTwentyPercent() throws Throwable {
		LoadTables();

		// Naming vac_some limits the run to that table: vac_most is left unvacuumed despite its
		// 90%, and the count logged is 1.
		String log = LogAfter("log/Vacuum_7_32010.log", () -> new StartVacuumProcess().StartVac(7, "vac_some"));

		assertTrue(log.contains("RepoID : 7 : Database : SGDatabase : MinDeletePercentage : 20"), log);
		assertNotNull(WaitFor("select last_vacuum from pg_stat_user_tables where relname = 'vac_some' and last_vacuum is not null"));
		assertNull(Query("select last_vacuum from pg_stat_user_tables where relname = 'vac_most'"));
		assertTrue(log.contains("tables vacuumed : 1"), log);
	}

	@Test
	void CompareFullBackupsNamesTheBackupMissingFromS3() throws Throwable {
		// Tracing the expected counts, the database holds three full backups: c1/b1/1 (its
		// incremental row does not add one), c1/b1/2 and c2/b2/1. c2/b2/3, with status 0, is left
		// out.
		Sql("truncate incremental_backup_report",
			"insert into incremental_backup_report (client_name, backup_name, full_backup_id, incremental_backup_id, backup_start_time, backup_status)"
				+ " values ('c1', 'b1', 1, 0, 1, 1), ('c1', 'b1', 1, 1, 2, 1), ('c1', 'b1', 2, 0, 3, 24), ('c2', 'b2', 1, 0, 4, 10), ('c2', 'b2', 3, 0, 5, 0)");
		// Empties the bucket by reading the S3 listing XML and deleting every Key it names, so
		// only the objects uploaded below remain.
		String listing = HTTP.send(HttpRequest.newBuilder(URI.create(BUCKET)).build(), HttpResponse.BodyHandlers.ofString()).body();
		for (Matcher key = Pattern.compile("<Key>([^<]*)</Key>").matcher(listing); key.find(); )
			HTTP.send(HttpRequest.newBuilder(URI.create(BUCKET + key.group(1))).DELETE().build(), HttpResponse.BodyHandlers.discarding());
		// Keys follow client/backup/full id/file; c1/b1/1 has two disks but counts once, giving
		// the 2 full backups in S3, with c1/b1/2 the one missing.
		for (String key : new String[] { "c1/b1/1/disk0.vbk", "c1/b1/1/disk1.vbk", "c2/b2/1/disk0.vbk" })
			HTTP.send(HttpRequest.newBuilder(URI.create(BUCKET + key)).PUT(HttpRequest.BodyPublishers.ofString("data")).build(), HttpResponse.BodyHandlers.discarding());

		String log = LogAfter("log/Vacuum_0_32010.log", () -> StartVacuumProcess.main(new String[] { "CompareFullBackupDbAndS3" }));

		assertTrue(log.contains("Full backups in database : 3 : Full backups in S3 : 2"), log);
		assertTrue(log.contains("Full backups in database and S3 do not match"), log);
		assertTrue(log.contains("Full backup missing in S3 : c1/b1/2"), log);
	}
}
