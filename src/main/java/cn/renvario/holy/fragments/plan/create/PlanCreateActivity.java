/*
 * Builds a new reading plan or edits an existing one, one month at a time on a calendar, with at
 * most one live item per day. If the intent extras, the UUID lookup or the local-edit setup throws
 * for any reason, a blank plan is created instead. Tapping the same date twice sends that day's
 * item as JSON to PlanCreateContentActivity. The edited JSON that comes back is merged into
 * mPlanItems by due date, using status 1 for new and 2 for deleted. Saving asks for a name and
 * description, stores the plan locally, and posts it to the server when the user is logged in.
 */
package cn.renvario.holy.fragments.plan.create;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import cn.renvario.holy.R;
import cn.renvario.holy.http.RHttpClient;
import cn.renvario.holy.model.read.Base;
import cn.renvario.holy.model.read.plan.Plan;
import cn.renvario.holy.model.read.plan.PlanItem;
import cn.renvario.holy.model.user.User;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.util.TimeUtil;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.timessquare.CalendarPickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;

public class PlanCreateActivity extends SherlockActivity implements CalendarPickerView.OnDateSelectedListener, CalendarPickerView.OnCalendarNavListener {
    /**
     * 各类变量定义
     */
    //日历控件
    private CalendarPickerView mCalendarView;
    //起止日期
    private final Calendar mStart = Calendar.getInstance();
    /**
     * mStart is the first day of the shown month and mEnd marks its end. Both are shifted together
     * on month navigation and passed to the calendar's init.
     */
    private final Calendar mEnd = Calendar.getInstance();

    private TextView mTitle;
    private TextView mDevote;
    private TextView mVerse;

    //待创建计划
    private Plan mPlan;
    /**
     * The plan's items. Entries that existed before and are later deleted stay here with status 2.
     * Deleted items that were still new (status 1) are removed outright.
     */
    ArrayList<PlanItem> mPlanItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置标题和标头APP图标
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar
                .setLogo(R.drawable.nav_reading_plans);
        actionBar.setTitle("编辑计划");
        setContentView(R.layout.plan_create);

        View root = findViewById(R.id.root);
        root.setBackgroundResource(Theme.getBackgroundResId());

        // 设置当月的起止日期
        Calendar _now = Calendar.getInstance();
        mStart.set(_now.get(Calendar.YEAR), _now.get(Calendar.MONTH),
                1);
        // The end is one day past what TimeUtil.getMonthLastDay returns. A lenient Calendar rolls
        // the overflowing day into the next month, e.g. day 31 + 1 in March becomes April 1.
        mEnd.set(_now.get(Calendar.YEAR), _now.get(Calendar.MONTH),
                TimeUtil.getMonthLastDay() + 1);

        //日历控件
        mCalendarView = (CalendarPickerView) findViewById(R.id.calendar_view);
        mCalendarView.init(mStart.getTime(), mEnd.getTime());
        mCalendarView.setOnDateSelectedListener(this);
        mCalendarView.setOnMonthChangedListener(this);

        mTitle = (TextView) findViewById(R.id.title);
        mDevote = (TextView) findViewById(R.id.devote);
        mVerse = (TextView) findViewById(R.id.verse);

        //如果不是新建
        try {
            //计划的uuid
            String planUuid = getIntent().getExtras().getString("planUuid");
            //获取此计划，并且设置可被修改
            mPlan = Plan.get(planUuid).forLocalEdit();
            //标记此计划被修改了
            mPlan.markAsMod();
            //读取其下的计划项
            mPlanItems = mPlan.getPlanItems();
        }
        //否则新建一个计划
        catch (Exception e) {
            //新建计划
            createNewPlan();
        }

