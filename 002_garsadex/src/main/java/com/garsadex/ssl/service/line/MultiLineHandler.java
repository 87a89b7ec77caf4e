/*
 * Finds candidate lines on a multi-line selection page. Each img src becomes a unit's image in
 * page order. The quoted first argument of each win_location(...) call is then paired by position
 * with those units, and extra links make link-only units. requestOnHttp(...) calls are used the
 * same way only when the page has no win_location.
 */
package com.garsadex.ssl.service.line;

import com.garsadex.bugreport.logger.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiLineHandler extends LineHandler
{
	private static final String TAG = MultiLineHandler.class.getSimpleName();

	/**
	 * 得到一个页面中的可以进行选择的地址列表
	 * 
	 * @param content
	 *            页面内容
	 * @return
	 */
	@Override
	public ArrayList<LineUnit> getLines(String content)
	{
		if (content == null || content.length() <= 0) {
			return null;
		}

		Log.debug(TAG, "begin mutilLine getLine.");

		String patStr = "<img src=\"([^\"]+)\"";
		ArrayList<LineUnit> lineUnits = new ArrayList<LineUnit>();
		Matcher mr = null;
		LineUnit unit = null;
		int index = 0;

		Pattern patternImg = Pattern.compile(patStr);
		mr = patternImg.matcher(content);
		while (mr.find())
		{
			unit = new LineUnit();
			unit.lineImg = mr.group(1);
			lineUnits.add(unit);
		}

		// win_location("<地址>", ...)
		patStr = "win_location\\(\"([^\"]+)\"";
		Pattern patternLink = Pattern.compile(patStr);
		mr = patternLink.matcher(content);
		while (mr.find())
		{
			// Example: two images and one win_location link give one full unit and one unit with
			// an image but no link, which its probe counts as failed.
			if (index < lineUnits.size())
			{
				unit = lineUnits.get(index);
				if (unit != null)
				{
					unit.lineLink = mr.group(1);
					lineUnits.set(index, unit);
				}
			}
			else
			{
				unit = new LineUnit();
				unit.lineLink = mr.group(1);
				lineUnits.add(unit);
			}
			index++;
		}

		if (index <= 0)
		{
			// requestOnHttp("<地址>", ...)
			patStr = "requestOnHttp\\(\"([^\"]+)\"";
			Pattern patternReHttp = Pattern.compile(patStr);
			mr = patternReHttp.matcher(content);
			while (mr.find())
			{
				if (index < lineUnits.size())
				{
					unit = lineUnits.get(index);
					if (unit != null)
					{
						unit.lineLink = mr.group(1);
						lineUnits.set(index, unit);
					}
				}
				else
				{
					unit = new LineUnit();
					unit.lineLink = mr.group(1);
					lineUnits.add(unit);
				}
				index++;
			}

			// Images alone are not enough: with no link from either pattern the method returns
			// null, so the chain reports -3.
			if (index == 0)
			{
				// 没有线路数据，无效数据
				lineUnits = null;
				Log.error(TAG, "multi line get failed." + content);
			}
		}

		return lineUnits;
	}

}
