/*
 * Computes a plan's calendar span as a start/end pair. The number of days between its first and
 * last due dates is laid onto the plan's own start day, so moving the start day moves the end with
 * it.
 */
package cn.renvario.holy.fragments.plan.detail;

import android.util.Pair;

import cn.renvario.holy.model.read.plan.Plan;
import cn.renvario.holy.util.TimeUtil;

import java.util.Calendar;
import java.util.Date;

public class PlanUtil {
	public static Pair<Calendar, Calendar> getPlanPeriod(Plan plan) {
		// If either due date is missing, both ends are the current moment.
		if(plan.getFirstDuedate() == null || plan.getLastDuedate() == null){
			return new Pair<Calendar, Calendar>(Calendar.getInstance(),  Calendar.getInstance()) ;
		}
		
		Date firstDate = TimeUtil.stringDateToDate(plan.getFirstDuedate());
		Date lastDate = TimeUtil.stringDateToDate(plan.getLastDuedate());
		// 86400000 ms is one day; integer division drops any partial day, so due dates 29 days and
		// 23 hours apart give 29.
		int totalDays = (int) (((lastDate.getTime() - firstDate.getTime()) / 86400000));
		Calendar start = Calendar.getInstance();
		start.setTime(TimeUtil.stringDateToDate(plan.getStartDay()));
		Calendar end = Calendar.getInstance();
		// Parsed again into a separate Calendar, so adding days to end leaves start untouched.
		end.setTime(TimeUtil.stringDateToDate(plan.getStartDay()));
		end.add(Calendar.DATE, totalDays);

		return new Pair<Calendar, Calendar>(start, end);
	}

}