        //设置计划小勾勾
        setPlanTick();
    }
    //获取菜单资源并显示
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs every time the menu is shown, so the menu is cleared first to keep the save item
        // from being added again.
        menu.clear();
        this.getSupportMenuInflater().inflate(R.menu.save,
                menu);
        return super.onPrepareOptionsMenu(menu);
    }
    //添加菜单点击事件监听
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            //左上角点击返回
            case android.R.id.home:
                finish();
                return true;
            //点击保存
            case R.id.menu_save:
                // Saving only opens the naming dialog. The activity finishes from that dialog's
                // confirm button.
                savePlan();
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * 日期被选中时，显示出来
     */

    private Date lastDate;

    @Override
    public void onDateSelected(Date date) {
        // Looks for a non-deleted item due on the tapped day and shows its fields; if several
        // match, the last one wins. If none matches, a fresh status-1 item dated that day is made
        // but not put in mPlanItems. It joins the list only if the editor returns it.
        PlanItem planItem = null;
        for (PlanItem item : mPlanItems) {
            if (TimeUtil.isTimeInSameDay(item.getDuedate(), TimeUtil.dateToStringDate(date))) {
                if (item.getStatus() != 2){
                    planItem = item;
                    mTitle.setText(item.getTitle());
                    mDevote.setText(item.getDevotion());
                    mVerse.setText(item.getChecklist());
                }
            }
        }
        if (planItem == null) {
            planItem = createNewPlanItem();
            planItem.setDuedate(TimeUtil.dateToStringDate(date));
            planItem.markAsAdd();
            clearDetail();
        }

        // The item goes to the editor as JSON, so the editor works on a copy and mPlanItems
        // changes only in onActivityResult.
        Gson gson = new Gson();
        String planItemJson = gson.toJson(planItem);

        //如果不是两次点击不是同一个日期
        if (!date.equals(lastDate)) {
            lastDate = date;
        }
        //是同一个日期
        else {
            Intent intent = new Intent(this, PlanCreateContentActivity.class);
            intent.putExtra("planItem", planItemJson);
            // Request code 1 is the only code onActivityResult handles.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onDateLongClicked(Date date) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor changes nothing, not even the ticks.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case 1:
                    if (data != null) {
                        String planItemJson = data.getExtras().getString("planItem");
                        Gson gson = new Gson();
                        PlanItem planItem = gson.fromJson(planItemJson, PlanItem.class);


                        String dateString = planItem.getDuedate();
                        boolean isExist = false;
                        // The returned item is merged against the first non-deleted item due the
                        // same day.
                        for (PlanItem item : mPlanItems) {
                            //原计划中已经有那日期的项
                            if (item.getStatus() != 2 && TimeUtil.isTimeInSameDay(item.getDuedate(), dateString)) {
                                //如果status被置为2，即删除了
                                if (planItem.getStatus() == 2) {
                                    //如果新增并删除标记为1，则直接从计划项列表中删除即可
                                    if (item.getStatus() == 1) {
                                        // The loop breaks right after this removal, so the
                                        // for-each iterator never advances over the changed list.
                                        mPlanItems.remove(item);
                                    }
                                    //否则直接标记为删除
                                    else {
                                        // An item that existed before stays in the list and is
                                        // marked deleted.
                                        item.markAsDel();
                                    }
                                }
                                //否则，用新的计划项来覆盖
                                else {
                                    // The returned item takes over the old item's slot. Only the
                                    // first non-deleted item with the same due date is replaced.
                                    mPlanItems.set(mPlanItems.indexOf(item), planItem);
                                    item = planItem;
                                    //计划项不是新增的，则标记为修改
                                    if (planItem.getStatus() != 1) {
                                        // markAsMod applies to the returned object, which now sits
                                        // in the list. An item that is still new keeps status 1.
                                        item.markAsMod();
                                    }
                                }
                                isExist = true;
                                break;
                            }
                        }
                        //如果不是其中包含的日期，且不是被删除操作，则直接add
                        if (!isExist) {
                            // A deletion for a date with no live item has nothing to remove and is
                            // dropped.
                            if (planItem.getStatus() != 2) {
                                planItem.markAsAdd();
                                mPlanItems.add(planItem);
                            }
                        }

                        // The detail panel shows the returned item unless it was deleted. After a
                        // deletion, the panel keeps its previous text.
                        if (planItem.getStatus() != 2) {
                            mTitle.setText(planItem.getTitle());
                            mDevote.setText(planItem.getDevotion());
                            mVerse.setText(planItem.getChecklist());
                        }
                    }
                    break;
            }
            setPlanTick();
        }
    }

    @Override
    public void onCalendarNavChanged(CalendarPickerView.CalendarNavMode anim) {
        // Both bounds move by one month, keeping a one-month window. On MONTH_PREV, March 1 to
        // April 1 becomes February 1 to March 1. Any other mode re-initialises the same range.
        switch (anim) {
            case MONTH_PREV:
                mStart.add(Calendar.MONTH, -1);
                mEnd.add(Calendar.MONTH, -1);
                break;
            case MONTH_NEXT:
                mStart.add(Calendar.MONTH, 1);
                mEnd.add(Calendar.MONTH, 1);
        }
        mCalendarView.init(mStart.getTime(), mEnd.getTime());
        // The detail panel is cleared because the selected day may no longer be shown.
        clearDetail();
        setPlanTick();
    }
    /**
     * 创建计划，初始化各字段
     */
    private void createNewPlan(){
        // Every text field starts as an empty string rather than null. savePlan relies on this
        // when it trims the name and description.
        mPlan = new Plan();
        // A logged-out user has no uid: the plan is kept locally without an owner (see savePlan).
        if (User.isLogin())
            mPlan.setOwner(User.get().getUid());
        mPlan.setName("");
        mPlan.setContributor("");
        mPlan.setDesc("");
        mPlan.setTags("");
        mPlan.setTotalDays(0);
        mPlan.setUuid(Base.genShorterUUID());
        //和UUID设置相同
        mPlan.setSlug(mPlan.getUuid());
        //UTC格式化时间
        mPlan.setCreateDateGmt(TimeUtil.getUTCDatetimeAsString());
        //版本为1
        mPlan.setRevision(1);
        //此计划为新计划，标记为新增
        mPlan.setStatus(1);

        // A new plan starts with no items, and savePlan refuses to save an empty list.
        mPlanItems = new ArrayList<PlanItem>();
        mPlan.setPlanItems(mPlanItems);
    }

    private PlanItem createNewPlanItem() {
        // The new item is linked to the current plan by UUID and has status 1 and empty text
        // fields. The caller sets the due date.
        PlanItem planItem = new PlanItem();
        planItem.setRevision(1);
        planItem.setStatus(1);
        planItem.setCreateDateGmt(TimeUtil.getUTCDatetimeAsString());
        planItem.setUuid(Base.genShorterUUID());
        planItem.setDevotion("");
        planItem.setChecklist("");
        planItem.setPlanUuid(mPlan.getUuid());
        planItem._setChecklistStatus("");
        planItem._setProgress(0);
        planItem.setTitle("");
        return planItem;
    }

    /**
     * 收集当前月份中未删除计划项的日期
     */
    private void setPlanTick() {
        // Year and month are both compared with mStart, so the same month in another year is not
        // counted. Items with status 2 are skipped.
        ArrayList<Date> highlightDates = new ArrayList<Date>();
        for (PlanItem item : mPlanItems) {
            if (item.getStatus() != 2) {
                Date cDate = TimeUtil.stringDateToDate(item.getDuedate());
                Calendar cal = Calendar.getInstance();
                cal.setTime(cDate);
                if (cal.get(Calendar.YEAR) == mStart.get(Calendar.YEAR)
                        && (cal.get(Calendar.MONTH) + 1) == (mStart.get(Calendar.MONTH) + 1))
                    highlightDates.add(cDate);
            }
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 200);
    };

    /**
     * 清空详情栏显示的信息
     */
    private void clearDetail() {
        mTitle.setText("");
        mDevote.setText("");
        mVerse.setText("");
    }
    /**
     * 计划保存
     */
    private EditText name, desc;
    /**
     * Requires at least one item. The dialog is prefilled from the plan's current name and
     * description, which are trimmed for display.
     */
    private void savePlan() {
        if (mPlanItems.isEmpty()) {
            Toast.makeText(PlanCreateActivity.this, "计划不能为空",
                    Toast.LENGTH_SHORT).show();
        } else {
            View view = LayoutInflater.from(PlanCreateActivity.this).inflate(
                    R.layout.plan_create_name, null);
            name = (EditText) view.findViewById(R.id.name);
            desc = (EditText) view.findViewById(R.id.desc);
            name.setText(mPlan.getName().toString().trim());
            desc.setText(mPlan.getDesc().toString().trim());
            AlertDialog.Builder builder = new AlertDialog.Builder(PlanCreateActivity.this);
            builder.setTitle("请输入计划的名称");
            builder.setView(view);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // A blank name is rejected with a toast. The AlertDialog button still closes
                    // the dialog, so the user has to press save again.
                    if (!name.getText().toString().trim().equals("")) {
                        mPlan.setName(name.getText().toString().trim());
                        mPlan.setDesc(desc.getText().toString().trim());
                        // totalDays counts every entry in mPlanItems, including those marked
                        // deleted. For example, three items with one deleted give 3.
                        mPlan.setTotalDays(mPlanItems.size());
                        mPlan.setLastEditDateGmt(TimeUtil.getUTCDatetimeAsString());
                        // The plan is saved locally whether or not the user is logged in. The
                        // upload happens only for a logged-in user.
                        mPlan.save();
                        if (!User.isLogin()) {
                            Toast.makeText(PlanCreateActivity.this, "尚未登录，会保存到本地，登录后上传至服务器", Toast.LENGTH_SHORT).show();
                        } else {
                            RHttpClient.postJsonWithAuth(PlanCreateActivity.this, "/plan/create",
                                    mPlan, new TextHttpResponseHandler() {

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, String content) {
                                    // The response body is stored as the plan's short code under
                                    // its UUID and also shown in the toast.
                                    Plan.setCode(mPlan.getUuid(), content);
                                    Toast.makeText(PlanCreateActivity.this,
                                            "计划已保存至网络\r\n短代码为" + content, Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onFailure(int statusCode,
                                        Header[] headers, String content,
                                        Throwable error) {
                                    Toast.makeText(PlanCreateActivity.this,
                                            "计划保存至网络失败" + content, Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                        // Finishes right after starting the upload, without waiting for its
                        // result.
                        PlanCreateActivity.this.finish();
                    } else {
                        Toast.makeText(PlanCreateActivity.this, "计划名称不能为空", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            builder.create().show();
        }
    }
}
