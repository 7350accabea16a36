/*
 * Turns a JSON filter spec into SQL placeholder groups and their bound values.
 * GetObjListFromFilterSpec normalizes the spec to an array and ConstructCsvAndArgsForFilterSpec
 * walks it. ConstructCsvAndArgsForJsonObject turns each object into one "(?, ?, ...)" group and
 * adds its values in key order, so placeholders and arguments stay aligned.
 */
package com.talvovik.utils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class JsonUtil {
    
    /**
     * An array is returned as is and a single object is wrapped in a one-element array; any other
     * JSON value returns null. A parse failure is printed and rethrown as
     * IllegalArgumentException.
     */
    public static JSONArray GetObjListFromFilterSpec(String filterSpecVal){
        JSONParser jsonParser = new JSONParser();     
         try {
            Object obj = jsonParser.parse(new StringReader(filterSpecVal));
            if(obj instanceof JSONArray){
                return ((JSONArray)obj);
            }
            if(!(obj instanceof JSONObject)){
                return null;
            }
            JSONArray retObj = new JSONArray();
            retObj.add(obj);
            return retObj;
        } catch (Exception ex) {
            System.out.println("Exception ex : " + ex);
            throw new IllegalArgumentException("Invalid filter spec : " + filterSpecVal, ex);
        }
    }
    /**
     * Example: [{"a":1,"b":2},{"a":3}] with keys a, b appends "(?, ?)" and args 1, 2, skips the
     * second object and returns 1.
     */
    public static int ConstructCsvAndArgsForFilterSpec(String filterSpecVal, StringBuilder csvBuilder, List<Object> csvArgs, String... keynames){
        int csvCount;
        JSONArray objList = GetObjListFromFilterSpec(filterSpecVal);
        if(objList == null){
            return 0;
        }
        boolean needToTrimComma = false;
        int processedCount = 0;
        for (int i=0; i<objList.size(); i++){
            Object obj = objList.get(i);

            if(obj instanceof JSONObject){
                csvCount = ConstructCsvAndArgsForJsonObject((JSONObject)obj, csvBuilder, csvArgs, keynames);
                if(csvCount == keynames.length){
                    csvBuilder.append(", ");
                    needToTrimComma = true;
                    processedCount++;
                }
              }
        }
        if(needToTrimComma){
            int len = csvBuilder.length();
            // Drops the trailing ", "; StringBuilder.delete cuts an end past the length down to
            // the length.
            csvBuilder.delete(len-2, len + 10);
        }
        return processedCount;
    }
    public static int ConstructCsvAndArgsForJsonObject(JSONObject jsonObj, StringBuilder csvBuilder, List<Object> csvArgs, String... keynames){
        StringBuilder tmpCsvBuilder = new StringBuilder();
        List<Object> tmpCsvArgs = new ArrayList<>();
        for(int i=0; i<keynames.length; i++){
            Object obj = jsonObj.get(keynames[i]);
            if(obj == null){
                break;
            }
            tmpCsvBuilder.append("?, ");
            tmpCsvArgs.add(obj);
        } 
        // Stops at the first key that is absent or null. A partial object adds nothing to the
        // outputs and only returns its matched count, which the caller treats as a skip.
        if(tmpCsvArgs.size() == 0 || tmpCsvArgs.size() != keynames.length){
            return tmpCsvArgs.size();
        }
        csvBuilder.append("(");
        csvBuilder.append(tmpCsvBuilder.substring(0, tmpCsvBuilder.length()-2));
        csvBuilder.append(")");
        csvArgs.addAll(tmpCsvArgs);
        return tmpCsvArgs.size();
    }
}
