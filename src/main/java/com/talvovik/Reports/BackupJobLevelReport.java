/*
 * Holds one backup job's report values as raw strings and turns them into display text when read.
 * Times are epoch seconds, sizes are byte counts and the status is a numeric code. Getters replace
 * a null value with "0" or "-" and format dates through GetDatestring and sizes through getSize.
 * They translate status codes into words. Derived values (space saved, run duration, time since
 * last success, full versus incremental) come from combining stored fields with the static
 * helpers. The class also exposes three SQL text templates.
 */
package com.talvovik.Reports;

import com.talvovik.ReportLogger.EmailReportLogger;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.Logger;
import org.joda.time.Interval;
import org.joda.time.Period;

//job level report object which holds the values of a backup job report.
public class BackupJobLevelReport
{

  /**
   * Unlike the other fields, which start as "", this one starts as "0". The null fallbacks in the
   * getters apply only when a setter is given null.
   */
  private String  _MANAGEDSERVERID=  "0";
  private String _SGGROUPID = "";
  private String _GROUPROLEID = "";
  private String _CLIENTNAME = "";
  private String _BACKUPNAME = "";
  private String _GLOBALCOMPRESSEDSIZE = "";
  private String _GLOBALORIGINALSIZE = "";
  private String _PLUGINTYPE = "";
  private String _CREATEDTIME = "";
  private String _SCHEDULEENDTIME = "";
  private String _SCHEDULESTARTTIME = "";
  private String _REPORTSTATUS = "";
  private String _REMARKS = "";
  private String _ERRORCODE = "";
  private String _LASTSUCCESSFULTIME = "";
  private String _RECENTCOMPRESSEDSIZE = "";
  private String _RECENTORIGINALSIZE = "";
  private String _FULLBACKUPID = "";
  private String _INCREMENTALBACKUPID = "";
  private String _SUCCESSVMS = "";
  private String _WARNINGVMS = "";
  private String _FAILUREVMS = "";
  private String _TOTALVMS = "";
  private String _TOTALFILES = "";
  private String _PROTECTEDFILES = "";
  private String _SKIPPEDFILES = "";
  private String _SKIPPEDFOLDERS = "";
  private String _UNPROCESSEDVMS = "";
  private String _PROXYAGENT = "";
  private String _TOTALATTEMPTS = "";
  private String _MISSEDSTARTTIME = "";
  private String _EPOCHSTARTSCHEDULETIME = "";
  /**
   * The token WHEREGRPNME stands where a group name belongs; nothing in this class replaces it,
   * and getBkpIdFrmCliIds likewise carries clientIDString.
   */
  public static  String  getBkpIds =   "select item_group_id,type FROM sg_group_mapping_details WHERE group_id in (SELECT sg_group_id FROM sg_groups WHERE sg_group_name = WHEREGRPNME )";
  public static   String   getBkpIdFrmCliIds = "Select sg_group_id from sg_groups where parent_group_id in(clientIDString) ";
  public static    String  getVmBkpIds = "select backup_id FROM sg_group_host_details WHERE group_id in (SELECT sg_group_id FROM sg_groups WHERE sg_group_name = WHEREGRPNME );";
  
  /**
   * True for every code from 200 to 220 except 205; for example 205 gives false and 206 gives
   * true.
   */
  public boolean CheckLicenseErr(int err){
    if(
      err==200 || err==201 || err==202 || err==203 ||err==204 ||
      err==206 || err==207 || err==208 || err==209 ||err==210 ||
      err==211  ||err==212 ||err==213  ||err==214  ||err==215 ||
      err==216  ||err==217  ||err==218 ||err==219  ||err==220 )
    return true;
    else return false;
  }
  public String get_MANAGEDSERVERID() {
    return _MANAGEDSERVERID;
  }

  public void set_MANAGEDSERVERID(String _MANAGEDSERVERID) {
    this._MANAGEDSERVERID = _MANAGEDSERVERID;
  }


  public String get_TOTALFILES() {
    return _TOTALFILES;
  }

  public void set_TOTALFILES(String _TOTALFILES) {
    this._TOTALFILES = _TOTALFILES;
  }

  public String get_PROTECTEDFILES() {
    return _PROTECTEDFILES;
  }

  public void set_PROTECTEDFILES(String _PROTECTEDFILES) {
    this._PROTECTEDFILES = _PROTECTEDFILES;
  }

