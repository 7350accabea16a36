/*
 * In-place StringBuilder helpers for template text. They replace every occurrence within an index
 * range or within start/end marker pairs, and read or replace the text between two markers,
 * keeping the markers. Formatting a byte size, joining id pairs and parsing an int with a default
 * are also here.
 */
package com.talvovik.utils;

import java.util.List;
import java.util.Map;

public class StringUtil {

   /**
    * Replaces each occurrence that starts inside [searchStartIndex, searchEndIndex). The end
    * shifts by the length difference after each edit, and the search resumes after the inserted
    * text, so a replacement that contains searchStr is not rescanned. Example: "aXaXa", X to YY,
    * range 0 to 5 gives "aYYaYYa".
    */
   public static void ReplaceAllInStringBetweenIndex(StringBuilder b, String searchStr, String replStr,
         int searchStartIndex, int searchEndIndex) {
      int startIndex = 0;
      int endIndex = 0;
      int cSearchStartIndex = searchStartIndex;
      int cSearchEndIndex = searchEndIndex;

      while (((startIndex = b.indexOf(searchStr, cSearchStartIndex)) >= searchStartIndex)
            && (startIndex < cSearchEndIndex)) {
         endIndex = startIndex + searchStr.length();
         b.replace(startIndex, endIndex, replStr);

         cSearchStartIndex = startIndex + replStr.length();
         cSearchEndIndex = cSearchEndIndex - searchStr.length() + replStr.length();
      }
   }
   /**
    * Replaces only the text between the first start marker at or after searchStartPos and the next
    * end marker; if either is missing it returns false and leaves b unchanged. "<a>old</a>"
    * becomes "<a>new</a>".
    */
   public static boolean SetContentBetweenMarker(StringBuilder b, String replStr, String searchStartMark, String searchEndMark, int searchStartPos){
       int startIndex = 0;
      int endIndex = 0;
       
       startIndex = b.indexOf(searchStartMark, searchStartPos);
       if(startIndex < 0){
           return false;
       }
       startIndex += searchStartMark.length();
       endIndex = b.indexOf(searchEndMark, startIndex);
       if(endIndex < 0){
           return false;
       }
       b.replace(startIndex, endIndex, replStr);
       return true;
   }
   public static String GetDataSizeAsText(Double sizeInBytes) {
         // Initialize an array with different data size units in ascending order.
         String[] units = new String[]{"Bytes", "KB", "MB", "GB", "TB", "PB", "EB"};

         if(sizeInBytes == null){
             return "-";
         }
         double cValue = sizeInBytes;
        // i tracks the index into the units array
        int i = 0;
        // Divides by 1024 until the value is below 1024 or the unit reaches EB, so 1536 gives
        // "1.50 KB"; String.format follows the default locale.
        for (; i < units.length - 1 && cValue >= 1024; cValue /= 1024, i++) {}
        // Finally formatted the value.
        return String.format("%.2f %s", cValue, units[i]);
    }
   /**
    * Uses the same search as SetContentBetweenMarker but returns the enclosed text, or null if
    * either marker is missing.
    */
   public static String GetContentBetweenMarker(StringBuilder b, String searchStartMark, String searchEndMark, int searchStartPos){
       int startIndex = 0;
       int endIndex = 0;
       
       startIndex = b.indexOf(searchStartMark, searchStartPos);
       if(startIndex < 0){
           return null;
       }
       startIndex += searchStartMark.length();
       endIndex = b.indexOf(searchEndMark, startIndex);
       if(endIndex < 0){
           return null;
       }
       return (b.substring(startIndex, endIndex));
   }
   
   public static void ReplaceAllInString(StringBuilder b, String searchStr, String replStr) {
      ReplaceAllInStringBetweenIndex(b, searchStr, replStr, 0, b.length());
   }

   public static void ReplaceAllInStringBetweenMarkers(StringBuilder b, String searchStr, String replStr,
         String searchStartMark, String searchEndMark) {
      int startIndex = 0;
      int endIndex = 0;
      
      int searchStartIndex = 0;
      int searchEndIndex = 0;
      
      
      // A missing start marker makes indexOf return -1, which fails the first test; an end marker
      // directly after its start marker, with nothing between, also ends the whole scan.
      while (( (searchStartIndex = (b.indexOf(searchStartMark, searchEndIndex)) + searchStartMark.length()) >= searchEndIndex + searchStartMark.length()) && 
              ((searchEndIndex = b.indexOf(searchEndMark, searchStartIndex)) > searchStartIndex) 
              ){
        int cSearchStartIndex = searchStartIndex;
        int cSearchEndIndex = searchEndIndex;
         while (((startIndex = b.indexOf(searchStr, cSearchStartIndex)) >= searchStartIndex)
            && (startIndex < cSearchEndIndex)) {
         endIndex = startIndex + searchStr.length();
         b.replace(startIndex, endIndex, replStr);

         cSearchStartIndex = startIndex + replStr.length();
         cSearchEndIndex = cSearchEndIndex - searchStr.length() + replStr.length();
         // Keeps the end marker's position in step with each edit, so the step below moves exactly
         // past it.
         searchEndIndex = searchEndIndex - searchStr.length() + replStr.length();
         }
         searchEndIndex += searchEndMark.length();
      }
      
   }
   public String GetIntegralIdCsvMbs(List<Map<String, String>> data){
       if(data == null){
           return "";
       }
       StringBuilder opResult = new StringBuilder();
       for(Map<String, String> datum : data){
           // A missing key appends the text "null".
           opResult.append("(").append(datum.get("managed_server_id")).append(", ").append(datum.get("sg_group_id")).append("), ");
       }
       if(opResult.length() > 0){
           // Cuts from the last comma, which removes the final ", "; an empty list returns an
           // empty string.
           opResult.delete(opResult.lastIndexOf(","), opResult.length());
       }
       return new String(opResult);
   }
    /**
     * Any parse failure, including a null string, returns defVal.
     */
    public static int ConvertToInt(String str, int defVal){
        try{
            return Integer.parseInt(str);
        } catch(Exception e){
            return defVal;
        }
    } 
}
