/*
 * Builds and renders the backup job level email report by turning a map of filter settings into
 * SQL fragments and splicing them into a fixed query template. It then runs that query through
 * PostgresqlWrapper and fills an HTML template once for each returned backup. The constructor
 * parses the filter map into instance fields through the Get*Str methods, and
 * GetQueryForBackupJobLevelReports later reads only those fields plus two group lookups, so the
 * filters are fixed once the object exists. GenerateReportAsHtml drives the main path: query text,
 * rows in a LinkedHashMap, then the header slice and one body slice per row.
 * GetQueryForVMBackupJobLevelReports builds a separate VM query from a map of group ids.
 */
package com.talvovik.Reports;

import com.talvovik.DatabaseConn.PostgresqlWrapper;
import com.talvovik.ReportLogger.EmailReportLogger;
import com.talvovik.utils.BDRUtil;
import com.talvovik.utils.EnvUtil;
import com.talvovik.utils.StringUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;

import org.apache.logging.log4j.Logger;

public class BackupJobLevelReportGenerator
{

	private PostgresqlWrapper _postgreswrapper;
	private long nextScheduleTime;
	private Map<String, String> filterDetails;
	private Map<String, Integer> scheduleDetails;
	private long startTimeEpoch = 0;
	private long endTimeEpoch = 0;
	private int rprtSgGroupId;
 	private int _selectedTabsType;
	private int rprtSgGroupIdMgdSrvId;
	/**
	 * Backup copy filter: only 0 or 1 adds a c.is_backup_copy condition to the query, and the
	 * default -1 leaves that column unfiltered; a value of 1 also switches the email subject
	 * wording.
	 */
	private int _isbackupcopy = -1;
	/**
	 * Managed server id paired with the client name filter; it stays -1 unless both ClientName and
	 * climanagedserverid are present, and only a value above 0 adds a condition.
	 */
	private int _clientmgdsrvid = -1;
	/**
	 * Managed server id paired with the client backup group filter; the group lookup runs only
	 * when this is 0 or more, so the -1 default turns that lookup off.
	 */
	private int _grpmgdsrvid = -1;
	/**
	 * Server filter from the managedserverid key. Unlike the other ids it is not reset when the
	 * key is absent, and only a value above 0 reaches the query.
	 */
	private int _managedserverid = -1;
	private String _clientbackupgroupnamestr = "";
	private String _clientstr = "";
	private String _backupstr = "";
	private String _backupstatusstr = "";
	private String _plugintypestr = "";
	private String _backuptypestr = "";
	
	Logger _log4j = EmailReportLogger.GetLoggerObject();

	/**
	 * The Get*Str calls must come after filterDetails and _selectedTabsType are assigned, because
	 * they read them. GetBackupTypeStr must also run before GetPluginTypeStr, whose AllPluginType
	 * branch tests _backuptypestr. Reordering these calls would change which plugin types end up
	 * in the query.
	 */
	public BackupJobLevelReportGenerator(int sgGroupId, int sgGroupManagedServerId,
			long nextScheduleTime, Map<String, String> filterDetails,
			Map<String, Integer> scheduleDetails,int _selectedTabs, int _isbackupcopy) {
		_postgreswrapper = PostgresqlWrapper.GetPostgresDBInstance();
		this.rprtSgGroupId = sgGroupId;
		this.nextScheduleTime = nextScheduleTime;
		this.filterDetails = filterDetails;
		this.scheduleDetails = scheduleDetails;
		rprtSgGroupIdMgdSrvId = sgGroupManagedServerId;
		this._selectedTabsType=_selectedTabs;
		this._isbackupcopy=_isbackupcopy;
		GetCliBkupGroupNameStr(this.filterDetails); 
		GetBackupStr(this.filterDetails);
		GetClientStr(this.filterDetails);
		GetBackupTypeStr(this.filterDetails);
		GetPluginTypeStr(this.filterDetails);
		GetBackupStatusstr(this.filterDetails);
	}
	