  public String get_SKIPPEDFILES() {
    return _SKIPPEDFILES;
  }

  public void set_SKIPPEDFILES(String _sKIPPEDFILES) {
    _SKIPPEDFILES = _sKIPPEDFILES;
  }

  public String get_SKIPPEDFOLDERS() {
    return _SKIPPEDFOLDERS;
  }

  public void set_SKIPPEDFOLDERS(String _sKIPPEDFOLDERS) {
    _SKIPPEDFOLDERS = _sKIPPEDFOLDERS;
  }

  /**
   * A null value is reported as "0".
   */
  public String get_UNPROCESSEDVMS() {
    if(_UNPROCESSEDVMS != null)
      return _UNPROCESSEDVMS;
    else
      return "0";
  }

  public void set_UNPROCESSEDVMS(String unprocessedvms) {
    _UNPROCESSEDVMS = unprocessedvms;
  }

  /**
   * Both null and empty string show as "-", so the report never prints a blank proxy column.
   */
  public String get_PROXYAGENT() {
    if(_PROXYAGENT != null)
    {
      if("".equals(_PROXYAGENT))
      return "-";
      else
      return _PROXYAGENT;
    }
    else
      return "-";
  }

  public void set_PROXYAGENT(String proxyagent) {
    _PROXYAGENT = proxyagent;
  }
  
  public String get_SGGROUPID() {
    if(_SGGROUPID != null)
    return _SGGROUPID;
    else
      return "0";
  }

  public    void set_SGGROUPID(String _SGGROUPID) {
    this._SGGROUPID = _SGGROUPID;
  }

  public String get_GROUPROLEID() {
    if(_GROUPROLEID != null)
    return _GROUPROLEID;
    else 
    return "0";
  }

  public void set_GROUPROLEID(String _GROUPROLEID) {
    this._GROUPROLEID = _GROUPROLEID;
  }

  public String get_CLIENTNAME() {
    if(_CLIENTNAME != null)
    return _CLIENTNAME;
    else
    return "-";
  }

  public void set_CLIENTNAME(String _CLIENTNAME) {
    this._CLIENTNAME = _CLIENTNAME;
  }

  public String get_BACKUPNAME() {
    if(_BACKUPNAME != null)
    return _BACKUPNAME;
    else
    return "-";
  }

  public void set_BACKUPNAME(String _BACKUPNAME) {
    this._BACKUPNAME = _BACKUPNAME;
  }

  /**
   * A null value returns "0" without units; otherwise the byte count is humanized, e.g. "1536"
   * becomes "1.50 KB". The value must be numeric or getSize throws NumberFormatException.
   */
  public String get_GLOBALCOMPRESSEDSIZE() {
 if(_GLOBALCOMPRESSEDSIZE != null)
    return getSize(_GLOBALCOMPRESSEDSIZE)  ;
 else
   return "0";
  }

  public void set_GLOBALCOMPRESSEDSIZE(String _GLOBALCOMPRESSEDSIZE) {
    this._GLOBALCOMPRESSEDSIZE = _GLOBALCOMPRESSEDSIZE;
  }

  public String get_GLOBALORIGINALSIZE() {
    if(_GLOBALORIGINALSIZE != null)
      return getSize(_GLOBALORIGINALSIZE);
    else
     return "0";
  }

  public void set_GLOBALORIGINALSIZE(String _GLOBALORIGINALSIZE) {
    this._GLOBALORIGINALSIZE = _GLOBALORIGINALSIZE;
  }

  public String get_PLUGINTYPE() {
    if(_PLUGINTYPE != null)
    return _PLUGINTYPE;
    else
      return "0";
  }

  public void set_PLUGINTYPE(String _PLUGINTYPE) {
    this._PLUGINTYPE = _PLUGINTYPE;
  }

  public String get_CREATEDTIME() {
    if(_CREATEDTIME != null)
    return _CREATEDTIME;
    else
      return "0";
  }

  public void set_CREATEDTIME(String _CREATEDTIME) {
    this._CREATEDTIME = _CREATEDTIME;
  }

  public String get_SCHEDULEENDTIME() {
    // Converts stored epoch seconds to a readable date; the value must parse as a long.
    if(_SCHEDULEENDTIME != null)
      return GetDatestring(_SCHEDULEENDTIME);
    else
      return "0";
  }

