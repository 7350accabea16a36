/*
 * Builds the periodic Hosts/VMs or Endpoints email report as HTML, one row for the latest backup
 * of each VM. The constructor stores the filter map and selected tab, then calls
 * GenerateQueryClausesAndArgs, which turns the filters into SQL fragments and bind values keyed by
 * the placeholder names in vmLevelQuery. GenerateReportAsHtml takes the row template from between
 * the marker comments and fills the query's placeholders. It then passes the query, its arguments
 * and this generator to the database wrapper, whose returned rows replace the template.
 * AppendVMLevelReportRowHtmlToBuffer fills one copy of the row template from a row map, so
 * GenerateReportAsHtml must set reportRowTemplate before any row is appended.
 */
package com.talvovik.Reports;

import com.talvovik.DatabaseConn.PostgresqlWrapper;
import com.talvovik.ReportLogger.EmailReportLogger;
import com.talvovik.utils.BDRUtil;
import com.talvovik.utils.EnvUtil;
import com.talvovik.utils.JsonUtil;
import com.talvovik.utils.SqlUtil;
import com.talvovik.utils.StringUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class VmLevelReportGenerator {

	private Logger logger = EmailReportLogger.GetLoggerObject();
	private PostgresqlWrapper _postgreswrapper;
	private Map<String, String> filterDetails;
	private Map<String, Integer> scheduleDetails;
	/**
	 * Holds the markup found between the row markers; it stays null until GenerateReportAsHtml
	 * runs, and each appended row starts from a copy of it.
	 */
	private String reportRowTemplate = null;
	private long sgGroupId;
	private long nextScheduleTime;
	/**
	 * Keys are the placeholder names cli_bak_clause and max_rprt_clause in vmLevelQuery; a key is
	 * present only when its fragment is non-empty.
	 */
	private Map<String, String> queryClauses = null;
	/**
	 * Bind values for each clause key, in the same order as that fragment's ? marks.
	 */
	private Map<String, List<Object>> queryArgs = null;
	private EmailReportErrorMsgForErrorCode errUtil = null;

	/**
	 * Only codes 1 and 0 have text; GetStatusDisplayText shows any other code as Unknown.
	 */
	private Map<Integer, String> statusCodeMap = null;
	/**
	 * SimpleDateFormat keeps mutable state and is not thread-safe, so one generator should not
	 * format dates from several threads at once.
	 */
	private SimpleDateFormat reportDatesSdf = null;
	private Map<Integer, String> pluginTypeMap = new HashMap<Integer, String>();

	/**
	 * The inner query groups rows per customer, backup, client, VM and server and packs
	 * full_backup_id*1000000+incremental_backup_id, so max picks the newest full backup and then
	 * its newest incremental. For example, full 5 inc 3 gives 5000003, which beats 4000900 for
	 * full 4 inc 900; trunc(/1000000) and %1000000 unpack 5 and 3. lastsuccesstime is the latest
	 * end_time among status-1 rows, or 0 if there are none. Units with is_vm_replication=1 are
	 * excluded for customer 1. The outer join fetches the full row of that latest backup, newest
	 * end_time first.
	 */
	private String vmLevelQuery = "select srvs.bdr_id, max_rprt.managed_server_id, max_rprt.client_name, max_rprt.backup_name, max_rprt.full_backup_id, max_rprt.incremental_backup_id, "
			+ "max_rprt.vm_uuid, max_rprt.lastsuccesstime, rprt.host_machine_name, rprt.vm_data_size, rprt.guest_machine_name, rprt.processed_size, rprt.transferred_size, "
			+ "rprt.start_time, rprt.end_time, rprt.backup_status, rprt.plugin_type, rprt.current_vm_size, rprt.download_size, rprt.guest_os_type, rprt.guest_os_version, "
			+ "rprt.vm_ip_address, rprt.delete_status, rprt.remarks, rprt.error_code,rprt.entity_type "
			+ "from (select customer_id, backup_name, client_name, vm_uuid, managed_server_id, trunc(max(full_backup_id*1000000+incremental_backup_id)/1000000) as full_backup_id, "
			+ "max(full_backup_id*1000000+incremental_backup_id)%1000000 as incremental_backup_id, max(case when backup_status=1 then end_time else 0 end) as lastsuccesstime "
			+"from vm_level_backup_report where (customer_id, client_name, backup_name, managed_server_id) not in (select 1, client_name, backup_name, managed_server_id from plugin_configured_unit_details where is_vm_replication=1) {{and##cli_bak_clause}} "
			+ "group by customer_id, backup_name, client_name, vm_uuid, managed_server_id) max_rprt "
			+ "join managed_servers srvs on srvs.managed_server_id=max_rprt.managed_server_id join vm_level_backup_report rprt on max_rprt.customer_id=rprt.customer_id and "
			+ "max_rprt.backup_name=rprt.backup_name and max_rprt.client_name=rprt.client_name and max_rprt.vm_uuid=rprt.vm_uuid and "
			+ "max_rprt.managed_server_id=rprt.managed_server_id and max_rprt.full_backup_id=rprt.full_backup_id and max_rprt.incremental_backup_id=rprt.incremental_backup_id {{and##max_rprt_clause}} order by rprt.end_time desc";

	
	private int senderSgGroupId = -1;
	private int senderGroupRoleId = -1;
	private int senderManagedServerId = -1;
	private String senderSgGroupName = "";

	
	/**
	 * Compared with ProcessEmailReports.ENDPOINT_TAB to pick the subject, and passed on to pick
	 * default plugin types when AllPluginType is set.
	 */
	private int m_selectedTabs;

	/**
	 * filterDetails must be non-null, because GenerateQueryClausesAndArgs calls containsKey on it
	 * during construction.
	 */
	public VmLevelReportGenerator(int senderSgGroupId, int senderManagedServerId, int senderGroupRoleId,
			String senderSgGroupName, long nextScheduleTime, Map<String, String> filterDetails,
			Map<String, Integer> scheduleDetails, int selectedTab) {

		this._postgreswrapper = PostgresqlWrapper.GetPostgresDBInstance();
		this.nextScheduleTime = nextScheduleTime;
		this.filterDetails = filterDetails;
		this.scheduleDetails = scheduleDetails;
		this.errUtil = EmailReportErrorMsgForErrorCode.GetJSONErrorCodeUtil();

		this.senderSgGroupId = senderSgGroupId;
		this.senderManagedServerId = senderManagedServerId;
		this.senderGroupRoleId = senderGroupRoleId;
		this.senderSgGroupName = senderSgGroupName;

		this.queryClauses = new HashMap<String, String>();
		this.queryArgs = new HashMap<String, List<Object>>();

		statusCodeMap = new HashMap<Integer, String>();
		statusCodeMap.put(1, "Success");
		statusCodeMap.put(0, "Failure");

		// Plugin type display map
		pluginTypeMap.put(12, "VMware");
		pluginTypeMap.put(14, "Windows");
		pluginTypeMap.put(16, "Hyper-V");
		pluginTypeMap.put(0, "file");

		// Formats in the JVM default time zone.
		reportDatesSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		this.m_selectedTabs = selectedTab;
		// Must run last, because it reads filterDetails and m_selectedTabs, which are assigned
		// above.
		GenerateQueryClausesAndArgs();

	}

	public String GetTemplateFilePath() {
		return EnvUtil.GetTemplateLocationPath("hostvmreport.html");
	}
	
	/**
	 * The Endpoints subject is used only for the endpoint tab; every other tab gets the Hosts/VMs
	 * subject.
	 */
	public String GetEmailSubject() {
		if(m_selectedTabs==ProcessEmailReports.ENDPOINT_TAB)
			return EmailReports._PRODUCT_NAME + " - Periodic Endpoints Report ";
		else
			return EmailReports._PRODUCT_NAME + " - Periodic Hosts/VMs Report ";
	}
	
	public String GetReportTypeString() {
		return "VM Level report";
	}
	
	public String GetPluginTypeDisplayText(int pluginType) {
		return pluginTypeMap.containsKey(pluginType) ? pluginTypeMap.get(pluginType) : "-";
	}
	
	/**
	 * Rebuilds both maps from filterDetails on each call. Each filter that is present appends a
	 * condition joined by " and " and adds its bind values in the same order. For example,
	 * managedserverid "3" with clientname "c1" gives " managed_server_id=?  and  client_name=? "
	 * with arguments [3, "c1"].
	 */
	public void GenerateQueryClausesAndArgs() {

		this.queryClauses = new HashMap<String, String>();

		this.queryArgs = new HashMap<String, List<Object>>();

		StringBuilder cliBakClause = new StringBuilder("");
		List<Object> cliBakClauseArgs = new ArrayList<Object>();
		String _plugintypestr = "";
		String _backuptypestr = "";
		String pluginTypeQuery = "";
		String backupTypeQuery = "";

		// The keys managedserverid, managed_server_id and climanagedserverid each add their own
		// managed_server_id=? condition when present. Integer.parseInt throws
		// NumberFormatException on a non-numeric value, and that exception leaves the constructor.
		if (this.filterDetails.containsKey("managedserverid")) {
			if (cliBakClause.length() > 0) {
				cliBakClause.append(" and ");
			}
			cliBakClause.append(" managed_server_id=? ");
			cliBakClauseArgs.add(Integer.parseInt(this.filterDetails.get("managedserverid")));
		}
		if (this.filterDetails.get("managed_server_id") != null) {
			if (cliBakClause.length() != 0) {
				cliBakClause.append(" and ");
			}
			cliBakClause.append(" managed_server_id=? ");
			cliBakClauseArgs.add(Integer.parseInt(this.filterDetails.get("managed_server_id")));
		}
		
		if (this.filterDetails.get("climanagedserverid") != null) {
			if (cliBakClause.length() != 0) {
				cliBakClause.append(" and ");
			}
			cliBakClause.append(" managed_server_id=? ");
			cliBakClauseArgs.add(Integer.parseInt(this.filterDetails.get("climanagedserverid")));
		}

		// containsKey is true even when the stored value is null, so a key mapped to null still
		// adds the condition and binds null.
		if (this.filterDetails.containsKey("clientname")) {
			if (cliBakClause.length() > 0) {
				cliBakClause.append(" and ");
			}
			cliBakClause.append(" client_name=? ");
			cliBakClauseArgs.add(this.filterDetails.get("clientname"));
		}

		// JsonUtil fills the tuple list and its values; the clause is added only when at least one
		// value came back, so an empty spec adds no condition.
		if (this.filterDetails.containsKey("backupnames")) {

			StringBuilder tmpCsvBuilder = new StringBuilder();
			List<Object> tmpCsvArgs = new ArrayList<Object>();

			JsonUtil.ConstructCsvAndArgsForFilterSpec(this.filterDetails.get("backupnames"), tmpCsvBuilder, tmpCsvArgs,
					"managed_server_id", "name");

			if (tmpCsvArgs.size() > 0) {
				if (cliBakClause.length() > 0) {
					cliBakClause.append(" and ");
				}
				cliBakClause.append(" (managed_server_id, backup_name) in ");
				cliBakClause.append("(");
				cliBakClause.append(new String(tmpCsvBuilder));
				cliBakClause.append(")");
				cliBakClauseArgs.addAll(tmpCsvArgs);
			}
		}
		// CsvToPlaceHolders appends each CSV value to cliBakClauseArgs and returns the matching
		// placeholders. Unlike the exclude list below, this list is applied even when its value is
		// blank.
		if (this.filterDetails.containsKey("plugintypecsv")) {
			if (cliBakClause.length() > 0) {
				cliBakClause.append(" and ");
			}
			cliBakClause.append(" plugin_type in (" + SqlUtil.CsvToPlaceHolders(this.filterDetails.get("plugintypecsv"), cliBakClauseArgs) + ") ");
		}
		if (this.filterDetails.containsKey("plugintypeexcludecsv") && !this.filterDetails.get("plugintypeexcludecsv").trim().isEmpty()) {
			if (cliBakClause.length() > 0) {
				cliBakClause.append(" and ");
			}
			cliBakClause.append(" plugin_type not in (" + SqlUtil.CsvToPlaceHolders(this.filterDetails.get("plugintypeexcludecsv"), cliBakClauseArgs) + ") ");
		}
		
		// An empty parenthostname is skipped; vmorhostname has no such check.
		if(this.filterDetails.containsKey("parenthostname")&& !this.filterDetails.get("parenthostname").equals("")){
			if(cliBakClause.length()>0){
				cliBakClause.append(" and ");
			}
			cliBakClause.append(" host_machine_name=?");
			cliBakClauseArgs.add(this.filterDetails.get("parenthostname"));
		}
		if(this.filterDetails.containsKey("vmorhostname")){
			if(cliBakClause.length()>0){
				cliBakClause.append(" and ");
			}
			cliBakClause.append(" guest_machine_name=?");
			cliBakClauseArgs.add(this.filterDetails.get("vmorhostname"));
		}

		// The backup type is read first, because GetPluginTypeString needs to know whether it is
		// empty.
		_backuptypestr = GetBackupTypeStr();
		_plugintypestr = GetPluginTypeString(_backuptypestr.isEmpty());
		
		// bgdQueryArgs receives the plugin values first and then the backup type values, the order
		// in which CsvToPlaceHolders is called.
		boolean isVmwareTab=false;
		List<Object> bgdQueryArgs = new ArrayList<Object>();
	    if(!"".equals(_plugintypestr))
	    {
	    	pluginTypeQuery=" (plugin_type in ( "+SqlUtil.CsvToPlaceHolders(_plugintypestr, bgdQueryArgs)+")";
	    	// This is a substring test, so a list such as "12,14,16,0" also matches. It opens a
	    	// second parenthesis, "(plugin_type = 0", beside the plugin list.
	    	if(_plugintypestr.contains("12,14,16")) {
	    		pluginTypeQuery+=" or (plugin_type = 0 ";
	    		isVmwareTab=true;
	    	}
	    }

	    if(!"".equals(_backuptypestr)) {
	    	// The backup fragment closes its own list and one extra parenthesis, which balances
	    	// the "(plugin_type in" opened in the plugin fragment.
	    	backupTypeQuery=" backup_type in ( "+SqlUtil.CsvToPlaceHolders(_backuptypestr, bgdQueryArgs)+"))";
	    }
	    
	    // The extra ")" closes the "(plugin_type = 0" group, on whichever fragment is used. With
	    // both fragments and the VMware tab, the plugin fragment opens 2 and the backup fragment
	    // closes 2.
	    if(isVmwareTab && backupTypeQuery.isEmpty()) {
	    	pluginTypeQuery+=")";
	    } else if(isVmwareTab) {
	    	backupTypeQuery+=")";
	    }
	    
		// Closes the outer plugin parenthesis when there is no backup fragment; this fragment
		// alone is never added below.
		if (!pluginTypeQuery.isEmpty() && backupTypeQuery.isEmpty()) {
		    pluginTypeQuery += ")";
		}
		
		// The backup_name subquery is added only when both fragments exist, so a plugin filter
		// without a backup type adds no condition here.
		if (!pluginTypeQuery.isEmpty() && !backupTypeQuery.isEmpty()) {
	           String bgdQuery = ProcessEmailReports.GetBackupTypeQueryFromBgd(backupTypeQuery, pluginTypeQuery);
	           if (cliBakClause.length() > 0) {
					cliBakClause.append(" and ");
				}
	           cliBakClause.append(" backup_name in ( " + bgdQuery+")");
	           cliBakClauseArgs.addAll(bgdQueryArgs);
	        }
		

		// Empty filters leave cli_bak_clause unset, so ReplacePlaceHolder gets no fragment for it.
		if (cliBakClause.length() > 0) {
			queryClauses.put("cli_bak_clause", new String(cliBakClause));
			if (cliBakClauseArgs.size() > 0) {
				queryArgs.put("cli_bak_clause", cliBakClauseArgs);
			}
		}

		/*
		 * Filter clause for status
		 */
		StringBuilder maxRprtWhereClause = new StringBuilder("");
		List<Object> maxRprtQueryArgs = new ArrayList<Object>();
		// When AllStatus is present, no status clause is built at all. Otherwise each status flag
		// defaults to 0 when it is missing or does not parse.
		if (this.filterDetails.containsKey("AllStatus") || this.filterDetails.containsKey("Unprocessed")
				|| this.filterDetails.containsKey("Failed") || this.filterDetails.containsKey("Warning")
				|| this.filterDetails.containsKey("Success") || this.filterDetails.containsKey("Missed")) {

			try {
				if (!this.filterDetails.containsKey("AllStatus")) {
					int isFailed = 0;
					int isUnProcessed = 0;
					int isSuccessFul = 0;
					int isWarning = 0;
					int isMissed = 0;

					if (this.filterDetails.containsKey("Unprocessed")) {
						isUnProcessed = StringUtil.ConvertToInt(this.filterDetails.get("Unprocessed"), 0);
					}
					if (this.filterDetails.containsKey("Failed")) {
						isFailed = StringUtil.ConvertToInt(this.filterDetails.get("Failed"), 0);
					}
					if (this.filterDetails.containsKey("Warning")) {
						isWarning = StringUtil.ConvertToInt(this.filterDetails.get("Warning"), 0);
					}
					if (this.filterDetails.containsKey("Success")) {
						isSuccessFul = StringUtil.ConvertToInt(this.filterDetails.get("Success"), 0);
					}
					if (this.filterDetails.containsKey("Missed")) {
						isMissed = StringUtil.ConvertToInt(this.filterDetails.get("Missed"), 0);
					}

					// The clause names rprt columns, so it goes in max_rprt_clause inside the
					// outer join, where the rprt alias exists.
					String statusClause = BDRUtil.VmLvlRptStatusNew(isFailed, isWarning, isSuccessFul, isUnProcessed,
							isMissed, " ", " rprt.backup_status ", " rprt.plugin_type ");

					if (maxRprtWhereClause.length() > 0) {
						maxRprtWhereClause.append(" and ");
					}
					maxRprtWhereClause.append(statusClause);
				}
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
		}
		// The status clause has no bind values, so max_rprt_clause gets no queryArgs entry.
		if (maxRprtWhereClause.length() > 0) {
			queryClauses.put("max_rprt_clause", new String(maxRprtWhereClause));
			if (maxRprtQueryArgs.size() > 0) {
				queryArgs.put("max_rprt_clause", maxRprtQueryArgs);
			}
		}

	}

	public String GenerateReportAsHtml(String bodyTemplate) throws IOException {

		StringBuilder emailContent = new StringBuilder(bodyTemplate);

		final String rowsStartMarker = "<!--- REPORT ROW START TAG -->";
		final String rowsEndMarker = "<!--- REPORT ROW END TAG -->";

		reportRowTemplate = StringUtil.GetContentBetweenMarker(emailContent, rowsStartMarker, rowsEndMarker, 0);

		StringUtil.ReplaceAllInString(emailContent, "PRODUCT_NAME", EmailReports._PRODUCT_NAME);
		StringUtil.ReplaceAllInString(emailContent, "COMPANY_NAME", EmailReports._SG_COMPANY_NAME);
		StringUtil.ReplaceAllInString(emailContent, "COPY_RIGHT", EmailReports._COPY_RIGHT);

		List<String> clauseOrder = new ArrayList<String>();
		List<Object> queryArgList = new ArrayList<Object>();
		/*
		 * Query
		 */

		String query = vmLevelQuery;

		// Puts the stored fragments into the {{...}} placeholders and collects their bind values
		// into queryArgList in the order the placeholders appear.
		query = SqlUtil.ReplacePlaceHolder(query, queryClauses, queryArgs, queryArgList, clauseOrder);

		// This generator is passed to the wrapper; the HTML it returns replaces everything between
		// the two row markers.
		String reportRows = _postgreswrapper.GetVMLevelReportAsHtml(query, queryArgList, this);

		StringUtil.SetContentBetweenMarker(emailContent, reportRows, rowsStartMarker, rowsEndMarker, 0);

		return new String(emailContent);

	}

	/**
	 * A null status shows "-", while a code other than 0 or 1 shows "Unknown".
	 */
	private String GetStatusDisplayText(Integer backupStatus) {
		if (backupStatus == null)
			return "-";
		return statusCodeMap.containsKey(backupStatus) ? statusCodeMap.get(backupStatus) : "Unknown";
	}

	/**
	 * Takes epoch seconds and converts them to milliseconds for Date, so 90 becomes 90000 ms; null
	 * or 0 shows "-".
	 */
	private String GetDateDisplayText(Long epoch) {

		if (epoch == null || epoch == 0)
			return "-";
		return reportDatesSdf.format(new Date(epoch * 1000));

	}

	/**
	 * An incremental id of 0 marks a full backup; any other value marks an incremental one.
	 */
	private String GetBackupScheduleTypeText(Integer incrementalId) {

		if (incrementalId == null)
			return "-";

		return (incrementalId == 0) ? "Full" : "Incremental";
	}

	/**
	 * t1 and t2 are in seconds, since toSeconds on SECONDS returns its input; days are taken
	 * modulo 365. When a day or more has passed, only days and hours are shown. For example, 90061
	 * s is 1 day, 1 hr, 1 min and 1 sec, which returns "1 day 1 hr".
	 */
	public static String GetTimeTakenDisplayText(long t1, long t2) {

		String timeTaken = "";
		long difference_In_Time = t2 - t1;

		long seconds = TimeUnit.SECONDS.toSeconds(difference_In_Time) % 60;
		long minutes = TimeUnit.SECONDS.toMinutes(difference_In_Time) % 60;
		long hours = TimeUnit.SECONDS.toHours(difference_In_Time) % 24;
		long days = TimeUnit.SECONDS.toDays(difference_In_Time) % 365;
		boolean isShcheduledForDay = false;
		boolean isShcheduledForHr = false;
		if (days >= 1) {
			timeTaken += days + " day" + ((days != 1) ? "s" : "");
			// Rounds seconds into minutes and minutes into hours. A whole 24 hours after rounding
			// returns days+1, so 1 day 23 hrs 45 mins gives "2 days".
			if (seconds > 30)
				minutes = minutes + 1;
			if (minutes > 30)
				hours = hours + 1;
			if (hours == 24)
				return (days + 1) + " days";
			isShcheduledForDay = true;
		}
		if (hours >= 1) {
			if (days >= 1) {
				timeTaken += " " + hours + " hr" + ((hours != 1) ? "s" : "");
				if (isShcheduledForDay)
					return timeTaken;
			} else {
				timeTaken += hours + " hr" + ((hours != 1) ? "s" : "");
				isShcheduledForHr = true;
			}
			// In the hours case, seconds are rounded into minutes and then dropped. 3725 s gives
			// "1 hr 2 mins", and 59 mins 40 secs after an hour rounds to 60 and returns "2 hrs".
			if (isShcheduledForHr && seconds > 30)
				minutes = minutes + 1;
			if (minutes == 60)
				return (hours + 1) + " hrs";
		}
		if (minutes >= 1) {
			if (hours >= 1)
				timeTaken += " " + minutes + " min" + ((minutes != 1) ? "s" : "");
			else
				timeTaken += minutes + " min" + ((minutes != 1) ? "s" : "");
			if (isShcheduledForHr || isShcheduledForDay)
				return timeTaken;
		}
		// With no whole minute, a negative gap, where end is before start, shows "-" and anything
		// else shows "Less than a min". Otherwise non-zero seconds are appended, so 125 s gives "2
		// mins 5 secs".
		if (days < 1 && hours < 1 && minutes < 1) {
			if (seconds < 0)
				timeTaken = "-";
			else
				timeTaken = "Less than a min";
		} else {
			if (seconds == 0)
				timeTaken += "";
			else
				timeTaken += " " + seconds + " sec" + ((seconds != 1) ? "s" : "");
		}

		return timeTaken;
	}

	/**
	 * A null row is logged and skipped. Tokens that contain shorter tokens are replaced first,
	 * ENTITY_TYPE before TYPE and BACKUP_STATUS before STATUS; keep that order when adding tokens.
	 */
	public void AppendVMLevelReportRowHtmlToBuffer(Map<String, Object> cReport, StringBuilder buffer) {
		if (cReport == null) {
			logger.error("Report object was unexpectedly null");
			return;
		}

		buffer.append(reportRowTemplate);
			
		// Unboxing throws NullPointerException if plugin_type is null, and the cast fails if it is
		// not an Integer.
		int pluginType = (int)cReport.get("plugin_type");
		
		if(pluginType == BDRUtil.VMWARE_BACKUP_PLUGIN || pluginType == BDRUtil.HYPERV_BACKUP_PLUGIN) {
	       // entity_type is read only for VMware and Hyper-V rows; 1 marks a template, and every
	       // other value marks a virtual machine.
	       int entityType = (int)cReport.get("entity_type");
	       String entityTypeStr = "";
	       if(entityType == 1)	entityTypeStr = BDRUtil.VM_TEMPLATE;
	       else  entityTypeStr = BDRUtil.VIRTUAL_MCH;
	       StringUtil.ReplaceAllInString(buffer,"ENTITY_TYPE", entityTypeStr);
		}
		else {
			StringUtil.ReplaceAllInString(buffer,"ENTITY_TYPE", "-");
		}
		StringUtil.ReplaceAllInString(buffer, "VM_NAME", (String) cReport.get("guest_machine_name"));
		StringUtil.ReplaceAllInString(buffer, "BACKUP_STATUS", GetStatusDisplayText((Integer) cReport.get("backup_status")));
		StringUtil.ReplaceAllInString(buffer, "LAST_SUCCESS_TIME", GetDateDisplayText((Long) cReport.get("lastsuccesstime")));
		StringUtil.ReplaceAllInString(buffer, "HYPERVISOR", (String) cReport.get("host_machine_name"));
		StringUtil.ReplaceAllInString(buffer, "BACKUP_JOB_NAME", (String) cReport.get("backup_name"));
		StringUtil.ReplaceAllInString(buffer, "CLIENT_NAME", (String) cReport.get("client_name"));
		StringUtil.ReplaceAllInString(buffer, "PLUGIN", BDRUtil.GetPluginTypeString((Integer) cReport.get("plugin_type")));
		
		StringUtil.ReplaceAllInString(buffer, "TYPE",
				GetBackupScheduleTypeText((Integer) cReport.get("incremental_backup_id")));
		StringUtil.ReplaceAllInString(buffer, "DATASIZE",
				StringUtil.GetDataSizeAsText((Double) cReport.get("processed_size")));
		StringUtil.ReplaceAllInString(buffer, "COMPSIZE",
				StringUtil.GetDataSizeAsText((Double) cReport.get("transferred_size")));
		
		StringUtil.ReplaceAllInString(buffer, "STATUS", BDRUtil.GetVmLevelRprtStatusCategory((Integer) cReport.get("backup_status"), "-"));

		// Time taken is shown only when both timestamps are present, otherwise it shows "-".
		Long startTime = (Long) cReport.get("start_time");
		Long endTime = (Long) cReport.get("end_time");
		String timeTakenStr = "-";
		if (startTime != null && endTime != null) {
			timeTakenStr = GetTimeTakenDisplayText(startTime, endTime);
		}
		StringUtil.ReplaceAllInString(buffer, "TIMETAKEN", timeTakenStr);

		// error_code must be a non-null Long. A non-empty message from errUtil replaces the stored
		// remarks, and otherwise the remarks are kept as they are.
		long errCode = (Long) cReport.get("error_code");
		String remarks = (String) cReport.get("remarks");
		
		String tmp = errUtil.GetErrorMsgForErrorCode(String.valueOf(errCode), remarks);
		
		if(tmp!=null && !tmp.equals("")) {
			remarks = tmp;
		}
		StringUtil.ReplaceAllInString(buffer, "REMARKS", remarks);
	}
	/**
	 * Without AllPluginType, joins the values of vmware, hyperv, phystation and file, in that
	 * order, with commas; vmware "12" and file "0" give "12,0". An empty result means no plugin
	 * restriction.
	 */
	public String GetPluginTypeString(boolean isBackuptypestrEmpty) {
	    String _plugintypestr = "";
	    if( ! filterDetails.containsKey("AllPluginType")  )
	    {
	       if( filterDetails.containsKey("vmware") )
	         _plugintypestr+=filterDetails.get("vmware");
	       if( filterDetails.containsKey("hyperv") )
	       {
	           if( _plugintypestr.length() > 0 )
	             _plugintypestr+=",";
	           _plugintypestr+=filterDetails.get("hyperv");
	       }
	       if( filterDetails.containsKey("phystation") )
	       {
	           if( _plugintypestr.length() > 0 )
	             _plugintypestr+=",";
	           _plugintypestr+=filterDetails.get("phystation");
	       }
	       if( filterDetails.containsKey("file") )
	       {
	           if( _plugintypestr.length() > 0 )
	              _plugintypestr+=",";
	           _plugintypestr+=filterDetails.get("file");
	       }
	    }
	  //if AllPluginType is chosen and BackupType is not empty then consider only selected tabs plugins.
	    else if(!isBackuptypestrEmpty)
	    {
	          _plugintypestr = ProcessEmailReports.DefaultPluginTypesForSelectedTabs(m_selectedTabs);
	    }
	    else {
		    logger.info("BackupType came as empty.So, sending pluginTypeStr as empty to send reports of all pluginTypes available");
		    }
	    
	    return _plugintypestr;
	}
	

	/**
	 * Returns the BackupType value, or "" when the map is empty or has no BackupType key.
	 */
	public String GetBackupTypeStr()
	{
	    String _backuptypestr = "";
	   
	    if( !filterDetails.isEmpty() ) {
	      if( filterDetails.containsKey("BackupType") )  {_backuptypestr+=filterDetails.get("BackupType"); }
	      else { _backuptypestr = ""; }  
	    }
	    else {  _backuptypestr= ""; }
	    
	    return _backuptypestr;
	}
}
