/*
 * Unit tests for static helpers that build SQL condition fragments, map backup status codes to
 * categories, fill placeholders in query templates, edit text between markers, format data sizes
 * and turn JSON filter specs into bind arguments. No database is touched. The expected strings are
 * compared exactly, spaces included, so any change to a helper's spacing or clause order breaks
 * them.
 */
package com.talvovik.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UtilsTest {

	@Test
	void VmLevelStatusClauses() {
		// One flag set with a non-empty prefix gives just the bracketed clause; the first flag
		// contributes s = 0.
		assertEquals(" ( s = 0)", BDRUtil.VmLvlRptStatusNew(1, 0, 0, 0, 0, " ", "s", "p"));
		// An empty prefix makes the result start with " and". The third flag adds the success
		// group (1, 10, or 24 when p is 0), and the fifth adds s = 11.
		assertEquals(" and ( s = 0 OR (s in (1, 10) or (p = 0 and s = 24)) OR s  = 11)", BDRUtil.VmLvlRptStatusNew(1, 0, 1, 0, 1, "", "s", "p"));
		// The second flag gives s = -1 and the fourth the group of 5, or 9 when p is not 0.
		assertEquals(" ( s  = -1 OR (s = 5 or (p != 0 and s = 9)))", BDRUtil.VmLvlRptStatusNew(0, 1, 0, 1, 0, " ", "s", "p"));
		// With all five flags set or none set there is nothing to filter, and the result is empty.
		assertEquals("", BDRUtil.VmLvlRptStatusNew(1, 1, 1, 1, 1, " ", "s", "p"));
		assertEquals("", BDRUtil.VmLvlRptStatusNew(0, 0, 0, 0, 0, " ", "s", "p"));

		// In this older form the flags map to 0, 1, 5 and -1 in order, so flags two and three give
		// 1 and 5.
		assertEquals(" ( s  = 1 OR s  = 5)", BDRUtil.VmLvlRptStatus(0, 1, 1, 0, "x", "s"));
		// A null prefix still gives " and", and an empty column name is replaced by the text " d."
		// before each comparison.
		assertEquals(" and (  d. = 0 OR  d.  = -1)", BDRUtil.VmLvlRptStatus(1, 0, 0, 1, null, ""));
		assertEquals("", BDRUtil.VmLvlRptStatus(1, 1, 1, 1, "x", "s"));
		assertEquals("", BDRUtil.VmLvlRptStatus(0, 0, 0, 0, "x", "s"));
	}

	@Test
	void PluginClauseOfEachTab() {
		// In tab 1, an empty list falls back to the full default clause.
		assertEquals("((b IN (0,2) and p IN(0,12,14,16,26)) or (b = 1 and p IN(12,14,16,26)))", BDRUtil.ConstructPluginConditionClauseForTab(1, "", "p", "b"));
		// The complete list, in any order, gives the same clause as an empty one.
		assertEquals("((b IN (0,2) and p IN(0,12,14,16,26)) or (b = 1 and p IN(12,14,16,26)))", BDRUtil.ConstructPluginConditionClauseForTab(1, "26,16,14,12,0", "p", "b"));
		assertEquals("(b IN (0,2) and p IN (0))", BDRUtil.ConstructPluginConditionClauseForTab(1, "0", "p", "b"));
		// Spaces after commas are accepted; 12 is allowed for backup types 0, 2 and 1, and 0 only
		// for 0 and 2.
		assertEquals("((b IN (0,2,1) and p IN(12)) or (b IN (0,2) and p IN(0)))", BDRUtil.ConstructPluginConditionClauseForTab(1, "12, 0", "p", "b"));
		// A non-numeric entry switches to a plain IN list, sorted ascending and without the backup
		// column.
		assertEquals("p in (12, 16)", BDRUtil.ConstructPluginConditionClauseForTab(1, "16,12,x", "p", "b"));
		// Tab 2 ignores the list and always yields p = 0 with b in (1,3,4).
		assertEquals("(p = 0 and b in (1,3,4) )", BDRUtil.ConstructPluginConditionClauseForTab(2, "12", "p", "b"));
		// Tab 3 with no list excludes the tab-1 codes plus 47 and 67.
		assertEquals("(p NOT IN(0,12,14,16,26,47,67) and b = 1 )", BDRUtil.ConstructPluginConditionClauseForTab(3, "", "p", "b"));
		// Tab 3 with a list sorts it, 3,2 becoming 2, 3, and keeps a trailing space.
		assertEquals("(p in (2, 3) and b in (0,1)) ", BDRUtil.ConstructPluginConditionClauseForTab(3, "3,2", "p", "b"));
	}

	@Test
	void StatusCategoriesAndBackupCopyFlag() {
		// A null status returns the caller's default unchanged.
		assertEquals("none", BDRUtil.GetIncrementalBackupReportStatusCategory(null, "none"));
		for (int status : new int[] { 1, 10, 24 })
			assertEquals("success", BDRUtil.GetIncrementalBackupReportStatusCategory(status, null));
		assertEquals("partial", BDRUtil.GetIncrementalBackupReportStatusCategory(9, null));
		assertEquals("warning", BDRUtil.GetIncrementalBackupReportStatusCategory(22, null));
		assertEquals("failure", BDRUtil.GetIncrementalBackupReportStatusCategory(11, null));

		// A zero total returns the default; otherwise all successes give success, all failures
		// give failure, and a mix gives partial.
		assertEquals("none", BDRUtil.GetTrendsCumulativeStatusCategory(0, 0, 0, "none"));
		assertEquals("success", BDRUtil.GetTrendsCumulativeStatusCategory(2, 0, 2, null));
		assertEquals("failure", BDRUtil.GetTrendsCumulativeStatusCategory(0, 3, 3, null));
		assertEquals("partial", BDRUtil.GetTrendsCumulativeStatusCategory(1, 1, 2, null));

		// From 123456, asking for 2 digits at position 3 yields 34.
		assertEquals(34, NumUtil.ExtractDigitsAsNum(123456, 3, 2));
		assertEquals(1, BDRUtil.GetIsBackupCopyFromReportType(2104));
		assertEquals(1, BDRUtil.GetIsBackupCopyFromReportType(901));
		assertEquals(0, BDRUtil.GetIsBackupCopyFromReportType(2004));
	}

	@Test
	void PlaceHoldersAreReplacedInTheirOrder() {
		Map<String, String> repls = new HashMap<String, String>();
		repls.put("a", "id=?");
		repls.put("b", "?, ?");
		Map<String, List<Object>> args = new HashMap<String, List<Object>>();
		args.put("a", Arrays.asList((Object) 1));
		args.put("b", Arrays.asList((Object) 2, 3));
		List<Object> queryArgs = new ArrayList<Object>();
		List<String> sequence = new ArrayList<String>();

		// "{{and##a}}" emits "and" plus a space before a's text. "{{and##z}}" and "{{limit}}" have
		// no replacement and vanish, leaving the trailing space in the expected result. Arguments
		// are appended in the order placeholders appear (b's 2, 3 before a's 1), and sequence
		// records those keys.
		String query = SqlUtil.ReplacePlaceHolder("select * from t where x in ({{b}}) {{and##a}} {{and##z}}{{limit}}", repls, args, queryArgs, sequence);

		assertEquals("select * from t where x in (?, ?) and id=? ", query);
		assertEquals(Arrays.asList(2, 3, 1), queryArgs);
		assertEquals(Arrays.asList("b", "a"), sequence);
	}

	@Test
	void StringRules() {
		StringBuilder b = new StringBuilder("X<s>X-X</s>X<s>X</s>X");
		// Only text inside each <s>…</s> pair is replaced; the X outside the markers stays.
		StringUtil.ReplaceAllInStringBetweenMarkers(b, "X", "yy", "<s>", "</s>");
		assertEquals("X<s>yy-yy</s>X<s>yy</s>X", b.toString());
		// A closing marker with no opening one leaves the buffer untouched.
		b = new StringBuilder("abX</s>");
		StringUtil.ReplaceAllInStringBetweenMarkers(b, "X", "yy", "<s>", "</s>");
		assertEquals("abX</s>", b.toString());

		b = new StringBuilder("a<s>b</s>c");
		// A missing start or end marker gives null from Get, and false from Set with the buffer
		// unchanged.
		assertNull(StringUtil.GetContentBetweenMarker(b, "<t>", "</s>", 0));
		assertNull(StringUtil.GetContentBetweenMarker(b, "<s>", "</t>", 0));
		assertFalse(StringUtil.SetContentBetweenMarker(b, "z", "<s>", "</t>", 0));
		assertEquals("a<s>b</s>c", b.toString());
		StringUtil.SetContentBetweenMarker(b, "zz", "<s>", "</s>", 0);
		assertEquals("zz", StringUtil.GetContentBetweenMarker(b, "<s>", "</s>", 0));

		// Each unit divides by 1024 and shows two decimals: 1536 / 1024 = 1.50 KB, while 1023
		// stays in bytes.
		assertEquals("-", StringUtil.GetDataSizeAsText(null));
		assertEquals("1023.00 Bytes", StringUtil.GetDataSizeAsText(1023.0));
		assertEquals("1.50 KB", StringUtil.GetDataSizeAsText(1536.0));
		assertEquals("2.00 GB", StringUtil.GetDataSizeAsText(2.0 * 1024 * 1024 * 1024));

		Map<String, String> first = new HashMap<String, String>();
		first.put("managed_server_id", "0");
		first.put("sg_group_id", "4");
		Map<String, String> second = new HashMap<String, String>();
		second.put("managed_server_id", "5");
		second.put("sg_group_id", "6");
		// Each map becomes "(managed_server_id, sg_group_id)", and the pairs are joined with ", ";
		// a null list gives an empty string.
		assertEquals("(0, 4), (5, 6)", new StringUtil().GetIntegralIdCsvMbs(Arrays.asList(first, second)));
		assertEquals("", new StringUtil().GetIntegralIdCsvMbs(null));
	}

	@Test
	void FilterSpecBecomesCsvAndArguments() {
		StringBuilder csv = new StringBuilder();
		List<Object> args = new ArrayList<Object>();
		// A single object yields one "(?, ?)" group with values in the order of the named keys;
		// JSON integers come back as Long.
		assertEquals(1, JsonUtil.ConstructCsvAndArgsForFilterSpec("{\"managed_server_id\":0,\"name\":\"A\"}", csv, args, "managed_server_id", "name"));
		assertEquals("(?, ?)", csv.toString());
		assertEquals(Arrays.asList(0L, "A"), args);

		csv = new StringBuilder();
		args = new ArrayList<Object>();
		// Array entries lacking any named key ({"name":"B"}, {"managed_server_id":1}) are skipped,
		// so the count is 2.
		assertEquals(2, JsonUtil.ConstructCsvAndArgsForFilterSpec("[{\"managed_server_id\":0,\"name\":\"A\"},{\"name\":\"B\"},{\"managed_server_id\":1},"
				+ "{\"managed_server_id\":5,\"name\":\"C\"}]", csv, args, "managed_server_id", "name"));
		assertEquals("(?, ?), (?, ?)", csv.toString());
		assertEquals(Arrays.asList(0L, "A", 5L, "C"), args);

		assertThrows(IllegalArgumentException.class,
				() -> JsonUtil.ConstructCsvAndArgsForFilterSpec("{oops", new StringBuilder(), new ArrayList<Object>(), "name"));
	}
}