  public void set_SCHEDULEENDTIME(String _SCHEDULEENDTIME) { 
    this._SCHEDULEENDTIME = _SCHEDULEENDTIME;
  }

  public String get_SCHEDULESTARTTIME() {
    if(_SCHEDULESTARTTIME != null)
      return GetDatestring(_SCHEDULESTARTTIME);
    else
      return "0";
  }

  public void set_SCHEDULESTARTTIME(String _SCHEDULESTARTTIME) {
    this._SCHEDULESTARTTIME = _SCHEDULESTARTTIME;
  }

  /**
   * Maps status codes to words: 1, 10 and 24 give success, 22 warning, 9 partial, 11 missed and 2
   * Suspended. Any other number, such as 5, gives failed, and so does null. A non-numeric value
   * throws NumberFormatException from parseInt.
   */
  public String get_REPORTSTATUS() {
     if(_REPORTSTATUS != null)
     {
       int status;
       status = Integer.parseInt(_REPORTSTATUS);
       if(status == 1||status == 10 || status == 24)
         return "success";
       else if(status == 22)
         return "warning";
       else if(status == 9)
         return "partial";
       else if(status ==11)
         return "missed";
       else if(status ==2)
         return "Suspended";
       else
         return "failed";
     }
     else
      return "failed";
  }

  public void set_REPORTSTATUS(String _REPORTSTATUS) {
    this._REPORTSTATUS = _REPORTSTATUS;
  }

  public String get_REMARKS() {
    if(_REMARKS != null)
    return _REMARKS;
    else
      return "-";
  }

  public void set_REMARKS(String _REMARKS) {
    this._REMARKS = _REMARKS;
  }

  public String get_ERRORCODE() {
     // Fetching the logger here may trigger its one-time initialization on first use.
     Logger _log4j = EmailReportLogger.GetLoggerObject();
     if(_ERRORCODE != null)
     {
       return _ERRORCODE;
     }
     else
     {
       _log4j.info("since error code is null so setting  errorcode code as 0");
       return "0";
     }
  }

  public void set_ERRORCODE(String _ERRORCODE) {
    this._ERRORCODE = _ERRORCODE;
  }

  public String get_LASTSUCCESSFULTIME() {
    if(_LASTSUCCESSFULTIME != null)
    return GetDatestring(_LASTSUCCESSFULTIME);
    else
     return "0";
  }

  public void set_LASTSUCCESSFULTIME(String _LASTSUCCESSFULTIME) {
    this._LASTSUCCESSFULTIME = _LASTSUCCESSFULTIME;
  }

  public String get_RECENTCOMPRESSEDSIZE() {
    if(_RECENTCOMPRESSEDSIZE != null)
      return getSize(_RECENTCOMPRESSEDSIZE);
    else
      return "0";
  }

  public void set_RECENTCOMPRESSEDSIZE(String _RECENTCOMPRESSEDSIZE) {
          this._RECENTCOMPRESSEDSIZE = _RECENTCOMPRESSEDSIZE;
  }

  public String get_RECENTORIGINALSIZE() {
    if(_RECENTORIGINALSIZE != null)
      return getSize(_RECENTORIGINALSIZE);
    else
      return "0";
  }

  public void set_RECENTORIGINALSIZE(String _RECENTORIGINALSIZE) {
    this._RECENTORIGINALSIZE = _RECENTORIGINALSIZE;
  }

  public String get_FULLBACKUPID() {
    if(_FULLBACKUPID != null)
    return _FULLBACKUPID;
    else
      return "0";
  }

  public void set_FULLBACKUPID(String _FULLBACKUPID) {
  this._FULLBACKUPID = _FULLBACKUPID;
  }

  public String get_INCREMENTALBACKUPID() {
    if(_INCREMENTALBACKUPID != null)
    return _INCREMENTALBACKUPID;
    else
      return "0";
  }

  public void set_INCREMENTALBACKUPID(String _INCREMENTALBACKUPID) {
   this._INCREMENTALBACKUPID = _INCREMENTALBACKUPID;
  }

  public String get_SUCCESSVMS() {
    if(_SUCCESSVMS != null)
    return _SUCCESSVMS;
    else
      return "0";
  }

