/*
 * End-to-end tests of the mail reports. Each test empties the database and reloads one customer
 * group, then inserts a report config and backup runs dated in the first week of November 2026. It
 * asks EmailReportsInterface for a scheduled or instant report, then checks the form posted to a
 * local MailListener and the next_schedule_time written back. Start builds a fresh listener and
 * interface before every test, and Stop shuts the listener down. The static helpers are shared
 * with ReportRulesTest.
 */
package com.talvovik.Reports;

import static com.talvovik.TestSupport.LoadGroups;
import static com.talvovik.TestSupport.Query;
import static com.talvovik.TestSupport.Sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvovik.TestSupport.MailListener;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EmailReportsInterfaceTest {

	/**
	 * These are the HTML entities of the trend icons for success, failure and partial. The report
	 * cells are compared against them.
	 */
	static final String OK = "&#10004;", FAIL = "&#10008;", PARTIAL = "&#9680;";
	// 1 November 2026, 00:00 here: the reports below are due on the 8th at 08:00
	static final long DAY1 = LocalDate.of(2026, 11, 1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
	/**
	 * Adds 7 days and 8 hours to DAY1 in seconds: 604800 + 28800 = 633600.
	 */
	static final long DUE = DAY1 + 7 * 86400 + 8 * 3600;

	MailListener mail;
	EmailReportsInterface reports;

	@BeforeEach
	void Start() throws Exception {
		// The listener binds a free port, so its URL can reach the interface only through
		// mail.Url() below.
		mail = new MailListener();
		reports = new EmailReportsInterface("4.5.0", "Copyright Acme", "AcmeBDR", "Acme Software,Inc.", "http://www.acme.example",
				"./htmlgui/images/BDR_Email.png", mail.Url(), "./htmlgui/");
	}

	@AfterEach
	void Stop() {
		mail.close();
	}

	static void Config(int mgd, int reportType, String filters, String schedule) throws Exception {
		// Columns follow the table's own order. The two 1s match the ids the tests pass as
		// StartScheduledMailReport(1, 1), the filters and schedule are JSON text, and
		// next_schedule_time starts at DUE.
		Sql("insert into email_report_config values (" + mgd + ", 1, 1, " + reportType + ", 'Weekly jobs', 'All jobs of Cust',"
				+ " 'a@test.example,b@test.example', '" + filters + "', '" + schedule + "', " + DUE + ")");
	}

	// a run of a backup job on day 1 to 7, at the hour given
	static void Run(String client, String backup, int full, int incr, int day, int hour, int status, long error, String remarks) throws Exception {
		// Day 2 at hour 1 gives DAY1 + 86400 + 3600. Every run lasts 600 seconds and records 1024
		// bytes used out of 4096.
		long start = DAY1 + (day - 1) * 86400 + hour * 3600;
		Sql("insert into incremental_backup_report (client_name, backup_name, full_backup_id, incremental_backup_id, backup_start_time,"
				+ " backup_end_time, backup_status, error_code, remarks, disk_space_used, original_file_size) values ('" + client + "', '" + backup
				+ "', " + full + ", " + incr + ", " + start + ", " + (start + 600) + ", " + status + ", " + error + ", '" + remarks + "', 1024, 4096)");
	}

	// a machine's row of a run of the VMware job, or of the file job when plugin is 0
	static void VmRun(int mgd, String uuid, String name, int plugin, int day, int hour, int status, long error, String remarks) throws Exception {
		// A plugin of 0 picks cli1 and FilesJob, and any other value picks cli2 and VmJob. The
		// incremental id is the day number, and each run lasts 90 seconds.
		long start = DAY1 + (day - 1) * 86400 + hour * 3600;
		Sql("insert into vm_level_backup_report (managed_server_id, client_name, backup_name, full_backup_id, incremental_backup_id, vm_uuid,"
				+ " guest_machine_name, host_machine_name, plugin_type, backup_status, start_time, end_time, processed_size, transferred_size,"
				+ " error_code, remarks) values (" + mgd + ", '" + (plugin == 0 ? "cli1', 'FilesJob" : "cli2', 'VmJob") + "', 1, " + day + ", '"
				+ uuid + "', '" + name + "', 'esx1', " + plugin + ", " + status + ", " + start + ", " + (start + 90) + ", 2048, 1024, " + error
				+ ", '" + remarks + "')");
	}

	// the machines of LoadGroups: the file host and the VM vmone
	static void LoadMachines() throws Exception {
		// These rows carry managed server 0 only, so the tests that load them also load group 0.
		Sql("insert into backup_host_master values (0, 1, 4, 'h-files', 'filehost', 1), (0, 2, 5, 'h-esx', 'esx1', 2)",
			"insert into backup_vm_master values (0, 2, 5, 'vm-1', 'vmone', 2, 1, 0)");
	}

	// the row of the named job or machine, with the status icons' markup left out
	static String Row(String content, String name) {
		// Matches the exact cell text, so FilesJob does not match FilesJob (created 0). A missing
		// name gives -1, and the substring below then throws, which fails the test.
		int at = content.indexOf("<td>" + name + "</td>");
		// Takes the text from the last <tr> before the cell up to, but not including, the next
		// </tr>. Stripping the span tags leaves the icon entities and status words bare.
		return content.substring(content.lastIndexOf("<tr>", at), content.indexOf("</tr>", at)).replaceAll("<span[^>]*>|</span>", "");
	}

	Map<String, String> OnlyMail() {
		// Exactly one post is expected, so both a second mail and no mail fail here.
		assertEquals(1, mail.forms.size());
		return mail.forms.get(0);
	}

	@Test
	void BackupJobLevelReportShowsEachJobsLastRun() throws Exception {
		LoadGroups(0);
		// Sets a weekly schedule on day 1 at time 800, which is 08:00 like DUE.
		Config(0, 1, "{\"AllStatus\":\"1\",\"AllPluginType\":\"1\"}", "{\"scheduletype\":2,\"dayofschedule\":1,\"time\":800}");
		// a job name holding a $ is taken as it is
		Sql("update sg_groups set sg_group_name = 'Files$1' where sg_group_id = 4",
			"update plugin_configured_unit_details set backup_name = 'Files$1' where backup_name = 'FilesJob'");
		// Files$1 runs on day 1 (success) and day 2 (status 0, error 102033). The report shows the
		// later, failed run, with the code's message placed before the remarks.
		Run("cli1", "Files$1", 1, 0, 1, 1, 1, 0, "done");
		Run("cli1", "Files$1", 1, 1, 2, 1, 0, 102033, "timed out");
		// Remarks holding a backslash and $5 must appear unchanged in the mail.
		Run("cli2", "VmJob", 1, 0, 2, 2, 1, 0, "all VMs done in C:\\vms for $5");

		reports.StartScheduledMailReport(1, 1);

		Map<String, String> form = OnlyMail();
		assertEquals("a@test.example,b@test.example", form.get("ToID"));
		assertEquals("AcmeBDR - Backup Job Level Reports ", form.get("Subject"));
		// The SMTP password loaded by LoadGroups must arrive in the form already decrypted.
		assertEquals("smtp-secret", form.get("AuthPwd"));
		// This is the content id and the image path of the inline logo, joined by *.
		assertEquals("<part0@acme.example>*./htmlgui/images/BDR_Email.png", form.get("Attachment"));
		String content = form.get("Content");
		assertTrue(content.contains("<h3>Weekly jobs</h3>"));
		String files = Row(content, "Files$1 (created 0)");
		assertTrue(files.contains(">failed<") && files.contains("The AcmeBDR client could not reach the backup server. timed out"), files);
		String vms = Row(content, "VmJob (created 0)");
		assertTrue(vms.contains(">success<") && vms.contains("all VMs done in C:\\vms for $5"), vms);
		// Unlike in the trends test, this config's next_schedule_time is expected to stay at DUE.
		assertEquals(String.valueOf(DUE), Query("select next_schedule_time from email_report_config"));
	}

	@Test
	void BackupJobTrendsReportShowsTheDaysLastRunsOfTheWeek() throws Exception {
		LoadGroups(0);
		Config(0, 4, "{\"TrendType\":\"2\"}", "{\"scheduletype\":2,\"dayofschedule\":1,\"time\":800}");
		Run("cli1", "FilesJob", 1, 0, 1, 1, 1, 0, "done");
		Run("cli1", "FilesJob", 1, 1, 2, 1, 1, 0, "done");
		// Day 2 has a success at 01:00 and a failure at 09:00. Only the later run counts, so day 2
		// shows FAIL.
		Run("cli1", "FilesJob", 1, 2, 2, 9, 0, 117004, "source gone");
		// Status 9 on day 7 puts the partial icon in the last column.
		Run("cli2", "VmJob", 1, 0, 7, 2, 9, 0, "partial");

		reports.StartScheduledMailReport(1, 1);

		String content = OnlyMail().get("Content");
		assertEquals("AcmeBDR - Backup Job Trends Report ", OnlyMail().get("Subject"));
		// Expects seven columns, from 1 to 7 November, with the text DAY_8 absent.
		assertTrue(content.contains("<th>01-Nov-2026</th>") && content.contains("<th>07-Nov-2026</th>") && !content.contains("DAY_8"));
		assertTrue(Row(content, "FilesJob").endsWith("<td>Files & Folders</td><td>" + OK + "</td><td>" + FAIL + "</td><td>-</td><td>-</td><td>-</td><td>-</td><td>-</td>"));
		assertTrue(Row(content, "VmJob").endsWith("<td>-</td><td>" + PARTIAL + "</td>"));
		// With a weekly schedule, the next run is one week after DUE.
		assertEquals(String.valueOf(DUE + 7 * 86400), Query("select next_schedule_time from email_report_config"));
	}

	@Test
	void MachineTrendsReportCountsEachMachinesRunsOfTheMonth() throws Exception {
		LoadGroups(0);
		// With a monthly schedule on day 8, the report covers 08-Oct to 07-Nov.
		Config(0, 5, "{\"TrendType\":\"1\"}", "{\"scheduletype\":3,\"dayofschedule\":8,\"time\":800}");
		LoadMachines();
		// Adds a second VM row with other flag values, which the report shows as VM Template.
		Sql("insert into backup_vm_master values (0, 2, 5, 'vm-t', 'tmplone', 2, 2, 1)");
		VmRun(0, "h-files", "filehost", 0, 6, 1, 1, 0, "done");
		// filehost has both a success and a failure on day 6, and the month count shows that day
		// as partial.
		VmRun(0, "h-files", "filehost", 0, 6, 9, 0, 117004, "source gone");
		VmRun(0, "vm-1", "vmone", 12, 5, 2, 1, 0, "done");
		VmRun(0, "vm-1", "vmone", 12, 7, 2, 0, 119008, "no snapshot");

		reports.StartScheduledMailReport(1, 1);

		String content = OnlyMail().get("Content");
		assertEquals("AcmeBDR - Machine Trends Report ", OnlyMail().get("Subject"));
		assertTrue(content.contains("<th>08-Oct-2026</th>") && content.contains("<th>07-Nov-2026</th>"));
		assertTrue(Row(content, "filehost").contains("<td>-</td><td>FilesJob</td><td>cli1</td><td>Files & Folders</td>"));
		assertTrue(Row(content, "filehost").endsWith("<td>" + PARTIAL + "</td><td>-</td>"));
		assertTrue(Row(content, "vmone").contains("<td>VM</td><td>VmJob</td><td>cli2</td><td>VMware</td>"));
		assertTrue(Row(content, "vmone").endsWith("<td>" + OK + "</td><td>-</td><td>" + FAIL + "</td>"));
		assertTrue(Row(content, "tmplone").contains("<td>VM Template</td><td>VmJob</td>"));
		// Built from the calendar as December 8 at 08:00 local time, rather than by adding
		// seconds.
		long nextMonth = LocalDate.of(2026, 12, 8).atTime(8, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
		assertEquals(String.valueOf(nextMonth), Query("select next_schedule_time from email_report_config"));
	}

	@Test
	void HostsAndVmsReportOfAGroupOnAnotherManagedServer() throws Exception {
		LoadGroups(5);
		// Sets a daily schedule for the rows of managed server 5.
		Config(5, 6, "{\"AllStatus\":\"1\",\"AllPluginType\":\"1\"}", "{\"scheduletype\":1,\"time\":800}");
		VmRun(5, "h-files", "filehost", 0, 6, 1, 1, 0, "done");
		VmRun(5, "vm-1", "vmone", 12, 5, 2, 1, 0, "done");
		VmRun(5, "vm-1", "vmone", 12, 7, 2, 0, 119008, "no snapshot");

		// The third argument matches the 5 used by LoadGroups and Config.
		reports.StartScheduledMailReport(1, 1, 5);

		Map<String, String> form = OnlyMail();
		assertEquals("AcmeBDR - Periodic Hosts/VMs Report ", form.get("Subject"));
		// The sender comes from the group's mailer settings that LoadGroups loaded.
		assertEquals("reports@test.example", form.get("SenderID"));
		assertTrue(Row(form.get("Content"), "filehost").contains("<td>Files & Folders</td><td>Incremental</td><td title=\"Success\">success</td>"));
		// vmone's row shows its later run, the failed one of day 7.
		assertTrue(Row(form.get("Content"), "vmone").contains("<td>VmJob</td><td>cli2</td><td>VMware</td><td>Incremental</td><td title=\"Failure\">failure</td>"));
		// With a daily schedule, the next run is one day after DUE.
		assertEquals(String.valueOf(DUE + 86400), Query("select next_schedule_time from email_report_config"));
	}

	@Test
	void MissingConfigSendsNothing() throws Exception {
		LoadGroups(0);

		// No config row has id 99, so nothing may be posted.
		reports.StartScheduledMailReport(1, 99);

		assertEquals(0, mail.forms.size());
	}

	@Test
	void MailGatewayDownIsTheSentStatus() throws Exception {
		LoadGroups(0);
		Config(0, 1, "{\"AllStatus\":\"1\"}", "{\"scheduletype\":1,\"time\":800}");
		// Stopping the listener first makes the post fail.
		mail.close();

		// The direct ProcessEmailReports call needs the database opened and then closed by the
		// interface, which is why it sits in a try/finally.
		reports.DBInitailize();
		try {
			String status = new ProcessEmailReports().ConstructAndSendScheduleEmailReport(1, 1, 0);
			// The failure comes back as the returned status text, not as an exception.
			assertTrue(status.startsWith("Error Sending mail :: "), status);
		} finally {
			reports.DBFinalize();
		}
	}

	@Test
	void TestEmailUtilPostsATestMail() throws Exception {
		// No URL is passed here. The test expects the post to arrive at the listener whose URL
		// Start gave to the interface.
		new TestEmailUtil().SendRequesttophpmailer();

		Map<String, String> form = OnlyMail();
		assertEquals("testing mail", form.get("Subject"));
		assertEquals("sender@mail.example", form.get("ToID"));
	}

	@Test
	void InstantReportIsSentWithoutAConfigRow() throws Exception {
		LoadGroups(0);
		Run("cli1", "FilesJob", 1, 0, 1, 1, 1, 0, "done now");
		// Adds a config row with id 0 for report type 1, whose next_schedule_time must stay at
		// DUE.
		Sql("insert into email_report_config (managed_server_id, sg_group_id, report_config_id, report_type, next_schedule_time) values (0, 1, 0, 1, " + DUE + ")");

		// The request JSON carries its own recipients, name, filters and schedule, so no config
		// row with id 1 is needed.
		reports.StartInstantMailReport("{\"sg_group_id\":1,\"managed_server_id\":0,\"report_type\":1,\"report_name\":\"Right now\","
				+ "\"report_description\":\"asked for\",\"email_recipients\":\"c@test.example\",\"filter_details\":{\"AllStatus\":\"1\"},"
				+ "\"schedule_details\":{\"scheduletype\":\"1\",\"time\":800}}");

		Map<String, String> form = OnlyMail();
		assertEquals("c@test.example", form.get("ToID"));
		assertTrue(form.get("Content").contains("<h3>Right now</h3>"));
		assertTrue(Row(form.get("Content"), "FilesJob (created 0)").contains("done now"));
		assertEquals(String.valueOf(DUE), Query("select next_schedule_time from email_report_config"));
	}

	@Test
	void InstantReportWithMalformedJsonIsLoggedAndNotSent() throws Exception {
		reports.StartInstantMailReport("{\"sg_group_id\":1,");

		assertEquals(0, mail.forms.size());
		// The error is expected in the scheduler's log file rather than thrown.
		String log = new String(Files.readAllBytes(Paths.get("log/EmailReportScheduler.log")));
		assertTrue(log.contains("Error occured in Start Instant Email Reports"));
	}
}
