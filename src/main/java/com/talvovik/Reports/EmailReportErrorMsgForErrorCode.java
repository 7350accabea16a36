/*
 * Looks up a user-facing message for an error code in a JSON file under the html gui path, and
 * falls back to the caller's database remarks. GetJSONErrorCodeUtil hands out one shared instance
 * and re-reads the file on every call. GetErrorMsgForErrorCode parses the file again on each
 * lookup and reads the "errorCode", "appendRemarks" and "errorcodeArray" maps under
 * "errorCodeLabels". It may append the remarks and a knowledge base reference whose code
 * ErrorCodeForKBConverter can remap. ReplaceNames then fills the product and company placeholders
 * from the static fields of EmailReports.
 */
package com.talvovik.Reports;

import com.talvovik.ReportLogger.EmailReportLogger;

import java.io.FileReader;
import java.util.Iterator;

import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class EmailReportErrorMsgForErrorCode {
	/**
	 * Shared instance, created on the first GetJSONErrorCodeUtil call and returned by every later
	 * call.
	 */
	private static EmailReportErrorMsgForErrorCode jsonUtilObj = null;
	Logger _log4j  = EmailReportLogger.GetLoggerObject();
	
	EmailReportErrorMsgForErrorCode(){}
	
	/**
	 * The path is built by appending to EmailReports._htmlguipath, so that value must end with a
	 * separator; the default one ends in "/".
	 */
	private static String GetErrorCodeMessgFilepath() {
		System.out.println("htmlgui path::" + EmailReports._htmlguipath+"webapp/assets/i18n/errors/en.json");
		return EmailReports._htmlguipath+"webapp/assets/i18n/errors/en.json" ;
	}

	public static EmailReportErrorMsgForErrorCode GetJSONErrorCodeUtil(){
		if(jsonUtilObj == null){
			jsonUtilObj = new EmailReportErrorMsgForErrorCode();
		}
		
		// Runs on every call, not only when the instance is first made, so each call parses the
		// file once more.
		LoadJsonErrorCodeFile();
		return jsonUtilObj;
	}
	
	   /**
	    * Parses the file fresh on each call. The result is dbRemarks when the code has no message,
	    * when reading or parsing fails, or when errorCode is null: the lookup returns null, then
	    * isEmpty throws and the catch takes over. If "errorCodeLabels" is absent the result stays
	    * "".
	    */
	   public String GetErrorMsgForErrorCode(String errorCode, String dbRemarks)
	      {
	    	   String jsonFilePath = GetErrorCodeMessgFilepath();
			
				JSONParser parser = new JSONParser();
				
				String returnErrorMsg = "";
			try (FileReader reader = new FileReader(jsonFilePath))
			{
				Object errorCodeLabelsobj = parser.parse(reader);
			 
				JSONObject jsonErrorCodeLabelsObj = (JSONObject) errorCodeLabelsobj;
			 
				JSONObject errorCodeObj = (JSONObject) jsonErrorCodeLabelsObj.get("errorCodeLabels");
				if(errorCodeObj != null)
				{
					   Iterator<String>  errorCodeLabelsitr = errorCodeObj.keySet().iterator();
					   // next() here only checks that errorCodeLabels has at least one key; with
					   // none it throws and the catch returns dbRemarks.
					   if(errorCodeLabelsitr.next() != null)
					   {
						   // Without an "errorCode" map codeObj is null, the lookup throws, and
						   // the result falls back to dbRemarks.
						   JSONObject codeObj = (JSONObject) errorCodeObj.get("errorCode");
						   returnErrorMsg = (String)codeObj.get(errorCode);
						   System.out.println("ErrorMsg For ErrorCode:"+ returnErrorMsg);
						   
						   if(returnErrorMsg == null)
							{
								System.out.println("returnErrorMsg is null so changing it as db remarks");
								returnErrorMsg =  dbRemarks;
							}
					   }
					   
					   else
					   {
						   _log4j.error(" Null Value Received");
					   }
					   
					// an empty errorCode falls back to the db remarks
					if(!errorCode.isEmpty()){
					   // This second next() needs a second key in errorCodeLabels; with only one
					   // it throws, and the catch replaces the message found above with dbRemarks.
					   if(errorCodeLabelsitr.next() != null)
					   {
						   JSONObject appendRemarksObj = (JSONObject) errorCodeObj.get("appendRemarks");
						   if(appendRemarksObj != null)
						   {
							   String appendRemarksValue = (String)appendRemarksObj.get(errorCode);
							   if(appendRemarksValue!= null){
								   // Any non-null appendRemarks entry for the code adds the db
								   // remarks after a space, e.g. "Disk full" with remarks "C:"
								   // gives "Disk full C:"; the entry's own text is not used.
								   returnErrorMsg = returnErrorMsg +  " " + dbRemarks ;
							   }
							   
						   }
						   else
						   {
							   _log4j.error("AppendRemarks obj for ErrorCode:"+errorCode + " is unavailable");
						   }
						   
						   JSONObject errorCodeArrayObj = (JSONObject) errorCodeObj.get("errorcodeArray");
						   if(errorCodeArrayObj != null)
						   {
							   // Only the presence of the code in errorcodeArray matters; its
							   // value is used just for the null check.
							   String errorCodeArrayValue = (String)errorCodeArrayObj.get(errorCode);
							   if(errorCodeArrayValue!= null){
								   // The reference carries the converted code, so an error 102036
								   // points to 102041.
								   String kbErrorCode =  ErrorCodeForKBConverter(errorCode);
								   returnErrorMsg = returnErrorMsg +" (Refer this KB article: https://www.acme.example/support/knowledge-base/question/"+kbErrorCode +")";
							   }
							   
						   }
						   else
						   {
							   _log4j.error("ErrorcodeArray object for ErrorCode:"+errorCode +" in AppendRemarks is unavailable");
						   }
					   }
					   else
					   {
						   _log4j.error("The ErrorCode:"+errorCode+"is unavailable in json ");
					   }
					 }
					else
					{
						returnErrorMsg = dbRemarks;
					}
				}				
			}	
			catch(Exception e)
			{
				System.out.println("Exception Occured:"+e.getMessage());
				e.printStackTrace();	
				_log4j.error("Exception Occured:"+e.getMessage());
				returnErrorMsg = dbRemarks;
			} 
			// Placeholders can come from the JSON message or from dbRemarks, since either can end
			// up here.
			if(returnErrorMsg.contains("{{PRODUCT}}") || returnErrorMsg.contains("{{COMPANY}}"))
			{
				returnErrorMsg =  ReplaceNames(returnErrorMsg);
			}
	    	return returnErrorMsg;
	   }
	   
	   // walks the error code file; the values are read but not kept
	   private static void LoadJsonErrorCodeFile() {
			String jsonFilePath = GetErrorCodeMessgFilepath();
			
			JSONParser parser = new JSONParser();
			
			String subNodekey ="";
			
			
			try (FileReader reader = new FileReader(jsonFilePath)) {

				Object errorCodeLabelsobj = parser.parse(reader);			 
				JSONObject jsonErrorCodeLabelsObj = (JSONObject) errorCodeLabelsobj;
			 
				JSONObject errorCodeObj = (JSONObject) jsonErrorCodeLabelsObj.get("errorCodeLabels");
				if(errorCodeObj != null)
				{
					   Iterator<String>  errorCodeLabelsitr = errorCodeObj.keySet().iterator();
					   // This check consumes the first key, so the loop below visits only the keys
					   // after it.
					   if(errorCodeLabelsitr.next() != null)
					   {
						   while(errorCodeLabelsitr.hasNext() )
						   {   subNodekey = errorCodeLabelsitr.next();
							   
							   JSONObject childNodeKey = (JSONObject) errorCodeObj.get(subNodekey);
							   if(childNodeKey != null)
							   {
								   Iterator<String>  childNodeItr = childNodeKey.keySet().iterator();
								   if(childNodeItr != null)
								   {
									   while(childNodeItr.hasNext())
									   {  
										  String errorNumber = childNodeItr.next();
										  if(errorNumber != null)
										  {
											  String s = (String)childNodeKey.get(errorNumber);
										  }									  
									   }
								   }
							   }
						   }	   
					   }		   	   
				}				
			}	
			catch(Exception e)
			{
				// Failures are only printed; GetJSONErrorCodeUtil still returns the instance.
				System.out.println("Exception Occured:"+e.getMessage());
				e.printStackTrace();			
			} 
		}
	   
	   /**
	    * Replaces every occurrence of each placeholder with the current static names; a message
	    * with neither comes back unchanged.
	    */
	   public String ReplaceNames( String errorMsg)
	   {
		   if(errorMsg.contains("{{PRODUCT}}"))
			{
				errorMsg = errorMsg.replace("{{PRODUCT}}", EmailReports._PRODUCT_NAME);
			}
			if(errorMsg.contains("{{COMPANY}}"))
			{
				errorMsg = errorMsg.replace("{{COMPANY}}", EmailReports._SG_COMPANY_NAME);
			}
			
			return errorMsg;
	   }
	   /**
	    * Remaps a fixed set of codes for the knowledge base reference and returns any other code
	    * as given, e.g. 117008 becomes 117043 and 555 stays 555.
	    */
	   public String ErrorCodeForKBConverter(String errorCode){
		   String errCode = errorCode;
		   switch(errCode ){
				
				case "102040":
					errCode = "102033";
					break;
				case "102038":
					errCode = "102041";
					break;
				case "102036":
					errCode = "102041";
					break;
				case "117004":
					errCode = "117000";
					break;
				case "117008":
					errCode = "117043";
					break;
				case "119008":
					errCode = "102041";
					break;
				case "108002":
					errCode = "102033";
					break;
				case "130006":
					errCode = "117047";
					break;
				default:
					break;
				}
		   return errCode;
	   }
}
