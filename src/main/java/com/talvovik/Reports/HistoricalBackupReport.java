/*
 * Holds the values of one client report row as strings, filled in one field at a time through its
 * setters.
 */
package com.talvovik.Reports;

//historical backup report object which holds the values of one client report row.

public class HistoricalBackupReport
{
  /**
   * Every field starts as an empty string, so a column that is never set reads as "" rather than
   * null.
   */
  private String _BACKUPNAME = "";
  private String _BACKUPSTATUS = "";
  private String _CLIENTNAME = "";
  private String _ERRORCODE = "";
  private String _NEXTSCHEDULETIME = "";
  private String _NOOFATTEMPTS = "";
  private String _PARENTGROUPID = "";
  private String _PARENTNAME = "";
  private String _PLUGINTYPE = "";
  private String _PROTECTEDFILES = "";
  private String _REMARKS = "";
  private String _REPORTSTATUS = "";
  private String _RESELLERNAME = "";
  private String _SCHEDULEENDTIME = "";
  private String _SCHEDULESTARTTIME = "";
  private String _SCHEDULETYPE = "";
  private String _SGGROUPID = "";
  private String _SKIPPEDFILES = "";
  private String _SKIPPEDFOLDERS = "";
  private String _TOTALFILES = "";

  /**
   * Each setter stores the value exactly as given, with no trimming, parsing or null check, so
   * passing null replaces the empty-string default with null.
   */
  public void set_BACKUPNAME(String _BACKUPNAME) {
    this._BACKUPNAME = _BACKUPNAME;
  }

  public void set_BACKUPSTATUS(String _BACKUPSTATUS) {
    this._BACKUPSTATUS = _BACKUPSTATUS;
  }

  public void set_CLIENTNAME(String _CLIENTNAME) {
    this._CLIENTNAME = _CLIENTNAME;
  }

  public void set_ERRORCODE(String _ERRORCODE) {
    this._ERRORCODE = _ERRORCODE;
  }

  public void set_NEXTSCHEDULETIME(String _NEXTSCHEDULETIME) {
    this._NEXTSCHEDULETIME = _NEXTSCHEDULETIME;
  }

  public void set_NOOFATTEMPTS(String _NOOFATTEMPTS) {
    this._NOOFATTEMPTS = _NOOFATTEMPTS;
  }

  public void set_PARENTGROUPID(String _PARENTGROUPID) {
    this._PARENTGROUPID = _PARENTGROUPID;
  }

  public void set_PARENTNAME(String _PARENTNAME) {
    this._PARENTNAME = _PARENTNAME;
  }

  public void set_PLUGINTYPE(String _PLUGINTYPE) {
    this._PLUGINTYPE = _PLUGINTYPE;
  }

  public void set_PROTECTEDFILES(String _PROTECTEDFILES) {
    this._PROTECTEDFILES = _PROTECTEDFILES;
  }

  public void set_REMARKS(String _REMARKS) {
    this._REMARKS = _REMARKS;
  }

  public void set_REPORTSTATUS(String _REPORTSTATUS) {
    this._REPORTSTATUS = _REPORTSTATUS;
  }

  public void set_RESELLERNAME(String _RESELLERNAME) {
    this._RESELLERNAME = _RESELLERNAME;
  }

  public void set_SCHEDULEENDTIME(String _SCHEDULEENDTIME) {
    this._SCHEDULEENDTIME = _SCHEDULEENDTIME;
  }

  public void set_SCHEDULESTARTTIME(String _SCHEDULESTARTTIME) {
    this._SCHEDULESTARTTIME = _SCHEDULESTARTTIME;
  }

  public void set_SCHEDULETYPE(String _SCHEDULETYPE) {
    this._SCHEDULETYPE = _SCHEDULETYPE;
  }

  public void set_SGGROUPID(String _SGGROUPID) {
    this._SGGROUPID = _SGGROUPID;
  }

  public void set_SKIPPEDFILES(String _SKIPPEDFILES) {
    this._SKIPPEDFILES = _SKIPPEDFILES;
  }

  public void set_SKIPPEDFOLDERS(String _SKIPPEDFOLDERS) {
    this._SKIPPEDFOLDERS = _SKIPPEDFOLDERS;
  }

  public void set_TOTALFILES(String _TOTALFILES) {
    this._TOTALFILES = _TOTALFILES;
  }
}
