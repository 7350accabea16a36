/*
 * Rewrites query templates and gathers bound arguments. ReplacePlaceHolder swaps each {{ key }}
 * marker for a fragment and appends that key's arguments, so queryArgs follow marker order;
 * CsvToPlaceHolders turns numbers into "?" markers with matching arguments.
 */
package com.talvovik.utils;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlUtil {
    public static String ReplacePlaceHolder(String theQuery, Map<String, String> placeHolderRepls, Map<String, List<Object>> argumentList, List<Object> queryArgs, List<String> placeHolderSequence){
        StringBuffer queryBuilder = new StringBuffer();
        
        Pattern p = Pattern.compile("\\{\\{\\s*([^\\s\\}]+)\\s*\\}\\}");
        Matcher m = p.matcher(theQuery);

        while(m.find()){
            String ph = null;
            // Parts joined by "##" are alternatives: known keys add their fragment and unknown
            // parts stay as text plus a space, so {{ a##b }} with only b mapped to X becomes "a
            // X". Only the last matched key is recorded.
            String[] phSplits = m.group(1).split("##");
            StringBuilder replStrBuilder = new StringBuilder();

            for(int i = 0; i< phSplits.length; i++){
                String replStr = placeHolderRepls.get(phSplits[i]);
                if(replStr != null){
                    ph = phSplits[i];
                    replStrBuilder.append(replStr);
                } else {
                    replStrBuilder.append(phSplits[i]).append(" ");
                }
            }
            String replStr = new String(replStrBuilder);
            if(ph != null){
                // appendReplacement reads "$" and "\" in the fragment as group references and
                // escapes.
                m.appendReplacement(queryBuilder, replStr);
                placeHolderSequence.add(ph);
                if(argumentList.containsKey(ph)){
                    queryArgs.addAll(argumentList.get(ph));
                }
            } else {
                // Markers with no known key are removed.
                m.appendReplacement(queryBuilder, "");
            }
        }

        m.appendTail(queryBuilder);
        return new String(queryBuilder);
    }

    /* Returns a placeholder for each number of the csv, and adds the numbers to queryArgs */
    public static String CsvToPlaceHolders(String csv, List<Object> queryArgs){
        StringBuilder placeHolders = new StringBuilder();
        for(String value : csv.split(",")){
            // A non-numeric value throws NumberFormatException after earlier values were already
            // added.
            queryArgs.add(Integer.parseInt(value.trim()));
            placeHolders.append(placeHolders.length() > 0 ? ", ?" : "?");
        }
        return new String(placeHolders);
    }
}
