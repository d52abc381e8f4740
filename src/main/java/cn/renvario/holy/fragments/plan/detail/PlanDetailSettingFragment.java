/*
 * Displays and edits a running reading plan's settings inside its parent detail fragment. It shows
 * the plan's date span and completion percentage, offers a choice between two reader modes kept in
 * LastReading, and has buttons to show a catch-up hint, restart the plan or stop it. onCreateView
 * takes the Plan from the parent fragment, wires the views and calls refreshView, which the parent
 * can also call later to redraw dates and progress. Restarting writes the reset to the stored
 * UserPlan and its items and mirrors it onto the shared in-memory Plan before asking the parent to
 * switch pages and refresh. Stopping marks the stored plan deleted and pops the screen.
 */
package cn.renvario.holy.fragments.plan.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.renvario.holy.R;
import cn.renvario.holy.db.accessor.PlanBatchAccessor;
import cn.renvario.holy.fragments.IRefreshView;
import cn.renvario.holy.fragments.bible.ThemedFragment;
import cn.renvario.holy.model.read.plan.Plan;
import cn.renvario.holy.model.read.plan.PlanItem;
import cn.renvario.holy.model.read.plan.sync.UserPlan;
import cn.renvario.holy.model.read.plan.sync.UserPlanItem;
import cn.renvario.holy.model.user.User;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.util.ArrayUtils;
import cn.renvario.holy.util.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Settings page of a plan's detail screen. It reads the plan from the PlanDetailFragment whose
 * pager holds it.
 */
public class PlanDetailSettingFragment extends ThemedFragment implements View.OnClickListener,IRefreshView {

	/**
	 * Root view inflated in onCreateView; the onClick parameter of the same name shadows it inside
	 * that method.
	 */
	private View v;
	private TextView mStart;
	private TextView mEnd;
	private TextView mPercent;
	private ProgressBar mProgress;
	private Button mCatchup;
	private Button vReadAgain;
	private Button mStop;
	/**
	 * Plan object shared with mParent; readAgain edits it in place, so the parent's pages see the
	 * reset without a reload.
	 */
	private Plan mPlan;
	private PlanDetailFragment mParent;	
	private RadioGroup vRadioGroup;
	private RadioButton vRadio1;
	private RadioButton vRadio2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		v = inflater.inflate(R.layout.plan_detail_setting,null);
		v.setBackgroundResource(Theme.getBackgroundResId());
		
		// The cast means this fragment must be nested in a PlanDetailFragment; with no parent
		// fragment, onCreateView returns null and no view is shown.
		mParent = (PlanDetailFragment) getParentFragment();
		if(mParent == null)
			return null;
		mPlan = mParent.getPlan();
		mStart = (TextView)v.findViewById(R.id.start);
		mEnd = (TextView)v.findViewById(R.id.end);
		mPercent = (TextView)v.findViewById(R.id.percent);
		mCatchup = (Button)v.findViewById(R.id.catchup);
		vReadAgain = (Button)v.findViewById(R.id.read_again);
		mStop = (Button)v.findViewById(R.id.stop);
		mProgress = (ProgressBar)v.findViewById(R.id.progress);
		mCatchup.setOnClickListener(this);
		vReadAgain.setOnClickListener(this);
		mStop.setOnClickListener(this);
		vRadioGroup = (RadioGroup) v.findViewById(R.id.radio_group);
		// A stored mode of 1 checks the first button and 2 checks the second; any other value
		// leaves both unchecked.
		int mode = LastReading.getPlanBibleReaderMode();
		
		vRadio1 = (RadioButton) v.findViewById(R.id.radio_btn1);
		vRadio1.setChecked(mode == 1);
		
		vRadio2 = (RadioButton) v.findViewById(R.id.radio_btn2);
		vRadio2.setChecked(mode == 2);

