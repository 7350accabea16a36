/*
 * Builds an HTML email that shows one status cell per backed-up machine per day over a window of 7
 * days (weekly) or 31 days (monthly). Plugin types 14 and 0 are listed as hosts, and types 12, 16
 * and 26 as VMs. The constructor fixes the trend type, computes the day window and builds the
 * filter clauses, in that order. GenerateReportAsHtml then fills the template and hands the
 * machine-list query, its arguments and this generator to the database wrapper. The public helpers
 * build the per-day trends query, empty day maps and HTML rows. They share reportDates,
 * daySplitVals, queryClauses and queryArgs. Rows can only be rendered after GenerateReportAsHtml
 * has set reportRowTemplate.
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

public class MachineTrendsReportGenerator 
{

	/**
	 * Shared database wrapper, fetched once in the constructor and used only to render the report
	 * rows.
	 */
	private PostgresqlWrapper _postgreswrapper;

	/**
	 * Seconds since the epoch, not milliseconds; it is multiplied by 1000 before it becomes a
	 * Date.
	 */
	private long nextScheduleTime;
	/**
	 * Report window bounds in epoch seconds, set by GenerateReportDateInfo and bound as the
	 * start_time range of max_rprt_clause.
	 */
	private long startTimeEpoch = 0;
	private long endTimeEpoch = 0;

	private Map<Integer, String> pluginTypeMap = new HashMap<Integer, String>();

	/**
	 * String filter settings keyed by names such as jobtype, clientname, status and patternsearch;
	 * a numeric key holding a non-number makes the constructor throw.
	 */
	private Map<String, String> filterDetails;

	/**
	 * Row HTML cut from the weekly or monthly section of the template; stays null until
	 * GenerateReportAsHtml runs.
	 */
	private String reportRowTemplate = null;


	/**
	 * Must hold "scheduletype", because the value is unboxed to int; 2 means weekly (7 days), any
	 * other value means monthly (31 days).
	 */
	private Map<String, Integer> scheduleDetails;
	/**
	 * Start-of-day epochs in ascending order, one per day column; their String.valueOf forms are
	 * the keys of every day map.
	 */
	private List<Long> reportDates = null;

	/**
	 * Placeholder name to SQL fragment, and placeholder name to the values bound for that
	 * fragment's "?" marks, consumed by SqlUtil.ReplacePlaceHolder.
	 */
	private Map<String, String> queryClauses = null;
	private Map<String, List<Object>> queryArgs = null;
	private Logger logger = EmailReportLogger.GetLoggerObject();

	/**
	 * Status category name to the icon HTML taken from the template legend; a category with no
	 * entry renders as "-".
	 */
	private Map<String, String> statusImageTags;

	/**
	 * SQL VALUES list of (dayStart, dayEnd) pairs ending in " as ", so the trends query can alias
	 * it as req_days.
	 */
	private String daySplitVals = "";
	private int m_selectedTab;


	/**
	 * The first half of the union takes file and Windows hosts (plugin 14 or 0), using the host
	 * row as the machine with data_src_id and entity_type 0. The second half takes VMs (plugin 12,
	 * 16, 26) from backup_vm_master, joined to their host. Role 4 groups supply backup_name, and
	 * their role 3 parents supply client_name. is_replication falls back to 0 when no
	 * plugin_configured_unit_details row matches. The outer wrapper lets the filter clause refer
	 * to the aliased columns.
	 */
	private static String machineListQuery = "select * from (" +
			"select distinct a.sg_group_name," +
			" backup_name,b.sg_group_name, " +
			"	client_name,x.* ,coalesce(c.is_vm_replication,0) as is_replication from("+

			/* part 1: collect information about File/windows backup hosts */
			" select distinct q.managed_server_id, r.sg_group_id, q.parent_host_uuid as vmorhost_uuid ,  " +
			" q.configured_host_name as vmorhost_name, " +
			" '' as parent_host_name , r.backup_plugin_type as plugin_type, q.data_src_mc_id, 0 as data_src_id, r.backup_type,0 as entity_type " +
			" from backup_host_master q" +
			" join backup_group_details r" +
			" on r.sg_group_id=q.backup_group_id" +
			" and r.backup_plugin_type in (14,0) and r.managed_server_id=q.managed_server_id " +

			" union" +

			/* part 2: collect information about VMs backuped in VMware, Hyper-V */
			" select distinct v.managed_server_id,p.sg_group_id, v.vm_uuid as vmorhost_uuid, v.vm_name as vmorhost_name,  " +
			" h.configured_host_name as parent_host_name, p.backup_plugin_type as plugin_type, v.data_src_mc_id, " +
			" v.data_src_id,p.backup_type, v.entity_type as entity_type" +
			" from backup_host_master h" +
			" join backup_group_details p" +
			" on p.sg_group_id=h.backup_group_id" +
			" and p.backup_plugin_type in (12, 16, 26) and p.managed_server_id=h.managed_server_id" +

			" join backup_vm_master v on v.managed_server_id=h.managed_server_id " +
			" and v.backup_host_id=h.backup_host_id and p.sg_group_id=v.backup_group_id " +

			")x" +

			" join sg_groups a " +
			" on a.sg_group_id=x.sg_group_id and a.group_role_id=4 and a.managed_server_id = x.managed_server_id " +

			" join sg_groups b " +
			" on a.parent_group_id=b.sg_group_id and b.group_role_id=3 and b.managed_server_id = x.managed_server_id" +

			" left join plugin_configured_unit_details c " +
			"	on c.backup_name=a.sg_group_name " +
			"   and c.client_name=b.sg_group_name " +
			"	and c.managed_server_id = x.managed_server_id " + 
			")x" +

			" {{where##cli_bak_clause}}" +

			" order by managed_server_id, client_name, backup_name, vmorhost_name {{limit_clause}}";

	/**
	 * Set by the constructor to one of the two queries below, according to trendType.
	 */
	private String machineTrendsQuery = "";

	/**
	 * For each machine and day, finds the latest start_time inside the day's range, then joins
	 * back on that exact start_time to read that run's status, remarks and error code.
	 */
	private static String machineTrendsByFinalSchedQuery = "select " + 
			" rprt.managed_server_id, rprt.client_name, rprt.backup_name, rprt.vm_uuid," + 
			" backup_start_day, rprt.start_time as max_backup_start_time, " + 
			" rprt.backup_status, rprt.remarks, rprt.error_code, rprt.entity_type from " + 

			"( select customer_id, managed_server_id, client_name, backup_name, vm_uuid, time_range_start as backup_start_day, max(start_time) as max_start_time,entity_type" + 
			" from vm_level_backup_report" + 
			" join {{req_days_table}} req_days(time_range_start, time_range_end)" + 
			" on start_time>=time_range_start" + 
			" and start_time<=time_range_end" +
			" and (customer_id, managed_server_id, client_name, backup_name, vm_uuid) in ({{cli_bak_vm_csv}})" + 
			" {{and##max_rprt_clause}}" +
			" group by customer_id, managed_server_id, client_name, backup_name, vm_uuid, time_range_start,entity_type" + 
			") max_rprt" + 

			" join vm_level_backup_report rprt" + 
			" on rprt.customer_id=max_rprt.customer_id" + 
			" and rprt.managed_server_id=max_rprt.managed_server_id" + 
			" and rprt.client_name=max_rprt.client_name" + 
			" and rprt.backup_name=max_rprt.backup_name" + 
			" and rprt.vm_uuid=max_rprt.vm_uuid" + 
			" and rprt.start_time=max_rprt.max_start_time";

	/**
	 * Counts each machine's runs per day into status buckets. Success is status 1 or 10, or 24 for
	 * plugin 0. Failure is 0. Warning is 5, or 9 when the plugin is not 0. Unprocessed is -1 and
	 * missed is 11, while c_total counts every row. Rows with status -1 or 6 are dropped first.
	 * The day's latest run is joined back for its details, and output is ordered by machine
	 * identity.
	 */
	private static String machineTrendsByCumulationQuery = "select " + 
			" rprt.managed_server_id, rprt.client_name, rprt.backup_name, rprt.vm_uuid," + 
			" rprt.start_time as max_backup_start_time, " + 
			" rprt.backup_status, rprt.remarks, rprt.error_code, backup_start_day, rprt.entity_type, "+
			" coalesce(max_rprt.c_success, 0) as c_success, " + 
			" coalesce(max_rprt.c_failure, 0) as c_failure,  " + 
			" coalesce(max_rprt.c_warn, 0) as c_warn," + 
			" coalesce(max_rprt.c_unprocessed, 0) as c_unprocessed, " + 
			" coalesce(max_rprt.c_missed, 0) as c_missed," + 
			" coalesce(max_rprt.c_total, 0) as c_total" + 

			" from " + 


			"( select customer_id, managed_server_id, client_name, backup_name, vm_uuid, time_range_start as backup_start_day,  " + 
			" max(start_time) as max_start_time, " + 
			" sum((case when (backup_status in (1, 10) or (plugin_type=0 and backup_status = 24)) then 1 else 0 end)) as c_success, " + 
			" sum((case when backup_status = 0 then 1 else 0 end)) as c_failure, " + 
			" sum((case when (backup_status = 5 or (plugin_type!=0 and backup_status = 9)) then 1 else 0 end)) as c_warn, " + 
			" sum((case when backup_status = -1 then 1 else 0 end)) as c_unprocessed, " + 
			" sum((case when backup_status = 11 then 1 else 0 end)) as c_missed, " + 
			" count(*) as c_total " + 
			" from vm_level_backup_report" + 
			" join {{req_days_table}} req_days(time_range_start, time_range_end)" + 
			" on start_time>=time_range_start" + 
			" and start_time<=time_range_end" + 
			" and (customer_id, managed_server_id, client_name, backup_name, vm_uuid) in ({{cli_bak_vm_csv}})" + 
			" and backup_status not in (-1, 6)" +
			" {{and##max_rprt_clause}}" +
			" group by customer_id, managed_server_id, client_name, backup_name, vm_uuid, time_range_start" + 
			") max_rprt" + 

			" join vm_level_backup_report rprt" + 
			" on rprt.customer_id=max_rprt.customer_id" + 
			" and rprt.managed_server_id=max_rprt.managed_server_id" + 
			" and rprt.client_name=max_rprt.client_name" + 
			" and rprt.backup_name=max_rprt.backup_name" + 
			" and rprt.vm_uuid=max_rprt.vm_uuid" + 
			" and rprt.start_time=max_rprt.max_start_time" + 
			" order by rprt.managed_server_id, rprt.client_name," + 
			" rprt.backup_name, rprt.vm_uuid";

	/**
	 * Identity of the requesting group, stored as given by the constructor.
	 */
	private int senderSgGroupId = -1;
	private int senderGroupRoleId = -1;
	private int senderManagedServerId = -1;
	private String senderSgGroupName = "";

	/**
	 * 1 renders per-day counts from the cumulation query; 2 renders the latest run of each day.
	 * The constructor forces any other value to 1.
	 */
	private int trendType;



	/**
	 * GenerateReportDateInfo must run before GenerateQueryClausesAndArgs, because the latter binds
	 * startTimeEpoch and endTimeEpoch. Run the other way round, the range would be 0 to 0.
	 */
	public MachineTrendsReportGenerator(int senderSgGroupId, int senderManagedServerId, int senderGroupRoleId, String senderSgGroupName, long nextScheduleTime, Map<String, String> filterDetails, Map<String, Integer> scheduleDetails,int selectedTab)
	{
		_postgreswrapper = PostgresqlWrapper.GetPostgresDBInstance();
		this.nextScheduleTime = nextScheduleTime;

		this.filterDetails = filterDetails;
		this.scheduleDetails = scheduleDetails;

		this.senderSgGroupId = senderSgGroupId;
		this.senderManagedServerId = senderManagedServerId;
		this.senderGroupRoleId = senderGroupRoleId; 
		this.senderSgGroupName = senderSgGroupName;

		// These are replaced again by GenerateQueryClausesAndArgs; they are set here so the fields
		// are never null.
		queryClauses = new HashMap<String, String>();
		queryArgs = new HashMap<String, List<Object>>();

		statusImageTags = new HashMap<String, String>();

		pluginTypeMap.put(12, "VMware");
		pluginTypeMap.put(14, "Windows");
		pluginTypeMap.put(16, "Hyper-V");
		pluginTypeMap.put(0, "File");
		try 
		{
			// A missing or non-numeric TrendType makes parseInt throw, so the default of 1 is
			// used.
			trendType = Integer.parseInt(this.filterDetails.get("TrendType"));
		}
		catch(Exception ex)
		{
			trendType = 1;
		}

		// For example, "2" selects the final-schedule query, while "3" selects the cumulation
		// query and resets trendType to 1. This keeps GetEmptyDayReport and the row rendering in
		// step with the columns the chosen query returns.
		if(trendType == 1)
			machineTrendsQuery = machineTrendsByCumulationQuery;
		else if(trendType == 2)
			machineTrendsQuery = machineTrendsByFinalSchedQuery;
		else
		{
			machineTrendsQuery = machineTrendsByCumulationQuery;
			trendType = 1;
		}
		m_selectedTab = selectedTab;

		GenerateReportDateInfo(nextScheduleTime, scheduleDetails);
		GenerateQueryClausesAndArgs();

	}
	/**
	 * The template file name is resolved through EnvUtil's template location.
	 */
	public String GetTemplateFilePath()
	{
		return EnvUtil.GetTemplateLocationPath("machineTrendReport.html");
	}

	public String GetEmailSubject(){
		return EmailReports._PRODUCT_NAME +" - Machine Trends Report ";
	}

	public String GetReportTypeString()
	{
		return "Machine trends report";
	}

	/**
	 * Derives the report window, the day columns and the VALUES list from the next run time, all
	 * in the default time zone. For example, with a weekly schedule and the next run on day D,
	 * endEpoch is D-1 23:59:59 and startEpoch is D-7 00:00:00, giving seven columns. Later columns
	 * are fixed 86400-second steps from startEpoch.
	 */
	public void GenerateReportDateInfo(long nextScheduleTime, Map<String, Integer> scheduleSpec)
	{
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		int scheduleType = scheduleSpec.get("scheduletype");
		int nDates = 31;
		if(scheduleType == 2)
			nDates = 7;

		// Formatting and re-parsing with " 23:59:59" snaps the run time to the end of its local
		// day. Subtracting one day makes the window end just before the run day.
		long endEpoch = (sdf2.parse(sdf1.format(new Date(nextScheduleTime * 1000)) + " 23:59:59", new ParsePosition(0)) ).getTime() / 1000;

		endEpoch -= 86400;

		// Going back nDates-1 days from endEpoch lands on the first day, which is snapped to
		// 00:00:00. 86400*30 still fits in an int.
		long startEpoch = ( sdf2.parse(sdf1.format(new Date((endEpoch - 86400 *(nDates-1) ) * 1000)) + " 00:00:00", new ParsePosition(0)) ).getTime() / 1000;

		startTimeEpoch = startEpoch;
		endTimeEpoch = endEpoch;

		reportDates = new ArrayList<Long>();

		// Produces text such as "(values(S,S+86399),(S+86400,S+172799)) as ", where each pair
		// covers one whole day inclusively.
		StringBuilder daySplitValsBuilder = new StringBuilder("(values");
		for(int i = 0; i < nDates; i++)
		{
			long startOfDayEpoch = startEpoch + i * 86400;
			reportDates.add(startOfDayEpoch);

			daySplitValsBuilder.append("(").append(startOfDayEpoch)
			.append(",").append(startOfDayEpoch + 86400 - 1)
			.append("),");
		}

		// Removes the comma after the last pair. At least one pair always exists, so the index is
		// positive.
		int lastCommaIndex = daySplitValsBuilder.lastIndexOf(",");
		if(lastCommaIndex > 0)
			daySplitValsBuilder.delete(lastCommaIndex, daySplitValsBuilder.length());

		daySplitValsBuilder.append(") as ");

		daySplitVals = new String(daySplitValsBuilder);
	}

	/**
	 * Returns a fresh map keyed by each report day, so callers can fill it without touching other
	 * rows. Trend 1 days start with all counts at zero; trend 2 days start with a null status and
	 * empty text.
	 */
	public Map<String, Object> GetEmptyDayReport()
	{
		Map<String, Object> emptyDayReport = new HashMap<String, Object>();

		for(Long reportDate : reportDates)
		{
			Map<String, Object> cReport = new HashMap<String, Object>();

			if(trendType == 1)
			{
				cReport.put("SuccessCount", 0);
				cReport.put("UnprocessedCount", 0);
				cReport.put("WarningCount", 0);
				cReport.put("FailureCount", 0);
				cReport.put("MissedCount", 0);
				cReport.put("TotalCount", 0);
			} else if(trendType == 2) {
				cReport.put("BackupStartTime", null);
				cReport.put("BackupStatus", null);
				cReport.put("Remarks", "");
				cReport.put("Errorcode", "");
			}
			emptyDayReport.put(String.valueOf(reportDate), cReport);
		}
		return emptyDayReport;
	}


	/**
	 * Builds an OR group over the chosen status codes: 0 failed, -1 unprocessed, 1 success, 5
	 * warning. For example, failed=1 and warning=1 with alias " backup_status " gives " (
	 * backup_status  = 0 OR  backup_status   = 5)". Selecting all four, or none, returns an empty
	 * string, meaning no status restriction.
	 */
	private String VmLvlRptStatus(int isFailed, int isWarning, int isSuccessFul,int isUnProcessed,String initialCondition,String alias)
	{
		if(alias ==null || alias.equals(""))
			alias=" d.";
		StringBuilder backupTypeStr = new StringBuilder();
		// A non-empty initialCondition means the caller supplies the joining " and " itself;
		// otherwise the group starts with " and ( ".
		if(initialCondition!=null &&!initialCondition.equals(""))
			backupTypeStr.append(" ( ");
		else backupTypeStr.append(" and ( ");
		if(isFailed!=0)
			backupTypeStr.append(alias).append(" = 0");
		if(isUnProcessed!=0)
		{
			if(isFailed!=0)
				backupTypeStr.append(" OR ");
			backupTypeStr.append(alias).append("  = -1");
		}
		if(isSuccessFul!=0)
		{
			if(isFailed!=0||isUnProcessed!=0)
				backupTypeStr.append( " OR ");
			backupTypeStr.append(alias).append("  = 1");
		}
		if(isWarning!=0)
		{
			if(isFailed!=0||isSuccessFul!=0||isUnProcessed!=0)
				backupTypeStr.append( " OR ");
			backupTypeStr.append(alias).append("  = 5");
		}
		if(isFailed!=0 && isSuccessFul!=0 && isUnProcessed!=0 && isWarning!=0)
			backupTypeStr.setLength(0);
		else if(isFailed==0 && isSuccessFul==0 &&isUnProcessed==0 && isWarning==0)
			backupTypeStr.setLength(0);
		else
			backupTypeStr.append(")");
		return new String(backupTypeStr);
	}

	/**
	 * Builds two clause groups. The first, cli_bak_clause, filters machines in the machine-list
	 * query. The second, max_rprt_clause, filters report rows in the trends query. Each "?" gets
	 * its argument appended at the same moment, so argument order always matches marker order.
	 */
	public void GenerateQueryClausesAndArgs()
	{
		queryClauses = new HashMap<String, String>();
		queryArgs = new HashMap<String, List<Object>>();


		StringBuilder cliBakClause = new StringBuilder("");
		List<Object> cliBakClauseArgs = new ArrayList<Object>();

		String pluginTypeQuery="";
		
		// A missing or non-numeric jobtype leaves 1. Then 1 keeps only non-replication machines, 2
		// keeps only replication ones, and any other number adds no filter.
		int jobtype = 1; 
		try {
		  jobtype = Integer.parseInt(filterDetails.get("jobtype"));
		 } catch(Exception e){}
		if(jobtype == 1 || jobtype == 2) {
		  if(cliBakClause.length() > 0)
		        cliBakClause.append(" and ");
		    cliBakClause.append(" is_replication=? ");
		    cliBakClauseArgs.add(jobtype == 1 ? 0 : 1);
		}
		// Each of the three server id keys adds its own managed_server_id condition, and all
		// present ones are ANDed. A key that is present but not an integer throws out of the
		// constructor.
		if(filterDetails.containsKey("managedserverid"))
		{
			if(cliBakClause.length() > 0)
				cliBakClause.append(" and ");

			cliBakClause.append(" managed_server_id=? ");

			cliBakClauseArgs.add(Integer.parseInt(filterDetails.get("managedserverid")));
		}
		if(filterDetails.get("managed_server_id") != null) {
			if(cliBakClause.length() != 0)
				cliBakClause.append(" and ");
			cliBakClause.append(" managed_server_id=? ");
			cliBakClauseArgs.add(Integer.parseInt(filterDetails.get("managed_server_id")));
		}
		if(filterDetails.get("climanagedserverid") != null) {
			if(cliBakClause.length() != 0)
				cliBakClause.append(" and ");
			cliBakClause.append(" managed_server_id=? ");
			cliBakClauseArgs.add(Integer.parseInt(filterDetails.get("climanagedserverid")));
		}


		// Exact match on the client group name.
		if(filterDetails.containsKey("clientname"))
		{
			if(cliBakClause.length() > 0)
				cliBakClause.append(" and ");

			cliBakClause.append(" client_name=? ");

			cliBakClauseArgs.add(filterDetails.get("clientname"));
		}

		/* the exclude list is inlined into the query, so only lists of numbers are accepted */
		if(filterDetails.containsKey("plugintypeexcludecsv")
				&& String.valueOf(filterDetails.get("plugintypeexcludecsv")).matches("\\s*-?\\d+(\\s*,\\s*-?\\d+)*\\s*"))
		{
			if(cliBakClause.length() > 0)
				cliBakClause.append(" and ");

			pluginTypeQuery = " plugin_type not in (" + filterDetails.get("plugintypeexcludecsv") + ") ";
			cliBakClause.append(pluginTypeQuery);
		}
		String pluginTypeCsv = "";
			if(filterDetails.containsKey("plugintypecsv")) {
		  pluginTypeCsv = filterDetails.get("plugintypecsv");
		 }

		// The tab's plugin condition comes from BDRUtil, built from the selected tab and the
		// plugin csv; it carries no bound arguments.
		String pluginTypeClause = BDRUtil.ConstructPluginConditionClauseForTab(m_selectedTab,pluginTypeCsv,"plugin_type","backup_type");

		if(pluginTypeClause!=""){
			if(cliBakClause.length() > 0)
				cliBakClause.append(" and ");
			 cliBakClause.append(pluginTypeClause);
		}

		// An empty parent host name is treated as no filter.
		if(filterDetails.containsKey("parenthostname") && !filterDetails.get("parenthostname").equals(""))
		{
			if(cliBakClause.length() > 0)
				cliBakClause.append(" and ");
			cliBakClause.append(" parent_host_name=?");

			cliBakClauseArgs.add(filterDetails.get("parenthostname"));
		}

		if(filterDetails.containsKey("vmorhostname"))
		{
			if(cliBakClause.length() > 0)
				cliBakClause.append(" and ");
			cliBakClause.append(" vmorhost_name=?");

			cliBakClauseArgs.add(filterDetails.get("vmorhostname"));
		}

		// Expects JSON such as {"vmorhostname":"Web_01"}. The value is lowercased, % and _ are
		// backslash-escaped, and it is wrapped in %. That gives "%web\_01%", a case-insensitive
		// substring match. Malformed JSON is printed and the pattern filter is skipped.
		if(filterDetails.containsKey("patternsearch"))
		{
			try
			{
				
				String patternSearchSpecStr = filterDetails.get("patternsearch");
				JSONObject patternSearchSpec = new JSONObject(patternSearchSpecStr);
				if(patternSearchSpec.has("vmorhostname"))
				{
					if(cliBakClause.length() > 0)
						cliBakClause.append(" and ");

					String searchstr = patternSearchSpec.getString("vmorhostname");
					searchstr = searchstr.toLowerCase();
					searchstr = searchstr.replaceAll("([%_])", "\\\\$1");
					searchstr = "%" + searchstr + "%";

					cliBakClause.append(" lower(vmorhost_name) like ? ");

					cliBakClauseArgs.add(searchstr);
				}
			} catch(Exception ex) {
				System.out.println("\n\n" + ex.getMessage() + "\n\n");
			}
		}

		// The clause is registered only when at least one filter applied; otherwise the
		// placeholder has no entry in queryClauses.
		if(cliBakClause.length() > 0)
		{
			queryClauses.put("cli_bak_clause", new String(cliBakClause));

			if(cliBakClauseArgs.size() > 0)
				queryArgs.put("cli_bak_clause", cliBakClauseArgs);
		}


		StringBuilder maxRprtWhereClause = new StringBuilder("");
		List<Object> maxRprtQueryArgs = new ArrayList<Object>();

		if(maxRprtWhereClause.length() > 0)
			maxRprtWhereClause.append(" and ");

		// Limits the report rows to the whole window, on top of the per-day join in the trends
		// query.
		maxRprtWhereClause.append(" start_time>=? and start_time<=? ");
		maxRprtQueryArgs.add(startTimeEpoch);
		maxRprtQueryArgs.add(endTimeEpoch);
		// Expects JSON such as {"failed":1,"success":1}. An "allstatus" key means no restriction.
		// Otherwise the flags feed VmLvlRptStatus, whose group is ANDed after the time range. If
		// parsing fails, the message is printed and only the time range remains.
		if(filterDetails.containsKey("status"))
		{
			try	
			{
				String statusSpecStr = filterDetails.get("status");
				JSONObject statusFltJson = new JSONObject(statusSpecStr);

				if(statusFltJson.has("allstatus"))
				{
				}
				else
				{
					int isFailed = 0; int isUnProcessed = 0; int isSuccessFul = 0; int isWarning = 0;
					if(statusFltJson.has("unprocessed"))
					{
						isUnProcessed = statusFltJson.getInt("unprocessed"); 
					}
					if(statusFltJson.has("failed"))
					{
						isFailed = statusFltJson.getInt("failed");
					}
					if(statusFltJson.has("warning"))
					{
						isWarning = statusFltJson.getInt("warning");
					}
					if(statusFltJson.has("success"))
					{
						isSuccessFul = statusFltJson.getInt("success");
					}

					String statusClause = VmLvlRptStatus(isFailed,isWarning,isSuccessFul,isUnProcessed," "," backup_status ");


					if(maxRprtWhereClause.length() > 0 && !statusClause.isEmpty())
						maxRprtWhereClause.append(" and ");

					maxRprtWhereClause.append(" ").append(statusClause);
				}	
			} catch(Exception ex) {
				System.out.println(ex.getMessage());
			}
		}

		// Always true here, since the time range is always present.
		if(maxRprtWhereClause.length() > 0)
		{
			queryClauses.put("max_rprt_clause", new String(maxRprtWhereClause));

			if(maxRprtQueryArgs.size() > 0)
				queryArgs.put("max_rprt_clause", maxRprtQueryArgs);
		}
		//filtering ends here

	} // end of GenerateQueryClausesAndArgs

	/**
	 * Copies icon HTML from the template's legend into statusImageTags. Trend 1 needs success,
	 * partial and failure, matching the categories computed for each row. Trend 2 stores the
	 * partial icon under "unprocessed" and adds warning, to match the category names returned by
	 * BDRUtil.
	 */
	public void LoadImagesFromLegend(StringBuilder emailTemplate)
	{
		if(trendType == 1)
		{
			statusImageTags.put("success", StringUtil.GetContentBetweenMarker(emailTemplate,
					"<!---  SUCCESS ICON CSS START--->", 
					"<!---  SUCCESS ICON CSS END--->", 0));

			statusImageTags.put("partial", StringUtil.GetContentBetweenMarker(emailTemplate,
					"<!---  PARTIAL ICON CSS START --->", 
					"<!---  PARTIAL ICON CSS END --->", 0));

			statusImageTags.put("failure", StringUtil.GetContentBetweenMarker(emailTemplate,
					"<!---  FAILED ICON CSS START --->", 
					"<!---  FAILED ICON CSS END --->", 0));
		} else if(trendType == 2) {
			statusImageTags.put("success", StringUtil.GetContentBetweenMarker(emailTemplate,
					"<!---  SUCCESS ICON CSS START--->", 
					"<!---  SUCCESS ICON CSS END--->", 0));

			statusImageTags.put("unprocessed", StringUtil.GetContentBetweenMarker(emailTemplate,
					"<!---  PARTIAL ICON CSS START --->", 
					"<!---  PARTIAL ICON CSS END --->", 0));

			statusImageTags.put("failure", StringUtil.GetContentBetweenMarker(emailTemplate,
					"<!---  FAILED ICON CSS START --->", 
					"<!---  FAILED ICON CSS END --->", 0));

			statusImageTags.put("warning", StringUtil.GetContentBetweenMarker(emailTemplate,
					"<!---  WARNING ICON CSS START --->", 
					"<!---  WARNING ICON CSS END --->", 0));
		}
	}

	/**
	 * Works in this order: icons, then the weekly or monthly layout, then static text and day
	 * headers, then the machine query. The rendered rows replace the row section last, because
	 * reportRowTemplate must be read before that section is overwritten.
	 */
	public String GenerateReportAsHtml(String bodyTemplate) throws IOException
	{
		StringBuilder emailContent = new StringBuilder(bodyTemplate);

		LoadImagesFromLegend(emailContent);

		String headerStartMarker = null;
		String headerEndMarker = null;
		String rowsStartMarker = null;
		String rowsEndMarker = null;

		// The row template is taken from the chosen layout and the other layout's section is
		// blanked. The marker strings are kept so headers and rows land in the chosen section.
		int scheduleType = scheduleDetails.get("scheduletype");
		if(scheduleType == 2)
		{
			reportRowTemplate = StringUtil.GetContentBetweenMarker(emailContent, 
					"<!--- WEEKLY REPORT ROW START TAG -->", 
					"<!--- WEEKLY REPORT ROW END TAG -->",0);

			StringUtil.SetContentBetweenMarker(emailContent, "", 
					"<!--- MONTHLY REPORT START TAG -->", 
					"<!--- MONTHLY REPORT END TAG -->", 0);


			headerStartMarker = "<!--- WEEKLY REPORT HEADER START TAG -->";
			headerEndMarker = "<!--- WEEKLY REPORT HEADER END TAG -->";
			rowsStartMarker = "<!--- WEEKLY REPORT ROW START TAG -->";
			rowsEndMarker = "<!--- WEEKLY REPORT ROW END TAG -->";
		}
		else
		{
			reportRowTemplate = StringUtil.GetContentBetweenMarker(emailContent, 
					"<!--- MONTHLY REPORT ROW START TAG -->",
					"<!--- MONTHLY REPORT ROW END TAG -->",0);

			StringUtil.SetContentBetweenMarker(emailContent, "", 
					"<!--- WEEKLY REPORT START TAG -->", 
					"<!--- WEEKLY REPORT END TAG -->", 0);

			headerStartMarker = "<!--- MONTHLY REPORT HEADER START TAG -->";
			headerEndMarker = "<!--- MONTHLY REPORT HEADER END TAG -->";
			rowsStartMarker = "<!--- MONTHLY REPORT ROW START TAG -->";
			rowsEndMarker = "<!--- MONTHLY REPORT ROW END TAG -->";
		}

		int pluginType =0;

		// Only a single integer counts as a plugin type; "12,16" fails to parse, is logged, and
		// leaves 0.
		if(filterDetails.containsKey("plugintypecsv") && (filterDetails.get("plugintypecsv") instanceof String )){
			try
			{
				pluginType = Integer.parseInt(filterDetails.get("plugintypecsv"));
			}catch(Exception ex){
				logger.error("Error occured while fetching the Plugin type::"+ex.getMessage());
			}
		}
		logger.info("Plugin Type from filter Details:::"+pluginType);
		// When the filter is not exactly VMware or Hyper-V, every ENTITY_TYPE left in the template
		// becomes "-". This includes the copy inside the row template text, but reportRowTemplate
		// was already extracted and is handled per row.
		if(pluginType!=BDRUtil.VMWARE_BACKUP_PLUGIN && pluginType!=BDRUtil.HYPERV_BACKUP_PLUGIN){
			StringUtil.ReplaceAllInString(emailContent, "ENTITY_TYPE", "-");
		}



		SimpleDateFormat rowHeaderDateFormat = new SimpleDateFormat("dd-MMM-yyyy");

		StringUtil.ReplaceAllInString(emailContent, "PRODUCT_NAME", EmailReports._PRODUCT_NAME);
		StringUtil.ReplaceAllInString(emailContent, "COMPANY_NAME", EmailReports._SG_COMPANY_NAME);
		StringUtil.ReplaceAllInString(emailContent, "COPY_RIGHT", EmailReports._COPY_RIGHT);

		// Fills DAY_1_HEADER, DAY_2_HEADER and so on with dates like 05-Mar-2024, but only between
		// the chosen header markers.
		for(int i = 0; i < reportDates.size(); i++)
		{
			long anEpoch = reportDates.get(i);

			StringUtil.ReplaceAllInStringBetweenMarkers(emailContent, "DAY_" + (i+1) + "_HEADER", 
					rowHeaderDateFormat.format(new Date(anEpoch * 1000)), headerStartMarker, headerEndMarker);
		}

		List<String> clauseOrder = new ArrayList<String>();
		List<Object> queryArgList = new ArrayList<Object>();

		// queryArgList receives the bound values in marker order, and clauseOrder receives the
		// placeholders in the order they were filled.
		String query = machineListQuery;
		query = SqlUtil.ReplacePlaceHolder(query, queryClauses, queryArgs, queryArgList, clauseOrder);

		// The wrapper gets the query, its arguments, the number 100, the trend type and this
		// generator, and returns the finished row HTML.
		String reportRows = _postgreswrapper.GenerateMachineListAndTrendsReportAsHtml(query, queryArgList, 100, trendType, this);

		// Replaces the whole row section, including the template row, with the generated rows.
		StringUtil.SetContentBetweenMarker(emailContent, reportRows, rowsStartMarker, rowsEndMarker, 0);

		return new String(emailContent);
	}

	/**
	 * Expects BackupName, ClientName, VMOrHostName, BackupPluginType and EntityType, and a
	 * LastReportOfDay map with an entry for every report day. Each entry has the fields
	 * GetEmptyDayReport gives for the current trend type. A missing day entry or count raises a
	 * NullPointerException.
	 */
	public void AppendMachineTrendsRowHtmlToBuffer(Map<String, Object> cReport, StringBuilder rprtBuffer)
	{
		if(cReport == null)
		{
			logger.error("Report object was unexpectedly null");
			return;
		}

		StringBuilder buffer = new StringBuilder();

		buffer.append(reportRowTemplate);

		StringUtil.ReplaceAllInString(buffer, "BACKUP_JOB_NAME", (String) cReport.get("BackupName"));
		StringUtil.ReplaceAllInString(buffer, "BACKUP_MANAGED_BY", (String) cReport.get("ClientName"));

		StringUtil.ReplaceAllInString(buffer, "HOST_VM_NAME", (String) cReport.get("VMOrHostName"));

		// Stays -1 when the type is absent or unparsable; BDRUtil then supplies whatever label it
		// gives for -1.
		int pluginType = -1;
		if(cReport.containsKey("BackupPluginType"))
		{
			if(cReport.get("BackupPluginType") instanceof Integer)
				pluginType = (int) cReport.get("BackupPluginType");
			else if(cReport.get("BackupPluginType") instanceof String)
			{
				try
				{
					pluginType = Integer.parseInt((String) cReport.get("BackupPluginType"));
				} catch(Exception e) {}
			} 
		} else {
			System.out.println(cReport.get("BackupPluginType"));
		}
		StringUtil.ReplaceAllInString(buffer, "PLUGIN_TYPE", BDRUtil.GetPluginTypeString(pluginType));


		// Only VMware and Hyper-V rows show an entity type. Entity type 1 shows the template
		// label, and any other value, including a missing one treated as 0, shows the virtual
		// machine label.
		if(pluginType!=BDRUtil.VMWARE_BACKUP_PLUGIN && pluginType!=BDRUtil.HYPERV_BACKUP_PLUGIN){
			StringUtil.ReplaceAllInString(buffer, "ENTITY_TYPE", "-");
		}else{
			int entitytype = 0;
			if(cReport.containsKey("EntityType"))
			{
				if(cReport.get("EntityType") instanceof Integer)
					entitytype = (int) cReport.get("EntityType");
				else if(cReport.get("EntityType") instanceof String)
				{
					try
					{
						entitytype = Integer.parseInt((String) cReport.get("EntityType"));
					}catch(Exception ex){
						logger.error("Error occured while fetching the entity type::"+ex.getMessage());
					}
				} 
			} else {
				logger.error("Entity type not found for ::"+cReport.get("BackupName"));
			}
			String entityTypeStr = "";
			if(entitytype==1)
				entityTypeStr = BDRUtil.VM_TEMPLATE;
			else
				entityTypeStr = BDRUtil.VIRTUAL_MCH;
			StringUtil.ReplaceAllInString(buffer, "ENTITY_TYPE", entityTypeStr);
		}


		// The day map is indexed by String.valueOf of each report epoch, the same key
		// GetEmptyDayReport uses.
		Map<String, Object> lastReportOfDayMap = (Map<String, Object>) cReport.get("LastReportOfDay");

		for(int i = 0; i < reportDates.size(); i++)
		{
			long anEpoch = reportDates.get(i);

			String statusImageHtml = "-";
			Map<String, Object> lastReportOfDay = (Map<String, Object>) lastReportOfDayMap.get(String.valueOf(anEpoch));
			if(trendType == 1)
			{
				Integer successCount = (Integer) lastReportOfDay.get("SuccessCount");
				Integer failureCount = (Integer) lastReportOfDay.get("FailureCount");
				Integer totalCount = (Integer) lastReportOfDay.get("TotalCount");

				String backupStatusStr = null;

				// For example, total 3 with success 3 is success, and total 2 with failure 2 is
				// failure. Total 4 with success 2 and failure 1 is partial. Total 0 leaves "-".
				// Any non-success status outside the named buckets also makes a day partial.
				if(totalCount > 0 && totalCount.equals(successCount))
					backupStatusStr = "success";
				else if(totalCount > 0 && totalCount.equals(failureCount))
					backupStatusStr = "failure";
				else if(totalCount > 0)
					backupStatusStr = "partial";

				if(backupStatusStr != null && statusImageTags.containsKey(backupStatusStr))
				{
					statusImageHtml = statusImageTags.get(backupStatusStr);
				}
			} else if(trendType == 2) {
				Integer backupStatus = (Integer) lastReportOfDay.get("BackupStatus");

				// The day's status is mapped to a category by BDRUtil. The cell stays "-" unless
				// the category has an icon loaded for trend 2.
				String backupStatusStr = BDRUtil.GetIncrementalBackupReportStatusCategory(backupStatus, null);
				if(backupStatusStr != null && statusImageTags.containsKey(backupStatusStr))
					statusImageHtml = statusImageTags.get(backupStatusStr);
			}

			// Column placeholders are 1-based, matching the header numbering.
			StringUtil.ReplaceAllInString(buffer, "DAY_" + (i+1) + "_STATUS", statusImageHtml );
		}

		rprtBuffer.append( new String(buffer) );
	}


	/**
	 * For example, nArgsPerVm 5 and vmCount 2 give "(?, ?, ?, ?, ?), (?, ?, ?, ?, ?)". The query's
	 * IN list compares five-column tuples, so each machine needs five values in vmListCsv:
	 * customer, server, client, backup and VM id. A count of 0 for either argument makes setLength
	 * receive a negative length and throw.
	 */
	public String GenerateQueryForReport(List<Object> vmListCsv, int vmCount, int nArgsPerVm, List<Object> reportQueryArgs)
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append("(");
		for(int i = 0; i < nArgsPerVm; i++)
			buffer.append("?, ");

		buffer.setLength(buffer.length() - 2);
		buffer.append(")");
		String vmPh = new String(buffer);
		buffer.setLength(0);

		for(int i = 0; i < vmCount; i++)
			buffer.append(vmPh).append(", ");

		buffer.setLength(buffer.length() - 2);	
		// These entries overwrite the previous call's entries in the shared maps, so each call
		// describes only its own batch of machines.
		queryClauses.put("cli_bak_vm_csv", new String(buffer));

		queryArgs.put("cli_bak_vm_csv", vmListCsv);

		// Supplies the VALUES list built by GenerateReportDateInfo, which the query aliases as
		// req_days.
		queryClauses.put("req_days_table", new String(daySplitVals));

		List<String> clauseOrder = new ArrayList<String>();

		String query = SqlUtil.ReplacePlaceHolder(machineTrendsQuery, queryClauses, queryArgs, reportQueryArgs, clauseOrder);

		return query;
	}
}
