/*
 * Builds SQL condition fragments and display labels for backup reports. The status filter builders
 * put one test per chosen flag inside a single parenthesized group joined by OR. The category
 * methods turn numeric status codes or counts into text labels. The plugin clause builder parses a
 * comma-separated id list with ConvertPluginTypeCsvToSet, then picks a clause by tab number and
 * writes ids back into the SQL text through ToCsv.
 */
package com.talvovik.utils;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public class BDRUtil {
    public static final String VM_TEMPLATE = "VM Template";
    public static final String VIRTUAL_MCH = "VM";
    /**
     * Plugin type ids used by GetPluginTypeString and ConstructPluginConditionClauseForTab; the
     * clause builder also writes these ids as literals, so a change here must be made there too.
     */
    public static final int HYPERV_BACKUP_PLUGIN = 16;
    public static final int VMWARE_BACKUP_PLUGIN = 12;
    public static final int FILE_PLUGIN = 0;
    
    /**
     * Returns a SQL fragment that ORs one test on statusCol per nonzero flag; the " and ( " prefix
     * is used only when initialCondition is null or empty. Example: isFailed=1, isWarning=1,
     * others 0, columns s and p give " and ( s = 0 OR (s = 5 or (p != 0 and s = 9)))".
     */
    public static String VmLvlRptStatusNew(int isFailed, int isWarning, int isSuccessFul, int isUnProcessed, int isMissed, String initialCondition, String statusCol, String pluginTypeCol) {
        StringBuilder backupTypeStr = new StringBuilder();

        if (initialCondition == null || initialCondition.equals("")) {
            backupTypeStr.append(" and ( ");
        } else {
            backupTypeStr.append(" ( ");
        }

        if (isFailed != 0) {
            backupTypeStr.append(statusCol).append(" = 0");
        }

        if (isUnProcessed != 0) {
            // Each branch writes " OR " only when an earlier test was written, so the first chosen
            // test never starts with one.
            if (isFailed != 0) {
                backupTypeStr.append(" OR ");
            }
            backupTypeStr.append(statusCol).append("  = -1");
        }

        if (isSuccessFul != 0) {
            if (isFailed != 0 || isUnProcessed != 0) {
                backupTypeStr.append(" OR ");
            }
            // Success is status 1 or 10 for any plugin, and status 24 only where the plugin type
            // is 0.
            backupTypeStr.append(String.format("(%s in (1, 10) or (%s = 0 and %s = 24))", statusCol, pluginTypeCol, statusCol));
        }

        if (isWarning != 0) {
            if ((isFailed != 0 || isSuccessFul != 0 || isUnProcessed != 0)) {
                backupTypeStr.append(" OR ");
            }
            // Warning is status 5 for any plugin, or status 9 only where the plugin type is
            // nonzero.
            backupTypeStr.append(String.format("(%s = 5 or (%s != 0 and %s = 9))", statusCol, pluginTypeCol, statusCol));
        }

        if (isMissed != 0) {
            if ((isFailed != 0 || isSuccessFul != 0 || isUnProcessed != 0 || isWarning != 0)) {
                backupTypeStr.append(" OR ");
            }
            backupTypeStr.append(statusCol).append("  = 11");
        }

        // With all five flags set or none set, the buffer is cleared and an empty string is
        // returned, so no status filter is added; otherwise the group is closed.
        if (isFailed != 0 && isSuccessFul != 0 && isUnProcessed != 0 && isWarning != 0 && isMissed != 0) {
            backupTypeStr.setLength(0);
        } else if (isFailed == 0 && isSuccessFul == 0 && isUnProcessed == 0 && isWarning == 0 && isMissed == 0) {
            backupTypeStr.setLength(0);
        } else {
            backupTypeStr.append(")");
        }
        return new String(backupTypeStr);
    }

    /**
     * Four-flag form of VmLvlRptStatusNew that compares one alias expression to the fixed codes 0,
     * -1, 1 and 5; a null or empty alias becomes " d.". All four flags set or none set again yield
     * an empty string.
     */
    public static String VmLvlRptStatus(int isFailed, int isWarning, int isSuccessFul, int isUnProcessed, String initialCondition, String alias) {
        if (alias == null || alias.equals("")) {
            alias = " d.";
        }
        StringBuilder backupTypeStr = new StringBuilder();

        if (initialCondition == null || initialCondition.equals("")) {
            backupTypeStr.append(" and ( ");
        } else {
            backupTypeStr.append(" ( ");
        }

        if (isFailed != 0) {
            backupTypeStr.append(alias).append(" = 0");
        }

        if (isUnProcessed != 0) {
            if (isFailed != 0) {
                backupTypeStr.append(" OR ");
            }
            backupTypeStr.append(alias).append("  = -1");
        }

        if (isSuccessFul != 0) {
            if (isFailed != 0 || isUnProcessed != 0) {
                backupTypeStr.append(" OR ");
            }
            backupTypeStr.append(alias).append("  = 1");
        }

        if (isWarning != 0) {
            if ((isFailed != 0 || isSuccessFul != 0 || isUnProcessed != 0)) {
                backupTypeStr.append(" OR ");
            }
            backupTypeStr.append(alias).append("  = 5");
        }

        if (isFailed != 0 && isSuccessFul != 0 && isUnProcessed != 0 && isWarning != 0) {
            backupTypeStr.setLength(0);
        } else {
            if (isFailed == 0 && isSuccessFul == 0 && isUnProcessed == 0 && isWarning == 0) {
                backupTypeStr.setLength(0);
            } else {
                backupTypeStr.append(")");
            }

        }
        return new String(backupTypeStr);
    }
    
    /**
     * Maps a VM-level status code to a label; null or any code other than 1, 0, 5 and -1 returns
     * defaultVal.
     */
    public static String GetVmLevelRprtStatusCategory(Integer status, String defaultVal){
        if(status == null){
            return defaultVal;
        }
        if(status == 1){
            return "success";
        } else if(status == 0){
            return  "failure";
        } else if(status == 5){
            return "warning";
        } else if(status == -1){
            return "unprocessed";
        } 
        return defaultVal;
    }
    /**
     * Unlike the VM-level mapping, defaultVal is returned only for null: every code not listed as
     * success, partial or warning falls through to "failure".
     */
    public static String GetIncrementalBackupReportStatusCategory(Integer status, String defaultVal){
        if(status == null){
            return defaultVal;
        }
        if(status == 1 || status == 10 || status == 24){
            return "success";
        } else if(status == 9){
            return "partial";
        } else if(status == 22){
            return "warning";
        } else {
            return  "failure";
        } 
    }
    /**
     * Success is checked before failure, so counts 3, 0, 3 give "success", 0, 3, 3 give "failure",
     * and 1, 2, 3 or 0, 0, 3 give "partial"; a total of zero or less returns defaultVal.
     */
    public static String GetTrendsCumulativeStatusCategory(int successCount, int failureCount, int totalCount, String defaultVal){
        if(totalCount <= 0){
            return defaultVal;
        }
        if(successCount == totalCount){
            return "success";
        } else if(failureCount == totalCount){
            return "failure";
        } 
        return "partial";
    }
    /**
     * Any id not named in the switch, including negative ones, is labeled "Applications & DBs".
     */
    public static String GetPluginTypeString(int pluginType){
        String toRet = "";
        switch (pluginType) {
            case FILE_PLUGIN: {
                toRet = "Files & Folders";
                break;
            }
            case HYPERV_BACKUP_PLUGIN: {
                toRet = "Hyper-V";
                break;
            }
            case VMWARE_BACKUP_PLUGIN: {
                toRet = "VMware";
                break;
            }
            case 14:{
                toRet = "Windows";
                break;
            }
            default:{
                toRet = "Applications & DBs";
                break;
            }
        }
        return toRet;
    }
    /**
     * Reads the third decimal digit from the right through NumUtil: 1100 has digit 1 there and
     * returns 1, 1023 has digit 0 and returns 0. Any nonzero digit returns 1.
     */
    public static int GetIsBackupCopyFromReportType(int reportType){
        int val = (int) NumUtil.ExtractDigitsAsNum(reportType, 3, 1);
        return (val == 0)? 0: 1;
    }
    /**
     * Tabs 1, 2 and 3 each get a clause and any other tab returns an empty string. pluginType is
     * parsed before the tab is checked, so a null pluginType throws for every tab.
     */
    public static String ConstructPluginConditionClauseForTab(int selectedTab, String pluginType, String pluginTypeColName, String bkpTypeColName) {
        String tabQuery = "";
        Set<Integer> pluginArray = ConvertPluginTypeCsvToSet(pluginType);

        if (selectedTab == 1) {
            /* VM tab*/
            Set<Integer> vmTabPlugins = new TreeSet<>(Arrays.asList(FILE_PLUGIN, VMWARE_BACKUP_PLUGIN, 14, HYPERV_BACKUP_PLUGIN, 26));
            // An empty filter, or one equal to the full VM-tab set, takes the default clause in
            // the else branch.
            if ((pluginArray.size() > 0) && (!pluginArray.equals(vmTabPlugins))) {
                /*User provided filters to filter plugins from vm tab */
                /* only the file plugin was selected */
                if (pluginArray.size() == 1 && pluginArray.contains(FILE_PLUGIN)) {
                    tabQuery = "(" + bkpTypeColName + " IN (0,2) and " + pluginTypeColName + " IN (" + FILE_PLUGIN + "))";
                } else if (pluginArray.contains(FILE_PLUGIN)) {
                    // Removing the file plugin lets it have its own backup-type list: "0, 12"
                    // leaves {12} and yields ((b IN (0,2,1) and p IN(12)) or (b IN (0,2) and p
                    // IN(0))).
                    pluginArray.remove(FILE_PLUGIN);
                    String pluginCsvWithoutFilePlugin = pluginArray.toString();
                    pluginCsvWithoutFilePlugin = pluginCsvWithoutFilePlugin.substring(1, pluginCsvWithoutFilePlugin.length() - 1);
                    tabQuery = "((" + bkpTypeColName + " IN (0,2,1) and " + pluginTypeColName + " IN(" + pluginCsvWithoutFilePlugin + ")) or (" + bkpTypeColName + " IN (0,2) and " + pluginTypeColName + " IN(" + FILE_PLUGIN + ")))";
                } else {
                    // Without the file plugin, only plugin ids are matched, with no backup-type
                    // condition.
                    tabQuery = pluginTypeColName + " in (" + ToCsv(pluginArray) + ")";
                }
            } else {
                tabQuery = "((" + bkpTypeColName + " IN (0,2) and " + pluginTypeColName + " IN(0,12,14,16,26)) or (" + bkpTypeColName + " = 1 and " + pluginTypeColName + " IN(12,14,16,26)))";
            }
        } else if (selectedTab == 2) {
            tabQuery = "(" + pluginTypeColName + " = 0 and " + bkpTypeColName + " in (1,3,4) )";
        } else if (selectedTab == 3) {
            if (pluginArray.size() > 0) {
                tabQuery = "(" + pluginTypeColName + " in (" + ToCsv(pluginArray) + ") and " + bkpTypeColName + " in (0,1)) ";
            } else {
                // With no filter, tab 3 takes every plugin outside the fixed list, with backup
                // type 1 only.
                tabQuery = "(" + pluginTypeColName + " NOT IN(0,12,14,16,26,47,67) and " + bkpTypeColName + " = 1 )";
            }
        }
        return tabQuery;
    }
    /* Builds a comma separated list from the parsed plugin ids */
    private static String ToCsv(Set<Integer> plugins) {
        String csv = plugins.toString();
        // TreeSet.toString gives "[12, 16]" in ascending order; cutting the brackets leaves "12,
        // 16", and an empty set leaves an empty string.
        return csv.substring(1, csv.length() - 1);
    }
    /**
     * Splits on commas along with any spaces around them. Tokens that fail to parse are dropped
     * silently, and duplicates collapse into a sorted set, so "12, abc,12,0" gives {0, 12} and an
     * empty string gives an empty set. Spaces at the very start or end of the string are not
     * removed by the split, so such an edge token is dropped.
     */
    public static Set<Integer> ConvertPluginTypeCsvToSet(String pluginTypeCsvStr) {
        String[] result = pluginTypeCsvStr.split("\\s*,\\s*");
        Set<Integer> intSet = new TreeSet<>();
        for (String str : result) {
            try {
                intSet.add(Integer.parseInt(str));
            } catch (Exception e) {
            }
        }
        return intSet;
    }
}