		// The listener is attached after the initial setChecked calls, so restoring the saved mode
		// does not write it back to LastReading.
		vRadioGroup .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == vRadio1.getId()){
					LastReading.setPlanBibleReaderMode(1);
				}else {
					LastReading.setPlanBibleReaderMode(2);
				}
			}
		});
		
		// Runs last because refreshView uses the view fields without null checks.
		refreshView();

		return v;
	}

	private void showInfo() {
		Pair<Calendar, Calendar> pair = PlanUtil.getPlanPeriod(mPlan);
		Calendar start = pair.first;
        Calendar end = pair.second;
		// Calendar.MONTH is zero-based, hence the +1; each label is split over three lines with
		// CRLF.
		mStart.setText("开始于\r\n" + start.get(Calendar.YEAR) + "年\r\n" + (start.get(Calendar.MONTH)+1) + "月"
				+ start.get(Calendar.DAY_OF_MONTH) + "日");
		mEnd.setText("结束于\r\n" +end.get(Calendar.YEAR) + "年\r\n" + (end.get(Calendar.MONTH)+1) + "月"
				+ end.get(Calendar.DAY_OF_MONTH) + "日");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.catchup:
			// The catch-up button only shows how to reschedule from the calendar and redraws the
			// progress bar; it changes no data.
			showHowToChangePlanSchedule();
			break;
			
		case R.id.read_again:
			readAgain();
			break;

		case R.id.stop:
			stopPlan();
			break;
			

		default:
			break;
		}

	}
	
	private void readAgain(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getPanelActivity())
		.setTitle("确定从头再来一遍？")
		.setMessage("此操作会将此计划的进度清空，并把计划的第一天调整到今天。")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				
				// Resets the stored copy: the start day becomes today, progress becomes zero, and
				// markAsMod flags it as changed.
				UserPlan userPlan = UserPlan.get(mPlan.getUuid());
				userPlan.setStartDay(TimeUtil.getCurrentDate());
				userPlan.setProgress(0);
				userPlan.markAsMod();
				ArrayList<UserPlanItem> items = userPlan.getUserPlanItems();
				// With an empty item list nothing in this block runs, so neither the items nor
				// userPlan is saved and the screen is not refreshed.
				if(!ArrayUtils.isEmpty(items)){
					for (UserPlanItem userPlanItem : items) {
						userPlanItem.setChecklistStatus("");
						userPlanItem.setProgress(0);
						// Each item's edit time is stamped as a UTC datetime string, separately
						// from the plan's start day.
						userPlanItem.setLastEditDateGmt(TimeUtil.getUTCDatetimeAsString());
						userPlanItem.markAsMod();
					}
					
					// Items are saved in one batch, then the plan itself.
					PlanBatchAccessor.saveUserPlanItems(items);
					userPlan.save();

					// The in-memory Plan gets the same start day and cleared item state, so the
					// parent's pages can redraw from it without reading the store again.
					mPlan.setStartDay(userPlan.getStartDay());
					if(!ArrayUtils.isEmpty(mPlan.getPlanItems())){
						for(PlanItem item : mPlan.getPlanItems()){
							item._setChecklistStatus("");
							item._setProgress(0);
						}
					}
					
					mParent.setCurrentViewPager(1);
					mParent.refreshView();
					Toast.makeText(getPanelActivity(), " 再读一遍 已生效 :)", Toast.LENGTH_SHORT).show();
				
				}
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.create().show();

	}

	private void showHowToChangePlanSchedule() {
		longToast("长按 月历 中任意一天便可以自由调整计划日期");
		setProgress();

	}
	
	private void stopPlan(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getPanelActivity());
		builder.setTitle("确定终止此计划？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// setRemote receives the inverse of the login state before the plan is marked
				// deleted and saved.
				UserPlan userPlan = UserPlan.get(mPlan.getUuid());
				userPlan.setRemote(!User.isLogin());
				userPlan.markAsDel();
				userPlan.save();
				
				// After the save, the sliding menu's touch mode is set to 1 and the detail screen
				// is popped.
				getPanelActivity().getSlidingMenu().setTouchModeAbove(1);
				getPanelActivity().popContent();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.create().show();
	}
	
	private void setProgress(){
		// The percent text, the secondary progress and the primary progress all take the same plan
		// value, so both bars always coincide.
		mPercent.setText("完成了"+mPlan.getProgress() +"%");
    	mProgress.setSecondaryProgress(mPlan.getProgress());
		mProgress.setProgress(mPlan.getProgress());
		mProgress.invalidate();		
	}

	@Override
	public void refreshView() {
		// Each step is skipped while the fragment is not attached to an activity.
		if(this.isAdded())
			showInfo();		
		
		if(this.isAdded())		
			setProgress();
	}
	



}
