/*
 * Builds an HTML email report that shows one row per client and backup job pair, with one status
 * icon for each day of the last 7 or 31 days. The constructor picks one of two SQL templates by
 * TrendType, computes the day windows, and then builds the filter clauses and bind arguments from
 * filterDetails. GenerateReportAsHtml fills the template markers and substitutes the day table and
 * clauses into the query. It then passes the query, its arguments and this generator to
 * PostgresqlWrapper, whose returned row HTML replaces the template's row region.
 * AppendBackupJobTrendsRowHtmlToBuffer depends on reportRowTemplate and statusImageTags, and
 * GenerateReportAsHtml sets both before it runs the query.
 */
package com.talvovik.Reports;

import com.talvovik.DatabaseConn.PostgresqlWrapper;
import com.talvovik.ReportLogger.EmailReportLogger;
import com.talvovik.utils.BDRUtil;
import com.talvovik.utils.EnvUtil;
import com.talvovik.utils.SqlUtil;
import com.talvovik.utils.StringUtil;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class BackupJobTrendsReportGenerator {

	/**
	 * Final-schedule trend: bkp_list has one row per client (role 3) and backup job (role 4) pair,
	 * and "join req_days on 1=1" pairs each job with every day. Days without reports therefore
	 * still appear, with null status. For each job and day, the report row with the latest
	 * backup_start_time in that day's window gives the status. Reports with backup_status 0 and
	 * error_code 0 are never counted. The {{...}} markers are filled from queryClauses, queryArgs
	 * and the VALUES table built in GenerateReportAsHtml.
	 */
	private static String JobTrendsByFinalSchedQuery	= "with bkp_list as ("
														+ "select cli.managed_server_id,cli.PARENT_GROUP_ID as customer_id, "
														+ "cli.sg_group_name as client_name, cli.sg_group_id as client_id, bkp.sg_group_id as backup_id, bkp.sg_group_name as backup_name, bgd.backup_plugin_type "
														+ "from sg_groups cli "
														+ "join sg_groups bkp on bkp.managed_server_id=cli.managed_server_id and cli.sg_group_id=bkp.parent_group_id and cli.group_role_id=3 and bkp.group_role_id=4 "
														+ "and (cli.sg_group_name, bkp.sg_group_name, cli.managed_server_id) not in "
														+ "(select client_name, backup_name, managed_server_id from plugin_configured_unit_details where is_vm_replication=1) "
														+ "{{and##cli_bak_clause}} "
														+ "join backup_group_details bgd on bgd.managed_server_id=bkp.managed_server_id and bgd.sg_group_id=bkp.sg_group_id {{and##bgd_clause}} "
														+ "order by cli.managed_server_id asc, client_name asc, backup_name asc {{limit_clause}}"
														+ "), "
														+ "req_days(time_range_start, time_range_end) as {{req_days_table}} "	// values (0, 1), (1, 2) ...
														+ "select bkp_list.managed_server_id, bkp_list.client_name, bkp_list.backup_name, req_days.time_range_start as backup_start_day, the_rprt.max_backup_start_time, "
														+ "the_rprt.backup_status, bkp_list.backup_plugin_type,the_rprt.remarks,the_rprt.error_code "
														+ "from bkp_list "
														+ "join req_days on 1=1 "
														+ "left join "
														+ "(select max_rprt.*, rprt.backup_status,rprt.remarks,rprt.error_code "
														+ "from "
														+ "(select customer_id, managed_server_id, client_name, backup_name, time_range_start, max(backup_start_time) as max_backup_start_time "
														+ "from incremental_backup_report "
														+ "join req_days on backup_start_time>=time_range_start and backup_start_time<=time_range_end and "
														+ "(customer_id, managed_server_id, client_name, backup_name) in (select 1, managed_server_id, client_name, backup_name from bkp_list) and "
														+ "(backup_status!=0 or (backup_status=0 and error_code!=0)) {{and##max_rprt_clause}} "
														+ "group by customer_id, managed_server_id, client_name, backup_name, time_range_start) max_rprt "
														+ "join incremental_backup_report rprt on max_rprt.customer_id=rprt.customer_id and max_rprt.managed_server_id=rprt.managed_server_id "
														+ "and max_rprt.client_name=rprt.client_name and max_rprt.backup_name=rprt.backup_name and max_rprt.max_backup_start_time=rprt.backup_start_time"
														+ ") the_rprt "
														+ "on bkp_list.managed_server_id=the_rprt.managed_server_id and bkp_list.client_name=the_rprt.client_name "
														+ "and bkp_list.backup_name=the_rprt.backup_name and req_days.time_range_start=the_rprt.time_range_start "
														+ "order by bkp_list.managed_server_id, bkp_list.client_name, bkp_list.backup_name, req_days.time_range_start";
	
	/**
	 * Cumulative trend: the same job-by-day grid as the final-schedule query, but each day carries
	 * counts per status category, coalesced to 0 for days with no runs. Success is status 1, 10 or
	 * 24, partial 9, warning 22, missed 11 and suspended 2. Failure is any other non-null status.
	 * These groupings match the ones BkpRptStatus uses when filtering. The status, remarks and end
	 * time come from the day's latest run.
	 */
	private static String JobTrendsByCumulationQuery	= "with bkp_list as ("
														+ "select cli.managed_server_id,cli.PARENT_GROUP_ID as customer_id, "
														+ "cli.sg_group_name as client_name, cli.sg_group_id as client_id, bkp.sg_group_id as backup_id, bkp.sg_group_name as backup_name, bgd.backup_plugin_type, bgd.backup_type as backup_type "
														+ "from sg_groups cli "
														+ "join sg_groups bkp on bkp.managed_server_id=cli.managed_server_id and cli.sg_group_id=bkp.parent_group_id and cli.group_role_id=3 and bkp.group_role_id=4 "
														+ "{{VOB_CHECK}} " 
														+ "and (cli.sg_group_name, bkp.sg_group_name, cli.managed_server_id) not in "
														+ "(select client_name, backup_name, managed_server_id from plugin_configured_unit_details where is_vm_replication=1) "
														+ "{{and##cli_bak_clause}} "
														+ "join backup_group_details bgd on bgd.managed_server_id=bkp.managed_server_id and bgd.sg_group_id=bkp.sg_group_id {{and##bgd_clause}} "
														+ "order by cli.managed_server_id asc, client_name asc, backup_name asc {{limit_clause}}"
														+ "), "
														+ "req_days(time_range_start, time_range_end) as {{req_days_table}} "	// values (0, 1), (1, 2) ...
														+ "select bkp_list.managed_server_id, bkp_list.client_name, bkp_list.backup_name, req_days.time_range_start as backup_start_day, "
														+ "coalesce(the_rprt.success_c, 0) as success_c, coalesce(the_rprt.partial_c, 0) as partial_c, coalesce(the_rprt.missed_c, 0) as missed_c, "
														+ "coalesce(the_rprt.warning_c, 0) as warning_c, coalesce(the_rprt.suspended_c, 0) as suspended_c, coalesce(the_rprt.failure_c, 0) as failure_c, "
														+ "coalesce(the_rprt.total_c, 0) as total_c, bkp_list.backup_plugin_type,bkp_list.backup_type, "
														+ "the_rprt.remarks, the_rprt.error_code, the_rprt.backup_status, the_rprt.max_backup_start_time, the_rprt.backup_end_time "
														+ "from bkp_list "
														+ "join req_days on 1=1 "
														+ "left join "
														+ "(select max_rprt.*, rprt.backup_status, rprt.remarks, rprt.error_code, rprt.backup_end_time "
														+ "from "
														+ "(select customer_id, managed_server_id, client_name, backup_name, time_range_start, "
														+ "sum(case when backup_status in (1, 24, 10) then 1 else 0 end) as success_c, "
														+ "sum(case when backup_status=9 then 1 else 0 end) as partial_c, "
														+ "sum(case when backup_status=22 then 1 else 0 end) as warning_c, "
														+ "sum(case when backup_status=11 then 1 else 0 end) as missed_c, "
														+ "sum(case when backup_status=2 then 1 else 0 end) as suspended_c, "
														+ "sum(case when backup_status is not null and backup_status not in (1, 10, 9, 22, 11, 2, 24) then 1 else 0 end) as failure_c, "
														+ "count(*) as total_c, "
														+ "max(backup_start_time) as max_backup_start_time "
														+ "from incremental_backup_report "
														+ "join req_days on backup_start_time>=time_range_start and backup_start_time<=time_range_end and "
														+ "(customer_id, managed_server_id, client_name, backup_name) in (select 1, managed_server_id, client_name, backup_name from bkp_list) and "
														+ "(backup_status!=0 or (backup_status=0 and error_code!=0)) {{and##max_rprt_clause}} "
														+ "group by customer_id, managed_server_id, client_name, backup_name, time_range_start) max_rprt "
														+ "join incremental_backup_report rprt on max_rprt.customer_id=rprt.customer_id and max_rprt.managed_server_id=rprt.managed_server_id "
														+ "and max_rprt.client_name=rprt.client_name and max_rprt.backup_name=rprt.backup_name and max_rprt.max_backup_start_time=rprt.backup_start_time"
														+ ") the_rprt "
														+ "on bkp_list.managed_server_id=the_rprt.managed_server_id and bkp_list.client_name=the_rprt.client_name "
														+ "and bkp_list.backup_name=the_rprt.backup_name and req_days.time_range_start=the_rprt.time_range_start "
														+ "order by bkp_list.managed_server_id, bkp_list.client_name, bkp_list.backup_name, req_days.time_range_start;";
	
	
	
	/**
	 * Replaced in the constructor according to trendType, so this initial value matters only until
	 * then.
	 */
	private String JobTrendsQuery 			= JobTrendsByCumulationQuery;
	private PostgresqlWrapper _postgreswrapper;
	private long nextScheduleTime;
	private Map<String, String>filterDetails;
	private Map<String, Integer> scheduleDetails;	
	/**
	 * Epoch seconds of each report day's midnight in ascending order, starting at startTimeEpoch;
	 * index i becomes DAY_(i+1) in the template.
	 */
	private List<Long> reportDates							= null;
	private long startTimeEpoch									= 0;
	private long endTimeEpoch										= 0;
	private Map<Integer, String> pluginTypeMap 				= new HashMap<Integer, String>();
	/**
	 * Holds the weekly or monthly row markup; it is appended once for every result row and then
	 * has its tokens replaced.
	 */
	private String reportRowTemplate								= null;		// To be used across queries is generated once
	/**
	 * Keyed by placeholder name: cli_bak_clause, bgd_clause and max_rprt_clause. A key is present
	 * only when its clause text is non-empty.
	 */
	private Map<String, String> queryClauses			= null; // Map to hold query clauses against the name
	/**
	 * Same keys as queryClauses; each list's order must match the order of the ? marks in that
	 * clause's text.
	 */
	private Map<String, List<Object>> queryArgs	= null; // Map of list : to hold query arg list against name
	private Logger logger													= EmailReportLogger.GetLoggerObject();
	/**
	 * Keys are success, partial, failure and warning; values are icon markup copied from the
	 * template legend.
	 */
	private Map<String, String> statusImageTags 	= null;
	private int rprtSgGroupId										= -1;
	private int rprtSgGroupIdMgdSrvId						= -1;
	private int _selectedTabs		=	-1 ;
	private int _isbackupcopy		=	-1 ;
	/**
	 * 1 selects the cumulative query and count-based row status; 2 selects the final-schedule
	 * query and last-status row status.
	 */
	private int	trendType			=	1 ;
	/**
	 * Order matters: GenerateReportDateInfo must run before GenerateQueryClausesAndArgs, because
	 * the max_rprt_clause arguments read startTimeEpoch and endTimeEpoch.
	 */
	public BackupJobTrendsReportGenerator(int sgGroupId, int sgGroupManagedServerId, long nextScheduleTime, Map<String, String>filterDetails, 
			Map<String, Integer> scheduleDetails, int selectedTabsType, int _isbackupcopy) {
		
		_postgreswrapper				= PostgresqlWrapper.GetPostgresDBInstance();
		this.rprtSgGroupId		=	sgGroupId;	// This is needed to find out if group could be client group
		this.nextScheduleTime	=	nextScheduleTime;
		this.filterDetails	=	filterDetails;
		this.scheduleDetails 	=	scheduleDetails;
		this.rprtSgGroupIdMgdSrvId	=	sgGroupManagedServerId;	// This is needed to find out if  group could be client group
		this._isbackupcopy	= _isbackupcopy;
		queryClauses 					= new HashMap<String, String>();
		queryArgs 						= new HashMap<String, List<Object>>();
		statusImageTags				= new HashMap<String, String>();
		this._selectedTabs	= selectedTabsType;
		pluginTypeMap.put(12,"VMware");
		pluginTypeMap.put(14,"Windows");
		pluginTypeMap.put(16,"Hyper-V");
		
		try {
			
			// A missing or non-numeric TrendType makes parseInt throw, and the catch falls back to
			// the cumulative trend.
			trendType		=	Integer.parseInt(this.filterDetails.get("TrendType"));
		} catch (Exception ex) {
			
			trendType		=	1;	// Default: Cumulation
		}
		
		// Values other than 1 or 2 are reset to 1, so the row rendering always reads the columns
		// that the chosen query produces.
		if(trendType == 1) {
			JobTrendsQuery		=	JobTrendsByCumulationQuery;
		} else if(trendType == 2) {
			JobTrendsQuery		=	JobTrendsByFinalSchedQuery;
		} else {
			JobTrendsQuery		=	JobTrendsByCumulationQuery;
			trendType					=	1;	// Default: Cumulation
		}
		
		GenerateReportDateInfo(nextScheduleTime, scheduleDetails);
		
		GenerateQueryClausesAndArgs();
	}
	
	/**
	 * This method is to be called from constructor only
	 * @param nextScheduleTime
	 * @param scheduleSpec
	 */
	public void GenerateReportDateInfo(long nextScheduleTime, Map<String, Integer> scheduleSpec) {
		
		// sdf1 cuts a timestamp to its date, and sdf2 reparses that date with a fixed time of day;
		// both use the JVM default time zone.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// scheduletype must be present, since unboxing a missing value throws
		// NullPointerException. The value 2 gives a weekly window, and every other value gives 31
		// days.
		int scheduleType = scheduleSpec.get("scheduletype");
		
		int nDates = 31;	// For Monthly report
		
		if(scheduleType == 2) {	// Weekly
			nDates = 7;
		}

		// End time will be 23:59:59 of the Report Schedule day
		long endEpoch	= sdf2.parse(sdf1.format(new Date(nextScheduleTime*1000))+ " 23:59:59",  new ParsePosition(0)).getTime()/1000;
		
		// Moved back to 23:59:59 of the previous day
		endEpoch = endEpoch - (1*86400);
		
		// StartDay will be 00:00 of n th ago day for Report Schedule time
		long startEpoch = sdf2.parse(sdf1.format(new Date((endEpoch-(86400*(nDates-1)))*1000))+ " 00:00:00",  new ParsePosition(0)).getTime()/1000;

		// For a weekly schedule firing on the 8th, endEpoch is the 7th at 23:59:59. Moving back 6
		// days gives the 1st at 23:59:59, whose date at 00:00:00 becomes startEpoch, so the list
		// holds the seven midnights from the 1st to the 7th.
		this.reportDates = new ArrayList<Long>();
		
		for(int i=0; i<nDates; i++) {

			this.reportDates.add(startEpoch + i*86400);
		}
		
		// These bound the backup_start_time condition in max_rprt_clause, so the database scans
		// only the whole report window.
		this.startTimeEpoch	= startEpoch ;
		this.endTimeEpoch		= endEpoch;
	}
	
	/**
	 * Each Report Type should return the template HTML file name.
	 * It will be used by Email Module
	 * @return
	 */
	public String	GetTemplateFilePath() {
		
		// The weekly and monthly layouts share this one template; GenerateReportAsHtml removes the
		// unused section.
		return EnvUtil.GetTemplateLocationPath("backupTrendReport.html");
		
	}

	/**
	 * Each Report Type should provide the email subject string
	 * @return
	 */
	public String GetEmailSubject() {

		// Only 1 selects the copy-job subject; 0, -1 and any other value give the plain backup job
		// subject.
		if(_isbackupcopy == 1) {
			return EmailReports._PRODUCT_NAME+" - Backup Copy Job Trends Report ";
		} else {	
			return EmailReports._PRODUCT_NAME+" - Backup Job Trends Report ";
			}
	}

	/**
	 * Logging purposes
	 */
	public String GetReportTypeString() {
		
		return "Backup Job trends report";
	}
	

	/**
	 * Steps in order: load the icons, pick the weekly or monthly section and strip the other, fill
	 * the fixed text and day headers, build the req_days VALUES table, substitute the clauses, run
	 * the query, and put the returned rows in place of the row template region.
	 */
	public String	GenerateReportAsHtml(String bodyTemplate) throws IOException {

		// Getting content from the main template
		StringBuilder emailContent		= new StringBuilder(bodyTemplate);
 		
		// Must run before the query, because every row rendered during
		// GetBackupJobTrendsReportAsHtml looks up icons in statusImageTags.
		LoadImagesFromLegend(emailContent); //To get the icons html template

		String headerStartMarker		= null;
		String headerEndMarker			= null;

		String rowsStartMarker			= null;
		String rowsEndMarker				= null;
		
		int	scheduleType		=	scheduleDetails.get("scheduletype");
		
		// The row template is read before the other section is deleted. The header and row markers
		// kept here limit later replacements to the chosen section.
		if (scheduleType == 2) {	// Weekly Report
			this.reportRowTemplate = StringUtil.GetContentBetweenMarker(emailContent, "<!--- WEEKLY REPORT ROW START TAG -->", 	"<!--- WEEKLY REPORT ROW END TAG -->", 0);
			// Deleting unwanted content
			StringUtil.SetContentBetweenMarker(emailContent, "", "<!--- MONTHLY REPORT START TAG -->",	"<!--- MONTHLY REPORT END TAG -->", 0);
			headerStartMarker	= "<!--- WEEKLY REPORT HEADER START TAG -->";
			headerEndMarker		= "<!--- WEEKLY REPORT HEADER END TAG -->";
			rowsStartMarker		= "<!--- WEEKLY REPORT ROW START TAG -->";
			rowsEndMarker			= "<!--- WEEKLY REPORT ROW END TAG -->";
		} else {
			this.reportRowTemplate = StringUtil.GetContentBetweenMarker(emailContent, "<!--- MONTHLY REPORT ROW START TAG -->", 	"<!--- MONTHLY REPORT ROW END TAG -->", 0);
			// Deleting unwanted content
			StringUtil.SetContentBetweenMarker(emailContent, "", "<!--- WEEKLY REPORT START TAG -->",	"<!--- WEEKLY REPORT END TAG -->", 0);
			headerStartMarker	= "<!--- MONTHLY REPORT HEADER START TAG -->";
			headerEndMarker		= "<!--- MONTHLY REPORT HEADER END TAG -->";
			rowsStartMarker		= "<!--- MONTHLY REPORT ROW START TAG -->";
			rowsEndMarker			= "<!--- MONTHLY REPORT ROW END TAG -->";
		}
		
		// Date format for row header
		SimpleDateFormat rowHeaderDateFormat	= new SimpleDateFormat("dd-MMM-yyyy");
		
		//Product name and Company name
		StringUtil.ReplaceAllInString(emailContent,"PRODUCT_NAME", EmailReports._PRODUCT_NAME);
		StringUtil.ReplaceAllInString(emailContent,"COMPANY_NAME", EmailReports._SG_COMPANY_NAME);
		StringUtil.ReplaceAllInString(emailContent,"COPY_RIGHT", EmailReports._COPY_RIGHT);

		// Replacing cloumn date header markers and creating string for Report query, "Temp table"
		StringBuilder b			= new StringBuilder("(values");
		// Each day epoch E adds "(E,E+86399)" to the VALUES list, covering 00:00:00 to 23:59:59,
		// and writes the formatted date into DAY_n_HEADER inside the header markers only.
		for(int i=0; i< this.reportDates.size(); i++) {
			
			long anEpoch	= this.reportDates.get(i);
			
			b.append("(").append(anEpoch).append(",").append(anEpoch+86400-1).append("),");	// 86400 - 1 means end time will be 23:59:59
			
			StringUtil.ReplaceAllInStringBetweenMarkers(emailContent, "DAY_"+(i+1)+"_HEADER", 
					rowHeaderDateFormat.format(new Date(anEpoch*1000)), 
					headerStartMarker, 
					headerEndMarker);
			
		}
		
		// Removes the trailing comma left by the loop. For two days the result is
		// "(values(a,a+86399),(b,b+86399))". With no days there is no comma, and the text stays
		// "(values)".
		int lastCommaIndex	= b.lastIndexOf(",");
		
		if(lastCommaIndex > 0) {
			
			b.delete(lastCommaIndex, b.length());
		}
		
		b.append(")");
		
		String refTableCsv		= new String(b);
		
		List<String> clauseOrder = new ArrayList<String>();
		List<Object> queryArgList = new ArrayList<Object>();
		
		// refTableCsv holds only digits, parentheses and commas, so using it as a regex
		// replacement string needs no escaping.
		String query = JobTrendsQuery.replaceAll("\\{\\{req_days_table\\}\\}", refTableCsv);
		
		// queryArgList and clauseOrder are passed in empty; the resulting argument list is logged
		// and sent with the query.
		query	= SqlUtil.ReplacePlaceHolder(query, 
				 this.queryClauses, 
				 queryArgs, 
				 queryArgList,
				 clauseOrder);
		
		logger.info("Job Trends Query : "+query+" : "+queryArgList);
		
		// Passes this generator together with trendType; the returned string is the concatenated
		// row HTML.
		String reportRows		= _postgreswrapper.GetBackupJobTrendsReportAsHtml(query, queryArgList, trendType, this);

		// Row starts
		StringUtil.SetContentBetweenMarker(emailContent, reportRows, rowsStartMarker, rowsEndMarker, 0);
		
		// Returns the filled template; the StringBuilder built from bodyTemplate is not reused
		// afterwards.
		return new String(emailContent);
	}


	/**
	 * Fills statusImageTags with the status icon markup taken from the template legend
	 * @param emailTemplate
	 */
	public void LoadImagesFromLegend(StringBuilder emailTemplate) {
		
		// The marker texts differ in spacing (for example "START--->" here and "START --->" below)
		// and must match the template exactly. Only four categories get icons, so missed or
		// suspended categories fall back to "-" when rows are rendered.
		statusImageTags.put("success",	StringUtil.GetContentBetweenMarker(emailTemplate, "<!---  SUCCESS ICON CSS START--->", 	"<!---  SUCCESS ICON CSS END--->", 0));
		statusImageTags.put("partial", StringUtil.GetContentBetweenMarker(emailTemplate, "<!---  PARTIAL ICON CSS START --->",	"<!---  PARTIAL ICON CSS END --->", 0));
		statusImageTags.put("failure",	StringUtil.GetContentBetweenMarker(emailTemplate, "<!---  FAILED ICON CSS START --->",	"<!---  FAILED ICON CSS END --->", 0));	
		statusImageTags.put("warning",	StringUtil.GetContentBetweenMarker(emailTemplate, "<!---  WARNING ICON CSS START --->", "<!---  WARNING ICON CSS END --->", 0));
		
		
	}
	
	/**
	 * Appends one report row built from the row template to the buffer
	 * @param cReport
	 * @param buffer
	 */
	public void AppendBackupJobTrendsRowHtmlToBuffer(Map<String, Object> cReport, StringBuilder buffer) {

		// A null row is logged and skipped, and nothing is appended to the buffer.
		if(cReport == null) {
			logger.error("Report object was unexpectedly null");
			return ;
		}
		
		// Replacements run over the whole buffer, which is correct only because each earlier row's
		// tokens were already replaced before this template was appended.
		buffer.append(reportRowTemplate);
		
		StringUtil.ReplaceAllInString(buffer, "BACKUP_JOB_NAME", (String)cReport.get("BackupName"));
		StringUtil.ReplaceAllInString(buffer, "BACKUP_MANAGED_BY", (String)cReport.get("ClientName"));

		// A row without BackupPluginType is shown with the plugin string for type 0.
		int pluginType = cReport.containsKey("BackupPluginType") ?  (int)cReport.get("BackupPluginType") : 0;
		StringUtil.ReplaceAllInString(buffer, "PLUGIN_TYPE", BDRUtil.GetPluginTypeString(pluginType));

		// Keyed by the day epoch as a string; every entry of reportDates needs a map here, or the
		// count or status lookups below fail.
		Map<String, Object> lastReportOfDayMap	= (Map<String, Object>)cReport.get("LastReportOfDay");

		for(int i=0; i < this.reportDates.size(); i++) {
			
			long anEpoch	= this.reportDates.get(i);
			Map<String, Object> lastReportOfDay	= (Map<String, Object>)lastReportOfDayMap.get(String.valueOf(anEpoch));
			
			String backupStatusStr = null;

			// Cumulative rows derive a category from the success, failure and total counts.
			// Final-schedule rows derive it from the last status, which may be null for a day with
			// no run.
			if(trendType == 1) {
								
				int successCount		=	(int)lastReportOfDay.get("SuccessCount");
				int failureCount		=	(int)lastReportOfDay.get("FailureCount");
				int totalCount			=	(int)lastReportOfDay.get("TotalCount");
				
				backupStatusStr	=	BDRUtil.GetTrendsCumulativeStatusCategory(successCount, failureCount, totalCount, null);
				
			} else if(trendType == 2) {
				
				Integer backupStatus	= (Integer)lastReportOfDay.get("BackupStatus");
				
				backupStatusStr	=	BDRUtil.GetIncrementalBackupReportStatusCategory(backupStatus, null);
			}
			// "-" is shown when no category was found or the category has no icon in
			// statusImageTags.
			String statusImageHtml	= "-";
			
			if(backupStatusStr != null && statusImageTags.containsKey(backupStatusStr)) {
				
				statusImageHtml	= statusImageTags.get(backupStatusStr);
			}
			
			// Day tokens are numbered from 1, matching the header tokens filled in
			// GenerateReportAsHtml.
			StringUtil.ReplaceAllInString(buffer, "DAY_"+(i+1)+"_STATUS", statusImageHtml);
		}
	}
	
	/**
	 * This function sets values in queryClauses and queryArgs maps
	 */
	public void GenerateQueryClausesAndArgs() {

		// 1. Generate query clauses and args related to client-backup
		// Finding whether report group is under client
		Map<String, Object> rprtGrpInfo = _postgreswrapper.GetGroupInfo(this.rprtSgGroupId, this.rprtSgGroupIdMgdSrvId);
		
		// GetGroupInfo must return a map; a missing group_role_id is treated as -1, which adds no
		// customer restriction.
		int rprtGrpRoleId	= rprtGrpInfo.get("group_role_id") != null ? (int)rprtGrpInfo.get("group_role_id") : -1;

		StringBuilder cliBakClause	= new StringBuilder("");
		List<Object> cliBakClauseArgs	= new ArrayList<Object>();
		
		// Role 2 limits the report to clients whose parent is the report group.
		if(rprtGrpRoleId == 2) { // Customer group/hybrid
			
			// The builder is always empty at this point; the check keeps every condition in the
			// same "and"-joining pattern.
			if(cliBakClause.length() != 0) {
			
				cliBakClause.append(" and ");
			}

			cliBakClause.append(" cli.parent_group_id=? ");
			cliBakClauseArgs.add(rprtSgGroupId);
			
		} 
		
		// Handling backup clause 
			{
			
			// Three filter keys can each add an equality on cli.managed_server_id, and several
			// present ones are ANDed together. A non-numeric value throws NumberFormatException
			// out of the constructor.
			if (filterDetails.get("managedserverid") != null) {
				
				if (cliBakClause.length() != 0) {
					
					cliBakClause.append(" and ");
				}
				
				cliBakClause.append(" cli.managed_server_id=? ");
				cliBakClauseArgs.add(Integer.parseInt(filterDetails.get("managedserverid")));
			}
	
			if(filterDetails.get("managed_server_id") != null) {
				
				if(cliBakClause.length() != 0) {
					
					cliBakClause.append(" and ");
				}
	
				cliBakClause.append(" cli.managed_server_id=? ");
				cliBakClauseArgs.add(Integer.parseInt(filterDetails.get("managed_server_id")));
			}
			
			if(filterDetails.get("climanagedserverid") != null) {
				
				if(cliBakClause.length() != 0) {
					
					cliBakClause.append(" and ");
				}
	
				cliBakClause.append(" cli.managed_server_id=? ");
				cliBakClauseArgs.add(Integer.parseInt(filterDetails.get("climanagedserverid")));
			}
	
			if (filterDetails.get("clientname") != null) {
				
				if (cliBakClause.length() != 0) {
					
					cliBakClause.append(" and ");
				}
	
				cliBakClause.append(" cli.sg_group_name=? ");
				cliBakClauseArgs.add(filterDetails.get("clientname"));
			}

			// Pattern search
			if(filterDetails.get("patternsearch") != null) {

				try {
					
					String patternSearchSpecStr	= filterDetails.get("patternsearch");

					JSONObject patternSearchSpec	= new JSONObject(patternSearchSpecStr);

					if(patternSearchSpec.has("backupname")) {

						if (cliBakClause.length() != 0) {

							cliBakClause.append(" and ");
						}

						String searchstr	= patternSearchSpec.getString("backupname").toLowerCase();

						// Escaping '%' and '_' with '\'
						searchstr		= "%"+searchstr.replaceAll("([%_])", "\\\\$1")+"%";

						cliBakClause.append(" lower(bkp.sg_group_name) like ? ");
						cliBakClauseArgs.add(searchstr);
									}

							} catch (Exception ex) {
										System.out.println("\n\n"+ex.getMessage()+"\n\n");
											}
							}
			
			// The clause and its argument list are registered only when non-empty, so the
			// placeholder has nothing to fill otherwise.
			if(cliBakClause.length() > 0) {

				this.queryClauses.put("cli_bak_clause", new String(cliBakClause));
				// Adding args
				if(cliBakClauseArgs.size() > 0) {
					queryArgs.put("cli_bak_clause", cliBakClauseArgs);
				}
			}
			
			// 2. bkp_group_detail clause
			StringBuilder bgdWhereClause			= new StringBuilder();
			List<Object> bgdClauseArgs				= new ArrayList<Object>();
			
			// Plugin type others
			if(filterDetails.get("plugintypeexcludecsv") != null && !filterDetails.get("plugintypeexcludecsv").trim().isEmpty()) {
				
				if(bgdWhereClause.length() != 0) {
					bgdWhereClause.append(" and ");
				}
				
				bgdWhereClause.append(" bgd.backup_plugin_type not in (")
				.append(SqlUtil.CsvToPlaceHolders(filterDetails.get("plugintypeexcludecsv"), bgdClauseArgs))
				.append(") ");
			}
			
			//Copy Jobs Clause
			if (_isbackupcopy == 1 || _isbackupcopy == 0) {
				
				if(bgdWhereClause.length() != 0) {
					bgdWhereClause.append(" and ");
				}
				
				bgdWhereClause.append(String.format(" bgd.is_backup_copy=%d ", this._isbackupcopy));
			}
			
			// Plugin types
			String pluginTypeQueryString="";
			String backupTypeQueryString="";
			String backupTypeStr="";
			String pluginTypeStr="";
			boolean isBackupTypeStrEmpty=false;
			boolean isVmwareTab= false;
			
			// The plugin string is built before the backup type string, so their arguments enter
			// bgdClauseArgs in the same order as their placeholders appear in the text.
			backupTypeStr=GetBackupTypeString();
			isBackupTypeStrEmpty=backupTypeStr.isEmpty();
			pluginTypeStr=GetPluginTypeCsvString(isBackupTypeStrEmpty);
			isVmwareTab=IsVmwareTabBasedOnPluginType(pluginTypeStr);
			pluginTypeQueryString	=	GetPluginTypeQueryString(pluginTypeStr,isVmwareTab, bgdClauseArgs);
			backupTypeQueryString	=	GetBackupTypeQueryString(isBackupTypeStrEmpty,backupTypeStr, bgdClauseArgs);
			
			if(!pluginTypeQueryString.isEmpty()) {
				
				if(bgdWhereClause.length() != 0) {
					bgdWhereClause.append(" and ");
				}
				
				bgdWhereClause.append(pluginTypeQueryString);
			}
			
			if(!backupTypeQueryString.isEmpty()) {
				
				if(bgdWhereClause.length() != 0) {
					bgdWhereClause.append(" and ");
				}
				
				bgdWhereClause.append(backupTypeQueryString);
			}
			
			// Balances the parentheses that the plugin string leaves open. A plain plugin list
			// opens one group, which the backup type string closes; with no backup type, this line
			// closes it.
			if(isVmwareTab || (!pluginTypeQueryString.isEmpty() && backupTypeQueryString.isEmpty())) {
				
				bgdWhereClause.append(")");
			}
			
			// The VMware tab opens a second group for "or ( plugin in (0)". With a backup type the
			// result is "( plugin in (12,14,16) or ( plugin in (0) and backup_type in (...))"
			// followed by one ")" above. Without a backup type, the two ")" added here and above
			// close both groups.
			if(isVmwareTab && backupTypeQueryString.isEmpty()) {
				
				bgdWhereClause.append(")");
			}


			
			if(bgdWhereClause.length() > 0) {
				
				this.queryClauses.put("bgd_clause", new String(bgdWhereClause));
				
				// Adding args
				if(bgdClauseArgs.size() > 0) {
					queryArgs.put("bgd_clause", bgdClauseArgs);
				}
			}
			
			// 3. Now taking care of max_rprt clause for time, status  
			StringBuilder maxRprtWhereClause		= new StringBuilder();
			List<Object> maxRprtQueryArgs			= new ArrayList<Object>();

			// Time
			if(maxRprtWhereClause.length() != 0) {
				
				maxRprtWhereClause.append(" and ");
			}
			
			maxRprtWhereClause.append(" backup_start_time>=? and backup_start_time<=? ");
			maxRprtQueryArgs.add(this.startTimeEpoch);
			maxRprtQueryArgs.add(this.endTimeEpoch);
			
			// Status clause
			if(filterDetails.get("status") != null) {
				
				int isFailed		=	0;
				int isSuspended	=	0;
				int isMissed		=	0;
				int isPartial		=	0;
				int isSuccessFul	=	0;
				int isWarning		=	0;
				
				try {
					
					String statusSpecStr	= filterDetails.get("status");
					JSONObject statusSpec	= new JSONObject(statusSpecStr);		
					
					// If there is no status spec or there status spec exists with all statuses, leave it
					if(statusSpec.has("allstatus") == false) {

						// Checking which check box has been checked
						if(statusSpec.has("missed")) {
							isMissed	= statusSpec.getInt("missed");
						}
						if(statusSpec.has("suspended")) {
							isSuspended = statusSpec.getInt("suspended");
						}
						if(statusSpec.has("failed")) {
							isFailed = statusSpec.getInt("failed");
						}
						if(statusSpec.has("warning")) {
							isWarning = statusSpec.getInt("warning");
						}
						if(statusSpec.has("success")) {
							isSuccessFul = statusSpec.getInt("success");
						}
						if(statusSpec.has("partial")) {
							isPartial = statusSpec.getInt("partial");
						}
						
						String statusClause = BkpRptStatus(isFailed, isPartial, isSuccessFul,isWarning,isMissed,isSuspended," " ," backup_status ");

						// BkpRptStatus returns an empty string when all or none of the flags are
						// set, and this check avoids leaving a dangling " and ".
						if(maxRprtWhereClause.length() != 0 && !statusClause.isEmpty()) {
							
							maxRprtWhereClause.append(" and ");
						}

						maxRprtWhereClause.append(" ").append(statusClause);
					}
				} catch (Exception ex) {
					// A malformed status spec is printed and ignored; the time condition still
					// applies.
					System.out.println(ex.getMessage());   
				}
			}

			if(maxRprtWhereClause.length() > 0) {
				
				this.queryClauses.put("max_rprt_clause", new String(maxRprtWhereClause));
				// Adding args
				if(maxRprtQueryArgs.size() > 0) {
					
					queryArgs.put("max_rprt_clause", maxRprtQueryArgs);
				}
			}
		}
	}

	/**
	 * Builds one parenthesised OR of the selected categories, using the same status codes as the
	 * cumulative query. An empty alias defaults to " d.", and an empty initialCondition prefixes "
	 * and (" instead of " (".
	 */
	private String BkpRptStatus(int isFailed, int isPartial, int isSuccessFul,int isWarning,int isMissed,int isSuspended,String initialCondition, String alias) {
		
		StringBuilder backupTypeStr	= new StringBuilder();
		
		if(alias == null || alias.equals("")) {
			
			alias	= " d.";	// Alias to incremental_backup_report;
		}
		
		if(initialCondition == null || initialCondition.equals("")) {
			
			backupTypeStr.append(" and ( ");	
		} else {
			
			backupTypeStr.append(" ( ");
		}

		// First add failed caluse
		if ( isFailed != 0  ) {
		
		// Failure is any status other than the success, partial, warning, missed and suspended
		// codes, written as a chain of != tests.
		backupTypeStr.append(" ( ");
		
			backupTypeStr.append(alias)
			.append(" != 1");
			
			backupTypeStr.append(" and ");
			backupTypeStr.append(alias)
			.append(" != 2");
			
			backupTypeStr.append(" and ");
			backupTypeStr.append(alias)
			.append(" != 9");
			
			backupTypeStr.append(" and ");
			backupTypeStr.append(alias)
			.append(" != 11");
			
			backupTypeStr.append(" and ");
			backupTypeStr.append(alias)
			.append(" != 10");
			
			backupTypeStr.append(" and ");
			backupTypeStr.append(alias)
			.append(" != 22");
			
			backupTypeStr.append(" and ");
			backupTypeStr.append(alias)
			.append(" != 24");
			
			backupTypeStr.append(" ) ");
			
		}

		// Second add partial caluse
		if ( isPartial != 0  ) {
			
			// OR is needed if more than two status are there.
			if(isFailed != 0) {

				backupTypeStr.append(" OR ");
			}
			
			backupTypeStr.append(alias)
			.append("  = 9");
			
		}
		
		// Third add successful caluse
		if ( isSuccessFul != 0  ) {
			
			// OR is needed if more than two status are there.
			if(isFailed != 0 || isPartial != 0)  {
				
				backupTypeStr.append(" OR ");
			}
			
			backupTypeStr.append(alias)
			.append("  in (1, 10, 24)");
			
		}
		
		// Fourth add warning caluse
		if ( isWarning != 0  ) {
			
			// OR is needed if more than two status are there.
			if(isFailed != 0 || isSuccessFul != 0 ||  isPartial != 0)  {
				
				backupTypeStr.append(" OR ");
			}
			
			backupTypeStr.append(alias)
			.append("  = 22");
			
		}
		
		// Fifth add missed caluse
		if ( isMissed != 0  ) {
			
			// OR is needed if more than two status are there.
			if(isFailed != 0 || isSuccessFul != 0 ||  isPartial != 0 || isWarning != 0)  {
				
				backupTypeStr.append(" OR ");
			}
			
			backupTypeStr.append(alias)
			.append("  = 11");
			
		}
		
		// Sixth add suspended caluse
		if ( isSuspended != 0  ) {
			
			// OR is needed if more than two status are there.
			if(isFailed != 0 || isSuccessFul != 0 ||  isPartial != 0 || isWarning != 0 || isMissed != 0)  {
				
				backupTypeStr.append(" OR ");
			}
			
			backupTypeStr.append(alias)
			.append("  = 2");
			
		}
		
		// Selecting every category or none of them means no restriction, so the clause is cleared
		// instead of closed.
		if (isFailed != 0 &&  isSuccessFul != 0 && isPartial != 0 && isWarning != 0 && isMissed != 0 && isSuspended != 0 ) {

			backupTypeStr.setLength(0);			
			
		} else if (isFailed == 0 &&  isSuccessFul == 0 && isPartial == 0 && isWarning == 0 && isMissed == 0 && isSuspended == 0 ) {
			
			backupTypeStr.setLength(0);
			
		} else {
			
			backupTypeStr.append(")");						
		}
		
		return new String(backupTypeStr);
	}

	/**
	 * The returned text leaves its opening "(" unclosed, and also the second one for the VMware
	 * tab; GenerateQueryClausesAndArgs closes them. The flag parameter is recomputed from
	 * pluginTypeStr, so the passed value is ignored.
	 */
	public String GetPluginTypeQueryString(String pluginTypeStr, boolean isPluginsOfEntireVmwareTab, List<Object> queryArgs) {

		String pluginTypeQueryString	="";

		if (!pluginTypeStr.isEmpty()) {			

			isPluginsOfEntireVmwareTab=IsVmwareTabBasedOnPluginType(pluginTypeStr);
			// CsvToPlaceHolders appends one argument per CSV item to queryArgs in order.
			pluginTypeQueryString="( bgd.backup_plugin_type in (" + SqlUtil.CsvToPlaceHolders(pluginTypeStr, queryArgs) + ") ";
			if (isPluginsOfEntireVmwareTab) {

				pluginTypeQueryString += " or ( bgd.backup_plugin_type in (0)";
			}
		}
		return pluginTypeQueryString;
	}

	/**
	 * The trailing "))" closes both its own "in (" and the group opened by the plugin type string.
	 */
	public String GetBackupTypeQueryString(boolean isBackupTypeStrEmpty, String backupType, List<Object> queryArgs) {
		String backuptypeQueryString="";

		if(!isBackupTypeStrEmpty) {

			backuptypeQueryString=" bgd.backup_type in (" + SqlUtil.CsvToPlaceHolders(backupType, queryArgs) + "))";
		}

		return backuptypeQueryString;
	}

	/**
	 * Returns the raw BackupType filter CSV, or an empty string when the key is absent.
	 */
	public	String		GetBackupTypeString() {
		String backupTypeString="";

		if(this.filterDetails.containsKey("BackupType")) {

			backupTypeString=  this.filterDetails.get("BackupType");
		}

		return backupTypeString;	
	}

	/**
	 * Exact string match: only "12,14,16" in this order and without spaces counts as the full
	 * VMware tab; "12, 14, 16" does not.
	 */
	public boolean IsVmwareTabBasedOnPluginType(String pluginType) {
		boolean isPluginsOfEntireVmwareTab=false;

		if(pluginType.equals("12,14,16")) {
			isPluginsOfEntireVmwareTab=true;
		}

		return isPluginsOfEntireVmwareTab;
	}
	
	/**
	 * An explicit plugintypecsv wins. Otherwise, a non-empty backup type uses the selected tab's
	 * default plugin types, and an empty one returns "" so no plugin filter is added.
	 */
	public String GetPluginTypeCsvString(boolean isBackupTypeEmpty) {

		String pluginTypeStr="";

		if(this.filterDetails.get("plugintypecsv") != null) {
			pluginTypeStr = filterDetails.get("plugintypecsv"); 
		} else {
			logger.info("Inside else of plugintypecsv");
			if(!(isBackupTypeEmpty)) {
				pluginTypeStr=ProcessEmailReports.DefaultPluginTypesForSelectedTabs(this._selectedTabs);
			} else {
				logger.info("BackupType came as empty.So, kept pluginTypeStr as empty to send report of all pluginType");
			}
		}

		return pluginTypeStr;
	}
	}
