/*
 * Lists the device's storage volumes that report a nonzero total size and marks the one matching
 * the saved storage path. Tapping a row either saves that path directly or moves the data folder
 * to it. onCreateView collects the primary volume and then the extended ones as SdCardStat entries
 * and hands them to StorageManagementAdapter. onItemClick compares the tapped path with
 * LastReading.getStoragePath(), and when a move is needed it starts CopyFolderTask. The task
 * checks free space off the UI thread, copies with copyFolder, deletes the source and only then
 * saves the new path, so a failed copy leaves the old path in place.
 */
package cn.renvario.holy.fragments.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.renvario.holy.R;
import cn.renvario.holy.fragments.base.BaseBackStackFragment;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.util.Env;
import cn.renvario.holy.util.IOUtil;
import cn.renvario.holy.util.StatVFS;
import cn.renvario.holy.util.sdcard.SdCard;
import cn.renvario.holy.util.sdcard.SdCardStat;
import cn.renvario.holy.view.Dialogs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 存储位置设置
 */
public class StorageManagementFragment extends BaseBackStackFragment implements AdapterView.OnItemClickListener {

    private View rootView;
    private ListView mListView;
    private ArrayAdapter<SdCardStat> mAdapter;
    /**
     * Step markers passed to publishProgress in doInBackground: the space check comes first, then
     * the copy.
     */
    private static final int STEP_CHECK_STORAGE_SPACE = 0;
    private static final int STEP_START_COPY = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.storage_management_list, null);
        rootView.setBackgroundResource(Theme.getBackgroundResId());
        getPanelActivity().setTitle("存储位置设置");

        mListView = (ListView) rootView.findViewById(R.id.list);

        List<SdCardStat> storageInfoList = new ArrayList<SdCardStat>();
        // 添加主SD卡
        final String primarySdCardPath = SdCard.getPrimaryExternalStorageDirectory();
        // The primary volume is listed only when its path is non-empty and it reports more than 0
        // total bytes, so an empty or unreadable volume stays hidden.
        if (!TextUtils.isEmpty(primarySdCardPath)) {
            SdCardStat sdCardStat = new SdCardStat(primarySdCardPath, true);
            if (sdCardStat.getTotalBytes() > 0) {
                storageInfoList.add(sdCardStat);
            }
        }
        // 遍历并添加扩展SD卡
        SdCard.generateExternalDataDir();
        Set<String> extendSdCardPaths = SdCard.getExtendedExternalStorageDirectory();
        for (String sd : extendSdCardPaths) {
            SdCardStat sdCardStat = new SdCardStat(sd);
            if (sdCardStat.getTotalBytes() > 0) {
                // On API levels above 18, each extended card that passes the size check also gets
                // secureExtendedExternalStorageDirectory called before it is listed; on 18 and
                // below it is added as is.
                if (Env.apiLevel() > 18) {
                    sdCardStat.secureExtendedExternalStorageDirectory();
                }
                storageInfoList.add(sdCardStat);
            }
        }

        mAdapter = new StorageManagementAdapter(getPanelActivity(), storageInfoList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final String path = ((SdCardStat) parent.getItemAtPosition(position)).path;
        String oldPath = LastReading.getStoragePath();
        // A migration runs only when both paths are set and differ. Tapping the current location
        // just re-saves it and closes the page. When no path has been saved yet, the tapped path
        // is stored directly and nothing is copied.
        if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(oldPath) && !path.equals(oldPath)) {
            new CopyFolderTask().execute(new String[] { oldPath, path });

        } else {
            if (!TextUtils.isEmpty(path))
                LastReading.setStoragePath(path);

            getPanelActivity().popContent();
        }
    }

    /**
     * 复制一个目录及其子目录、文件到另外一个目录
     */
    public boolean copyFolder(String oldPath, String newPath) {
        // Copies the contents of oldPath into newPath recursively, overwriting files with the same
        // name. It returns true when the source does not exist. It returns false when the target
        // cannot be created, when a subfolder copy fails, or when any exception is thrown.
        try {
            boolean isOk = true;
            File file = new File(oldPath);
            // A missing source counts as success, so doInBackground still goes on to delete the
            // old folder and save the new path.
            if (!file.exists()) {
                return isOk;
            }

            file = new File(newPath);
            // mkdirs also creates any missing parent folders of newPath.
            if (!file.exists() && !file.mkdirs()) {
                return false;
            }

            String[] files = new File(oldPath).list();
            for (String name : files) {
                File fromFile = new File(oldPath, name);
                // Any stream error propagates to the outer catch and makes the whole copy return
                // false. Files copied before the error stay in newPath.
                if (fromFile.isFile()) {

                    FileInputStream fis = null;
                    FileOutputStream fos = null;
                    try {
                        fis = new FileInputStream(fromFile);
                        File toFile = new File(newPath, fromFile.getName());
                        fos = new FileOutputStream(toFile);
                        // The buffer holds 5120 bytes. read returns -1 at end of stream, and only
                        // len bytes are written per pass, so the last short read is not padded.
                        byte[] buffer = new byte[1024 * 5];
                        int len = 0;
                        while ((len = fis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                        fos.flush();
                    } finally {
                        IOUtil.close(fos);
                        IOUtil.close(fis);
                    }
                }

                if (fromFile.isDirectory()) {
                    // Subfolders are copied depth-first with "/"-joined paths. One failing
                    // subfolder aborts the rest of the copy.
                    if (!copyFolder(oldPath + "/" + name, newPath + "/" + name)) {
                        return false;
                    }
                }
            }
            return isOk;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * params[0] is the old storage root and params[1] is the new one. The copy runs on a
     * background thread while a blocking progress dialog is shown.
     */
    class CopyFolderTask extends AsyncTask<String, Integer, CopyResult> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(getPanelActivity());
            dialog.setMessage("正在迁移数据，请不要关闭软件\n根据文件大小、手机质量等因素\n迁移最长可能需要30分钟左右");
            // Both cancel routes are off, so the user cannot dismiss the dialog while files are
            // still being copied.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(CopyResult result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the isAdded check, so it closes even when the
            // fragment has been detached during a long copy.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            // If the fragment was detached while the task ran, there is no activity to show the
            // result in, so the result is dropped.
            if (!isAdded()) {
                return;
            }

            // On success a toast is shown and the page closes. On failure an alert is shown and
            // the page stays open so another location can be chosen.
            if (result.ok) {
                Toast.makeText(getPanelActivity(), result.description, Toast.LENGTH_LONG).show();
                if (isAdded() && getPanelActivity() != null) {
                    getPanelActivity().popContent();
                }
            } else {
                Dialogs.alert(getPanelActivity(), result.description).show();
            }
        }

        @Override
        protected CopyResult doInBackground(String... params) {
            // The data lives in a "RenvaRio" folder under each storage root, while the stored
            // path is the root itself.
            String from = params[0] + "/RenvaRio";
            String to = params[1] + "/RenvaRio";
            CopyResult result = new CopyResult();
            publishProgress(STEP_CHECK_STORAGE_SPACE);
            // 检查
            long fromOccupiedSize = IOUtil.sizeOfDirectory(new File(from));
            // Free space is read from the new root, because its RenvaRio subfolder may not exist
            // yet.
            long toAvailableSize = new StatVFS(params[1]).getAvailableBytes();
            // 10 * 1024 * 1024 = 10,485,760 bytes of headroom. Example: 500 MiB needed and 505 MiB
            // free gives 505 − 10 = 495 < 500, so the move is refused.
            if (fromOccupiedSize > toAvailableSize - 10 * 1024 * 1024) { // 多预留10M，以防万一
                result.ok = false;
                result.description = String.format("目标磁盘空间不足\n放不下《读圣经》的音频、图片等资源\n所需空间：%s\n可用空间：%s",
                        IOUtil.getHumanReadableSize(fromOccupiedSize),
                        IOUtil.getHumanReadableSize(toAvailableSize));
                return result;
            }

            publishProgress(STEP_START_COPY);
            // The order is copy, delete the source, then store the new root. If the copy fails,
            // neither the old data nor the saved path is touched.
            if (copyFolder(from, to)) {
                IOUtil.deleteFolder(from);
                LastReading.setStoragePath(params[1]); // 设置新的存储位置
                result.ok = true;
                result.description = "数据迁移成功";
            } else {
                result.ok = false;
                result.description = "数据迁移失败";
                return result;
            }

            return result;
        }
    }

    /**
     * Carries the outcome from doInBackground to onPostExecute; description is the text shown to
     * the user in a toast or alert.
     */
    class CopyResult {
        public boolean ok;
        public String description;
    }

    /**
     * Binds each SdCardStat to a row showing its type, size details and path. Text size and color
     * are read once in the constructor, so a later change applies only to a newly built adapter.
     */
    static public class StorageManagementAdapter extends ArrayAdapter<SdCardStat> {

        private Context mContext;
        private float mTextSize;
        private int mTextColor;

        public StorageManagementAdapter(Context context, List<SdCardStat> tags) {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // ArrayAdapter's default view.
            super(context, 0, tags);
            mContext = context;
            mTextSize = LastReading.getTextSize();
            mTextColor = Theme.getTextColor();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // The saved path is re-read on every bind, so the check mark follows the current
            // setting. A row is checked only when its path equals the saved path exactly.
            String path = LastReading.getStoragePath();
            // Recycled rows reuse the ViewHolder kept in their tag. A row view without a tag is
            // inflated fresh.
            if (convertView == null || convertView.getTag() == null) {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.storage_management_list_item, null);
                vh.type = (TextView) convertView.findViewById(R.id.type);
                vh.stat = (TextView) convertView.findViewById(R.id.stat);
                vh.path = (CheckedTextView) convertView.findViewById(R.id.path);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            SdCardStat stat = getItem(position);
            vh.type.setText(stat.isPrimary ? "类型：主SD卡" : "类型：扩展SD卡");
            vh.stat.setText("信息：" + stat.toHumanReadableStatInformation());
            vh.path.setText("路径：" + stat.path);
            vh.path.setChecked(stat.path.equals(path));

            vh.type.setTextColor(mTextColor);
            vh.type.setTextSize(mTextSize);
            vh.stat.setTextColor(mTextColor);
            vh.stat.setTextSize(mTextSize);
            vh.path.setTextColor(mTextColor);
            vh.path.setTextSize(mTextSize);
            return convertView;
        }

        private class ViewHolder {
            TextView type;
            TextView stat;
            CheckedTextView path;
        }
    }

}
