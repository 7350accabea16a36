package com.talvovik.Reports;

import com.talvovik.DatabaseConn.PostgresqlWrapper;
import com.talvovik.ReportLogger.EmailReportLogger;

import org.apache.logging.log4j.Logger;

/**
 * This interface class is used to send - ( scheduled or instant ) email report, by configuring as
 * desired also it provides option to override the predefined styles like logo, name,
 * copydescription, company
 */


public class EmailReportsInterface {
	
	/**
	 * Assigned in each Start method, not in the constructor.
	 */
	Logger _log4j;
	
	/**
	 * Constructor for this interface class accepts - version,copyright,productname,companyname,company url,logopath,mail url,htmlgui path
	 */
	EmailReportsInterface(String version,String copyright,String productname,String Companyname, String Comapnyurl, String emaillogopath, String mailurl, String htmlguipath ){
	
		EmailReports._COPY_RIGHT = copyright;
	
		EmailReports._SG_VERSION = version;
		EmailReports._PRODUCT_NAME = productname;
		EmailReports._SG_COMPANY_NAME = Companyname;
		EmailReports._SG_COMPANY_URL = Comapnyurl;
		EmailReports._VembuproductLogo = emaillogopath;
		EmailReports._mailurl = mailurl;
		EmailReports._htmlguipath = htmlguipath;
	}
	
	public static void main(String[] args) {
		
		EmailReportsInterface emailinterface = new EmailReportsInterface("4.5.0","2004 - 2020 Acme Software All Rights Reserved.","AcmeBDR","Acme Software,Inc.","http://www.acme.example","./htmlgui/images/BDR_Email.png","","./htmlgui/");
		
		emailinterface.StartScheduledMailReport( 1, 1 );
		
	}
		
	/**
	 * This is API used to trigger scheduled email report
	 * we can pass custom email report configuration with details of what type of report and it configuration
	 */
	public void StartScheduledMailReport(int sggroupID,int emailreportconfigid ){
		
		// A managed server id of 0 is passed when none is given.
		StartScheduledMailReport(sggroupID, emailreportconfigid, 0 );		
	}
	
	/**
	 * This is API used to trigger scheduled email report
	 * we can pass custom email report configuration with details of what type of report and it configuration
	 */
	public void StartScheduledMailReport(int sggroupID,int emailreportconfigid, int sgGroupManagedServerId ){
		
		// Failures are logged and not rethrown, and the send status is only logged. The finally
		// block terminates the database instance even when initialisation or sending failed.
		try {			
			
		System.out.println("Starting logger for Scheduled Mail Report of report config id ::"+emailreportconfigid);
		_log4j  = EmailReportLogger.GetLoggerObject();
		_log4j.info("Starting logger for Scheduled Mail Report of report config id ::"+emailreportconfigid);
		
		// The database instance is obtained before ProcessEmailReports runs, and every call ends
		// by terminating it.
		DBInitailize();
		ProcessEmailReports processreports = new ProcessEmailReports();		
		String returnstatus = processreports.ConstructAndSendScheduleEmailReport(sggroupID, emailreportconfigid, sgGroupManagedServerId);
		
		System.out.println(" Sending mail for reportconfig id :: "+emailreportconfigid+" finished and sent status is ::"+returnstatus);
		_log4j.info(" Sending mail for reportconfig id :: "+emailreportconfigid+" finished and sent status is ::"+returnstatus);
		} 
		catch (Exception e) {	
			
			System.out.println(" Error occured in Start Scheduled Email Reports :: "+e.getMessage());	
			_log4j.error(" Error occured in Start Scheduled Email Reports :: "+e.getMessage(),e);
		}
		finally{
			DBFinalize();
		}
		
	}
	
	/**
	 * This is API used to send an email report at once
	 * filters is a JSON object holding the fields of an email report configuration
	 */
	public void StartInstantMailReport(String filters){
		
		// Like the scheduled variant, this only logs errors and status, and always terminates the
		// database in finally.
		try {
		_log4j  = EmailReportLogger.GetLoggerObject();
		_log4j.info("Starting Instant Mail Report for filters ::"+filters);
		
		DBInitailize();
		String returnstatus = new ProcessEmailReports().ConstructAndSendInstantEmailReport(filters);
		
		System.out.println(" Sending instant mail report finished and sent status is ::"+returnstatus);
		_log4j.info(" Sending instant mail report finished and sent status is ::"+returnstatus);
		} 
		catch (Exception e) {	
			
			System.out.println(" Error occured in Start Instant Email Reports :: "+e.getMessage());	
			_log4j.error(" Error occured in Start Instant Email Reports :: "+e.getMessage(),e);
		}
		finally{
			DBFinalize();
		}
	}
	
	// static calls to connect to db
	public void DBInitailize(){
		
		PostgresqlWrapper.GetPostgresDBInstance();
	}
	
	// static calls to terminate db
	public void DBFinalize(){
		
		PostgresqlWrapper.TerminatepostgresDB();
	}
}
