/*
 * Builds HTML email reports and sends them by posting a form to a mail-processing HTTP endpoint.
 * Static fields hold branding, the logo path, the endpoint URL and the html gui path; every
 * instance and the error message lookup share them, and EmailReportsInterface's constructor
 * overwrites them. Initialize hands the instance to the database wrapper's mail configuration call
 * and registers the logo as a predefined attachment. Getreporthtmlbodystring splits a template
 * into header, body and footer, and AttachHeaderandFooterwithBody rejoins them around new body
 * text. SendMessage stores recipients, subject, content and attachments, then Sendmail opens the
 * connection, encodes the fields, writes them and reads the reply.
 */
package com.talvovik.Reports;

import com.talvovik.DatabaseConn.PostgresqlWrapper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmailReports {

	private String _smtpServerName = "";
	private String _senderEmailId = "";
	private String _authenticationTypeString = "";
	private String _phpMailerURL = "";
	private String _userName = "";
	private String _password = "";
	private String _subject;
	private String _content;
	private String _recipientlist;

	/**
	 * Integer settings default to 0; an _sslStatus of 0 is sent as UseSSL=0.
	 */
	private int _portNumber = 0;
	private int _isAuthenticated = 0;
	private int _isMailerEnabled = 0;
	private int _mailerType = 0;
	private int _sslStatus = 0;

	private PostgresqlWrapper _postgreswrapper;

	/**
	 * Replaced on each send; SendHttpPostRequest and GetResponse work on the connection that
	 * CreateHttpPostRequest just opened.
	 */
	private HttpURLConnection _httpconnection = null;

	/**
	 * When null, the request carries no Attachment field.
	 */
	private ArrayList<String> _Attachments;

	private String _header;
	private String _footer;
	private String _bodyhtml;

	/**
	 * Maps a content id in angle brackets to a file path; it is null until Initialize runs.
	 */
	private HashMap<String, String> _predefinedattachments;

	public static String _SG_VERSION = "4.5.0";
	public static String _PRODUCT_NAME = "AcmeBDR";
	public static String _SG_COMPANY_URL = "http://www.acme.example";
	public static String _SG_COMPANY_NAME = "Acme Software,Inc.";
	/**
	 * Built once, when the class loads, from the URL and name above, so changing those fields
	 * later leaves this text unchanged; EmailReportsInterface assigns it directly instead.
	 */
	public static String _COPY_RIGHT = "&copy;2004 - 2014 <a href='"+_SG_COMPANY_URL+"' target='_blank'>"+_SG_COMPANY_NAME+"</a> All Rights Reserved.";
	
	public static String _VembuproductLogo = "./htmlgui/images/BDR_Email.png";
	public static String _mailurl = "http://localhost:6060/email/processmail.sgp";

	/**
	 * Relative to the working directory at start-up; the error code file path is built by
	 * appending to it, so it needs a trailing separator.
	 */
	public static String _htmlguipath =  System.getProperty("user.dir")+"/htmlgui/";
	
	/**
	 * Returns a new map on each call, so one caller's changes do not reach another.
	 */
	public static Map<String, Object> GetGeneralReportContent() {

		Map<String, Object> generalContent = new HashMap<String, Object>();
		generalContent.put("COPY_RIGHT", _COPY_RIGHT);
		generalContent.put("PRODUCT_VERSION", _SG_VERSION);
		generalContent.put("PRODUCT_NAME", _PRODUCT_NAME);
		generalContent.put("COMPANY_NAME", _SG_COMPANY_NAME);

		return generalContent;

	}
	
	/**
	 * Reads the template with the platform default charset and cuts out three marked sections.
	 * Header and footer are kept for AttachHeaderandFooterwithBody, and the body is returned with
	 * its markers. A missing start marker gives index -1 and substring throws; any failure is
	 * printed and rethrown with the same message.
	 */
	public String Getreporthtmlbodystring( String filename, String reporttypestr) throws IOException , Exception{

		File fileinst;
		String temphtml;
		try {
			fileinst = new File(filename);
			
			if(!fileinst.exists()){
				
				throw new IOException("Error file not exists :: "+filename);				
			}
			
			if(!fileinst.canRead()){
				
				throw new IOException("Error in reading file :: "+filename);				
			}
			
			temphtml = new String(Files.readAllBytes(Paths.get(filename)));
		
			
		
		
		int beginIndex =  temphtml.indexOf("<!--BodySTARTS-->");
		int endIndex =  temphtml.indexOf("<!--BodyEnds-->");
		
		// Moving endIndex past the end marker keeps the marker inside the cut text.
		endIndex += ("<!--BodyEnds-->").length();
		
		_bodyhtml = temphtml.substring(beginIndex, endIndex);
		
		beginIndex =  temphtml.indexOf("<!--HeaderStarts-->");
		endIndex =  temphtml.indexOf("<!--HeaderEnds-->");
		
		endIndex += ("<!--HeaderEnds-->").length();
		
		_header = temphtml.substring(beginIndex, endIndex);
		// replaceAll treats its first argument as a regex and its second as a replacement pattern,
		// so a '$' or '\' in reporttypestr or the names is interpreted rather than copied.
		_header = _header.replaceAll("BACKUP_REPORT_TYPE", reporttypestr);
		_header = _header.replaceAll("PRODUCT_NAME", _PRODUCT_NAME);
		
		beginIndex =  temphtml.indexOf("<!--FooterStarts-->");
		endIndex =  temphtml.indexOf("<!--FooterEnds-->");
		
		endIndex += ("<!--FooterEnds-->").length();
		
		_footer = temphtml.substring(beginIndex, endIndex);
		
		
		_footer = _footer.replaceAll("COPY_RIGHT", _COPY_RIGHT);
		_footer = _footer.replaceAll("PRODUCT_NAME", _PRODUCT_NAME);
		_footer = _footer.replaceAll("SG_VERSION", _SG_VERSION);
		
		} catch (IOException e) {
			e.printStackTrace();
			throw new IOException( e.getMessage() );
		}
		catch (Exception e){
			e.printStackTrace();
			throw new Exception( e.getMessage() );
		}
		
		return _bodyhtml;
		
	}
	
	/**
	 * Uses the header and footer from the last Getreporthtmlbodystring call; before one, both are
	 * empty and only Body is returned.
	 */
	public String AttachHeaderandFooterwithBody(String Body){
		String rept = _header+Body+_footer;		
		
		return rept;
	}

	public EmailReports() {

		
		_recipientlist ="";
		
		_postgreswrapper = PostgresqlWrapper.GetPostgresDBInstance();
		
		_header = "";
		_footer = "";
		_bodyhtml = "";
		
	}

	/**
	 * Must run before getattachmentlist, which iterates the map created here.
	 */
	public void Initialize(int sggroupID, int sgGroupManagedServerId, int reportconfigid) {
		_postgreswrapper.GetMailConfiguration(this,sggroupID,sgGroupManagedServerId);

		_predefinedattachments = new HashMap<String, String>();

		_predefinedattachments.put("<part0@acme.example>", _VembuproductLogo);
	}

	/**
	 * For each predefined key, strips its angle brackets and searches content. For example, key
	 * "<a@b>" matches when "a@b" occurs and adds "<a@b>*path". A match at position 0 is not
	 * counted, because the test is index > 0.
	 */
	public ArrayList<String> getattachmentlist(String content) {
		ArrayList<String> attchlist = new ArrayList<>();

		int index = -1;

		for (Map.Entry<String, String> iter : _predefinedattachments.entrySet()) {
			index = -1;
			String key = iter.getKey();
			key = key.substring(1, key.length() - 1);
			index = content.indexOf(key);

			if (index > 0) {
				String attch = iter.getKey() + "*" + iter.getValue();
				attchlist.add(attch);
			}
		}

		return attchlist;

	}

	public String get_subject() {
		return _subject;
	}

	public void set_subject(String _subject) {
		this._subject = _subject;
	}

	public String get_content() {
		return _content;
	}

	public void set_content(String _content) {
		this._content = _content;
	}

	public ArrayList<String> get_Attachments() {
		return _Attachments;
	}

	public void set_Attachments(ArrayList<String> _Attachments) {
		this._Attachments = _Attachments;
	}

	public String get_smtpServerName() {
		return _smtpServerName;
	}

	public void set_smtpServerName(String _smtpServerName) {
		this._smtpServerName = _smtpServerName;
	}

	public String get_senderEmailId() {
		return _senderEmailId;
	}

	public void set_senderEmailId(String _senderEmailId) {
		this._senderEmailId = _senderEmailId;
	}

	public String get_authenticationTypeString() {
		return _authenticationTypeString;
	}

	public void set_authenticationTypeString(String _authenticationTypeString) {
		this._authenticationTypeString = _authenticationTypeString;
	}

	public String get_phpMailerURL() {
		return _phpMailerURL;
	}

	public void set_phpMailerURL(String _phpMailerURL) {
		this._phpMailerURL = _phpMailerURL;
	}

	public String get_userName() {
		return _userName;
	}

	public void set_userName(String _userName) {
		this._userName = _userName;
	}

	public String get_password() {
		return _password;
	}

	public void set_password(String _password) {
		this._password = _password;
	}

	public int get_portNumber() {
		return _portNumber;
	}

	public void set_portNumber(int _portNumber) {
		this._portNumber = _portNumber;
	}

	public int get_isAuthenticated() {
		return _isAuthenticated;
	}

	public void set_isAuthenticated(int _isAuthenticated) {
		this._isAuthenticated = _isAuthenticated;
	}

	public int get_isMailerEnabled() {
		return _isMailerEnabled;
	}

	public void set_isMailerEnabled(int _isMailerEnabled) {
		this._isMailerEnabled = _isMailerEnabled;
	}

	public int get_mailerType() {
		return _mailerType;
	}

	public void set_mailerType(int _mailerType) {
		this._mailerType = _mailerType;
	}

	public int get_sslStatus() {
		return _sslStatus;
	}

	public void set_sslStatus(int _sslStatus) {
		this._sslStatus = _sslStatus;
	}
	public String get_recipientlist() {
		return _recipientlist;
	}

	public void set_recipientlist(String _recipientlist) {
		this._recipientlist = _recipientlist;
	}

	private void CreateHttpPostRequest() throws IOException , Exception{
		// create connection
		try {
		
			// The fallback endpoint is used only when _mailurl is the empty string;
			// EmailReportsInterface's main passes "" to reach it.
			String urlstr = "http://localhost:6060/email/processmail.sgp";
			
			if(!"".equals(_mailurl))
			{
				urlstr = _mailurl;
			}

		URL url = new URL(urlstr);
		_httpconnection = (HttpURLConnection) url.openConnection();
		_httpconnection.setRequestMethod("POST");
		_httpconnection.setDoInput(true);
		// Only the connect timeout is set, to 180 seconds; reading the reply uses the connection's
		// default read timeout.
		_httpconnection.setConnectTimeout(180 * 1000);
		_httpconnection.setDoOutput(true);
		
		} catch (IOException e) {
			e.printStackTrace();
			throw new IOException( " Error Cannot create Http Connection due to IOException :: "+e.getMessage() );
		}
		catch (Exception e){
			e.printStackTrace();
			throw new Exception( " Error Cannot create Http Connection :: "+e.getMessage() );
		}

	}

	/**
	 * Adds the delimiter after each element except the last by counting down the remaining size.
	 * ["a","b","c"] with "::" gives "a::b::c", one element comes back unchanged, and an empty list
	 * gives "".
	 */
	public static String JoinArrayOfStrings(String delimiter, List<String> arr) {
		

		String toret = "";
		int arrlength = arr.size();
		
		for (String iter : arr) {

			toret += iter;

			if (arrlength > 1) {
				toret += delimiter;
			}

			arrlength--;
		}

		return toret;

	}
	
	
	/**
	 * Builds an application/x-www-form-urlencoded body as UTF-8 bytes. HashMap order is not
	 * defined, so the field order in the body is not fixed. A null getter value is sent as the
	 * text "null" through String.valueOf.
	 */
	private byte[] GetParamsbyteListForRequest() throws UnsupportedEncodingException, Exception {

		byte[] requestDataByes = null;
		try {
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("SMTPServer", get_smtpServerName());
		params.put("Port", String.valueOf(get_portNumber()));		
		
		if("0".equals(String.valueOf(get_sslStatus())) || "".equals(String.valueOf(get_sslStatus()))){
			params.put("UseSSL", "0");
		}
		else{
			params.put("UseSSL", String.valueOf(get_sslStatus()));
		}		
		
		
		params.put("AuthUser", get_userName());
		params.put("AuthPwd", get_password());
		params.put("SenderID", get_senderEmailId());
		params.put("ToID", get_recipientlist());
		params.put("Subject", get_subject());

		if (get_Attachments() != null) {
			
			// Each entry from getattachmentlist already holds "<id>*path", so the joined value
			// looks like "<id1>*p1::<id2>*p2".
			String attachments = JoinArrayOfStrings("::", get_Attachments());
			params.put("Attachment", attachments);
		}

		params.put("ReqType", String.valueOf(1));
		params.put("Content", get_content());
			
		StringBuilder requestData = new StringBuilder();
		
		for (Map.Entry<String, String> param : params.entrySet()) {

			if (requestData.length() != 0)
				requestData.append('&');
		
			// Names and values are both URL-encoded, so an '&' or '=' inside content cannot split
			// fields, e.g. "a&b" becomes "a%26b".
			requestData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
			requestData.append('=');
			requestData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));			
		
	}
		requestDataByes = requestData.toString().getBytes("UTF-8");
		
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Rethrown as IOException, which is also the parent type of
			// UnsupportedEncodingException, so callers still catch it as an I/O failure.
			throw new IOException(" Error in creating params list for http request due to UnsupportedEncodingException :: "+e.getMessage());			
		}
		catch (Exception e){
			e.printStackTrace();
			throw new Exception(" Error in creating params list for http request :: "+e.getMessage());	
		}
		
		return requestDataByes;
	}

	private void SendHttpPostRequest(byte[] data) throws IOException, Exception {
		
		try {
				
		// Opening the output stream connects, and the null check runs after that, so a null body
		// still opens the connection before it fails.
		try (DataOutputStream writer = new DataOutputStream(_httpconnection.getOutputStream())) {
			if(data == null){
				throw new Exception("No data or params list to send request to php mailer");
			}		
			
			writer.write(data);
			writer.flush();			
			writer.close();
			
		}		
		} catch (IOException e) {
			
			e.printStackTrace();
			throw new IOException(" Error in sending http request due to IOException :: "+e.getMessage());			
		}
		catch (Exception e){
			
			e.printStackTrace();
			throw new Exception(" Error in sending http request :: "+e.getMessage());	
		}		
	}

	/**
	 * getInputStream throws IOException when the server answers with an error status, so a 4xx or
	 * 5xx reply takes the exception path.
	 */
	private String GetResponse() throws IOException, Exception {
		
		String response = "";
		
		try {
				
			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(_httpconnection.getInputStream()))) {
				
				String line;
				
				while ((line = in.readLine()) != null) {
					// Lines are joined without separators, e.g. "ok" and "sent" give "oksent".
					response += line;
				}
				
			}
			
		} catch (IOException e) {
			
			e.printStackTrace();
			throw new IOException(" Error in getting response for http request due to IOException :: "+e.getMessage());	
			
		}
		catch (Exception e){
			
			e.printStackTrace();
			throw new Exception(" Error in getting response for http request :: "+e.getMessage());	
		}
		
		return response;
	}

	/**
	 * The steps must run in this order: the connection is opened first, and the body is written
	 * before the reply is read. The method never throws; any failure becomes a string starting
	 * "Error Sending mail :: ", so callers tell success from failure by the returned text.
	 */
	private String Sendmail() {

		String toret = "";

		try {
			CreateHttpPostRequest();
			byte[] paramsbytelist = GetParamsbyteListForRequest();
			SendHttpPostRequest(paramsbytelist);
			toret = GetResponse();
		} 
		catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
			System.out.println(" Error Sending mail :: "+e.getMessage());
			toret = "Error Sending mail :: " + e.getMessage();
		}
		catch (IOException e) {
			e.printStackTrace();
			System.out.println("Error Sending mail  :: "+e.getMessage());
			toret = "Error Sending mail :: " + e.getMessage();
		}
		catch (Exception e){
			e.printStackTrace();
			System.out.println(" Error Sending mail  :: "+e.getMessage());	
			toret = "Error Sending mail :: " + e.getMessage();
		}

		return toret;

	}

	public String SendMessage(String recipientlist, String Subject, String Content, ArrayList<String> Attachments) {
		String toret = "";

		set_recipientlist(recipientlist);
		set_subject(Subject);
		// Each '%' becomes the HTML entity &#37; before form encoding, e.g. "99% done" becomes
		// "99&#37; done"; a null Content throws NullPointerException here, which is not caught.
		Content = Content.replaceAll("%", "&#37;");
		set_content(Content);
		set_Attachments(Attachments);

		toret = Sendmail();

		return toret;

	}

}