  public void set_SUCCESSVMS(String _SUCCESSVMS) {
    this._SUCCESSVMS = _SUCCESSVMS;
  }

  public String get_WARNINGVMS() {
    if(_WARNINGVMS != null)
     return _WARNINGVMS;
    else
     return "0";
  }

  public void set_WARNINGVMS(String _WARNINGVMS) {
    this._WARNINGVMS = _WARNINGVMS;
  }

  public String get_FAILUREVMS() {
    if(_FAILUREVMS != null)
     return _FAILUREVMS;
    else
     return "0";
  }

  public void set_FAILUREVMS(String _FAILUREVMS) {
    this._FAILUREVMS = _FAILUREVMS;
  }

  public String get_TOTALVMS() {
    if(_TOTALVMS != null)
     return _TOTALVMS;
    else
     return "0";
  }

  public void set_TOTALVMS(String _TOTALVMS) {
    this._TOTALVMS = _TOTALVMS;
  }
  
  public String get_MISSEDSTARTTIME()
  {
    if(_MISSEDSTARTTIME != null )
    {
      return GetDatestring(_MISSEDSTARTTIME);
    }
    else
    {
      return "0";
    }
    
  }
  
  public void set_MISSEDSTARTTIME(String MISSEDSTARTTIME)
  {
    _MISSEDSTARTTIME = MISSEDSTARTTIME;
  }
  
  /**
   * Returned as stored, with no default, so this can be null or "".
   */
  public String get_TOTALATTEMPTS()
  {
    return _TOTALATTEMPTS;
  }

  /**
   * Returned raw as stored, unlike the other time fields, which are formatted.
   */
  public String get_EPOCHSTARTSCHEDULETIME() {
    return _EPOCHSTARTSCHEDULETIME;
  }

  public void set_EPOCHSTARTSCHEDULETIME(String _EPOCHSTARTSCHEDULETIME) {
    this._EPOCHSTARTSCHEDULETIME = _EPOCHSTARTSCHEDULETIME;
  }
  
  public void set_TOTALATTEMPTS(String TOTALATTEMPTS)
  {
    _TOTALATTEMPTS = TOTALATTEMPTS;
  }  
  /**
   * Missing values count as 0 bytes. For example, original 2097152 and compressed 1048576 give a
   * difference of 1048576, shown as "1.00 MB". If compressed exceeds original, the negative
   * difference falls into getSize's Bytes branch, e.g. "-500 Bytes".
   */
  public String getReducedSize()
  {
    String ROS = "0";
    String RCS = "0";
    if(_RECENTORIGINALSIZE != null)
    ROS = _RECENTORIGINALSIZE;
    if(_RECENTCOMPRESSEDSIZE != null)
    RCS = _RECENTCOMPRESSEDSIZE;
    return getSize(String.valueOf(Long.parseLong(ROS) - Long.parseLong(RCS)));
  }

  /**
   * A duration needs both ends: if either start or end is null the result is "-"; otherwise
   * CalculateelapsedTime reduces it to its largest unit.
   */
  public String gettimetakenofbackup()
  {
      String startdate = "0";
      String enddate = "0";
      if(_SCHEDULESTARTTIME != null)
      {
        startdate = _SCHEDULESTARTTIME;
        if(_SCHEDULEENDTIME != null)
        {
          enddate = _SCHEDULEENDTIME;
          return (CalculateelapsedTime(startdate,enddate));
        } 
        else
        {
          return "-";
        }
      }
      else
      {
        return "-";
      }
  }

  /**
   * Measures from the last success to the current time in epoch seconds and wraps the result, e.g.
   * "(3 days ago )". Null yields an empty string, so the text can be appended without a check.
   */
  public String gettimesinceoflastsuccessfultime()
  {

    String starttime = "0";

    if(_LASTSUCCESSFULTIME != null)
    {
      starttime = _LASTSUCCESSFULTIME;
      long currenttime = System.currentTimeMillis()/1000;
      
      String calculated =  CalculateelapsedTime(starttime,String.valueOf(currenttime));
      
      return ("(" + calculated + " ago )");
    }
    else
    {
      return "";
    }
   

  }