	/**
	 * Main report query. The GLOBAL CTE pairs each role-3 group with its role-4 child groups on
	 * the same managed server, joins backup_group_details and drops pairs listed with
	 * is_vm_replication = 1. INCR keeps, per backup, the latest backup_end_time and the latest
	 * start time among statuses 1, 10 and 24, or 0 when there is none. REC then rejoins the report
	 * table on that end time to pick the newest run's row. The three {{...}} tokens sit inside the
	 * ON clause of the join to c, so their text must begin with " and".
	 */
	public static String BackupJobLevelselqry = "with GLOBAL as ("
			+ "SELECT b.managed_server_id, b.sg_group_id, a.sg_group_name AS CLIENTNAME, b.sg_group_name AS BACKUPNAME, cbc.created_time AS CREATEDTIME, c.disk_space_used, c.original_size_protected, c.backup_plugin_type, c.backup_type "
			+ "FROM sg_groups AS a join sg_groups AS b on a.group_role_id = 3 AND a.managed_server_id=b.managed_server_id and a.sg_group_id = b.parent_group_id AND b.group_role_id = 4 "
			+ "join backup_group_details AS c on b.managed_server_id=c.managed_server_id and b.sg_group_id = c.sg_group_id {{BACKUP_COPY_FILTER}} {{BACKUP_PLUGIN_FILTER}} {{BACKUP_TYPE_FILTER}}"
			+ " and (a.managed_server_id, a.sg_group_name, b.sg_group_name) not in (select managed_server_id, client_name, backup_name from plugin_configured_unit_details where is_vm_replication = 1) "
			+ "left join client_backup_config cbc on cbc.managed_server_id=a.managed_server_id and cbc.client_name=a.sg_group_name and cbc.managed_server_id=b.managed_server_id and cbc.backup_name=b.sg_group_name) "
			+ "SELECT GLOBAL.managed_server_id,GLOBAL.sg_group_id AS SGGROUPID, GLOBAL.clientname AS CLIENTNAME, GLOBAL.backupname AS BACKUPNAME, "
			+ "GLOBAL.disk_space_used AS GLOBALCOMPRESSEDSIZE, GLOBAL.original_size_protected AS GLOBALORIGINALSIZE, GLOBAL.backup_plugin_type AS PLUGINTYPE,GLOBAL.CREATEDTIME, "
			+ "INCR.lastsuccesstime AS LASTSUCCESSFULTIME, REC.full_backup_id AS FULLBACKUPID, REC.incremental_backup_id AS INCREMENTALBACKUPID, REC.backup_status AS REPORTSTATUS,"
			+ " REC.remarks AS REMARKS, REC.error_code AS ERRORCODE , REC.backup_start_time AS SCHEDULESTARTTIME, REC.backup_end_time AS SCHEDULEENDTIME, "
			+ "REC.disk_space_used AS RECENTCOMPRESSEDSIZE, REC.original_file_size AS RECENTORIGINALSIZE, (REC.no_of_files_added + REC.no_of_files_modified + REC.no_of_files_skipped) as TOTALFILES, "
			+ "(REC.no_of_files_added + REC.no_of_files_modified) as PROTECTEDFILES, REC.no_of_files_skipped AS SKIPPEDFILES, REC.no_of_folders_skipped AS SKIPPEDFOLDERS,"
			+ " GLOBAL.backup_type as backuptype FROM GLOBAL join "
			+ "(SELECT Max(backup_end_time) AS SCHEDULE_END_TIME, max(case when backup_status in (1,10,24) then backup_start_time else 0 end) as lastsuccesstime, client_name, backup_name, customer_id, managed_server_id FROM incremental_backup_report where (managed_server_id, customer_id, client_name, backup_name) in"
			+ " (select managed_server_id, 1, client_name, backup_name from GLOBAL) GROUP BY customer_id, client_name, backup_name, managed_server_id) AS INCR "
			+ "ON GLOBAL.managed_server_id=INCR.managed_server_id and GLOBAL.clientname = INCR.client_name AND GLOBAL.backupname = INCR.backup_name JOIN incremental_backup_report AS REC ON REC.managed_server_id=INCR.managed_server_id and REC.customer_id = INCR.customer_id "
			+ "and REC.client_name = INCR.client_name AND REC.backup_name = INCR.backup_name AND REC.backup_end_time = INCR.schedule_end_time";

	/**
	 * WHEREGRPNME is a token that must be replaced with a condition on sg_groups. Because group_id
	 * is compared with "=", that subquery has to yield at most one row or PostgreSQL rejects it.
	 */
	public static String BackupJobLevelReportInnerQuery = " INNER JOIN (SELECT item_group_id FROM sg_group_mapping_details WHERE group_id = (SELECT sg_group_id FROM sg_groups WHERE WHEREGRPNME )) AS sgmap ON sgmap.item_group_id =GLOBAL.sg_group_id";
	
	/**
	 * Appended after every filter, so the newest run by end time comes first.
	 */
	public static String BackupJobLevelReportOrderQuery = " ORDER BY REC.BACKUP_END_TIME DESC";
	/**
	 * VM-level query whose REPLACESGGRPID token takes a list of (sg_group_id, managed_server_id)
	 * tuples. VMRPT picks, per backup, the highest full_backup_id and then the highest
	 * incremental_backup_id within it. It then counts rows by status, as the aliases show: 1 as
	 * SUCCESS, 0 as ERROR, 5 as WARNING, -1 as UNPROCESSED and anything from -1 up as TOTAL. PRXY
	 * adds proxy_agent from rows of that same run.
	 */
	public static String BackupJobLevelReportVMQuery = "SELECT bk.MANAGED_SERVER_ID, bk.SG_GROUP_ID AS SGGROUPID,bk.sg_group_name AS backup_name, cl.sg_group_name AS client_name,"
			+ " BCFG.created_time AS CREATEDTIME, INCR.lastsuccesstime AS LASTSUCCESSFULTIME, VMRPT.success AS SUCCESSVMS, VMRPT.warning AS WARNINGVMS, VMRPT.error AS FAILUREVMS,"
			+ "VMRPT.unprocessed AS UNPROCESSEDVMS , VMRPT.total AS TOTALVMS,VMRPT.incremental_backup_id AS INCREMENTALBACKUPID, VMRPT.full_backup_id "
			+ " AS FULLBACKUPID ,PRXY.proxy_agent AS PRXYAGENT FROM (SELECT MANAGED_SERVER_ID, sg_group_name, SG_GROUP_ID,parent_group_id FROM sg_groups WHERE group_role_id = 4 "
			+ "AND (SG_GROUP_ID, MANAGED_SERVER_ID) in (REPLACESGGRPID)) AS bk INNER JOIN (SELECT MANAGED_SERVER_ID, sg_group_name, sg_group_id FROM sg_groups) AS cl ON bk.managed_server_id=cl.managed_server_id and bk.parent_group_id = cl.sg_group_id "
			+ "LEFT JOIN (SELECT managed_server_id, created_time, client_name, backup_name FROM client_backup_config GROUP BY managed_server_id, created_time, client_name, backup_name) AS BCFG ON "
			+ "BCFG.managed_server_id=cl.managed_server_id and BCFG.client_name = cl.sg_group_name AND BCFG.backup_name = bk.sg_group_name LEFT JOIN (select max(backup_start_time) as lastsuccesstime, backup_name, client_name, managed_server_id "
			+ "from incremental_backup_report where backup_status in (1,10,24) group by client_name, backup_name, managed_server_id) as incr on incr.managed_server_id=cl.managed_server_id and incr.client_name = cl.sg_group_name and incr.managed_server_id=bk.managed_server_id and incr.backup_name = bk.sg_group_name LEFT JOIN (SELECT"
			+ " managed_server_id, backup_name, client_name, full_backup_id, incremental_backup_id, Sum(CASE WHEN ( backup_status = 1 ) THEN 1 ELSE 0 END) SUCCESS, "
			+ "Sum(CASE WHEN ( backup_status = 0 ) THEN 1 ELSE 0 END) ERROR, Sum(CASE WHEN ( backup_status = 5 ) THEN 1 ELSE 0 END) WARNING,SUM(CASE WHEN ( BACKUP_STATUS = -1 ) THEN 1 ELSE 0 END) UNPROCESSED, "
			+ "Sum(CASE WHEN ( backup_status >= -1 ) THEN 1 ELSE 0 END) TOTAL FROM vm_level_backup_report WHERE customer_id = 1 AND ( incremental_backup_id, full_backup_id, client_name, backup_name, managed_server_id ) IN (SELECT DISTINCT Max(incremental_backup_id), full_backup_id, "
			+ "client_name, backup_name, managed_server_id FROM vm_level_backup_report WHERE ( full_backup_id, client_name, backup_name, managed_server_id ) IN ( SELECT Max(full_backup_id), client_name, backup_name, managed_server_id FROM vm_level_backup_report GROUP BY client_name, backup_name, managed_server_id) GROUP BY full_backup_id, client_name, backup_name, managed_server_id) "
			+ "GROUP BY backup_name, client_name, full_backup_id, incremental_backup_id, managed_server_id) AS VMRPT ON cl.managed_server_id=VMRPT.managed_server_id and cl.sg_group_name = VMRPT.client_name AND bk.sg_group_name = vmrpt.backup_name left join vm_level_backup_report as PRXY on PRXY.managed_server_id=vmrpt.managed_server_id and PRXY.client_name=vmrpt.client_name and "
			+ "PRXY.backup_name = vmrpt.backup_name and PRXY.incremental_backup_id = vmrpt.incremental_backup_id and PRXY.full_backup_id = vmrpt.full_backup_id ORDER BY INCR.lastsuccesstime DESC";
	
