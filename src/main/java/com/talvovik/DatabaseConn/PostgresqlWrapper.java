/*
 * Gives the email-report code one PostgreSQL connection and the queries it needs: it reads report
 * and mailer settings, updates schedule and remark columns, gathers backup ids for groups, and
 * turns query rows into report objects or HTML. GetPostgresDBInstance builds the single shared
 * instance and connects it using the XML configuration, and TerminatepostgresDB closes it again.
 * Most methods reuse the shared _stmt and _rSet fields, then close and null them before returning,
 * so calls on one instance must not overlap or nest while one of them holds an open result set.
 * The HTML methods bind their values through PlugArgumentsIntoPrepStmt and pass each row, or each
 * group of rows, to a generator object that appends markup to a StringBuilder.
 */
package com.talvovik.DatabaseConn;

import com.talvovik.EncryptionAPI.EncryptionAPI;
import com.talvovik.ReportLogger.EmailReportLogger;
import com.talvovik.Reports.BackupJobLevelReport;
import com.talvovik.Reports.BackupJobLevelReportGenerator;
import com.talvovik.Reports.BackupJobTrendsReportGenerator;
import com.talvovik.Reports.EmailReportErrorMsgForErrorCode;
import com.talvovik.Reports.EmailReports;
import com.talvovik.Reports.HistoricalBackupReport;
import com.talvovik.Reports.MachineTrendsReportGenerator;
import com.talvovik.Reports.ProcessEmailReports;
import com.talvovik.Reports.VmLevelReportGenerator;
import com.talvovik.utils.BDRUtil;
import com.talvovik.utils.StringUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.Logger;
import org.postgresql.util.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PostgresqlWrapper {

	/**
	 * The single connection, opened by InitializeDB and used by every query method; it is closed
	 * only in Finalize.
	 */
	private Connection      _conn;
	/**
	 * Statement shared across methods. Each method assigns it, then closes and nulls it, so a
	 * method that calls another query method must finish with its own statement first or the inner
	 * call replaces it.
	 */
	private Statement       _stmt;
	/**
	 * Result set shared the same way as _stmt. Methods that loop over one query while running
	 * another declare a local ResultSet instead.
	 */
	private ResultSet       _rSet;
	private String _url,_postgressqlhost;
	private String	_user, _password;
	private String _postgresDBName;
	/**
	 * Port placed in the JDBC URL. It is read only inside InitializeDB, when the connection is
	 * opened.
	 */
	private int _DBPort = 32010;
	/**
	 * Lazily created shared instance. TerminatepostgresDB sets it back to null, so the next
	 * GetPostgresDBInstance opens a fresh connection.
	 */
	private static PostgresqlWrapper _postgresdb = null;
	private Logger logger = EmailReportLogger.GetLoggerObject();
	
	/**
	 * Empty strings rather than nulls let InitializeDB test lengths for its defaults without null
	 * checks when the configuration file cannot be read.
	 */
	public PostgresqlWrapper() {
		
		_conn = null;
		_stmt = null;
		_rSet = null;
		_user = "";
		_password = "";
		_postgressqlhost = "";
		_postgresDBName = "";
	}

	/**
	 * Only the first call creates and connects the instance. Later calls return it unchanged until
	 * TerminatepostgresDB clears it.
	 */
	public static PostgresqlWrapper GetPostgresDBInstance() {
		
		if (_postgresdb == null) {
			
			_postgresdb = new PostgresqlWrapper();
			_postgresdb.InitializeDB();
		}
		
		return _postgresdb;
	}
	
	/**
	 * A second call does nothing because the field is already null after the first one.
	 */
	public static void TerminatepostgresDB() {
		
		if (_postgresdb != null) {
			
			_postgresdb.Finalize();
			_postgresdb = null;
		}
	}
	
	/**
	 * Reads the first Database element of conf/SGConfiguration.conf, resolved against the working
	 * directory, and fills user, password, host and database name. It then applies defaults and
	 * opens the connection. If the file is missing or cannot be parsed, only a stack trace is
	 * printed: the constructor's empty strings remain, so the defaults below apply and user and
	 * password stay empty.
	 */
	private void InitializeDB() {
		
		try { 
			
			File xmlConfFile = new File("conf/SGConfiguration.conf");
	
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// These three features turn off loading of external entities and external DTDs, so
			// parsing reads only the configuration file itself.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
	
			Document doc = dBuilder.parse(xmlConfFile);
	
			// Only the first Database element is used. With none, item(0) returns null and every
			// field keeps its earlier value.
			Element dbEle = (Element) doc.getElementsByTagName("Database").item(0);
			
			if (dbEle != null){
				// getAttribute returns an empty string for a missing attribute, which the length
				// checks below treat as absent.
				_user = dbEle.getAttribute("UserName");
				// Despite its name, decodedPassword holds the still-encoded Base64 text of the
				// attribute.
				String decodedPassword = dbEle.getAttribute("Password");
				//decode the password
				_password = new String(Base64.decode(decodedPassword));
				_postgressqlhost = dbEle.getAttribute("HostName");
				_postgresDBName = dbEle.getAttribute("DatabaseName");
			}
		}catch (Exception e) {
			
			e.printStackTrace();
		}
		
		/*
		 * If any of the values obtained from the configuration file is not present,
		 * replace it with a default value
		 */
		
		if (_postgressqlhost.length() <= 0)
			_postgressqlhost = "localhost";
		if (_postgresDBName.length() <= 0)
			_postgresDBName = "SGDatabase";
		
		_url = "jdbc:postgresql://"+_postgressqlhost+":"+_DBPort+"/"+_postgresDBName;
		System.out.println("$$$ Postgresql host url :"+_url);
		try {
			
			// Loads the PostgreSQL driver class so DriverManager can find it. A missing driver is
			// only printed here and then shows up as the connection failure below.
			Class.forName("org.postgresql.Driver");
			
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		}
		
		try {
			
			_conn = DriverManager.getConnection(_url,_user,_password);
			
		} catch (SQLException ex) {
			ex.printStackTrace();
			// The failure is rethrown as an unchecked exception carrying the URL, so it reaches
			// the caller of GetPostgresDBInstance.
			throw new IllegalStateException("Could not connect to the database at "+_url+" : "+ex.getMessage(), ex);
		}

	}
	
	/**
	 * Closes the result set and statement before the connection they depend on. This is an
	 * ordinary method, not Object.finalize, so it runs only when called, as TerminatepostgresDB
	 * does.
	 */
	public void Finalize() {
		
		try {
			
			if (_rSet != null)
				_rSet.close();
			if (_stmt != null)
				_stmt.close();
			if (_conn != null)
				_conn.close();
			
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		
	}
	
	
	/**
	 * Changes only the stored port. The URL is built in InitializeDB when the shared instance is
	 * created, so calling this on an instance that is already connected leaves its open connection
	 * unchanged.
	 */
	public void SetPostgresDBPort(int port)
	{
		this._DBPort = port;
	}
	
	
	/**
	 * Copies one email_report_config row, matched by group, config id and managed server, into
	 * fields of processreports. Only the first matching row is used; with no match, processreports
	 * is left unchanged. The three ids are int values joined into the SQL text.
	 */
	public void GetMailConfiguredDetails(int groupID,int reportconfigid,int sgGrpmanagedServerId,ProcessEmailReports processreports)	{
		
		String Query = "select REPORT_TYPE,REPORT_NAME,REPORT_DESCRIPTION,next_schedule_time,email_recipients " +
		 " from  email_report_config where SG_GROUP_ID= " + groupID +
		 " and report_config_id = " + reportconfigid +
		 " and managed_server_id="+sgGrpmanagedServerId;
		
		try {
			
			_stmt = _conn.createStatement();
			_rSet = _stmt.executeQuery(Query);
			
			if(_rSet.next())
			{
				// REPORT_TYPE packs several values into one number. The last two digits give the
				// report type and the thousands give the selected tab (see GetActualReportType and
				// GetSelectedTabType). BDRUtil derives the backup-copy flag from the same number.
				int reportType = _rSet.getInt("REPORT_TYPE");
				processreports._reporttype = GetActualReportType(reportType);
				processreports._selectedTabs = GetSelectedTabType(reportType);
				processreports._isbackupcopy = BDRUtil.GetIsBackupCopyFromReportType(reportType);
				processreports._reportname =  _rSet.getString("REPORT_NAME");
				processreports._reportdescription =  _rSet.getString("REPORT_DESCRIPTION");
				processreports._nextscheduletime = _rSet.getLong("next_schedule_time");
				processreports._recipientslist = _rSet.getString("email_recipients");
			}	
			if (_rSet != null){
				_rSet.close();
				_rSet = null;
			}
			if (_stmt != null){
				_stmt.close();
				_stmt = null;
			}
			
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Expands the FILTER_DETAILS JSON object of the matching config rows into key/value text pairs
	 * with PostgreSQL's json_each_text and returns them as a map. If several rows give the same
	 * key, the first one read is kept. On an SQL error, whatever was collected so far is returned.
	 */
	public HashMap<String,String> GetMailFilterDetails(int groupID,int reportconfigid,int sgGrpManagedServerId)	{
		
		HashMap<String,String> filterdetails = new HashMap<String,String>();
		EmailReportLogger.GetLoggerObject();
		String Query = "SELECT json_data.key AS key, json_data.value AS value FROM email_report_config, json_each_text(email_report_config.FILTER_DETAILS) AS json_data WHERE SG_GROUP_ID = "+
		 groupID + " and report_config_id =" + reportconfigid + " and managed_server_id=" + sgGrpManagedServerId ;
		
		String tempkey = "";
		String tempvalue = "";
		try {
			
			_stmt = _conn.createStatement();
			_rSet = _stmt.executeQuery(Query);
			while(_rSet.next())
			{
				tempkey = _rSet.getString("key");
				tempvalue = _rSet.getString("value");
				
				if(!filterdetails.containsKey(tempkey))
				{
					filterdetails.put(tempkey, tempvalue);
				}
			}	
			if (_rSet != null){
				_rSet.close();
				_rSet = null;	
			}
			if (_stmt != null){
				_stmt.close();
				_stmt = null;
			}
			
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		
		return filterdetails;
	}
	
	/**
	 * Works like GetMailFilterDetails but reads schedule_details, and reads each value with
	 * getInt. Every value must therefore be integer text: a non-numeric one raises SQLException
	 * and the partial map is returned. A JSON null reads as 0.
	 */
	public HashMap<String,Integer> GetMailScheduleDetails(int groupID,int reportconfigid,int sgGrpManagedServerId)	{
		
		HashMap<String,Integer> scheduledetails = new HashMap<String,Integer>();
		String Query = "SELECT json_data.key AS key, json_data.value AS value FROM email_report_config, json_each_text(email_report_config.schedule_details) AS json_data WHERE SG_GROUP_ID = "+
		 groupID + " and report_config_id =" + reportconfigid + " and managed_server_id=" + sgGrpManagedServerId ;
		
		String tempkey = "";
		int tempvalue = 0;
		try {
			
			_stmt = _conn.createStatement();
			_rSet = _stmt.executeQuery(Query);
			while(_rSet.next())
			{
				// Columns are read by position: 1 is the key and 2 is the value, in the order of
				// the select list.
				tempkey = _rSet.getString(1);
				tempvalue = _rSet.getInt(2);
				
				if(!scheduledetails.containsKey(tempkey))
				{
					scheduledetails.put(tempkey, tempvalue);
				}
			}	
			if (_rSet != null){
				_rSet.close();
				_rSet = null;	
			}
			if (_stmt != null){
				_stmt.close();
				_stmt = null;
			}
			
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		
		return scheduledetails;
	}
	
	/**
	 * Remarks is joined into the SQL as is. The caller must therefore pass a complete SQL value,
	 * for example a quoted literal such as 'Sent' rather than Sent, or the update fails and only a
	 * stack trace is printed.
	 */
	public void SetEmailReportRemarks(int groupID,int reportconfigid,int sgGrpManagedServerId,String Remarks)	{
		
		String Query = "Update email_report_config set Last_Email_Remarks  = " +  Remarks + " where sg_group_id = " + groupID +
		" and report_config_id = " + reportconfigid  + " and managed_server_id=" + sgGrpManagedServerId;
		try {
			
			_stmt = _conn.createStatement();
			_stmt.executeUpdate(Query);
			if (_stmt != null){
				
				_stmt.close();
				_stmt = null;
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Stores the next run time unchanged as a long. GetMailConfiguredDetails reads it back with
	 * getLong, so both sides must use the same unit.
	 */
	public void SetNextReportScheduleTime(int groupID,int reportconfigid,int sgGrpManagedServerId,long nextreporttime)	{
		
		String Query = "Update email_report_config set next_schedule_time = " + nextreporttime + " where sg_group_id = " + groupID +
		" and report_config_id = " + reportconfigid + " and managed_server_id=" + sgGrpManagedServerId;
		
		try {
			_stmt = _conn.createStatement();
			_stmt.executeUpdate(Query);
			
			if (_stmt != null){
				
				_stmt.close();
				_stmt = null;
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Runs a query built by the caller and maps each row to a HistoricalBackupReport, reading
	 * every column as a string. The query must select all twenty column names used below;
	 * otherwise getString throws and the reports mapped so far are returned.
	 */
	public ArrayList<HistoricalBackupReport> Gethistoricalbackupreports(String Query)	{
				
		ArrayList<HistoricalBackupReport>reportlist = new ArrayList<HistoricalBackupReport>();
		reportlist.clear();
		try {
			HistoricalBackupReport report = null;
			_stmt = _conn.createStatement();
			_rSet = _stmt.executeQuery(Query);
			while(_rSet.next())
			{
				report = new HistoricalBackupReport();
				report.set_BACKUPNAME(_rSet.getString("BACKUPNAME"));
				report.set_BACKUPSTATUS(_rSet.getString("BACKUPSTATUS"));
				report.set_CLIENTNAME(_rSet.getString("CLIENTNAME"));
				report.set_ERRORCODE(_rSet.getString("ERRORCODE"));
				report.set_NEXTSCHEDULETIME(_rSet.getString("NEXTSCHEDULETIME"));
				report.set_NOOFATTEMPTS(_rSet.getString("NOOFATTEMPTS"));
				report.set_PARENTGROUPID(_rSet.getString("PARENTGROUPID"));
				report.set_PARENTNAME(_rSet.getString("PARENTNAME"));
				report.set_PLUGINTYPE(_rSet.getString("PLUGINTYPE"));
				report.set_PROTECTEDFILES(_rSet.getString("PROTECTEDFILES"));
				report.set_REMARKS(_rSet.getString("REMARKS"));
				report.set_REPORTSTATUS(_rSet.getString("REPORTSTATUS"));
				report.set_RESELLERNAME(_rSet.getString("RESELLERNAME"));
				report.set_SCHEDULEENDTIME(_rSet.getString("SCHEDULEENDTIME"));
				report.set_SCHEDULESTARTTIME(_rSet.getString("SCHEDULESTARTTIME"));
				report.set_SCHEDULETYPE(_rSet.getString("SCHEDULETYPE"));
				report.set_SGGROUPID(_rSet.getString("SGGROUPID"));
				report.set_SKIPPEDFILES(_rSet.getString("SKIPPEDFILES"));
				report.set_SKIPPEDFOLDERS(_rSet.getString("SKIPPEDFOLDERS"));
				report.set_TOTALFILES(_rSet.getString("TOTALFILES"));
				
				reportlist.add(report);
				
				// Clearing the reference makes sure each row gets a new object instead of changing
				// one already in the list.
				report = null;
			}	
			if (_rSet != null){
				_rSet.close();
				_rSet = null;
			}
			if (_stmt != null){
				_stmt.close();
				_stmt = null;
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		
		return reportlist;
	}
	
	
	/**
	 * Binds queryArgs in list order to parameters 1 to n, because JDBC parameter indexes start at
	 * 1. Only Integer, Long and String are bound: any other type is logged and its parameter left
	 * unset, so execution fails later. A null element makes getClass throw, and that is caught
	 * below. Every exception is caught and logged here, so callers never see one despite the
	 * throws clause.
	 */
	public void PlugArgumentsIntoPrepStmt(PreparedStatement _prepstmt, List<Object>queryArgs) throws SQLException {
		int i = 0;
		try
		{
			for(i = 0; i < queryArgs.size(); i++) {
				
				Object queryArg = queryArgs.get(i);
				if(queryArg instanceof Integer)
					_prepstmt.setInt(i+1, (Integer)queryArg);
				else if(queryArg instanceof Long)
					_prepstmt.setLong(i+1, (Long)queryArg);
				else if(queryArg instanceof String)
					_prepstmt.setString(i+1, (String)queryArg);
				else
					logger.error("PrepStatment argument of unexpected type : "+queryArg.getClass().getName()+" : encountered");
			}
			
		}
		catch(Exception ex) {
			// i still holds the index of the argument being bound when the exception happened, so
			// the log names the value that failed.
			logger.error(String.format("Exception occurred while plugging arguments into prepared statement: %d : %s\n", i, queryArgs.get(i)));
		}
	} 
	
	
	/**
	 * Builds the backup job trends HTML. Rows are grouped by consecutive equal (managed_server_id,
	 * client_name, backup_name), so the query must order its rows by those columns; otherwise one
	 * backup appears in several HTML rows. Each group gathers day reports keyed by
	 * backup_start_day and goes to generator when the next group starts and after the last row.
	 * trendType 1 stores per-day status counts, 2 stores the last run's time, status, remarks and
	 * error code, and any other value stores empty day maps.
	 */
	public String GetBackupJobTrendsReportAsHtml(String query, List<Object> queryArgs, int trendType, BackupJobTrendsReportGenerator generator) {
        
        HashMap<String, Object> cReport = null;
        StringBuilder opResult = new StringBuilder();
        
        //Set values to -1 so that cReport is created for very first row received
        int cMgdSrvId = -1;
        String cClientName = "";
        String cBakName = "";
        
        EmailReportErrorMsgForErrorCode errUtil = EmailReportErrorMsgForErrorCode.GetJSONErrorCodeUtil();
    
        PreparedStatement _prepstmt = null;
        
        try
        {

        	_prepstmt = _conn.prepareStatement(query);
            PlugArgumentsIntoPrepStmt(_prepstmt, queryArgs);
            
            _rSet = _prepstmt.executeQuery();
            
            while(_rSet.next()) {
            	
            	int nMgdSrvId = _rSet.getInt("managed_server_id");
                String nClientName = _rSet.getString("client_name");
                String nBakName  = _rSet.getString("backup_name");
                
                HashMap<String, Object> dayReport;
                
                // A new group starts on the first row or when any key column changes. Example:
                // rows (5,c1,b1), (5,c1,b1), (5,c1,b2) give two groups, the first with two day
                // entries.
                if(cReport == null || cMgdSrvId != nMgdSrvId || !nClientName.equals(cClientName) || !nBakName.equals(cBakName)) {
                	
                    cMgdSrvId = nMgdSrvId;
                    cClientName = nClientName;
                    cBakName = nBakName;
                    
                    //Append previous report, if there is any
                    if(cReport != null)
                        generator.AppendBackupJobTrendsRowHtmlToBuffer(cReport, opResult);
                    
                    //Create report for new backup
                    cReport = new HashMap<String, Object>();
                    cReport.put("ManagedServerId", cMgdSrvId);
                    cReport.put("ServerId", "");
                    cReport.put("ClientName", nClientName);
                    cReport.put("BackupName", nBakName);
                    // The plugin type is taken from the group's first row only. Later rows of the
                    // same group do not change it.
                    cReport.put("BackupPluginType", _rSet.getInt("backup_plugin_type"));
                    cReport.put("LastReportOfDay", new HashMap<String, Object>());
                }
                
                // This is the day key. If the same day appears twice within one group, the later
                // day report replaces the earlier one in LastReportOfDay.
                long cBakDay = _rSet.getLong("backup_start_day");
                
                dayReport = new HashMap<String, Object>();
                
                if (trendType == 1)
                {
                    int successCount = _rSet.getInt("success_c");
                    int suspendedCount = _rSet.getInt("suspended_c");
                    int missedCount = _rSet.getInt("missed_c");
                    int warningCount = _rSet.getInt("warning_c");
                    int failureCount = _rSet.getInt("failure_c");
                    int totalCount = _rSet.getInt("total_c");
                    int partialCount = _rSet.getInt("partial_c");
                    
                    dayReport.put("SuccessCount", successCount);
                    dayReport.put("PartialCount", partialCount);
                    dayReport.put("WarningCount", warningCount);
                    dayReport.put("FailureCount", failureCount);
                    dayReport.put("MissedCount", missedCount);
                    dayReport.put("SuspCount", suspendedCount);
                    dayReport.put("TotalCount", totalCount);
                }
                else if (trendType == 2)
                {
                	// getLong returns 0 for SQL NULL, so wasNull decides the value: a NULL error
                	// code becomes the empty string, and a real one stays a Long.
                	Object errCode = _rSet.getLong("error_code");
                    
                    if(_rSet.wasNull())
                        errCode = "";
                    
                    String remarks = _rSet.getString("remarks");
                    
                    // The stored remark is replaced by the message EmailReportErrorMsgForErrorCode
                    // gives for the code. This happens only when both a code and remarks exist and
                    // the lookup returns non-empty text.
                    if(errCode instanceof Long) {
                    	if(remarks != null) {
                    		String tmp = errUtil.GetErrorMsgForErrorCode(String.valueOf(errCode),remarks);
                    		if(tmp != null && !tmp.equals(""))
                    			remarks = tmp;
                    	}
                    }
                    
                    // A NULL column becomes null rather than 0, so the generator can tell a
                    // missing run from a real zero value.
                    Object backupTime = _rSet.getLong("max_backup_start_time");
                    
                    if(_rSet.wasNull())
                        backupTime = null;
                    
                    Object backupStatus = _rSet.getInt("backup_status");
                    
                    if(_rSet.wasNull())
                        backupStatus = null;
                    
                    dayReport.put("BackupStartTime", backupTime);
                    dayReport.put("BackupStatus", backupStatus);
                    dayReport.put("Remarks", remarks);
                    dayReport.put("Errorcode", errCode);
                    
                }
                
                ((HashMap<String,Object>)cReport.get("LastReportOfDay")).put(String.valueOf(cBakDay), dayReport);
            }
            
            // Emits the last group, which no key change would otherwise send to the generator.
            if(cReport != null)
                generator.AppendBackupJobTrendsRowHtmlToBuffer(cReport, opResult);
	        
        } 
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
        finally {
        	// Closing in finally, with close errors ignored, frees the statement even when reading
        	// rows fails, and nulls the shared _rSet for the next method.
        	if(_rSet != null) {try{_rSet.close();}catch(Exception ex){} _rSet = null; }
            if (_prepstmt != null) {try{_prepstmt.close();}catch(Exception ex){}_prepstmt = null;	}
        }
        
        return new String(opResult);
    }

	/**
	 * Turns each row into a map of named values and passes it straight to generator, which appends
	 * one HTML row; there is no grouping. Primitive getters return 0 for NULL, so NULL numeric
	 * columns reach the generator as 0 or 0.0. On an SQL error, the HTML built so far is returned.
	 */
	public String GetVMLevelReportAsHtml(String query, List<Object> queryArgs, VmLevelReportGenerator generator) {
	        
	    StringBuilder opResult = new StringBuilder();
	    PreparedStatement _prepstmt = null;
	        
	    try{
	            
	    	_prepstmt = _conn.prepareStatement(query);
	        PlugArgumentsIntoPrepStmt(_prepstmt, queryArgs);
	        
	        _rSet = _prepstmt.executeQuery();
	        
	        while(_rSet.next()) {
	            
	        	HashMap<String, Object> data = new HashMap<String, Object>();
	            data.put("bdr_id", _rSet.getString("bdr_id"));
	            data.put("client_name", _rSet.getString("client_name"));
	            data.put("backup_name", _rSet.getString("backup_name"));
	            data.put("vm_uuid", _rSet.getString("vm_uuid"));
	            data.put("managed_server_id", _rSet.getInt("managed_server_id"));
	            data.put("full_backup_id", _rSet.getInt("full_backup_id"));
	            data.put("incremental_backup_id", _rSet.getInt("incremental_backup_id"));
	            data.put("lastsuccesstime", _rSet.getLong("lastsuccesstime"));
	            data.put("host_machine_name", _rSet.getString("host_machine_name"));
	            data.put("vm_data_size", _rSet.getDouble("vm_data_size"));
	            data.put("guest_machine_name", _rSet.getString("guest_machine_name"));
	            data.put("processed_size", _rSet.getDouble("processed_size"));
	            data.put("transferred_size", _rSet.getDouble("transferred_size"));
	            data.put("start_time", _rSet.getLong("start_time"));
	            data.put("end_time", _rSet.getLong("end_time"));
	            data.put("backup_status", _rSet.getInt("backup_status"));
	            data.put("plugin_type", _rSet.getInt("plugin_type"));
	            data.put("current_vm_size", _rSet.getDouble("current_vm_size"));
	            data.put("download_size", _rSet.getDouble("download_size"));
	            data.put("guest_os_type", _rSet.getInt("guest_os_type"));
	            data.put("guest_os_version", _rSet.getString("guest_os_version"));
	            data.put("vm_ip_address", _rSet.getString("vm_ip_address"));
	            data.put("delete_status", _rSet.getInt("delete_status"));
	            data.put("remarks", _rSet.getString("remarks"));
	            data.put("error_code", _rSet.getLong("error_code"));
	            data.put("entity_type", _rSet.getInt("entity_type"));
	            
	            generator.AppendVMLevelReportRowHtmlToBuffer(data, opResult);
	        }
	    }
	    catch (SQLException ex)
	    {
	        ex.printStackTrace();
	    }
	    finally {
	    	if(_rSet != null) {try{_rSet.close();}catch(Exception ex){} _rSet = null; }
	    	if (_prepstmt != null) {try{_prepstmt.close();}catch(Exception ex){}_prepstmt = null;	}
	    }
	        
	    return new String(opResult);
	}

	/**
	 * Lists machines and their trends in batches. The first query gives one row per machine; each
	 * row creates a report map keyed "##server##client##backup##uuid##" and adds five values to
	 * vmListCsv. When a batch reaches maxMachineCountPerFetch, or the rows run out,
	 * GetMachineTrendsReportForMachines fills that batch's day data with one query. The batch's
	 * reports are then appended as HTML in the order of the first query.
	 */
	public String GenerateMachineListAndTrendsReportAsHtml(String query, List<Object>queryArgs, int maxMachineCountPerFetch,
			int trendType, MachineTrendsReportGenerator generator) {

		StringBuilder opResult = new StringBuilder();
		PreparedStatement _prepstmt = null;
		// This local result set hides the shared field, so the nested trends query for a batch
		// cannot close or replace the rows this loop is still reading.
		ResultSet _rSet = null;
		 
		try{			
			_prepstmt = _conn.prepareStatement(query);
			PlugArgumentsIntoPrepStmt(_prepstmt, queryArgs);

			_rSet = _prepstmt.executeQuery();
			
			StringBuilder keyMaker = new StringBuilder();
			int vmIndex = -1;
			// Reading one row ahead tells the loop whether the current row is the last, and the
			// last row forces the final batch to be emitted.
			boolean hasMoreRows = _rSet.next();
			
			List<Object>vmListCsv = new ArrayList<Object>();
			// LinkedHashMap keeps the first query's order for the HTML output. A repeated key
			// replaces the earlier report but keeps its first position, while vmListCsv still
			// lists that machine twice.
			Map<String,Map<String,Object>> reportList = new LinkedHashMap<String, Map<String,Object>>();
			
			while(hasMoreRows) {
				
				int nMgdSrvId = _rSet.getInt("managed_server_id");
                String nClientName = _rSet.getString("client_name");
                String nBakName  = _rSet.getString("backup_name");
                String nHostUuid = _rSet.getString("vmorhost_uuid");
                
                Map<String,Object>cReport = new HashMap<String, Object>();
                cReport.put("ManagedServerId", nMgdSrvId);
                cReport.put("ClientName", nClientName);
                cReport.put("BackupName", nBakName);
                cReport.put("VMOrHostUUID", nHostUuid);
                cReport.put("VMOrHostName", _rSet.getString("vmorhost_name"));
                cReport.put("ParentHostName", _rSet.getString("parent_host_name"));
                cReport.put("BackupPluginType", _rSet.getString("plugin_type"));
                cReport.put("EntityType", _rSet.getInt("entity_type"));
                // Each machine starts with the generator's empty day report map. The trends query
                // fills it, and days without data stay as the generator created them.
                cReport.put("LastReportOfDay", generator.GetEmptyDayReport());
                
                keyMaker.append("##").append(nMgdSrvId).append("##").append(nClientName).append("##").append(nBakName).append("##").append(nHostUuid).append("##");
                reportList.put(new String(keyMaker), cReport);
                keyMaker.setLength(0);
                
                // Adds five entries per machine, a leading 1 and then the four key values,
                // matching the nArgsPerVm of 5 passed below. GenerateQueryForReport reads them in
                // that layout.
                vmListCsv.add(1);
                vmListCsv.add(nMgdSrvId);
                vmListCsv.add(nClientName);
                vmListCsv.add(nBakName);
                vmListCsv.add(nHostUuid);
                
                vmIndex++;
                
                hasMoreRows = _rSet.next();
                
                // Emits a batch when the rows run out or the batch is full. Example: with a
                // maximum of 50 and 120 rows, vmIndex reaches 49 at rows 50 and 100, giving
                // batches of 50, 50 and then 20. With a maximum of 0 or less, vmIndex never equals
                // max-1, so all rows form one batch.
                if(hasMoreRows && vmIndex != (maxMachineCountPerFetch-1))
                	continue;
                
                // vmIndex+1 is the number of machines in this batch.
                GetMachineTrendsReportForMachines(vmListCsv, reportList, vmIndex+1, 5, trendType, generator);
                
                for(Map<String,Object> aReport : reportList.values())
                	generator.AppendMachineTrendsRowHtmlToBuffer(aReport, opResult);
                
                //Create new data set 
                vmListCsv = new ArrayList<Object>();
    			reportList = new LinkedHashMap<String, Map<String,Object>>();
    			vmIndex = -1;
			}
		}
		catch (SQLException ex)
	    {
	        ex.printStackTrace();
	    }
	    finally {
	    	if(_rSet != null) {try{_rSet.close();}catch(Exception ex){} _rSet = null; }
	    	if (_prepstmt != null) {try{_prepstmt.close();}catch(Exception ex){}_prepstmt = null;	}
	    }
		
		return new String(opResult);
	}
	
	/**
	 * Runs the trends query that generator builds for one batch and merges each row into the
	 * matching report in reportList. The LastReportOfDay entry for backup_start_day is created if
	 * missing, then filled with counts (trendType 1) or last-run fields (trendType 2). Rows whose
	 * key is not in reportList are skipped. Results reach the caller only through the maps in
	 * reportList, and any exception stops the merge, leaving reports partly filled.
	 */
	public String GetMachineTrendsReportForMachines(List<Object> vmListCsv, Map<String,Map<String,Object>> reportList , 
		int vmCount, int nArgsPerVm, int trendType, MachineTrendsReportGenerator generator) {
		
		StringBuilder opResult = new StringBuilder();
		StringBuilder keyMaker = new StringBuilder();
		
		List<Object>reportQueryArgs = new ArrayList<Object>();
		String reportQuery = generator.GenerateQueryForReport(vmListCsv, vmCount, nArgsPerVm, reportQueryArgs);
		
		PreparedStatement _prepstmt = null;
		ResultSet _rSet = null;
		
		try{
			
			_prepstmt = _conn.prepareStatement(reportQuery);
			PlugArgumentsIntoPrepStmt(_prepstmt, reportQueryArgs);
			
			_rSet = _prepstmt.executeQuery();
			
			while(_rSet.next()) {
				
				int nMgdSrvId = _rSet.getInt("managed_server_id");
                String nClientName = _rSet.getString("client_name");
                String nBakName  = _rSet.getString("backup_name");
                String nHostUuid = _rSet.getString("vm_uuid");
                
                // The key is built the same way as in GenerateMachineListAndTrendsReportAsHtml,
                // but from vm_uuid where that query used vmorhost_uuid. Both columns must hold the
                // same values, or no row matches.
                keyMaker.append("##").append(nMgdSrvId).append("##").append(nClientName).append("##").append(nBakName).append("##").append(nHostUuid).append("##");
                String key = new String(keyMaker);
                keyMaker.setLength(0);
                
                if(!reportList.containsKey(key))
                	continue;
                
                long cBakDay = _rSet.getLong("backup_start_day");
                
                Map<String,Object>lastDayReport = (Map<String, Object>) reportList.get(key).get("LastReportOfDay");
                // Several rows for the same day write into one day map, so a later row overwrites
                // any field both rows set.
                Map<String,Object>cReport = (Map<String, Object>) lastDayReport.get(String.valueOf(cBakDay));
                
                if(cReport == null) {
                	cReport = new HashMap<String, Object>();
                	lastDayReport.put(String.valueOf(cBakDay), cReport);
                }
                
            	int entitytype = _rSet.getInt("entity_type");
                cReport.put("EntityType", entitytype);
                
                // wasNull refers to the getInt just done. A NULL entity_type replaces the 0 just
                // stored with null.
                if(_rSet.wasNull())
                    cReport.put("EntityType", null); 
                
                if (trendType == 1){
                	
                    int successCount = _rSet.getInt("c_success");
                    int failureCount = _rSet.getInt("c_failure");
                    int warningCount = _rSet.getInt("c_warn");
                    int unprocessedCount = _rSet.getInt("c_unprocessed");
                    int missedCount = _rSet.getInt("c_missed");
                    int totalCount = _rSet.getInt("c_total");
                    cReport.put("SuccessCount", successCount);
                    cReport.put("UnprocessedCount", unprocessedCount);
                    cReport.put("WarningCount", warningCount);
                    cReport.put("FailureCount", failureCount);
                    cReport.put("MissedCount", missedCount);
                    cReport.put("TotalCount", totalCount);
                }
                else if (trendType == 2) {
               
                	cReport.put("BackupStartTime", _rSet.getLong("max_backup_start_time"));
                	
                	if(_rSet.wasNull())
                		cReport.put("BackupStartTime", null);
                	
                	cReport.put("BackupStatus", _rSet.getInt("backup_status"));
                	
                	if(_rSet.wasNull())
                		cReport.put("BackupStatus", null);
                	
                	cReport.put("Remarks", _rSet.getString("remarks"));
                	
                	// NULL remarks and error codes become empty strings. error_code is read as a
                	// string here, while the job trends method keeps it as a Long.
                	if(_rSet.wasNull())
                		cReport.put("Remarks", "");
                	
                	cReport.put("Errorcode", _rSet.getString("error_code"));
                	
                	if(_rSet.wasNull())
                		cReport.put("Errorcode", "");
                }
			}
		}
		catch(Exception ex){
			
			ex.printStackTrace();
		} 
		finally {
			// Only the statement is closed. Closing a JDBC Statement also closes its current
			// ResultSet.
			if (_prepstmt != null) {try{_prepstmt.close();}catch(Exception ex){}_prepstmt = null;	}
	    }
		
		return new String(opResult);
	}
	
	/**
	 * Replaces every WHEREGRPNME in query with groupname and returns the backup_id of each row.
	 * replaceAll reads the marker as a regular expression and groupname as a replacement string,
	 * where $ and backslash have special meaning. groupname goes in without added quotes, so the
	 * caller supplies any SQL quoting.
	 */
	public ArrayList<String> getVmBkpIds(String query ,String groupname) {	
		
		ArrayList<String>toret = new ArrayList<String>();
		query = query.replaceAll("WHEREGRPNME", groupname);
		try {
			
			_stmt = _conn.createStatement();
			_rSet = _stmt.executeQuery(query);
						
			while(_rSet.next()) {

				toret.add(_rSet.getString("backup_id"));
				
			}
			
			if (_rSet != null){
				
				_rSet.close();
				_rSet = null;
			}
			if (_stmt != null){
				
				_stmt.close();
				_stmt = null;
			}
			
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return toret;
	}
	
	/**
	 * Uses the same scheme as getVmBkpIds, with the marker clientIDString replaced by the
	 * comma-separated client ids. It returns the sg_group_id column of each row.
	 */
	public ArrayList<String> GetBkpIdFrmCliIds(String query, String clientids) {
		ArrayList<String>toret = new ArrayList<String>();
		query = query.replaceAll("clientIDString", clientids);
		try {
			
			_stmt = _conn.createStatement();
			_rSet = _stmt.executeQuery(query);
						
			while(_rSet.next()) {
				toret.add(_rSet.getString("sg_group_id"));
			}
			
			if (_rSet != null){
				_rSet.close();
				_rSet = null;
			}
			if (_stmt != null){
				_stmt.close();
				_stmt = null;
			}
			
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return toret;
	}
	
	public List<Map<String, String>> GetBackupIdCsvFromClientIdsMbs(String cliIdCsv) {
		// cliIdCsv must be a list of value pairs that fits (managed_server_id, parent_group_id) in
		// (...), for example (2,10),(2,11). Each returned map holds sg_group_id and
		// managed_server_id as strings.
		String query = "select managed_server_id, sg_group_id from sg_groups where (managed_server_id, parent_group_id) in(" + cliIdCsv + ")";
				
		List<Map<String, String>> opResult = new ArrayList<Map<String,String>>();
		try {
			
			_stmt = _conn.createStatement();
			_rSet = _stmt.executeQuery(query);
						
			while(_rSet.next()) {
				String mgdsrvid  = _rSet.getString("managed_server_id");
				String id = _rSet.getString("sg_group_id");
				Map<String, String> tmpmap = new HashMap<String, String>();
				tmpmap.put("sg_group_id", id);
				tmpmap.put("managed_server_id",mgdsrvid);				
				opResult.add(tmpmap);				
			}
			
			if (_rSet != null){
				_rSet.close();
				_rSet = null;
			}
			if (_stmt != null){
				_stmt.close();
				_stmt = null;
			}
			
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return opResult;
	}
	
	/**
	 * Returns backups from sg_group_host_details for the group named groupname on managedserverid.
	 * groupname is inserted without quotes, so it must include its own, for example 'Sales'.
	 */
	public List<Map<String, String>> GetBackupIdsCsvVMBakMbs(String groupname, String managedserverid) {	
		List<Map<String, String>> opResult = new ArrayList<Map<String,String>>();
		String query = "select managed_server_id, backup_id FROM sg_group_host_details WHERE (managed_server_id, group_id) in (SELECT managed_server_id, sg_group_id FROM sg_groups {{group_cond}});";
		query = query.replace("{{group_cond}}", " where sg_group_name="+groupname+" and managed_server_id="+managedserverid);
		try {
			
			_stmt = _conn.createStatement();
			System.out.println(query);
			_rSet = _stmt.executeQuery(query);
						
			while(_rSet.next()) {
				String mgdsrvid  = _rSet.getString("managed_server_id");
				String id = _rSet.getString("backup_id");
				Map<String, String> tmpmap = new HashMap<String, String>();
				// backup_id is stored under the key sg_group_id so these maps merge with the
				// GetBackupIdCsvFromClientIdsMbs results in GetBackupGrpIdsMbs.
				tmpmap.put("sg_group_id", id);
				tmpmap.put("managed_server_id",mgdsrvid);				
				opResult.add(tmpmap);				
			}
			
			if (_rSet != null){
				_rSet.close();
				_rSet = null;
			}
			if (_stmt != null){
				_stmt.close();
				_stmt = null;
			}
			
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return opResult;
	}
	
	//Returns the backup ids mapped to the group, resolving client ids to their backups
	public List<Map<String, String>> GetBackupGrpIdsMbs(String groupname, String managedserverid) {
		// Rows of type 4 are backups added to the group directly. Rows of type 3 are gathered and
		// resolved through their parent ids by GetBackupIdCsvFromClientIdsMbs, and the group's VM
		// backups from GetBackupIdsCsvVMBakMbs come last. Duplicates across these sources are
		// kept. groupname and managedserverid are inserted as is, so the caller supplies any
		// quoting.
		String queryGetBkpIds = "select managed_server_id, item_group_id, type FROM sg_group_mapping_details WHERE (managed_server_id, group_id) in (SELECT managed_server_id, sg_group_id FROM sg_groups WHERE {{group_name_cond}} )";
		String groupCond = "sg_group_name = "+groupname+" and managed_server_id="+managedserverid;
		
		queryGetBkpIds = queryGetBkpIds.replace("{{group_name_cond}}", groupCond);
		
		List<Map<String, String>> bakpidarrtoret = new ArrayList<Map<String, String>>();
		StringUtil strUtil = new StringUtil();
		try {
			
			Map<String, List<Map<String, String>>> grouidsandtype = new HashMap<String, List<Map<String,String>>>();
			_stmt = _conn.createStatement();
			_rSet = _stmt.executeQuery(queryGetBkpIds);
						
			while(_rSet.next()) {
				String mgdsrvid = _rSet.getString("managed_server_id");
				String id = _rSet.getString("item_group_id");
				String type = _rSet.getString("type");
				Map<String, String> tmpmap = new HashMap<String, String>();
				tmpmap.put("sg_group_id", id);
				tmpmap.put("managed_server_id",mgdsrvid);
				if (type.equals("4")){
					bakpidarrtoret.add(tmpmap);
					continue;
				}
				List<Map<String,String>> list = grouidsandtype.get(type);
				if (list == null){
					list = new ArrayList<Map<String,String>>();
					grouidsandtype.put(type, list);
				}
				list.add(tmpmap);				
			}
			// The shared _rSet and _stmt are closed here, before the two calls below, because
			// those methods assign the same fields.
			if (_rSet != null){
				_rSet.close();
				_rSet = null;
			}
			if (_stmt != null){
				_stmt.close();
				_stmt = null;
			}
			
			String cliIdCsv = strUtil.GetIntegralIdCsvMbs(grouidsandtype.get("3"));
			// An empty id list skips the client lookup, so only direct and VM backups are
			// returned.
			if (!"".equals(cliIdCsv)){
				List<Map<String, String>> tmpBkpIds = GetBackupIdCsvFromClientIdsMbs(cliIdCsv);
				bakpidarrtoret.addAll(tmpBkpIds);
			}
			
			List<Map<String, String>> vmBakIds = GetBackupIdsCsvVMBakMbs(groupname, managedserverid);
			bakpidarrtoret.addAll(vmBakIds);
			
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return bakpidarrtoret;
	}
	
	//Returns the backup ids mapped to the group, resolving client ids to their backups
	public ArrayList<String> GetBackupGrpIds(String query,String groupname) {
		query = query.replaceAll("WHEREGRPNME", groupname);
		ArrayList<String>bakpidarrtoret = new ArrayList<String>();
		bakpidarrtoret.clear();
		try {
			HashMap<String,String>grouidsandtype = new HashMap<String, String>();
			grouidsandtype.clear();
			_stmt = _conn.createStatement();
			_rSet = _stmt.executeQuery(query);
						
			while(_rSet.next()) {
				String id = _rSet.getString("item_group_id");
				String type = _rSet.getString("type");
				grouidsandtype.put(id, type);
			}
			if (_rSet != null){
				_rSet.close();
				_rSet = null;
			}
			if (_stmt != null){
				_stmt.close();
				_stmt = null;
			}
			
			ArrayList<String>cliidarr = new ArrayList<String>();
			cliidarr.clear();
			
			for(Map.Entry<String, String>iter : grouidsandtype.entrySet())
			{
				
				// Any type other than 4 is treated as a client id and resolved through
				// GetBkpIdFrmCliIds.
				if (iter.getValue().equals("4"))
				{
					bakpidarrtoret.add(iter.getKey());
				}
				else
				{
					cliidarr.add(iter.getKey());
				}
			}
			String clistr = "";
			if(cliidarr.size() > 0){
				// Joining with commas gives the list that replaces clientIDString, for example
				// 10,11.
				clistr = EmailReports.JoinArrayOfStrings(",", cliidarr);
			}
			if(!"".equals(clistr)){
				ArrayList<String>bkpids = GetBkpIdFrmCliIds(BackupJobLevelReport.getBkpIdFrmCliIds, clistr);
				if(bkpids.size() > 0)
				{	
					for(String iter:bkpids)
					{
						bakpidarrtoret.add(iter);
					}
				}
			}
			
			ArrayList<String>bkpids = getVmBkpIds(BackupJobLevelReport.getVmBkpIds, groupname);
			if(bkpids.size() > 0)
			{	
				for(String iter:bkpids)
				{
					bakpidarrtoret.add(iter);
				}
			}
			
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return bakpidarrtoret;
	
	}
	
	
	/**
	 * Fills reports that already exist in reportlist, looked up by the int SGGROUPID, with VM
	 * counts, times and proxy agent. Every SGGROUPID the query returns must already be in
	 * reportlist. Otherwise report is null and the setter throws a NullPointerException, which the
	 * SQLException handler here does not catch.
	 */
	public LinkedHashMap<Integer,BackupJobLevelReport> GetVMBackupJoblevelReports(String Query, LinkedHashMap<Integer,BackupJobLevelReport>reportlist)	{
		try {
			BackupJobLevelReport report = null;
			_stmt = _conn.createStatement();
			_rSet = _stmt.executeQuery(Query);
			while(_rSet.next())
			{
				Integer sgid = _rSet.getInt("SGGROUPID");
				report = reportlist.get(sgid);
				report.set_SGGROUPID(_rSet.getString("SGGROUPID"));
				report.set_BACKUPNAME(_rSet.getString("backup_name"));
				report.set_CLIENTNAME (_rSet.getString("client_name"));
				report.set_LASTSUCCESSFULTIME(_rSet.getString("LASTSUCCESSFULTIME"));	
				report.set_CREATEDTIME(_rSet.getString("CREATEDTIME"));
                report.set_SUCCESSVMS(_rSet.getString("SUCCESSVMS"));
                report.set_FAILUREVMS(_rSet.getString("FAILUREVMS"));
                report.set_WARNINGVMS(_rSet.getString("WARNINGVMS"));
                report.set_TOTALVMS(_rSet.getString("TOTALVMS"));
                report.set_UNPROCESSEDVMS(_rSet.getString("UNPROCESSEDVMS"));
                report.set_PROXYAGENT(_rSet.getString("PRXYAGENT"));
				report = null;
			}	
			if (_rSet != null){
				_rSet.close();
				_rSet = null;	
			}
			if (_stmt != null){
				_stmt.close();
				_stmt = null;
			}
			
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return reportlist;
	}
	
	/**
	 * Runs the job-level query and creates one report per row, keyed "##group##server##". Two
	 * batched follow-up queries then add data to those reports: SetMissedcntNew supplies the
	 * missed-run data and GetVMBackupJoblevelReportsNew the VM counts. Any exception is logged,
	 * and the map built so far is returned.
	 */
	public LinkedHashMap<String,BackupJobLevelReport> GetBackupJoblevelReports(String Query)	{
				
		LinkedHashMap<String,BackupJobLevelReport>reportlist = new LinkedHashMap<String,BackupJobLevelReport>();
		Logger _log4j = EmailReportLogger.GetLoggerObject();
		try {
			/*fields required for Missed Count query*/
			StringBuilder missedCountTableValues = new StringBuilder();
			StringBuilder sgGroupIdValues = new StringBuilder(); 
			BackupJobLevelReport report = null;
			_stmt = _conn.createStatement();
			_log4j.info("qUERY EXECUTED::"+Query);
			_rSet = _stmt.executeQuery(Query);
			while(_rSet.next())
			{
				report = new BackupJobLevelReport();
				System.out.println("results from query::"+_rSet.getString("SGGROUPID"));
				_log4j.info("results from query::"+_rSet.getString("SGGROUPID"));
				//for missed count 
				String clientName = _rSet.getString("CLIENTNAME");
				String backupName = _rSet.getString("BACKUPNAME");
				
				report.set_MANAGEDSERVERID(_rSet.getString("MANAGED_SERVER_ID"));
				report.set_SGGROUPID(_rSet.getString("SGGROUPID"));
				report.set_BACKUPNAME(backupName);
				report.set_CLIENTNAME(clientName);
				report.set_PLUGINTYPE(_rSet.getString("PLUGINTYPE"));
				report.set_GLOBALCOMPRESSEDSIZE(_rSet.getString("GLOBALCOMPRESSEDSIZE"));
				report.set_GLOBALORIGINALSIZE(_rSet.getString("GLOBALORIGINALSIZE"));
				report.set_RECENTCOMPRESSEDSIZE(_rSet.getString("RECENTCOMPRESSEDSIZE"));
				report.set_RECENTORIGINALSIZE(_rSet.getString("RECENTORIGINALSIZE"));
				report.set_REMARKS(_rSet.getString("REMARKS"));
				report.set_REPORTSTATUS(_rSet.getString("REPORTSTATUS"));
				report.set_SCHEDULEENDTIME(_rSet.getString("SCHEDULEENDTIME"));
				// The same SCHEDULESTARTTIME value goes into both fields. SetMissedcnt uses the
				// epoch copy as a numeric bound in its SQL.
				report.set_EPOCHSTARTSCHEDULETIME(_rSet.getString("SCHEDULESTARTTIME"));
				report.set_SCHEDULESTARTTIME(_rSet.getString("SCHEDULESTARTTIME"));
				report.set_TOTALFILES(_rSet.getString("TOTALFILES"));
				report.set_PROTECTEDFILES(_rSet.getString("PROTECTEDFILES"));
				report.set_SKIPPEDFILES(_rSet.getString("SKIPPEDFILES"));
				report.set_SKIPPEDFOLDERS(_rSet.getString("SKIPPEDFOLDERS"));
				report.set_ERRORCODE(_rSet.getString("ERRORCODE"));
				report.set_FULLBACKUPID(_rSet.getString("FULLBACKUPID"));
				report.set_INCREMENTALBACKUPID(_rSet.getString("INCREMENTALBACKUPID"));
				// These "0" defaults remain for reports for which SetMissedcntNew finds no missed
				// run.
				report.set_TOTALATTEMPTS("0");
				report.set_MISSEDSTARTTIME("0");
				int sggrpid=_rSet.getInt("SGGROUPID");
				int managedserverid=_rSet.getInt("MANAGED_SERVER_ID");
				int schedStartTime = _rSet.getInt("SCHEDULESTARTTIME");
				// The key format must match the lookups in SetMissedcntNew and
				// GetVMBackupJoblevelReportsNew. A later row with the same group and server
				// replaces the earlier report.
				reportlist.put("##"+sggrpid+"##"+managedserverid+"##",report);
				report = null;
				
				/*club the data to be used for querying missed counts*/
				
				missedCountTableValues.append(String.format("(%d, %d, %d,'%s','%s',%d),", sggrpid, managedserverid, 1, EscapeSqlLiteral(clientName), EscapeSqlLiteral(backupName), schedStartTime));
				// Pair tuples for the VM query, for example (7, 2), with a trailing comma.
				sgGroupIdValues.append(String.format("(%d, %d),", sggrpid, managedserverid));
				
			}	
			if (_rSet != null){
				_rSet.close();
				_rSet = null;	
			}
			if (_stmt != null){
				_stmt.close();
				_stmt = null;
			}
			
			/*Get the missed count value*/
			if(reportlist.size()>0)
			{
				// Removes the trailing comma, turning (7, 2),(8, 2), into (7, 2),(8, 2). The size
				// check matters: on an empty builder lastIndexOf returns -1 and delete would
				// throw.
				int len = missedCountTableValues.length();
				missedCountTableValues.delete(missedCountTableValues.lastIndexOf(","), len);
				SetMissedcntNew(reportlist, new String(missedCountTableValues));
				len = sgGroupIdValues.length();
				sgGroupIdValues.delete(sgGroupIdValues.lastIndexOf(","), len);
				GetVMBackupJoblevelReportsNew(reportlist, new String(sgGroupIdValues));
			}
			
		} catch (SQLException ex) {
			_log4j.info(" exception occured in GetBackupJoblevelReports ::"+ex.getMessage());
			ex.printStackTrace();
		}catch(Exception e) {
			_log4j.info(" exception occured in GetBackupJoblevelReports ::"+e.getMessage());
		}
		return reportlist;
	}
	
	/**
	 * Joins the tuples, as an inline VALUES table, to client_report_details to find runs with
	 * report_status 15 that started after each report's start time. It writes no_of_attempts and
	 * schedule_start_time into the matching reports. When several runs match one report, the last
	 * row read wins, and without ORDER BY that order is unspecified.
	 */
	public void SetMissedcntNew(Map<String,BackupJobLevelReport>reportlist, String missedCountTableValues)
	{	
		Logger _log4j = EmailReportLogger.GetLoggerObject();
		
		try {

			// ip names the VALUES columns in the order GetBackupJoblevelReports builds each tuple:
			// group, server, customer, client, backup, start time.
			String query = "select rprt.managed_server_id, ip.sg_group_id, rprt.client_name, rprt.backup_name, rprt.no_of_attempts, rprt.schedule_start_time "
					+ "from (values {{MISSED_CNT_IP}}) ip(sg_group_id, managed_server_id, customer_id, client_name, backup_name, last_start_time) join client_report_details rprt "
					+ "on ip.managed_server_id::bigint=rprt.managed_server_id and "
					+ "ip.customer_id::bigint=rprt.customer_id and "
					+ "ip.client_name=rprt.client_name and "
					+ "ip.backup_name=rprt.backup_name and "
					+ "rprt.schedule_start_time>ip.last_start_time::bigint "
					+ "and rprt.report_status=15";
					
			query = query.replace("{{MISSED_CNT_IP}}", missedCountTableValues);			
					
			_stmt = _conn.createStatement();
			_rSet = _stmt.executeQuery(query);
			
			while(_rSet.next())
			{					
				String totalattempts = _rSet.getString("no_of_attempts");
				String missedstarttime = _rSet.getString("schedule_start_time");
				
				String sggrpid = _rSet.getString("sg_group_id");
				String managedserverid = _rSet.getString("managed_server_id");
				
				// The key rebuilt from the returned text has the "##group##server##" form used
				// when the map was filled.
				BackupJobLevelReport report = reportlist.get("##"+sggrpid+"##"+managedserverid+"##");
				
				if(report != null) {
					report.set_TOTALATTEMPTS(totalattempts);
					report.set_MISSEDSTARTTIME(missedstarttime);
				}
			}	
			
			if (_rSet != null){
				_rSet.close();
				_rSet = null;	
			}
			_log4j.info("In setmissedcnt after rset null");
			if (_stmt != null){
				_stmt.close();
				_stmt = null;
			}
		} catch (SQLException ex) {
			_log4j.info("error ocuurreed in SetMissedcnt :: "+ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Runs one query per report and takes only its first matching row, with "0" when none match. A
	 * failure for one report is logged and the loop moves on to the next. The epoch start time is
	 * inserted unquoted, so it must be numeric text.
	 */
	public void SetMissedcnt(HashMap<Integer,BackupJobLevelReport>reportlist)
	{
		Logger _log4j = EmailReportLogger.GetLoggerObject();
		for(Map.Entry<Integer,BackupJobLevelReport>iter: reportlist.entrySet())
		{
			try {
				BackupJobLevelReport report = iter.getValue();
				String clientname = report.get_CLIENTNAME();
				String backupname = report.get_BACKUPNAME();
				String backupstarttime = report.get_EPOCHSTARTSCHEDULETIME();
				String query = "Select no_of_attempts,schedule_start_time from client_report_details where client_name= '"+EscapeSqlLiteral(clientname)+"' and backup_name= '"+EscapeSqlLiteral(backupname)+"' and report_status=15 and schedule_start_time > "+backupstarttime;
				_stmt = _conn.createStatement();
				_rSet = _stmt.executeQuery(query);
				String totalattempts = "0";
				String missedstarttime= "0";
				if(_rSet.next())
				{
					totalattempts = _rSet.getString("no_of_attempts");
					missedstarttime = _rSet.getString("schedule_start_time");
				}
				report.set_TOTALATTEMPTS(totalattempts);
				report.set_MISSEDSTARTTIME(missedstarttime);
				if (_rSet != null){
					_rSet.close();
					_rSet = null;	
				}
				_log4j.info("In setmissedcnt after rset null");
				if (_stmt != null){
					_stmt.close();
					_stmt = null;
				}
			} catch (SQLException ex) {
				_log4j.info("error ocuurreed in SetMissedcnt :: "+ex.getMessage());
				ex.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Loads the mailer settings for the group and server into mailrpt and decrypts the stored SMTP
	 * password. If several rows match, each overwrites the previous one; with none, mailrpt is
	 * left unchanged.
	 */
	public void GetMailConfiguration(EmailReports mailrpt,int sggroupID,int sgGroupManagedServerId)	{
		Logger _log4j = EmailReportLogger.GetLoggerObject();
		_log4j.info("Getting SMTP configration for the group"+sggroupID);
		EncryptionAPI encryptAPI = new EncryptionAPI();
		
		encryptAPI.Initialize("ENCRYPTION_KEY_PLACEHOLDER");
		String Query = "select smtp_server_name,sender_mail_id,port_number,is_authenticated,authentication_type," +
		"user_name, password,is_mailer_enabled,mailer_type,ssl_status,php_mailer_url " +
		" from  SGMAILER_CONFIGURATION where  sg_group_id = " + sggroupID +
		" and managed_server_id="+sgGroupManagedServerId;
		try {
			
			_stmt = _conn.createStatement();
			_rSet = _stmt.executeQuery(Query);
			while(_rSet.next())
			{
				mailrpt.set_authenticationTypeString(_rSet.getString("authentication_type"));
				mailrpt.set_userName(_rSet.getString("user_name"));
				mailrpt.set_smtpServerName(_rSet.getString("smtp_server_name"));
				mailrpt.set_senderEmailId(_rSet.getString("sender_mail_id"));

                // Byte layout of the password: the first 4 bytes hold the plain password length in
                // little-endian order, and the rest is ciphertext. Example: a 36-byte value
                // starting with 0A 00 00 00 gives length 10 and 32 ciphertext bytes, and the
                // decrypted text is cut to its first 10 characters.
                byte[] pswdBuffFromDb = _rSet.getBytes("password");
                if (pswdBuffFromDb.length > 0)
                {
                	/*Sizeof(Integer) Value set as 4*/
                	final int sizeOfInt = 4;
                    int encrTextLength = 0; /* Length of the Encrypted SMTP password*/
                    int encrPswdLength = 0; /* Length of the SMTP password*/
                    /* Retrieving the plain SMTP pwd length from the DB and storing in encrPswdLength variable*/
                    byte[] lengthBuffer = new byte[sizeOfInt];
                    
                    System.arraycopy(pswdBuffFromDb, 0, lengthBuffer, 0, sizeOfInt);
                    encrPswdLength = ByteBuffer.wrap(lengthBuffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    
                    /* Storing the encrypted SMTP password and decrypting it*/
                    encrTextLength = (pswdBuffFromDb.length - sizeOfInt);
                    byte[] encrPswd =  new byte[encrTextLength];
                    
                    System.arraycopy(pswdBuffFromDb, sizeOfInt, encrPswd, 0, encrTextLength);
                    
                    String decrPswd = encryptAPI.decrypt(encrPswd);
                    // The length taken from the header, not the ciphertext length, decides how
                    // much of the decrypted text is kept.
                    decrPswd = decrPswd.substring(0,encrPswdLength);
                    mailrpt.set_password(decrPswd);
                    
                    // Only the two lengths are logged, never the password text.
                    _log4j.info("After SMTP pwd decrypt :: encryptedTextLength::"+encrTextLength+"::PlainTextLength::"+encrPswdLength); 
                }
                else
                {
                	mailrpt.set_password("");
                }
                
				mailrpt.set_phpMailerURL(_rSet.getString("php_mailer_url"));
				mailrpt.set_isAuthenticated(_rSet.getInt("is_authenticated"));
				mailrpt.set_isMailerEnabled(_rSet.getInt("is_mailer_enabled"));
				mailrpt.set_mailerType(_rSet.getInt("mailer_type"));
				mailrpt.set_portNumber(_rSet.getInt("port_number"));
				mailrpt.set_sslStatus(_rSet.getInt("ssl_status"));
			}	
			if (_rSet != null){
				
				_rSet.close();
				_rSet = null;	
			}
			if (_stmt != null){
				
				_stmt.close();
				_stmt = null;
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns group_role_id and sg_group_name of the matching group. The map is empty when none
	 * matches, and the last row wins if several do.
	 */
	public Map<String, Object> GetGroupInfo(int sgGroupId, int managedServerId){
		
		PreparedStatement _prepstmt = null;
		List<Object>queryArgs = new ArrayList<Object>();
		queryArgs.add(sgGroupId);
		queryArgs.add(managedServerId);
		
		Map<String, Object>opResult = new HashMap<String, Object>();
		
		try {
			
		    _prepstmt = _conn.prepareStatement("select * from sg_groups where sg_group_id=? and managed_server_id=?");
		    PlugArgumentsIntoPrepStmt(_prepstmt, queryArgs);
		    _rSet = _prepstmt.executeQuery();
		    
		    while(_rSet.next()) {
		    	opResult.put("group_role_id", _rSet.getInt("group_role_id"));
		    	opResult.put("sg_group_name",_rSet.getString("sg_group_name"));
		    }
		    
		    if (_rSet != null){ _rSet.close(); _rSet = null;	}
			if (_prepstmt != null){ _prepstmt.close(); _prepstmt = null; 	}
		    
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		
		return opResult;
	}

	public List<Integer> GetBackupGroupIdsUnderCustomer(int custSgGroupId, int managedserverid){
		
		
		PreparedStatement _prepstmt = null;	
		List<Integer>opResult = new ArrayList<Integer>();
		List<Object>queryArgs = new ArrayList<Object>();
		queryArgs.add(custSgGroupId);
		queryArgs.add(managedserverid);
		
		try{
			
			// Two levels: the inner select finds role-3 groups directly under custSgGroupId on
			// managedserverid, and the outer select returns groups whose parent is one of those,
			// matching on parent_group_id alone.
			_prepstmt = _conn.prepareStatement("select sg_group_id from sg_groups where parent_group_id in (select sg_group_id from sg_groups where group_role_id=3 and parent_group_id=? and managed_server_id=?)");
			PlugArgumentsIntoPrepStmt(_prepstmt, queryArgs);
			_rSet = _prepstmt.executeQuery();			
			
			while(_rSet.next())
				opResult.add(_rSet.getInt("sg_group_id"));
			
			if (_rSet != null){ _rSet.close(); _rSet = null;	}
			if (_prepstmt != null){ _prepstmt.close(); _prepstmt = null;}
			
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		
		return opResult;
	}

	
	/**
	 * groupIdValues, such as (7, 2),(8, 2), replaces each REPLACESGGRPID in
	 * BackupJobLevelReportVMQuery. Every returned key must already be in reportlist, or the setter
	 * call on null throws; GetBackupJoblevelReports catches and logs that exception.
	 */
	public LinkedHashMap<String,BackupJobLevelReport> GetVMBackupJoblevelReportsNew(LinkedHashMap<String,BackupJobLevelReport>reportlist, String groupIdValues)	{
		
		try {
			String query = BackupJobLevelReportGenerator.BackupJobLevelReportVMQuery;
			query = query.replaceAll("REPLACESGGRPID", groupIdValues);
			
			BackupJobLevelReport report = null;
			_stmt = _conn.createStatement();
			_rSet = _stmt.executeQuery(query);
			
			while(_rSet.next()){
				
				int sggrpid=_rSet.getInt("SGGROUPID");
				int managedserverid=_rSet.getInt("MANAGED_SERVER_ID");
				String key = "##"+sggrpid+"##"+managedserverid+"##";
				
				report = reportlist.get(key);
				report.set_SGGROUPID(_rSet.getString("SGGROUPID"));
				report.set_BACKUPNAME(_rSet.getString("backup_name"));
				report.set_CLIENTNAME (_rSet.getString("client_name"));
				report.set_LASTSUCCESSFULTIME(_rSet.getString("LASTSUCCESSFULTIME"));	
				report.set_CREATEDTIME(_rSet.getString("CREATEDTIME"));
                report.set_SUCCESSVMS(_rSet.getString("SUCCESSVMS"));
                report.set_FAILUREVMS(_rSet.getString("FAILUREVMS"));
                report.set_WARNINGVMS(_rSet.getString("WARNINGVMS"));
                report.set_TOTALVMS(_rSet.getString("TOTALVMS"));
                report.set_UNPROCESSEDVMS(_rSet.getString("UNPROCESSEDVMS"));
                report.set_PROXYAGENT(_rSet.getString("PRXYAGENT"));
				
				report = null;
			}
			
			if (_rSet != null){
				_rSet.close();
				_rSet = null;
			}
			if (_stmt != null){
				_stmt.close();
				_stmt = null;
			}
			
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		
		return reportlist;
	}

	public int GetActualReportType(int reportType){
		
		// Keeps the last two decimal digits: 2005 gives 5 and 1012 gives 12.
		int actualReportType = reportType % 100;
		
		Logger log4j = EmailReportLogger.GetLoggerObject();
		log4j.info("Actual Report Type to return::"+actualReportType+"::Received reportType::"+reportType);
		return actualReportType;
	}

	public int GetSelectedTabType(int reportType){
		
		// Integer division keeps the thousands: 2005 gives 2, and 5 gives 0, which becomes 1
		// below.
		int selectedTabType = reportType / 1000;
		
		/* If selected tab type is not set, then default to tab type 1*/
		if(selectedTabType == 0){
			selectedTabType = 1;
		}
		
		Logger log4j = EmailReportLogger.GetLoggerObject();
		log4j.info("selectedTabType to return::"+selectedTabType+"::Received reportType::"+reportType);
		return selectedTabType;
	}

	/* Doubles single quotes so the value can be placed inside a quoted SQL literal; null stays null */
	private static String EscapeSqlLiteral(String value) {
		// Example: it's becomes it''s. A value that already contains two quotes has each of them
		// doubled again.
		return value == null ? null : value.replace("'", "''");
	}
}
