/*
 * Builds backup reports, sends them by email, and works out report time windows and next run
 * times. A scheduled send loads the report's configuration, filters and schedule through
 * PostgresqlWrapper into this object's fields. An instant send fills the same fields from a JSON
 * object instead. Both then reach ConstructAndSendEmailReport, which picks a generator by
 * _reporttype, renders HTML through EmailReports and sends it. The fields are shared mutable
 * state, so loading must come before sending, and a scheduled send writes back the next run time
 * afterwards. Static helpers build SQL fragments and plugin-type lists for the report queries.
 */
package com.talvovik.Reports;

import com.talvovik.DatabaseConn.PostgresqlWrapper;
import com.talvovik.ReportLogger.EmailReportLogger;
import com.talvovik.utils.BDRUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ProcessEmailReports {
	public String _sggroupname = "";
	public int _sggroupid = 0;
	public int _managedserverid = 0;
	/**
	 * Stays -1 until GetGroupRoleAndName fills it; the machine trends and VM level generators
	 * receive it.
	 */
	public int _grouproleid = -1;
	public int _reportconfigid;
	/**
	 * Set in this class only by the instant path, from the raw report type; the scheduled path
	 * hands this object itself to GetMailConfiguredDetails.
	 */
	public int _isbackupcopy = -1;
	public int _sggroupmanagedserverid;
	public String _reportname;
	public String _reportdescription;
	public int _reporttype;
	public int _selectedTabs;
	/**
	 * Epoch seconds; it is both the end of the report window and the base from which
	 * UpdateNextScheduleTime steps forward.
	 */
	public long _nextscheduletime;
	/**
	 * Filter values as strings; GetDurationStr reads the "Duration" key and parses it as an
	 * integer.
	 */
	public HashMap<String, String> _filterdetails;
	/**
	 * UpdateNextScheduleTime reads the keys "scheduletype", "dayofschedule" and "time" from this
	 * map.
	 */
	public HashMap<String, Integer> _Scheduledetails;
	public String _recipientslist;
	/**
	 * These strings are spliced verbatim into the IN (...) lists of
	 * GetQueryForHistoricalBackupReports, so each must already be a comma-separated SQL value
	 * list; an empty string drops that filter.
	 */
	private String _clientstr;
	private String _backupstr;
	private String _plugintypestr;
	private String _clientbackupgroupnamestr;
	private String _backupstatusstr;
	/**
	 * Epoch seconds as text, written by GetDurationStr.
	 */
	private String _fromtimestr;
	private String _totimestr;
	/**
	 * Label such as "Duration [Last 7 days]", set as a side effect of GetPreviousReportUpdateTime.
	 */
	String _durationstr;

	PostgresqlWrapper _postgreswrapper;
	Logger _log4j;

	/**
	 * Tab codes that DefaultPluginTypesForSelectedTabs switches on.
	 */
	public static final int IMAGE_BACKUPS_TAB = 1;
	public static final int ENDPOINT_TAB = 2;
	public static final int APPLICATIONS_TAB = 3;

	/**
	 * Starts _sggroupid at 1 rather than the field's 0, and takes the shared database wrapper and
	 * logger instances.
	 */
	ProcessEmailReports() {
		_sggroupid = 1;
		_isbackupcopy = -1;
		_reportconfigid = 0;
		_sggroupmanagedserverid = 0;
		_nextscheduletime = 0;
		_reportname = "";
		_reportdescription = "";
		_reporttype = 0;
		_selectedTabs = 0;
		_clientstr = "";
		_backupstr = "";
		_plugintypestr = "";
		_durationstr = "";
		_backupstatusstr = "";	
		_clientbackupgroupnamestr = "";	
		_fromtimestr = "";
		_totimestr = "";
		_filterdetails = new HashMap<String, String>();
		_filterdetails.clear();
		_Scheduledetails = new HashMap<String, Integer>();
		_Scheduledetails.clear();
		_postgreswrapper = PostgresqlWrapper.GetPostgresDBInstance();
		_log4j = EmailReportLogger.GetLoggerObject();
	}

	/**
	 * Loads everything a scheduled send needs. The configuration call comes first and receives
	 * this object. The filter and schedule maps then replace the existing ones. The group lookup
	 * comes last because it reads _sggroupid and _managedserverid, which are set above. The same
	 * id is used as both the group managed server id and the managed server id.
	 */
	public void GetParamsForScheduleEmailReport(int sggroupid, int reportconfigid, int sgGroupManagedServerId) {
		_sggroupid = sggroupid;
		_reportconfigid = reportconfigid;
		_sggroupmanagedserverid = sgGroupManagedServerId;
		_managedserverid = sgGroupManagedServerId;
		_postgreswrapper.GetMailConfiguredDetails(_sggroupid, _reportconfigid, _sggroupmanagedserverid, this);
		_filterdetails = _postgreswrapper.GetMailFilterDetails(_sggroupid, _reportconfigid, _sggroupmanagedserverid);
		_Scheduledetails = _postgreswrapper.GetMailScheduleDetails(_sggroupid, _reportconfigid, _sggroupmanagedserverid);
		GetGroupRoleAndName();
	}

	// Get group role and group name
	private void GetGroupRoleAndName() {
		// If "group_role_id" is absent, unboxing the null into the int field throws
		// NullPointerException; a value of another type throws ClassCastException.
		Map<String, Object> groupInfo = _postgreswrapper.GetGroupInfo(_sggroupid, _managedserverid);
		_grouproleid = (Integer)groupInfo.get("group_role_id");
		_sggroupname = (String)groupInfo.get("sg_group_name");
	}

	/**
	 * Keys missing from the schedule map leave their values at 0, and a scheduleType of 0 falls to
	 * the daily default. The step is taken from _nextscheduletime, so a daily schedule at 1000000
	 * becomes 1086400 whatever the current time is.
	 */
	public void UpdateNextScheduleTime() {
		String tempkey = "";
		int scheduleType = 0, dayOfSchedule = 0, scheduleTime = 0;
		Set<Map.Entry<String, Integer>> enteries = _Scheduledetails.entrySet();
		for (Map.Entry<String, Integer> e : enteries) {
			tempkey = e.getKey();
			if (tempkey.equals("scheduletype"))
				scheduleType = e.getValue();
			else if (tempkey.equals("dayofschedule"))
				dayOfSchedule = e.getValue();
			else if (tempkey.equals("time"))
				scheduleTime = e.getValue();
		}
		long nextschdletime = GetNextReportScheduleTime(_nextscheduletime, scheduleType, scheduleTime, dayOfSchedule);
		_postgreswrapper.SetNextReportScheduleTime(_sggroupid, _reportconfigid,_sggroupmanagedserverid, nextschdletime);
		_log4j.info("Updated next schedule time as ::" + nextschdletime);
	}
	
	/**
	 * A missing "Duration" key or an empty map gives type 0 (today); a non-numeric value throws
	 * NumberFormatException. The window ends at _nextscheduletime and starts where
	 * GetPreviousReportUpdateTime says.
	 */
	public void GetDurationStr(HashMap<String, String> filterdetails){
		int durationType = 0;
		
		if(! filterdetails.isEmpty()){

			if(filterdetails.containsKey("Duration")){
				durationType = Integer.parseInt(filterdetails.get("Duration"));
			}
		}else{
			durationType = 0; //Default Duration is Today
		}

		// For instant reports this is the current time in seconds, so the window ends now.
		long totime = _nextscheduletime;
		long fromtime = GetPreviousReportUpdateTime(durationType, totime);

		System.out.println("from time ::" + fromtime + "   to time ::" + totime+ "given durationType :: "+durationType);
		_log4j.info("from time ::" + fromtime + "   to time ::" + totime+ "given durationType :: "+durationType);

		_fromtimestr = String.valueOf(fromtime);
		_totimestr = String.valueOf(totime);

	}
	
	/**
	 * Selects report rows joined with success counts, the backup group and its plugin type. The
	 * exclusion clause always fills whereqry, so each optional filter that follows is joined with
	 * a leading " and ".
	 */
	public String GetQueryForHistoricalBackupReports(){

		String GetReportsquery = "";
		String timeqrystr = "";
		String Plgintypeqrystr = "";
		String Backupstsqrystr = "";
		String Clientqrystr = "";
		String bakpqrystr = "";
		String whereqry=""; //Filter Condition
		
		GetReportsquery = "SELECT a.parent_group_name AS PARENTNAME,";
		GetReportsquery += " a.client_name AS CLIENTNAME,";
		GetReportsquery += " a.reseller_name AS RESELLERNAME,";
		GetReportsquery += " a.backup_name AS BACKUPNAME,";
		GetReportsquery += " a.schedule_start_time AS SCHEDULESTARTTIME,";
		GetReportsquery += " a.next_schedule_time AS NEXTSCHEDULETIME,";
		GetReportsquery += " a.no_of_attempts AS NOOFATTEMPTS,";
		GetReportsquery += " a.backup_status AS BACKUPSTATUS,";
		GetReportsquery += " a.schedule_end_time AS SCHEDULEENDTIME,";
		GetReportsquery += " a.schedule_type AS SCHEDULETYPE,";
		GetReportsquery += " a.report_status AS REPORTSTATUS,";
		GetReportsquery += " a.remarks AS REMARKS,";
		GetReportsquery += " b.total_files AS TOTALFILES,";
		GetReportsquery += " b.protected_files AS PROTECTEDFILES,";
		GetReportsquery += " b.skipped_files AS SKIPPEDFILES,";
		GetReportsquery += " b.skipped_folders AS SKIPPEDFOLDERS,";
		GetReportsquery += " c.sg_group_id AS SGGROUPID,";
		GetReportsquery += " c.parent_group_id AS PARENTGROUPID,";
		GetReportsquery += " d.backup_plugin_type AS PLUGINTYPE,";
		GetReportsquery += " a.error_code AS ERRORCODE";
		GetReportsquery += " FROM client_report_details AS a";
		GetReportsquery += " LEFT OUTER JOIN success_schedule_details AS b";
		GetReportsquery += " ON a.customer_id = b.customer_id AND a.client_name = b.client_name AND a.backup_name = b.backup_name AND a.report_id = b.report_id";
		GetReportsquery += " LEFT OUTER JOIN sg_groups AS c";
		// Matches the role-4 group named after the backup whose parent is the group named after
		// the client; with no match, the c and d columns come back null.
		GetReportsquery += " ON a.backup_name = c.sg_group_name AND c.group_role_id = 4 AND c.parent_group_id IN (SELECT sg_group_id FROM sg_groups WHERE sg_group_name = a.client_name)";
		GetReportsquery += " LEFT OUTER JOIN backup_group_details AS d";
		GetReportsquery += " ON c.sg_group_id = d.sg_group_id";
		
		// Leaves out backup groups whose unit is configured with is_vm_replication = 1, matching
		// client names to role-3 groups and backup names to role-4 groups.
		String tempwhereqry = " WHERE c.sg_group_id NOT IN (SELECT j.sg_group_id FROM plugin_configured_unit_details AS h, sg_groups AS i, sg_groups AS j";
		tempwhereqry += " WHERE i.group_role_id = 3 AND j.group_role_id = 4 AND h.client_name = i.sg_group_name AND h.backup_name = j.sg_group_name AND h.is_vm_replication = 1)";

		
		whereqry = tempwhereqry;

		// The time filter needs both bounds and is half-open: an end time equal to _fromtimestr is
		// included, one equal to _totimestr is not.
		if (!"".equals(_fromtimestr) && !"".equals(_totimestr)){
			
			if(whereqry != "")
				timeqrystr = " and ";
			timeqrystr = timeqrystr + " a.SCHEDULE_END_TIME >= " + _fromtimestr + " and a.SCHEDULE_END_TIME < " + _totimestr;
		}

		if (!"".equals(_plugintypestr)){
			if(whereqry != "")
				Plgintypeqrystr = " and ";
			
			Plgintypeqrystr = Plgintypeqrystr + " d.BACKUP_PLUGIN_TYPE in ( " + _plugintypestr + ")";
		}

		if (!"".equals(_backupstatusstr)){
			if(whereqry != "")
				Backupstsqrystr = " and ";
			Backupstsqrystr = Backupstsqrystr + " a.REPORT_STATUS in ( " + _backupstatusstr + ")";
		}

		if (!"".equals(_clientstr)){
			if(whereqry != "")
				Clientqrystr = " and ";
			Clientqrystr = Clientqrystr + " a.CLIENT_NAME in ( " + _clientstr + ")";
		}

		if (!"".equals(_backupstr)){
			if(whereqry != "")
				bakpqrystr = " and ";
			bakpqrystr = bakpqrystr + " a.BACKUP_NAME in ( " + _backupstr + ")";
		}
		
		whereqry = tempwhereqry+timeqrystr + Plgintypeqrystr + Backupstsqrystr + Clientqrystr + bakpqrystr;

		// PostgreSQL folds the unquoted A to lower case, so it refers to the alias a.
		GetReportsquery = GetReportsquery + whereqry + " ORDER BY A.SCHEDULE_START_TIME DESC ";

		return GetReportsquery;
	}
	
	/**
	 * Exceptions from sending propagate, so the next schedule time is not advanced when a send
	 * throws. Report type 1 never advances it here.
	 */
	public String ConstructAndSendScheduleEmailReport(int sggroupid, int reportconfigid, int sgGroupManagedServerId) throws Exception
	{
		GetParamsForScheduleEmailReport(sggroupid, reportconfigid,sgGroupManagedServerId);
		String returnstatus = ConstructAndSendEmailReport(sggroupid, reportconfigid, sgGroupManagedServerId);

		if(_reporttype != 1)
			UpdateNextScheduleTime();

		return returnstatus;
	}

	/**
	 * Sends one report at once: filters is a JSON object holding the fields of an email_report_config row,
	 * and the report's period ends now
	 */
	public String ConstructAndSendInstantEmailReport(String filters) throws Exception
	{
		// json-simple yields Long for integer values, hence the cast to Number; a missing key
		// throws NullPointerException, and non-object JSON throws ClassCastException.
		JSONObject config = (JSONObject) new JSONParser().parse(filters);
		_sggroupid = ((Number) config.get("sg_group_id")).intValue();
		_sggroupmanagedserverid = ((Number) config.get("managed_server_id")).intValue();
		_managedserverid = _sggroupmanagedserverid;
		int reportType = ((Number) config.get("report_type")).intValue();
		// The raw report_type is mapped separately to the report type, the selected tab and the
		// backup-copy flag.
		_reporttype = _postgreswrapper.GetActualReportType(reportType);
		_selectedTabs = _postgreswrapper.GetSelectedTabType(reportType);
		_isbackupcopy = BDRUtil.GetIsBackupCopyFromReportType(reportType);
		_reportname = (String) config.get("report_name");
		_reportdescription = (String) config.get("report_description");
		_recipientslist = (String) config.get("email_recipients");
		_nextscheduletime = System.currentTimeMillis() / 1000;
		JSONObject filterdetails = (JSONObject) config.get("filter_details");
		// Values are stored through String.valueOf, so a JSON null becomes "null"; entries are
		// added to the existing map, so keys from earlier calls on this instance remain.
		for (Object key : filterdetails.keySet())
			_filterdetails.put((String) key, String.valueOf(filterdetails.get(key)));
		JSONObject scheduledetails = (JSONObject) config.get("schedule_details");
		for (Object key : scheduledetails.keySet())
			_Scheduledetails.put((String) key, Integer.parseInt(String.valueOf(scheduledetails.get(key))));
		GetGroupRoleAndName();

		// _reportconfigid is not set by this method; on a new instance it is still 0 from the
		// constructor.
		return ConstructAndSendEmailReport(_sggroupid, _reportconfigid, _sggroupmanagedserverid);
	}

	// builds the report chosen by _reporttype and sends it
	private String ConstructAndSendEmailReport(int sggroupid, int reportconfigid, int sgGroupManagedServerId) throws Exception
	{
		String bodyTemplate = "";
		String returnstatus = "";
		
		//Duration is not computed for report types 1, 4 and 5
		if (_reporttype != 1 && _reporttype != 4 && _reporttype != 5)
		{
			// Sets _fromtimestr, _totimestr and _durationstr; this runs for type 6 and for any
			// type other than 1, 4 or 5.
			GetDurationStr(_filterdetails);

		}
		//Backup job level report
		if(_reporttype == 1)
		{	
			// Failures here are printed and rethrown as a plain Exception carrying only the
			// message, so callers lose the original type and cause.
			try{
				BackupJobLevelReportGenerator reportGenerator = new BackupJobLevelReportGenerator(_sggroupid, _sggroupmanagedserverid, _nextscheduletime,
						_filterdetails, _Scheduledetails, _selectedTabs,_isbackupcopy);

				// Every branch runs the same steps: the generator names its template, the sender
				// loads it, the generator fills it, then the sender wraps it, collects attachments
				// and sends it.
				EmailReports emailsender = new EmailReports();

				emailsender.Initialize(sggroupid, sgGroupManagedServerId, reportconfigid);

				bodyTemplate = emailsender.Getreporthtmlbodystring(reportGenerator.GetTemplateFilePath(),reportGenerator.GetReportTypeString());
				String content = reportGenerator.GenerateReportAsHtml(bodyTemplate, _reportname, _reportdescription);

				// Header and footer are added before the attachments are collected, because
				// getattachmentlist reads the final content.
				content = emailsender.AttachHeaderandFooterwithBody(content);

				ArrayList<String> attachlist = emailsender.getattachmentlist(content);
				returnstatus = emailsender.SendMessage(_recipientslist, reportGenerator.GetEmailSubject(), content, attachlist);

			}
			catch (Exception e) {
				e.printStackTrace();
				throw new Exception(e.getMessage());
			}
		}
		//Backup job trends report
		else if(_reporttype == 4)
		{	
			try{
				BackupJobTrendsReportGenerator report = new BackupJobTrendsReportGenerator(
					_sggroupid, _sggroupmanagedserverid, _nextscheduletime,
					_filterdetails, _Scheduledetails,  _selectedTabs, _isbackupcopy);
					
				EmailReports emailsender = new EmailReports();

				emailsender.Initialize(sggroupid, sgGroupManagedServerId, reportconfigid);

				bodyTemplate = emailsender.Getreporthtmlbodystring(report.GetTemplateFilePath(), report.GetReportTypeString());
				String content = report.GenerateReportAsHtml(bodyTemplate);
				content = emailsender.AttachHeaderandFooterwithBody(content);

				ArrayList<String> attachlist = emailsender.getattachmentlist(content);
				returnstatus = emailsender.SendMessage(_recipientslist, report.GetEmailSubject(), content, attachlist);
			}
			catch (Exception ex) {
			    	// Logs the filters, schedule and ids with the cause, then rethrows the same
			    	// exception unchanged.
			    	String errmsg = String.format("Exception occurred while generating backup report : %s : %s : %d : %d",
					            _filterdetails, _Scheduledetails, sggroupid, reportconfigid);
			    	EmailReportLogger.GetLoggerObject().error(errmsg, ex);
			    	throw ex;
			}
		}
		//Machine trends report
		else if(_reporttype == 5)
		{
			try{
				// Needs the group role and name, so GetGroupRoleAndName must have run before this
				// call.
				MachineTrendsReportGenerator report = new MachineTrendsReportGenerator(_sggroupid, _managedserverid, _grouproleid, _sggroupname,
						_nextscheduletime, _filterdetails, _Scheduledetails, _selectedTabs);
				EmailReports emailsender = new EmailReports();

				emailsender.Initialize(sggroupid, sgGroupManagedServerId, reportconfigid);
				bodyTemplate = emailsender.Getreporthtmlbodystring(report.GetTemplateFilePath(), report.GetReportTypeString());
				String content = report.GenerateReportAsHtml(bodyTemplate);
				content = emailsender.AttachHeaderandFooterwithBody(content);

				ArrayList<String> attachlist = emailsender.getattachmentlist(content);
				returnstatus = emailsender.SendMessage(_recipientslist, report.GetEmailSubject(), content, attachlist);
			}
			catch (Exception ex) {
			    String errmsg = String.format("Exception occurred while generating backup report : %s : %s : %d : %d",
					            _filterdetails, _Scheduledetails, sggroupid, reportconfigid);
			    EmailReportLogger.GetLoggerObject().error(errmsg, ex);
			    throw ex;
			}
		}
		//VM level report
		else if(_reporttype == 6)
		{
			try{
				VmLevelReportGenerator report = new VmLevelReportGenerator(_sggroupid, _managedserverid, _grouproleid, _sggroupname,
						_nextscheduletime, _filterdetails, _Scheduledetails, _selectedTabs);
				EmailReports emailsender = new EmailReports();

				emailsender.Initialize(sggroupid, sgGroupManagedServerId, reportconfigid);
				bodyTemplate = emailsender.Getreporthtmlbodystring(report.GetTemplateFilePath(), report.GetReportTypeString());
				String content = report.GenerateReportAsHtml(bodyTemplate);
				content = emailsender.AttachHeaderandFooterwithBody(content);

				ArrayList<String> attachlist = emailsender.getattachmentlist(content);
				returnstatus = emailsender.SendMessage(_recipientslist, report.GetEmailSubject(), content, attachlist);
			}
			catch (Exception ex) {
			    String errmsg = String.format("Exception occurred while generating backup report : %s : %s : %d : %d",
					            _filterdetails, _Scheduledetails, sggroupid, reportconfigid);
			    EmailReportLogger.GetLoggerObject().error(errmsg, ex);
			    throw ex;
			}
		}
		
		// A report type outside 1, 4, 5 and 6 sends nothing and returns the empty string; only the
		// exact text "SUCCESS" counts as success.
		if ("SUCCESS".equals(returnstatus))
		{
			System.out.println("email sent status ::" + "Email Sent Successfully");
		}
		else
		{
			System.out.println("email sent status ::" + returnstatus);
		}

		return returnstatus;
	}
	
	/**
	 * Returns the window start in epoch seconds and sets _durationstr to match. Any type other
	 * than 0 to 6 falls back to one day.
	 */
	public long GetPreviousReportUpdateTime(int updateType, long toTime ){
		 long fromTime= 0;
		Calendar cal = null;
		switch(updateType)
		{
		case 0:
			cal = Calendar.getInstance();
			// toTime is in seconds; Calendar works in milliseconds.
			cal.setTimeInMillis(toTime * 1000);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			// Gives local midnight of toTime's day, so 15:30 becomes 00:00 of the same day;
			// leftover milliseconds are dropped by the integer division.
			fromTime = cal.getTimeInMillis() / 1000;
			_durationstr = "Duration [Today]";
			break;
		case 1:
			fromTime = toTime - (60*60*24) ;
			_durationstr = "Duration [Last 1 day]";
			break;
		case 2:
			fromTime = toTime - (60*60*24*2) ;
			_durationstr = "Duration [Last 2 days]";
			break;
		case 3:
			fromTime = toTime - (60*60*24*3) ;
			_durationstr = "Duration [Last 3 days]";
			break;
		case 4:
			// Example: type 4 subtracts 604800 seconds.
			fromTime = toTime - (60*60*24*7) ;
			_durationstr = "Duration [Last 7 days]";
			break;
		case 5:
			fromTime = toTime - (60*60*24*15) ;
			_durationstr = "Duration [Last 15 days]";
			break;
		case 6:
			fromTime = toTime - (60*60*24*30);
			_durationstr = "Duration [Last 30 days]";
			break;				
		default:
			fromTime = toTime - (60*60*24) ;
			_durationstr = "Duration [Last 1 day]";
			break;
		}
		
		return fromTime;
	}
	
	/**
	 * Returns epoch seconds. An oldReportUpdateTime of 0 means no earlier run, so the time is
	 * computed from the current clock; otherwise a fixed step is added to the old time.
	 */
	public long GetNextReportScheduleTime(long oldReportUpdateTime, int scheduleType, int scheduleTime, int dayOfSchedule){

		long nextReportUpdateTime = 0;
		
		int thisDay = 0, thisMonth = 0, thisYear = 0, thisWeekDay = 0;

		Calendar currcal = Calendar.getInstance();
		long currentTime = currcal.getTimeInMillis() / 1000; //Current Time
		// scheduleTime is given as HHMM
		int hours = scheduleTime/100, mins = scheduleTime%100;
		if(oldReportUpdateTime == 0){
			Calendar cal = Calendar.getInstance();
			thisDay = cal.get(Calendar.DAY_OF_MONTH);
			thisMonth = cal.get(Calendar.MONTH);
			thisYear = cal.get(Calendar.YEAR);
			// This is DAY_OF_WEEK plus one, so Sunday gives 2 and Saturday gives 8; dayOfSchedule
			// is compared on this scale. It is set only when oldReportUpdateTime is 0, the only
			// case that reads it.
			thisWeekDay =  cal.get(Calendar.DAY_OF_WEEK) + 1;
		}
		_log4j.info("oldReportUpdateTime ::" + oldReportUpdateTime + "scheduleType ::"+ scheduleType + "scheduleTime ::"+ scheduleTime +"dayOfSchedule ::"+ dayOfSchedule);
			
		switch(scheduleType)
		{

		// Daily schedule
		case 1:

			if(oldReportUpdateTime == 0){
				// Starts from tomorrow at HH:MM; the check below adds one more day only if that
				// moment is not after now.
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, 1);
				cal.set(Calendar.HOUR_OF_DAY, hours);
				cal.set(Calendar.MINUTE, mins);
				cal.set(Calendar.SECOND, 0);
				nextReportUpdateTime = cal.getTimeInMillis() / 1000;  
				
				// If current time is more than next report update time, it should point to next day.
				if(currentTime >= nextReportUpdateTime)
					nextReportUpdateTime = nextReportUpdateTime + 60*60*24;
			}
			else{
				nextReportUpdateTime = oldReportUpdateTime + 60*60*24;  
			} 

			break;

		// Weekly schedule
		case 2:

			if(oldReportUpdateTime == 0){
				
				int noOfDays = 0;
				// Example: thisWeekDay 4 and dayOfSchedule 2 give 7 - (4 - 2) = 5 days ahead;
				// equal values give 0, meaning today at HH:MM.
				if (thisWeekDay > dayOfSchedule)
					noOfDays = 7 - (thisWeekDay - dayOfSchedule);
				else 
					noOfDays = dayOfSchedule - thisWeekDay;
				
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, noOfDays);
				cal.set(Calendar.HOUR_OF_DAY, hours);
				cal.set(Calendar.MINUTE, mins);	
				cal.set(Calendar.SECOND, 0);
				nextReportUpdateTime = cal.getTimeInMillis() / 1000;
				
				// If current time is more than next report update time, it should point to next week.
				if(currentTime >= nextReportUpdateTime)
					nextReportUpdateTime = nextReportUpdateTime + 60*60*24*7;
			}
			else{
				nextReportUpdateTime = oldReportUpdateTime + 60*60*24*7;
			} 
			break;


		// Monthly schedule
		case 3:
			
			if(oldReportUpdateTime == 0){
			
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MINUTE, mins);
				cal.set(Calendar.HOUR_OF_DAY, hours);
				// The day is clamped to the month's length, so day 31 in a 28-day February becomes
				// the 28th.
				cal.set(Calendar.DAY_OF_MONTH, Math.min(cal.getActualMaximum(Calendar.DATE), dayOfSchedule));
				
				nextReportUpdateTime = cal.getTimeInMillis() / 1000;
				
				// If this month's schedule has already passed, it should be next month
				if (currentTime >= nextReportUpdateTime) {
					// Clamping again after the month change matters because the new month can be
					// longer; an earlier clamp to 28 is raised back to up to dayOfSchedule.
					cal.add(Calendar.MONTH, 1);
					cal.set(Calendar.DAY_OF_MONTH, Math.min(cal.getActualMaximum(Calendar.DATE), dayOfSchedule));
					nextReportUpdateTime = cal.getTimeInMillis() / 1000;
				}
			}
			else {

				// Keeps the old hour and minute. Example: a run on Feb 28 with dayOfSchedule 31
				// moves to Mar 28, then is set to Mar 31.
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(oldReportUpdateTime * 1000);
				cal.add(Calendar.MONTH, 1);
				cal.set(Calendar.DAY_OF_MONTH, Math.min(cal.getActualMaximum(Calendar.DATE), dayOfSchedule));
				nextReportUpdateTime = cal.getTimeInMillis() / 1000;
			}

			break;
		// Any scheduleType other than 1, 2 or 3 is treated the same as daily.
		default: //Default will be daily
			
			if(oldReportUpdateTime == 0){
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, 1);
				cal.set(Calendar.HOUR_OF_DAY, hours);
				cal.set(Calendar.MINUTE, mins);
				cal.set(Calendar.SECOND, 0);
				nextReportUpdateTime = cal.getTimeInMillis() / 1000;
				
				// If current time is more than next report update time, it should point to next day.
				if(currentTime >= nextReportUpdateTime)
					nextReportUpdateTime = nextReportUpdateTime + 60*60*24;
			}
			else{
				nextReportUpdateTime = oldReportUpdateTime + 60*60*24;
			} 

			break;
		}

		return nextReportUpdateTime;
	}
	
	/**
	 * Returns a comma-separated list of plugin type codes for the tab, ready for an IN (...) list;
	 * an unknown tab gives the empty string.
	 */
	public static String DefaultPluginTypesForSelectedTabs(int selectedTabs)
    {
        String pluginTypeString = "";                   
        switch(selectedTabs)
        {
        	case IMAGE_BACKUPS_TAB:
        		System.out.println("Inside AllPluginTypes under Vmware tab");
        		pluginTypeString = "12,14,16";
        		break;
        	case ENDPOINT_TAB:
        		System.out.println("Inside AllPluginTypes under Endpoints tab");
        		pluginTypeString = "0";
        		break;
        	case APPLICATIONS_TAB:
        		System.out.println("Inside AllPluginTypes under Applications");
        		pluginTypeString = "2,3,4,5,6,8,9,17";
        		break;
        	default:
        		System.out.println("Inside Default case.Do nothing");
        }
        return pluginTypeString;
    }
	
	/**
	 * Selects names of backup groups joined with vm_level_backup_report on matching plugin type.
	 * The plugin-type fragment and then the backup-type fragment are appended verbatim with "and",
	 * so each must be a complete SQL condition.
	 */
	public static String GetBackupTypeQueryFromBgd(String backupTypeQueryFromCliBak, String pluginTypeQueryFromCliBak)
    {
        String backupTypeQuery = "";
                    
        backupTypeQuery = "select sg.sg_group_name from backup_group_details as bgd, sg_groups as sg,";
        backupTypeQuery = backupTypeQuery +  " vm_level_backup_report where backup_name=sg.sg_group_name";
        backupTypeQuery = backupTypeQuery +   " and sg.sg_group_id=bgd.sg_group_id and bgd.backup_plugin_type=plugin_type and ";
        backupTypeQuery = backupTypeQuery + pluginTypeQueryFromCliBak;
        backupTypeQuery = backupTypeQuery + " and ";
        backupTypeQuery = backupTypeQuery + backupTypeQueryFromCliBak;
        return backupTypeQuery;
    }

}
