/*
 * Tests of the report rules: schedule arithmetic, status words, time and size formatting,
 * error-code messages, and the SQL filter clauses built by each report generator. The filter tests
 * load the same fixture as EmailReportsInterfaceTest through its static helpers. Each one then
 * either runs a generator's query wrapped in an aggregate, or renders the generator's HTML from
 * its template file and inspects one row with Row. Filters builds the map every generator takes,
 * and Weekly gives the trends generators their schedule.
 */
package com.talvovik.Reports;

import static com.talvovik.Reports.EmailReportsInterfaceTest.DUE;
import static com.talvovik.Reports.EmailReportsInterfaceTest.FAIL;
import static com.talvovik.Reports.EmailReportsInterfaceTest.LoadMachines;
import static com.talvovik.Reports.EmailReportsInterfaceTest.OK;
import static com.talvovik.Reports.EmailReportsInterfaceTest.Row;
import static com.talvovik.Reports.EmailReportsInterfaceTest.Run;
import static com.talvovik.Reports.EmailReportsInterfaceTest.VmRun;
import static com.talvovik.TestSupport.LoadGroups;
import static com.talvovik.TestSupport.Query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ReportRulesTest {

	/**
	 * Returns 08:00 local on the given date, to match schedule time 800.
	 */
	static long At(int year, int month, int day) {
		return LocalDateTime.of(year, month, day, 8, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
	}

	/**
	 * Reads the arguments in pairs, so ("BackupType", "1") gives {BackupType=1}. An odd count
	 * throws ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
	 */
	static Map<String, String> Filters(String... keysAndValues) {
		Map<String, String> filters = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			filters.put(keysAndValues[i], keysAndValues[i + 1]);
		return filters;
	}

	@Test
	void ScheduleTimesAndDurations() {
		ProcessEmailReports process = new ProcessEmailReports();
		long jan15 = At(2026, 1, 15);
		// Type 1 (daily) adds one day. Type 2 (weekly) adds seven days whatever the day argument
		// is.
		assertEquals(jan15 + 86400, process.GetNextReportScheduleTime(jan15, 1, 800, 0));
		assertEquals(jan15 + 7 * 86400, process.GetNextReportScheduleTime(jan15, 2, 800, 3));
		// Type 3 (monthly) moves to the given day of the next month.
		assertEquals(At(2026, 2, 15), process.GetNextReportScheduleTime(jan15, 3, 800, 15));
		// Day 31 is clamped to 28 in February 2026, then restored to 31 in March.
		assertEquals(At(2026, 2, 28), process.GetNextReportScheduleTime(At(2026, 1, 31), 3, 800, 31));
		assertEquals(At(2026, 3, 31), process.GetNextReportScheduleTime(At(2026, 2, 28), 3, 800, 31));

		// Code 0 goes back to midnight, which is 08:00 minus 8 hours, and also sets _durationstr.
		assertEquals(jan15 - 8 * 3600, process.GetPreviousReportUpdateTime(0, jan15));
		assertEquals("Duration [Today]", process._durationstr);
		assertEquals(jan15 - 7 * 86400, process.GetPreviousReportUpdateTime(4, jan15));
		assertEquals("Duration [Last 7 days]", process._durationstr);
		// Code 6 goes back 30 days, and code 9 goes back one day.
		assertEquals(jan15 - 30 * 86400, process.GetPreviousReportUpdateTime(6, jan15));
		assertEquals(jan15 - 86400, process.GetPreviousReportUpdateTime(9, jan15));
		assertEquals("Duration [Last 1 day]", process._durationstr);
	}

	@Test
	void JobLevelStatusElapsedTimeAndSize() {
		BackupJobLevelReport report = new BackupJobLevelReport();
		// Each pair is a status code and its expected word. Code 24 also reads as success, and
		// null falls back to failed.
		String[][] statuses = { { "1", "success" }, { "24", "success" }, { "22", "warning" }, { "9", "partial" }, { "11", "missed" },
				{ "2", "Suspended" }, { "0", "failed" }, { null, "failed" } };
		for (String[] status : statuses) {
			report.set_REPORTSTATUS(status[0]);
			assertEquals(status[1], report.get_REPORTSTATUS());
		}

		assertEquals("1 second", BackupJobLevelReport.CalculateelapsedTime("0", "1"));
		assertEquals("59 seconds", BackupJobLevelReport.CalculateelapsedTime("0", "59"));
		// 7300 seconds is 2 h 1 min 40 s, which is shown as whole hours.
		assertEquals("2 hours", BackupJobLevelReport.CalculateelapsedTime("0", "7300"));
		// 15 days is shown as 2 weeks.
		assertEquals("2 weeks", BackupJobLevelReport.CalculateelapsedTime("0", String.valueOf(15 * 86400)));
		// Equal start and end times give -.
		assertEquals("-", BackupJobLevelReport.CalculateelapsedTime("5", "5"));

		// Units step by 1024: 1536 / 1024 gives 1.50 KB, while 1023 stays in bytes.
		assertEquals("1023 Bytes", BackupJobLevelReport.getSize("1023"));
		assertEquals("1.50 KB", BackupJobLevelReport.getSize("1536"));
		assertEquals("5.00 MB", BackupJobLevelReport.getSize(String.valueOf(5L * 1024 * 1024)));
		assertEquals("1.00 TB", BackupJobLevelReport.getSize(String.valueOf(1024L * 1024 * 1024 * 1024)));

		// Under a minute gives Less than a min, and an end before the start gives -.
		assertEquals("Less than a min", VmLevelReportGenerator.GetTimeTakenDisplayText(0, 20));
		assertEquals("-", VmLevelReportGenerator.GetTimeTakenDisplayText(20, 0));
		assertEquals("2 mins", VmLevelReportGenerator.GetTimeTakenDisplayText(0, 120));
		assertEquals("1 min 30 secs", VmLevelReportGenerator.GetTimeTakenDisplayText(0, 90));
		// 3700 s is 1 h 1 min 40 s, and the minutes round up to 2.
		assertEquals("1 hr 2 mins", VmLevelReportGenerator.GetTimeTakenDisplayText(0, 3700));
		assertEquals("1 day 1 hr", VmLevelReportGenerator.GetTimeTakenDisplayText(0, 90000));
		// 7199 s is 1 h 59 min 59 s, which rounds up to 2 hrs. Likewise, 172200 s (1 day 23 h 50
		// min) becomes 2 days.
		assertEquals("2 hrs", VmLevelReportGenerator.GetTimeTakenDisplayText(0, 7199));
		assertEquals("2 days", VmLevelReportGenerator.GetTimeTakenDisplayText(0, 2 * 86400 - 600));
	}

	@Test
	void ErrorCodeMessages() {
		// The codes and their messages come from a file that GetJSONErrorCodeUtil reads.
		EmailReportErrorMsgForErrorCode errors = EmailReportErrorMsgForErrorCode.GetJSONErrorCodeUtil();
		assertEquals("The AcmeBDR client could not reach the backup server. timed out", errors.GetErrorMsgForErrorCode("102033", "timed out"));
		// For some codes, a KB link follows the message and the remarks are left out.
		assertEquals("The VM snapshot could not be created. (Refer this KB article: https://www.acme.example/support/knowledge-base/question/102041)",
				errors.GetErrorMsgForErrorCode("119008", "no snapshot"));
		assertEquals("The Hyper-V host could not create a consistent snapshot. VSS (Refer this KB article: https://www.acme.example/support/knowledge-base/question/117047)",
				errors.GetErrorMsgForErrorCode("130006", "VSS"));
		// For an unknown code, only the remarks are returned.
		assertEquals("raw remarks", errors.GetErrorMsgForErrorCode("555", "raw remarks"));
		// 102040 maps to 102033 for its article, and an unknown code passes through unchanged.
		assertEquals("102033", errors.ErrorCodeForKBConverter("102040"));
		assertEquals("999", errors.ErrorCodeForKBConverter("999"));

		// each lookup reads the file again and closes it
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++)
			EmailReportErrorMsgForErrorCode.GetJSONErrorCodeUtil().GetErrorMsgForErrorCode("102033", "timed out");
		assertEquals(open, new File("/proc/self/fd").list().length);

		String guiPath = EmailReports._htmlguipath;
		// A missing folder makes the file unreadable, so the lookup returns just the remarks. The
		// finally block restores the static path for other tests.
		EmailReports._htmlguipath = "./missing/";
		try {
			assertEquals("timed out", errors.GetErrorMsgForErrorCode("102033", "timed out"));
		} finally {
			EmailReports._htmlguipath = guiPath;
		}
	}

	// the job level query of the filters, run against the database: the names of the jobs it returns
	static String JobLevelJobs(int selectedTab, String... filters) throws Exception {
		// The tab and filters go into the generator, and only its query text is used here.
		String query = new BackupJobLevelReportGenerator(1, 0, DUE, Filters(filters), new HashMap<String, Integer>(), selectedTab, 0)
				.GetQueryForBackupJobLevelReports();
		// Wraps the query as a subquery aggregated into a sorted comma list. No rows make
		// string_agg yield null, which Query then returns.
		return Query("select string_agg(backupname, ',' order by backupname) from (" + query + ") q");
	}

	@Test
	void JobLevelFilterClauses() throws Exception {
		LoadGroups(0);
		// On day 1, FilesJob fails and VmJob ends as partial.
		Run("cli1", "FilesJob", 1, 0, 1, 1, 0, 117004, "source gone");
		Run("cli2", "VmJob", 1, 0, 1, 2, 9, 0, "partial");

		assertEquals("FilesJob,VmJob", JobLevelJobs(1, "AllPluginType", "1"));
		// BackupType 1 keeps only VmJob.
		assertEquals("VmJob", JobLevelJobs(1, "AllPluginType", "1", "BackupType", "1"));
		assertEquals("FilesJob", JobLevelJobs(1, "file", "0"));
		assertEquals("VmJob", JobLevelJobs(1, "vmware", "12", "BackupType", "1"));
		// Failed plus Success still gives only FilesJob, because no run succeeded.
		assertEquals("FilesJob", JobLevelJobs(1, "Failed", "1", "Success", "1"));
		assertEquals("VmJob", JobLevelJobs(1, "Partial", "1", "Warning", "1"));
		assertEquals("FilesJob,VmJob", JobLevelJobs(1, "Failed", "1", "Partial", "1", "Success", "1", "Warning", "1"));
		// No run has status 11, so the aggregate is null.
		assertNull(JobLevelJobs(1, "Missed", "1"));
		// On tab 1, the full list 12,14,16 returns the file job as well.
		assertEquals("FilesJob,VmJob", JobLevelJobs(1, "vmware", "12,14,16"));
		// A group name holding a $ must still match both jobs.
		assertEquals("FilesJob,VmJob", JobLevelJobs(1, "ClientBkpGroupName", "Grp$1", "grpmanagedserverid", "0"));

		BackupJobLevelReport vmJob = new BackupJobLevelReport();
		vmJob.set_MANAGEDSERVERID("0");
		Map<Integer, BackupJobLevelReport> vmJobs = new LinkedHashMap<Integer, BackupJobLevelReport>();
		vmJobs.put(5, vmJob);
		// The VM query, keyed by group id 5 with managed server 0, must return VmJob.
		String vmQuery = new BackupJobLevelReportGenerator(1, 0, DUE, Filters(), new HashMap<String, Integer>(), 1, 0).GetQueryForVMBackupJobLevelReports(vmJobs);
		assertEquals("VmJob", Query("select string_agg(backup_name, ',') from (" + vmQuery + ") q"));
	}

	static Map<String, Integer> Weekly() {
		Map<String, Integer> schedule = new HashMap<String, Integer>();
		schedule.put("scheduletype", 2);
		return schedule;
	}

	static String Template(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)));
	}

	// the weekly job trends report of the filters, with the days' last runs
	static String TrendsReport(String... filters) throws Exception {
		// Builds a weekly generator due at DUE. The template is read from the path the generator
		// names.
		BackupJobTrendsReportGenerator report = new BackupJobTrendsReportGenerator(1, 0, DUE, Filters(filters), Weekly(), 1, 0);
		return report.GenerateReportAsHtml(Template(report.GetTemplateFilePath()));
	}

	static MachineTrendsReportGenerator MachineTrends(String... filters) {
		return new MachineTrendsReportGenerator(1, 0, 2, "Cust", DUE, Filters(filters), Weekly(), 1);
	}

	@Test
	void JobTrendsFilterClauses() throws Exception {
		LoadGroups(0);
		Run("cli1", "FilesJob", 1, 0, 1, 1, 1, 0, "done");
		Run("cli1", "FilesJob", 1, 1, 2, 1, 0, 117004, "source gone");
		Run("cli2", "VmJob", 1, 0, 1, 2, 1, 0, "done");

		// With a plugin list, BackupType 1 keeps only VmJob.
		String vmwareTab = TrendsReport("TrendType", "2", "plugintypecsv", "12,14,16", "BackupType", "1");
		assertTrue(vmwareTab.contains("<td>VmJob</td>") && !vmwareTab.contains("<td>FilesJob</td>"), vmwareTab);
		String filePlugin = TrendsReport("TrendType", "2", "plugintypecsv", "0");
		assertTrue(filePlugin.contains("<td>FilesJob</td>") && !filePlugin.contains("<td>VmJob</td>"), filePlugin);
		String backupType = TrendsReport("TrendType", "2", "plugintypecsv", "0,12", "BackupType", "0");
		assertTrue(backupType.contains("<td>FilesJob</td>") && !backupType.contains("<td>VmJob</td>"), backupType);
		// The full list without BackupType returns both jobs.
		String wholeVmwareTab = TrendsReport("TrendType", "2", "plugintypecsv", "12,14,16");
		assertTrue(wholeVmwareTab.contains("<td>VmJob</td>") && wholeVmwareTab.contains("<td>FilesJob</td>"), wholeVmwareTab);
		// Excluding 12 drops VmJob, while an empty exclude list drops nothing.
		String excluded = TrendsReport("TrendType", "2", "plugintypeexcludecsv", "12");
		assertTrue(excluded.contains("<td>FilesJob</td>") && !excluded.contains("<td>VmJob</td>"), excluded);
		String noneExcluded = TrendsReport("TrendType", "2", "plugintypeexcludecsv", "");
		assertTrue(noneExcluded.contains("<td>FilesJob</td>") && noneExcluded.contains("<td>VmJob</td>"), noneExcluded);

		// Day 3 has status 24, which counts as success, and day 4 has status 11, which counts as
		// missed, so each status filter picks its own days.
		Run("cli1", "FilesJob", 1, 2, 3, 1, 24, 0, "done");
		Run("cli1", "FilesJob", 1, 3, 4, 1, 11, 0, "missed");
		String failed = Row(TrendsReport("TrendType", "2", "status", "{\"failed\":1}"), "FilesJob");
		assertTrue(failed.contains("<td>Files & Folders</td><td>-</td><td>&#10008;</td><td>-</td><td>-</td>"), failed);
		String success = Row(TrendsReport("TrendType", "2", "status", "{\"success\":1}"), "FilesJob");
		assertTrue(success.contains("<td>Files & Folders</td><td>&#10004;</td><td>-</td><td>&#10004;</td><td>-</td>"), success);
		String missed = Row(TrendsReport("TrendType", "2", "status", "{\"missed\":1}"), "FilesJob");
		assertTrue(missed.contains("<td>Files & Folders</td><td>-</td><td>-</td><td>-</td><td>&#10008;</td>"), missed);
		// With every flag 0, each day is shown, and the missed day 4 shares the failure icon.
		String none = Row(TrendsReport("TrendType", "2", "status", "{\"failed\":0}"), "FilesJob");
		assertTrue(none.contains("<td>Files & Folders</td><td>&#10004;</td><td>&#10008;</td><td>&#10004;</td><td>&#10008;</td>"), none);
	}

	@Test
	void MachineTrendsStatusClauses() throws Exception {
		LoadGroups(0);
		LoadMachines();
		VmRun(0, "vm-1", "vmone", 12, 5, 2, 1, 0, "done");
		// Day 6 has status 5, which the failed filter leaves out but which shows as a failure when
		// no flag is set.
		VmRun(0, "vm-1", "vmone", 12, 6, 2, 5, 0, "warned");
		VmRun(0, "vm-1", "vmone", 12, 7, 2, 0, 119008, "no snapshot");

		MachineTrendsReportGenerator failed = MachineTrends("TrendType", "2", "status", "{\"failed\":1}");
		String failedRow = Row(failed.GenerateReportAsHtml(Template(failed.GetTemplateFilePath())), "vmone");
		assertTrue(failedRow.endsWith("<td>-</td><td>-</td><td>" + FAIL + "</td>"), failedRow);
		MachineTrendsReportGenerator none = MachineTrends("TrendType", "2", "status", "{\"failed\":0}");
		String noneRow = Row(none.GenerateReportAsHtml(Template(none.GetTemplateFilePath())), "vmone");
		assertTrue(noneRow.endsWith("<td>" + OK + "</td><td>" + FAIL + "</td><td>" + FAIL + "</td>"), noneRow);
		MachineTrendsReportGenerator noneExcluded = MachineTrends("TrendType", "2", "plugintypeexcludecsv", "");
		assertTrue(noneExcluded.GenerateReportAsHtml(Template(noneExcluded.GetTemplateFilePath())).contains("<td>vmone</td>"));
	}

	@Test
	void EachTrendsReportRunsTheQueryOfItsTrendType() throws Exception {
		LoadGroups(0);
		LoadMachines();
		Run("cli1", "FilesJob", 1, 0, 7, 1, 1, 0, "done");
		VmRun(0, "vm-1", "vmone", 12, 7, 2, 1, 0, "done");

		BackupJobTrendsReportGenerator jobCounts = new BackupJobTrendsReportGenerator(1, 0, DUE, Filters("TrendType", "1"), Weekly(), 1, 0);
		// A second generator with TrendType 2 is built and dropped. Any state shared between
		// instances would then change the first generator's output.
		new BackupJobTrendsReportGenerator(1, 0, DUE, Filters("TrendType", "2"), Weekly(), 1, 0);
		String jobRow = Row(jobCounts.GenerateReportAsHtml(Template(jobCounts.GetTemplateFilePath())), "FilesJob");
		// TrendType 1 with a single success on day 7 gives OK in the last column.
		assertTrue(jobRow.endsWith("<td>" + OK + "</td>"), jobRow);

		MachineTrendsReportGenerator machineCounts = MachineTrends("TrendType", "1");
		MachineTrends("TrendType", "2");
		String machineRow = Row(machineCounts.GenerateReportAsHtml(Template(machineCounts.GetTemplateFilePath())), "vmone");
		assertTrue(machineRow.endsWith("<td>" + OK + "</td>"), machineRow);
	}

	// the hosts/VMs report of the filters
	static String HostsAndVms(String... filters) throws Exception {
		VmLevelReportGenerator report = new VmLevelReportGenerator(1, 0, 2, "Cust", DUE, Filters(filters), new HashMap<String, Integer>(), 1);
		return report.GenerateReportAsHtml(Template(report.GetTemplateFilePath()));
	}

	@Test
	void HostsAndVmsFilterClauses() throws Exception {
		LoadGroups(0);
		VmRun(0, "h-files", "filehost", 0, 6, 1, 1, 0, "done");
		// filehost succeeds on day 6, and vmone misses on day 7.
		VmRun(0, "vm-1", "vmone", 12, 7, 2, 11, 0, "missed");

		String missed = HostsAndVms("Missed", "1");
		assertTrue(missed.contains("<td>vmone</td>") && !missed.contains("<td>filehost</td>"), missed);
		// 12,14,16 under vmware keeps the file host too, while plugintypecsv 12 keeps only the VM.
		String wholeVmwareTab = HostsAndVms("vmware", "12,14,16");
		assertTrue(wholeVmwareTab.contains("<td>vmone</td>") && wholeVmwareTab.contains("<td>filehost</td>"), wholeVmwareTab);
		String vmware = HostsAndVms("plugintypecsv", "12");
		assertTrue(vmware.contains("<td>vmone</td>") && !vmware.contains("<td>filehost</td>"), vmware);
		String vmwareIncremental = HostsAndVms("vmware", "12", "BackupType", "1");
		assertTrue(vmwareIncremental.contains("<td>vmone</td>") && !vmwareIncremental.contains("<td>filehost</td>"), vmwareIncremental);
		// An empty exclude list keeps both machines.
		String noneExcluded = HostsAndVms("plugintypeexcludecsv", "");
		assertTrue(noneExcluded.contains("<td>vmone</td>") && noneExcluded.contains("<td>filehost</td>"), noneExcluded);
	}
}