  /**
   * A positive incremental id means "Incremental Backup", with its leading space kept, and 0 means
   * "Full Backup". Null gives "-", but a negative id leaves the result as "". Non-numeric text
   * throws NumberFormatException.
   */
  public String getscheduletype()
  {
     String toret = "";

     if(_INCREMENTALBACKUPID != null)
     {
       if(Integer.parseInt(_INCREMENTALBACKUPID)> 0)
         toret = " Incremental Backup";
         
       else if(Integer.parseInt(_INCREMENTALBACKUPID)== 0)
         toret = "Full Backup";
         
     }
     else
     {
       toret = "-";
     }
      
     return toret;
  }
  /**
   * Multiplies by 1000 because the input is in seconds while Date takes milliseconds. The
   * formatter uses the JVM default time zone and locale with a 12-hour clock, e.g. "Mar 05, 2021
   * 02:30 PM".
   */
  public static String GetDatestring(String epochtime)
  {
      Long timeinmillis =  Long.parseLong(epochtime);
      Date date = new Date( timeinmillis*1000L);
      SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
         String strDate = formatter.format(date);
      return strDate;
  }

  /**
   * Both inputs are epoch seconds; Joda's Interval throws IllegalArgumentException when the end is
   * before the start. The period is split into years, months, weeks, days, hours, minutes and
   * seconds, and only the largest non-zero unit is reported. For example, 90061 seconds (1 day 1
   * hour 1 minute 1 second) gives "1 day", 7200 gives "2 hours", and equal times give "-".
   */
  public static String CalculateelapsedTime(String fromdate,String todate)
  {
    Long starttimeinmilis = Long.parseLong(fromdate);
    Long endtimeinmillis = Long.parseLong(todate);
    
    Date startDate =  new Date(starttimeinmilis*1000L);
    Date endDate   =  new Date(endtimeinmillis*1000L);

    Interval interval = new Interval(startDate.getTime(), endDate.getTime());

    Period period = interval.toPeriod();
    
    String toret = "";
    Integer timeperiod = 0;
    if (period.getYears() > 0 ) 
    {
      timeperiod = period.getYears();
      toret = " Year";
        
    }
    else if ( period.getMonths() > 0 )
    {
      timeperiod = period.getMonths();
      toret = " month";
    } 
    else if ( period.getWeeks() > 0 ) 
    {
      timeperiod = period.getWeeks();
      toret = " week";
    } 
    else if ( period.getDays() > 0 ) 
    {
      timeperiod = period.getDays();
      toret = " day";
    } 
    else if ( period.getHours() > 0 ) 
    {
      timeperiod = period.getHours();
      toret = " hour";
    } 
    else if ( period.getMinutes() > 0 ) 
    {
      timeperiod = period.getMinutes();
      toret = " minute";
    }
    else if ( period.getSeconds() > 0 ) 
    {
      timeperiod = period.getSeconds();
      toret = " second";
    }
    else
    {
      return "-";
    }

    // Lower units are dropped, so 13 days split as 1 week 6 days reads only "1 week".
    toret = Integer.toString(timeperiod) + toret;
    
    // The plural "s" is added only above 1, so 1 gives "1 hour" and 2 gives "2 hours".
    if(timeperiod > 1)
    {
      return toret + "s";
    }
    else
    {
      return toret;
    }

  }
  /**
   * Uses binary units (1024 steps) with two decimals. For example, 1023 gives "1023 Bytes", 1024
   * gives "1.00 KB" and 1048576 gives "1.00 MB". Any negative size is below n and so prints as
   * Bytes. Decimal formatting follows the default locale, so the separator may be a comma.
   * Non-numeric input throws NumberFormatException.
   */
  public static String getSize(String bytes)
  {
    long size = Long.parseLong(bytes);

    long n = 1024;

    String s = "";
    double kb = (double) size / n;
    double mb = kb / n;
    double gb = mb / n;
    double tb = gb / n;
    if (size < n)
    {
      s = size + " Bytes";
    }
    else if (size >= n && size < (n * n))
    {
      s = String.format("%.2f", kb) + " KB";
    }
    else if (size >= (n * n) && size < (n * n * n))
    {
      s = String.format("%.2f", mb) + " MB";
    }
    else if (size >= (n * n * n) && size < (n * n * n * n))
    {
      s = String.format("%.2f", gb) + " GB";
    }
    else if (size >= (n * n * n * n)) 
    {
      s = String.format("%.2f", tb) + " TB";
    }

    return s;
  }

}
