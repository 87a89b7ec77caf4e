/*
 * Finds redirect targets on a web agent page. It tries three forms in turn and stops at the first
 * that yields a link: a script setTimeout that assigns window.location, a meta refresh tag, and
 * finally script variables that hold '|'-separated lists. As the head of the chain built by
 * getLineHead it sees the page first, and a null result passes the page on to MultiLineHandler.
 */
package com.garsadex.ssl.service.line;

import com.garsadex.bugreport.logger.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebAgentHandler extends LineHandler {
	private static final String TAG = WebAgentHandler.class.getSimpleName();

	@Override
	protected ArrayList<LineUnit> getLines(String content) {
		if (content == null || content.length() <= 0) {
			return null;
		}
		
		Log.debug(TAG, "begin WebAgent getLine.");

		ArrayList<LineUnit> lineUnits = new ArrayList<LineUnit>();
		Matcher mr = null;
		LineUnit unit = null;
		int index = 0;

		String patStr = "";

		// setTimeout("window.location= 'https://10.201.0.66' ",0);
		patStr = "<script>setTimeout\\(\"window.location=(\\s*)'([^']+)'";
		Pattern patternSetTimeOut = Pattern.compile(patStr);
		mr = patternSetTimeOut.matcher(content);
		// Group 1 only takes up spaces after '=', so the link is group 2.
		int insertIndex = 2;
		while (mr.find()) {
			if (index < lineUnits.size()) {
				unit = lineUnits.get(index);
				if (unit != null) {
					unit.lineLink = mr.group(insertIndex);
					lineUnits.set(index, unit);
				}
			} else {
				unit = new LineUnit();
				unit.lineLink = mr.group(insertIndex);
				lineUnits.add(unit);
			}

			index++;
		}

		if (index <= 0) {
			// <meta http-equiv="refresh" content="2;url=1 https://10.8.1.31">
			patStr = "<meta http-equiv=\"refresh\" content=\"\\d+;url=(\\s*)([^\"]+)\">";
			Pattern patternRefresh = Pattern.compile(patStr);
			mr = patternRefresh.matcher(content);
			insertIndex = 2;
			while (mr.find()) {
				if (index < lineUnits.size()) {
					unit = lineUnits.get(index);
					if (unit != null) {
						unit.lineLink = mr.group(insertIndex);
						lineUnits.set(index, unit);
					}
				} else {
					unit = new LineUnit();
					unit.lineLink = mr.group(insertIndex);
					lineUnits.add(unit);
				}
				index++;
			}

			if (index <= 0) {
				// getVarLinks fills the same list and returns how many links it set; zero means
				// the page has no lines.
				index = getVarLinks(lineUnits, content);
				if (index == 0) {
					// 没有线路数据，无效数据
					lineUnits = null;
				}
			}
		}

		return lineUnits;
	}

	/**
	 * 得到多线服务地址
	 * 
	 * @param lineUnits
	 * @param content
	 * @return
	 */
	private int getVarLinks(ArrayList<LineUnit> lineUnits, String content) {
		Matcher mr = null;
		LineUnit unit = null;
		String[] itemStrs = null;
		String activeImg = "";
		int index = 0;
		String patStr = null;
		// Group 3 is read because groups 1 and 2 capture the spaces around '='.
		int insertIndex = 3;

		// var test_url = "?port=443&type=1"
		patStr = "var test_url(\\s*)=(\\s*)\"([^\"]+)\"";
		Pattern patternImgSuffix = Pattern.compile(patStr);
		mr = patternImgSuffix.matcher(content);
		// Only the first test_url match is used, and the same suffix goes on every image. Without
		// one, the images get no suffix.
		if (mr.find()) {
			activeImg = mr.group(insertIndex);
		}

		// multi line 的IMG地址列表
		patStr = "var imglinks(\\s*)=(\\s*)\"([^\"]+)\""; // var imglinks =
															// "http://10.8.1.31|http://10.8.1.31"
		Pattern patternImgLinks = Pattern.compile(patStr);
		mr = patternImgLinks.matcher(content);
		while (mr.find()) {
			itemStrs = mr.group(insertIndex).split("\\|");
			for (String imgStr : itemStrs) {
				unit = new LineUnit();
				unit.lineImg = imgStr + activeImg;
				lineUnits.add(unit);
			}
		}

		// var links = "Trdpclient_Html/rjy-title-manualDownload.htm|Trdpclient_Html/rjy-title-manualDownload.htm"
		patStr = "var links(\\s*)=(\\s*)\"([^\"]+)\"";
		Pattern patternLinks = Pattern.compile(patStr);
		mr = patternLinks.matcher(content);
		while (mr.find()) {
			// Links pair with units by position, so links "x|y" complete the two units above;
			// links past the last image get their own units, and surplus images keep a null link.
			itemStrs = mr.group(insertIndex).split("\\|");
			for (String linkStr : itemStrs) {
				if (index < lineUnits.size()) {
					unit = lineUnits.get(index);
					if (unit != null) {
						unit.lineLink = linkStr;
						lineUnits.set(index, unit);
					}
				} else {
					unit = new LineUnit();
					unit.lineLink = linkStr;
					lineUnits.add(unit);
				}

				index++;
			}
		}

		// Only links are counted, so a page with images but no links returns 0.
		return index;
	}

}