	/**
	 * Keys are sg_group_ids and each value supplies its managed server id. The tuple text is built
	 * with a countdown so that a comma follows every tuple except the last.
	 */
	public String GetQueryForVMBackupJobLevelReports(Map<Integer, BackupJobLevelReport> list)
	{
		String replacement = "";
		String theQuery = BackupJobLevelReportVMQuery;
		int cnt = list.size();
		System.out.println("count ::"+cnt);
		Iterator<Map.Entry<Integer, BackupJobLevelReport>> iter = list.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry<Integer, BackupJobLevelReport> mpentry = iter.next();
			// Example: entries 5 and 8 on server 2 give "(5, 2)" with cnt at 2, so a comma is
			// added. The next pass has cnt at 1 and appends "(8, 2)" with no comma, giving "(5,
			// 2),(8, 2)".
			replacement += "(" + mpentry.getKey() + ", " + mpentry.getValue().get_MANAGEDSERVERID() + ")";
			System.out.println("replacement ::"+replacement+"key ::"+mpentry.getKey());
			if (cnt > 1)
				replacement += ",";
			cnt--;
		}
		// replaceAll treats its second argument as a regex replacement, which is harmless here
		// because the tuple text holds only digits, commas, spaces and parentheses.
		theQuery = theQuery.replaceAll("REPLACESGGRPID", replacement);
		System.out.println("\n\n"+theQuery+"\n\n");
		return theQuery;
	}
	public String GetTemplateFilePath() {
		
		return EnvUtil.GetTemplateLocationPath("BackupJobLevelReport.html");
	
	}
	
	/**
	 * _isbackupcopy set to 1 picks the backup copy wording; 0 and -1 both fall to the plain
	 * subject.
	 */
	public String GetEmailSubject()
	{
		if(_isbackupcopy==1)
			return  EmailReports._PRODUCT_NAME+" - Backup Copy Job Level Reports ";
		else
			return EmailReports._PRODUCT_NAME + " - Backup Job Level Reports ";
	}
	
	public String GetReportTypeString()
	{
		return "Backup Job Level Reports";
	}
	/**
	 * Fills the client backup group fields only when the name and its server id arrive together.
	 * Each comma-separated name becomes its own quoted literal. Integer.parseInt throws
	 * NumberFormatException when either id value is not numeric.
	 */
	public void GetCliBkupGroupNameStr(Map<String,String> filterdetails)
	{
		_clientbackupgroupnamestr = "";
		_grpmgdsrvid = -1;
		if(filterdetails.containsKey("ClientBkpGroupName") && filterdetails.containsKey("grpmanagedserverid"))
		{
			_clientbackupgroupnamestr = filterdetails.get("ClientBkpGroupName");
			_clientbackupgroupnamestr = Getquotesattachedvalues(_clientbackupgroupnamestr);
			_grpmgdsrvid = Integer.parseInt(filterdetails.get("grpmanagedserverid"));
		}
		if(filterdetails.containsKey("managedserverid"))
		{
			
			_managedserverid = Integer.parseInt(filterdetails.get("managedserverid"));
		}
	}
	
	/**
	 * The fragments are assembled in a fixed order. Plugin, type and copy filters replace their
	 * tokens inside GLOBAL. The status, client and backup name conditions are appended after the
	 * final REC join condition, which they extend because the outer query has no WHERE. The group
	 * filter is added next, and ORDER BY always comes last.
	 */
	public String GetQueryForBackupJobLevelReports()
	{
		String GetReportsquery = "";
		String timeqrystr = "";
		String Plgintypeqrystr = "";
		String Backupstsqrystr = "";
		String backupCopyStr = "";
		String Clientqrystr = "";
		String CliBkpGroupNameqrystr = "";
		String bakpqrystr = "";
		String Backuptypeqrystr = "";
		
		//generating query dynamically
		GetReportsquery = BackupJobLevelselqry;
		_log4j.info("_plugintypestr::"+_plugintypestr);
		_log4j.info("_backuptypestr::"+_backuptypestr);
		// The VMware-tab flag must be computed once and passed to both fragment builders, because
		// they share one set of parentheses across the two placeholders.
		boolean isVmwareTab = IsVMWareTabBasedOnPluginType();
		Plgintypeqrystr = GetPluginTypeQueryString(isVmwareTab);
		Backuptypeqrystr = GetBackupTypeQueryString(isVmwareTab);
		
		if(_isbackupcopy == 1 || _isbackupcopy == 0)
			backupCopyStr = String.format(" and c.is_backup_copy=%d ", _isbackupcopy);
		if(_backupstatusstr.isEmpty() == false)
		{
			Backupstsqrystr = " and " + _backupstatusstr;
		}
		// Getquotesattachedvalues has already wrapped the value in quotes, so a bare "All" filter
		// arrives here as "'All'" and skips the client conditions.
		if(_clientstr.equals("'All'")==false)
		{
			if (_clientstr.isEmpty() == false) 
		    {
				Clientqrystr = Clientqrystr+ " and  GLOBAL.clientname in ( " + _clientstr + ")";
		    }
		    if(_clientmgdsrvid > 0)
		    {
		    	Clientqrystr = Clientqrystr+ " and  GLOBAL.managed_server_id=" +_clientmgdsrvid;
		    }
		}
		// This can add a second GLOBAL.managed_server_id condition alongside the client one; both
		// are ANDed together.
		if(_managedserverid > 0)
		{
			Clientqrystr = Clientqrystr+ " and  GLOBAL.managed_server_id=" +_managedserverid;
		}
		if(_backupstr.equals("'All'")==false && _backupstr.isEmpty() == false)
		{
			bakpqrystr = " and  GLOBAL.backupname in ( " + _backupstr + ")";
		}
		
		// The braces are escaped because replaceAll reads its first argument as a regex, where {
		// starts a repetition count.
		GetReportsquery = GetReportsquery.replaceAll("\\{\\{BACKUP_PLUGIN_FILTER\\}\\}", Plgintypeqrystr);
		GetReportsquery = GetReportsquery.replaceAll("\\{\\{BACKUP_TYPE_FILTER\\}\\}", Backuptypeqrystr);
		GetReportsquery = GetReportsquery.replaceAll("\\{\\{BACKUP_COPY_FILTER\\}\\}", backupCopyStr);
		GetReportsquery += timeqrystr + Backupstsqrystr + Clientqrystr + bakpqrystr;
		// The group name lookup returns rows of server id and group id, which StringUtil turns
		// into tuple text. An empty result or empty text leaves the group filter blank.
		if(_clientbackupgroupnamestr.isEmpty()== false && "'All'".equals(_clientbackupgroupnamestr)==false && _grpmgdsrvid>=0)
		{
			List<Map<String,String>> bakpids = _postgreswrapper.GetBackupGrpIdsMbs(_clientbackupgroupnamestr, String.valueOf(_grpmgdsrvid));
			_log4j.info("bakpid size ::"+bakpids);
			if(bakpids.size()>0)
			{
				String ids = new StringUtil().GetIntegralIdCsvMbs(bakpids);
				if("".equals(ids)== false)
				{
					CliBkpGroupNameqrystr = " AND (GLOBAL.MANAGED_SERVER_ID, GLOBAL.SG_GROUP_ID) IN (" + ids +" ) ";
				}
			}
		}
		// When the report's own group has role 2, the list of backup group ids under it replaces
		// any filter built above. A missing group_role_id leaves that filter untouched.
		Map<String, Object> groupInfo = _postgreswrapper.GetGroupInfo(rprtSgGroupId, rprtSgGroupIdMgdSrvId);
		Integer groupRoleId = (Integer) groupInfo.get("group_role_id");
		
		if (groupRoleId != null && groupRoleId == 2) {
			
			List<Integer> ids = _postgreswrapper.GetBackupGroupIdsUnderCustomer(rprtSgGroupId, rprtSgGroupIdMgdSrvId);
			if (ids.size() > 0) 
			{
				// List.toString gives "[3, 7]"; dropping the last and then the first character
				// yields "3, 7", which fits the IN list directly.
				StringBuilder tmp = new StringBuilder(ids.toString());
				tmp.deleteCharAt(tmp.length() - 1).deleteCharAt(0);
				String idsCsv = tmp.toString();
				CliBkpGroupNameqrystr = " AND GLOBAL.SG_GROUP_ID IN (" + idsCsv + " ) ";
			}
		}
		
		_log4j.info("clintbkpgrpnameqry :: "+CliBkpGroupNameqrystr);
		GetReportsquery = GetReportsquery + CliBkpGroupNameqrystr;
		GetReportsquery += BackupJobLevelReportOrderQuery;
		 
		return GetReportsquery;
		
		
	}
	
	/**
	 * Builds one bracketed OR expression over REC.backup_status from the six 0/1 flags. Any
	 * non-zero value enables a flag, and a non-numeric value makes parseInt throw. When the map is
	 * empty, has AllStatus, or has every flag on or every flag off, the result is "", which adds
	 * no condition.
	 */
	public void GetBackupStatusstr(Map<String,String> filterdetails)
	{
		int isFailedEnabled = 0;
		int isMissedEnabled = 0;
		int isPartialEnabled = 0;
		int isSuccessEnabled = 0;
		int isSuspendedEnabled = 0;
		int isWarningEnabled = 0;
		if (!filterdetails.isEmpty())
		{
			if(filterdetails.containsKey("AllStatus"))
				_backupstatusstr= "";
			else
			{
			if(filterdetails.containsKey("Missed"))
				isMissedEnabled = Integer.parseInt(filterdetails.get("Missed"));
			if(filterdetails.containsKey("Suspended"))
				isSuspendedEnabled = Integer.parseInt(filterdetails.get("Suspended"));
			if(filterdetails.containsKey("Failed"))
				isFailedEnabled = Integer.parseInt(filterdetails.get("Failed"));
			if(filterdetails.containsKey("Warning"))
				isWarningEnabled = Integer.parseInt(filterdetails.get("Warning"));
			if(filterdetails.containsKey("Success"))
				isSuccessEnabled = Integer.parseInt(filterdetails.get("Success"));
			if(filterdetails.containsKey("Partial"))
				isPartialEnabled = Integer.parseInt(filterdetails.get("Partial"));
			// Each later flag prefixes " OR " only if some flag tested before it was on. This
			// keeps the operators between terms and never in front of the first one.
			_backupstatusstr = " ( ";
			String alias = " REC.backup_status";
			// Failed is the only flag that excludes codes rather than matching them; its term
			// keeps rows whose status is none of the seven listed codes.
			if(isFailedEnabled != 0)
			{
				_backupstatusstr = _backupstatusstr +" ( ";
				_backupstatusstr = _backupstatusstr + alias + " != 1";
				_backupstatusstr = _backupstatusstr + " and ";
				_backupstatusstr = _backupstatusstr + alias + " != 2";
				_backupstatusstr = _backupstatusstr + " and ";
				_backupstatusstr = _backupstatusstr + alias + " != 9";
				_backupstatusstr = _backupstatusstr + " and ";
				_backupstatusstr = _backupstatusstr + alias + " != 11";
				_backupstatusstr = _backupstatusstr + " and ";
				_backupstatusstr = _backupstatusstr + alias + " != 22";
				_backupstatusstr = _backupstatusstr + " and ";
				_backupstatusstr = _backupstatusstr + alias + " != 24";
				_backupstatusstr = _backupstatusstr + " and ";
				_backupstatusstr = _backupstatusstr + alias + " != 10";
				_backupstatusstr = _backupstatusstr + " ) ";
			}
			if(isPartialEnabled != 0)
			{
				if(isFailedEnabled != 0)
					_backupstatusstr = _backupstatusstr + " OR ";
				_backupstatusstr = _backupstatusstr + alias +"  = 9" ;
			}
			if(isSuccessEnabled != 0)
			{
				if(isFailedEnabled != 0 || isPartialEnabled != 0)
					_backupstatusstr = _backupstatusstr + " OR ";
				_backupstatusstr = _backupstatusstr+ alias + "  in (1,10,24) ";
			}
			if(isWarningEnabled != 0)
			{
				if(isFailedEnabled != 0 || isSuccessEnabled != 0 || isPartialEnabled != 0)
					_backupstatusstr = _backupstatusstr + " OR ";
				_backupstatusstr = _backupstatusstr+ alias + "  = 22";
			}
			if(isMissedEnabled != 0)
			{
				if(isFailedEnabled != 0 || isSuccessEnabled != 0 || isPartialEnabled != 0 || isWarningEnabled != 0)
					_backupstatusstr = _backupstatusstr + " OR ";
				_backupstatusstr = _backupstatusstr+ alias + "  = 11";
			}
			if(isSuspendedEnabled != 0)
			{
				if(isFailedEnabled != 0 || isSuccessEnabled != 0 || isPartialEnabled != 0 || isWarningEnabled != 0 || isMissedEnabled != 0)
					_backupstatusstr = _backupstatusstr + " OR ";
				_backupstatusstr = _backupstatusstr+ alias + "  = 2";
			}
			// Example: Failed and Success on gives " (  ( REC.backup_status != 1 and … != 10 ) OR
			// REC.backup_status  in (1,10,24) )". Only this last else adds the closing parenthesis
			// that matches the opening " ( ".
			if(isFailedEnabled != 0 && isSuccessEnabled != 0 && isPartialEnabled != 0 && isWarningEnabled != 0 && isMissedEnabled != 0 && isSuspendedEnabled != 0)
				_backupstatusstr = "";
			else if(isFailedEnabled == 0 && isSuccessEnabled == 0 && isPartialEnabled == 0 && isWarningEnabled == 0 && isMissedEnabled == 0 && isSuspendedEnabled == 0)
				_backupstatusstr = "";
			else
				_backupstatusstr = _backupstatusstr+')';
		  }
		}
		else
			_backupstatusstr = "";
	}

	/**
	 * Collects plugin type values into one comma-joined string, appended to the current
	 * _plugintypestr in a fixed key order. Each value is taken verbatim, so a value that itself
	 * holds commas adds several entries. When AllPluginType is present, the tab's default list is
	 * used only if a backup type was chosen; otherwise the string stays empty and no plugin
	 * condition is written.
	 */
	public void GetPluginTypeStr(Map<String,String> filterdetails)
	{
		_log4j.info("Inside GetPluginTypeStr::filterdetails.size::" +filterdetails.size() + "::selectedTabType::"+_selectedTabsType);
		if (!filterdetails.isEmpty())
		{
			_log4j.info("filterdetails.containsKey(\"AllPluginType\")::" +filterdetails.containsKey("AllPluginType") );
			
			if(!filterdetails.containsKey("AllPluginType"))
			{
				// The comma is added only once the string is non-empty, so no leading separator
				// appears even if earlier keys are missing.
				if(filterdetails.containsKey("vmware"))
				{
					_plugintypestr = _plugintypestr+filterdetails.get("vmware");
				}
					
				if(filterdetails.containsKey("hyperv"))
				{
					if(_plugintypestr.length() > 0)
						_plugintypestr = _plugintypestr+",";
					_plugintypestr = _plugintypestr+filterdetails.get("hyperv");
				}
					
				if(filterdetails.containsKey("phystation"))
				{
					if(_plugintypestr.length() > 0)
						_plugintypestr = _plugintypestr+",";
					_plugintypestr = _plugintypestr + filterdetails.get("phystation");
				}
					
				if(filterdetails.containsKey("file"))
				{
					if(_plugintypestr.length() > 0)
						_plugintypestr = _plugintypestr+",";
					_plugintypestr = _plugintypestr+filterdetails.get("file");
				}
					
				if(filterdetails.containsKey("advmssql"))
				{
					if(_plugintypestr.length() > 0)
						_plugintypestr = _plugintypestr+",";
					_plugintypestr = _plugintypestr+filterdetails.get("advmssql");
				}
					
				if(filterdetails.containsKey("advxchng"))
				{
					if(_plugintypestr.length() > 0)
						_plugintypestr = _plugintypestr+",";
					_plugintypestr = _plugintypestr+filterdetails.get("advxchng");
				}
					
				if(filterdetails.containsKey("xchngmailbox"))
				{
					if(_plugintypestr.length() > 0)
						_plugintypestr = _plugintypestr+",";
					_plugintypestr = _plugintypestr+filterdetails.get("xchngmailbox");
				}
					
				if(filterdetails.containsKey("oraclebkp"))
				{
					if(_plugintypestr.length() > 0)
						_plugintypestr = _plugintypestr+",";
					_plugintypestr = _plugintypestr+filterdetails.get("oraclebkp");
				}
					
				if(filterdetails.containsKey("postgresql"))
				{
					if(_plugintypestr.length() > 0)
						_plugintypestr = _plugintypestr+",";
					_plugintypestr = _plugintypestr+filterdetails.get("postgresql");
				}
					
				if(filterdetails.containsKey("outlook"))
				{
					if(_plugintypestr.length() > 0)
						_plugintypestr = _plugintypestr+",";
					_plugintypestr = _plugintypestr+filterdetails.get("outlook");
				}
				if(filterdetails.containsKey("sharepoint"))
				{
					if(_plugintypestr.length() > 0)
						_plugintypestr = _plugintypestr+",";
					_plugintypestr = _plugintypestr+filterdetails.get("sharepoint");
				}
					
				if(filterdetails.containsKey("mysql"))
				{
					if(_plugintypestr.length() > 0)
						_plugintypestr = _plugintypestr+",";
					_plugintypestr = _plugintypestr+filterdetails.get("mysql");
				}
			}
			else if(!"".equals(_backuptypestr))
			{
				// Depends on _backuptypestr already being set, which is why the constructor runs
				// GetBackupTypeStr first.
				_plugintypestr = ProcessEmailReports.DefaultPluginTypesForSelectedTabs(_selectedTabsType);
				_log4j.info("_plugintypestr for selected tab::"+_selectedTabsType+"::is::"+_plugintypestr);
				}
			else
				_log4j.info("Backup type received as empty. So, sending pluginType as empty to send reports of all pluginTypes");
		}
		else
		{
			_plugintypestr = "";
		}
		
	}

	/**
	 * Example: "a,b" becomes "'a','b'". An empty input still yields one element from split, so ""
	 * becomes "''". Trailing empty pieces are dropped by String.split, so "a," gives just "'a'".
	 */
	public String Getquotesattachedvalues(String basestr)
	{
		String temp = "";
		String [] arr = basestr.split(",");
		for(int i=0 ; i< arr.length ; i++)
		{
			// embedded single quotes are doubled so the value stays one SQL literal
			temp = temp +"'"+arr[i].replace("'", "''")+"'";
			if(arr.length != i+1)
				temp += ",";
		}
		return temp;
		
	}
	
	/**
	 * Both the name and its server id must be present; otherwise the client filter stays empty and
	 * the id stays -1, so no client condition is written.
	 */
	public void GetClientStr(Map<String,String> filterdetails)
	{
		_clientstr = "";
		_clientmgdsrvid = -1;
		if(filterdetails.containsKey("ClientName") && filterdetails.containsKey("climanagedserverid"))
		{
			_clientstr = filterdetails.get("ClientName");
			_clientstr = Getquotesattachedvalues(_clientstr);
			_clientmgdsrvid = Integer.parseInt(filterdetails.get("climanagedserverid"));
		}
	}
	
	/**
	 * The search value is comma-split and quoted like the other lists; with no searchBkpNme key
	 * the field is "" and no name condition is added.
	 */
	public void GetBackupStr(Map<String,String> filterdetails)
	{
		_backupstr = "";
		if(filterdetails.containsKey("searchBkpNme"))
		{
			_backupstr = filterdetails.get("searchBkpNme");
			
			_backupstr = Getquotesattachedvalues(_backupstr);
		}
	}
	
	/**
	 * The template must contain both header markers and both body markers, or indexOf returns -1
	 * and substring throws. The end marker is kept in each slice by adding its length. The body
	 * end marker is spelled "ReportBodyends" with a lower-case e, and the template has to match
	 * that exactly.
	 */
	public String PrepareAndGetBackupJoblevelReports(String bodyhtml, LinkedHashMap<String,BackupJobLevelReport> list,String reportname,String reportdescription) throws Exception
	{
		String htmlstr = bodyhtml;
		int beginIndex = htmlstr.indexOf("<!--ReportHeaderStarts-->");
		int endIndex = htmlstr.indexOf("<!--ReportHeaderEnds-->");
		endIndex = endIndex + "<!--ReportHeaderEnds-->".length();
		htmlstr = htmlstr.substring(beginIndex, endIndex);
				
		htmlstr = htmlstr.replaceAll("backupjobrprt.reportname", Matcher.quoteReplacement(reportname));
		htmlstr = htmlstr.replaceAll("backupjobrprt.reportdescription", Matcher.quoteReplacement(reportdescription));
		
		// An empty result skips the body slice and returns the header with one placeholder row
		// spanning 16 columns.
		if(list!= null && list.size() == 0)
		{
			return htmlstr + "<tr><td style=\" border:1px solid silver;\" colspan=\"16\">No Reports available</td></tr>";
		}

		beginIndex = bodyhtml.indexOf("<!--ReportBodyStarts-->");
		endIndex = bodyhtml.indexOf("<!--ReportBodyends-->");
		endIndex = endIndex + "<!--ReportBodyends-->".length();
		bodyhtml = bodyhtml.substring(beginIndex, endIndex);

		StringBuilder retreports = new StringBuilder();
		retreports.append(htmlstr);
		Iterator<Entry<String, BackupJobLevelReport>> iter = list.entrySet().iterator();

		BackupJobLevelReport temprpt = null;
		String tempstr = "";
		
		try
		{
			// Each row is rendered from a fresh copy of the same body slice, and rows are appended
			// in the map's insertion order, which is the query's ORDER BY order.
			while(iter.hasNext())
			{
				temprpt = iter.next().getValue();
				tempstr = prepareJobLevelReport(bodyhtml,temprpt);
				retreports.append(tempstr);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		return retreports.toString();
	}
	
	/**
	 * Runs a new database query on every call, so repeated calls reflect the current table
	 * contents.
	 */
	public String GenerateReportAsHtml(String bodyTemplate, String emailRprtCfgName, String emailRprtCfgDesc)
			throws Exception
			{
		String BackupJobLevelReportQuery = GetQueryForBackupJobLevelReports();

		LinkedHashMap<String,BackupJobLevelReport> backuplevelreports = _postgreswrapper.GetBackupJoblevelReports(BackupJobLevelReportQuery);
		
		
		//prepare backuplevel reports as a html strings and place it in a variable and finally return back as html string
		String content = PrepareAndGetBackupJoblevelReports(bodyTemplate,backuplevelreports,emailRprtCfgName,emailRprtCfgDesc);
		
		return content;
	}
	
	/**
	 * Placeholders are replaced by regex, so free-text values are passed through
	 * Matcher.quoteReplacement to keep "$" and "\" literal. The other values go in raw. A plugin
	 * type that is not an integer makes parseInt throw, and the method rethrows that as a plain
	 * Exception carrying only the message.
	 */
	public static String prepareJobLevelReport(String bodyhtml,BackupJobLevelReport rpt) throws Exception
	{
		EmailReportErrorMsgForErrorCode jUtil = EmailReportErrorMsgForErrorCode.GetJSONErrorCodeUtil();
			
			String htmlstr = "";
			try
			{
				htmlstr = bodyhtml;
				
				int plugin = Integer.parseInt(rpt.get_PLUGINTYPE());
				htmlstr = htmlstr.replaceAll("backupjobrprt.backupname", Matcher.quoteReplacement(rpt.get_BACKUPNAME()));
				htmlstr = htmlstr.replaceAll("backupjobrprt.createdtime", rpt.get_CREATEDTIME());
				htmlstr = htmlstr.replaceAll("backupjobrprt.globaloriginalsize", rpt.get_GLOBALORIGINALSIZE());
				htmlstr = htmlstr.replaceAll("backupjobrprt.globalcompressedsize", rpt.get_GLOBALCOMPRESSEDSIZE());
				htmlstr = htmlstr.replaceAll("backupjobrprt.clientname", Matcher.quoteReplacement(rpt.get_CLIENTNAME()));								
				htmlstr = htmlstr.replaceAll("backupjobrprt.reportstatus", rpt.get_REPORTSTATUS());
				htmlstr = htmlstr.replaceAll("backupjobrprt.recentoriginalsize", rpt.get_RECENTORIGINALSIZE());
				htmlstr = htmlstr.replaceAll("backupjobrprt.recentcompressedsize", rpt.get_RECENTCOMPRESSEDSIZE());
				htmlstr = htmlstr.replaceAll("backupjobrprt.sizeReduced",rpt.getReducedSize());
				htmlstr = htmlstr.replaceAll("backupjobrprt.scheduletype", rpt.getscheduletype());
				htmlstr = htmlstr.replaceAll("backupjobrprt.schedulestarttime", rpt.get_SCHEDULESTARTTIME());									
				htmlstr = htmlstr.replaceAll("backupjobrprt.scheduleendtime", rpt.get_SCHEDULEENDTIME());									
				htmlstr = htmlstr.replaceAll("backupjobrprt.timeTaken", rpt.gettimetakenofbackup());									
							
				String errorCode = rpt.get_ERRORCODE();				
				// The error code may be turned into a message by the JSON error code utility, with
				// the stored remarks passed along as well.
				String remarks = jUtil.GetErrorMsgForErrorCode(errorCode, rpt.get_REMARKS());
				
				htmlstr = htmlstr.replaceAll("backupjobrprt.remarks", Matcher.quoteReplacement(remarks));
				htmlstr = htmlstr.replaceAll("backupjobrprt.plugintype", BDRUtil.GetPluginTypeString(plugin));
				htmlstr = htmlstr.replaceAll("backupjobrprt.lastsuccessfultime", rpt.get_LASTSUCCESSFULTIME());
				htmlstr = htmlstr.replaceAll("backupjobrprt.timesince", rpt.gettimesinceoflastsuccessfultime());
				// Exactly one branch fills its own columns and hides the other sections. It does
				// this by rewriting id="File", id="disk" or id="VM" attributes into display:none
				// styles, so the template must carry those exact ids.
				if(plugin == BDRUtil.VMWARE_BACKUP_PLUGIN || plugin == BDRUtil.HYPERV_BACKUP_PLUGIN)
				{
				
					htmlstr = htmlstr.replaceAll("backupjobrprt.Totalvms", rpt.get_TOTALVMS());
					htmlstr = htmlstr.replaceAll("backupjobrprt.Successvms", rpt.get_SUCCESSVMS());
					htmlstr = htmlstr.replaceAll("backupjobrprt.Failedvms", rpt.get_FAILUREVMS());
					htmlstr = htmlstr.replaceAll("backupjobrprt.Warningvms", rpt.get_WARNINGVMS());
					htmlstr = htmlstr.replaceAll("backupjobrprt.Unprocessedvms", rpt.get_UNPROCESSEDVMS());
					htmlstr = htmlstr.replaceAll("backupjobrprt.Proxyagent", Matcher.quoteReplacement(rpt.get_PROXYAGENT()));
					htmlstr = htmlstr.replaceAll("id=\"File\"", "style=\"display:none;\"");
					htmlstr = htmlstr.replaceAll("id=\"disk\"", "style=\"display:none;\"");
				}
				else if(plugin == 14)
				{
					htmlstr = htmlstr.replaceAll("backupjobrprt.Proxyagent", Matcher.quoteReplacement(rpt.get_PROXYAGENT()));
					htmlstr = htmlstr.replaceAll("id=\"File\"", "style=\"display:none;\"");
					htmlstr = htmlstr.replaceAll("id=\"VM\"", "style=\"display:none;\"");
				}
				else
				{
					// Placeholders of the hidden sections are left unreplaced in the markup; only
					// the display:none style keeps them out of view.
					htmlstr = htmlstr.replaceAll("backupjobrprt.totalfiles", rpt.get_TOTALFILES());
					htmlstr = htmlstr.replaceAll("backupjobrprt.protectedfiles", rpt.get_PROTECTEDFILES());
					htmlstr = htmlstr.replaceAll("backupjobrprt.skippedfiles", rpt.get_SKIPPEDFILES());
					htmlstr = htmlstr.replaceAll("backupjobrprt.skippedfolders", rpt.get_SKIPPEDFOLDERS());
					htmlstr = htmlstr.replaceAll("id=\"VM\"", "style=\"display:none;\"");
					htmlstr = htmlstr.replaceAll("id=\"disk\"", "style=\"display:none;\"");
				}
				
				return htmlstr;
			}
				catch(Exception e)
				{
				e.printStackTrace();
				throw new Exception(e.getMessage());
				}
			}
	
	/**
	 * Appends the BackupType value to the current _backuptypestr, which starts as ""; when the key
	 * or the whole map is absent, the field is set to "".
	 */
	public void GetBackupTypeStr(Map<String,String> filterdetails)
	{
		
		_log4j.info("Inside GetBackupTypeStr::"+filterdetails.size());
		
		if (!filterdetails.isEmpty())
		{
			_log4j.info("Inside GetBackupTypeStr::filterdetails.containsKey(\"BackupType\")::"+!filterdetails.containsKey("BackupType"));
				if(filterdetails.containsKey("BackupType"))
				{
				_backuptypestr = _backuptypestr+filterdetails.get("BackupType");
				}
				else
					_backuptypestr="";
		
	}
		else
			_backuptypestr="";
	}
	
	

	/**
	 * Opens " and ( c.backup_plugin_type in (…)" and leaves its outer parenthesis open. On the
	 * VMware tab it also opens " or (backup_plugin_type = 0 ", so rows with type 0 can match too.
	 * GetBackupTypeQueryString is written to close whatever is still open.
	 */
	public String GetPluginTypeQueryString(boolean isVmwareTab) {
		String Plgintypeqrystr = "";
		if("".equals(_plugintypestr)==false)
		{
			Plgintypeqrystr = " and ( c.backup_plugin_type in ( " + Getquotesattachedvalues(_plugintypestr) + ")";
		}
		_log4j.info("_plugintypestr::"+_plugintypestr);
		
	//if vmwaretab is set, also include rows whose plugin type is 0
		if(isVmwareTab)
		{	
			Plgintypeqrystr = Plgintypeqrystr + " or (backup_plugin_type = 0 ";
		}
		return Plgintypeqrystr;
	}

	/**
	 * Example on the VMware tab with type 'F': " and  c.backup_type in ( 'F'))" closes the in list
	 * and the "or (" group, and the extra ")" closes the plugin group. Without a backup type, not
	 * on the VMware tab but with plugin types set, a single ")" is emitted instead. On the VMware
	 * tab without a backup type, "))" is emitted to close both open groups.
	 */
	public String GetBackupTypeQueryString(boolean isVMwareTab) {
		String Backuptypeqrystr = "";
		
		if("".equals(_backuptypestr)==false)
		{
			Backuptypeqrystr = " and  c.backup_type in ( " + Getquotesattachedvalues(_backuptypestr) + "))";
		}
	
		if(isVMwareTab || (_backuptypestr.isEmpty() && !_plugintypestr.isEmpty()) )
			Backuptypeqrystr = Backuptypeqrystr + ")";
		if(isVMwareTab && _backuptypestr.isEmpty())
			Backuptypeqrystr = Backuptypeqrystr + ")";
		_log4j.info("Backuptypeqrystr::"+Backuptypeqrystr);
		return Backuptypeqrystr;
	}
	/**
	 * A plain substring test: it is true only when the joined plugin list contains "12,14,16" with
	 * those values adjacent and in that order.
	 */
	public boolean IsVMWareTabBasedOnPluginType() {
		boolean isVmwareTab = false;
		if(_plugintypestr.contains("12,14,16"))
			isVmwareTab = true;
		return isVmwareTab;
	}


}
