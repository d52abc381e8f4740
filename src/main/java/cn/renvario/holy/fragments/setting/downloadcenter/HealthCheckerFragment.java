/*
 * Checks the downloaded audio files of five audio versions against MD5 digests read from online
 * configuration parameters. Tapping start disables the button and runs CalcTask in the background.
 * The task hashes each chapter file, deletes any file whose digest differs, and publishes one
 * update per chapter. Each update moves that version's bar and adds to its counts, and the last
 * chapter writes those counts into the version's tip view. onCreateView must run before the task,
 * because it fills the bar array that the updates use.
 */
package cn.renvario.holy.fragments.setting.downloadcenter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.renvario.holy.R;
import cn.renvario.holy.db.Storage;
import cn.renvario.holy.fragments.IBackStackView;
import cn.renvario.holy.fragments.base.BaseBackStackFragment;
import cn.renvario.holy.fragments.plan.detail.VerseIndexConverter;
import cn.renvario.holy.service.music.MusicPlayService;
import cn.renvario.holy.util.FileHelper;
import cn.renvario.holy.util.Umengs;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.daimajia.numberprogressbar.OnProgressBarListener;

import java.io.File;
import java.util.HashMap;

public class HealthCheckerFragment extends BaseBackStackFragment implements IBackStackView, OnProgressBarListener, View.OnClickListener {
	private View v;
	private NumberProgressBar vPb0;
	private NumberProgressBar vPb1;
	private NumberProgressBar vPb2;
	private NumberProgressBar vPb3;
	private NumberProgressBar vPb4;

	/**
	 * The bar fields are still null when this array is built, so every slot holds null until
	 * onCreateView stores each bar at its index.
	 */
	private NumberProgressBar[] vPbs = new NumberProgressBar[] {vPb0, vPb1, vPb2, vPb3, vPb4};

	private Button vStart;
	private TextView vTip;
	/**
	 * Tip view ids indexed by version number, in the same order as the bars and as the parameter
	 * names in CalcTask.
	 */
	private int[] vTipResIds = new int[] {
			R.id.tip_audio_version_0,
			R.id.tip_audio_version_1,
			R.id.tip_audio_version_2,
			R.id.tip_audio_version_3,
			R.id.tip_audio_version_4
	};

	public static HealthCheckerFragment newInstance() {
		HealthCheckerFragment f = new HealthCheckerFragment();
		return f;
	}

	@Override
	public void refreshViewWhenBackStack() {

	}

	@Override
	public void setTitle() {
		getPanelActivity().setTitle(R.string.health_check);
	}

	@Override
	public void setHasOptionsMenu() {
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setTitle();
		setHasOptionsMenu();
		v = inflater.inflate(R.layout.setting_health_check, null);

		vStart = (Button) v.findViewById(R.id.btn_start);
		vStart.setOnClickListener(this);
		vTip = (TextView) v.findViewById(R.id.setting_health_check_tip);

		vPb0 = (NumberProgressBar) v.findViewById(R.id.pg_0);
		vPb0.setOnProgressBarListener(this);
		vPbs[0] = vPb0;

		vPb1 = (NumberProgressBar) v.findViewById(R.id.pg_1);
		vPb1.setOnProgressBarListener(this);
		vPbs[1] = vPb1;

		vPb2 = (NumberProgressBar) v.findViewById(R.id.pg_2);
		vPb2.setOnProgressBarListener(this);
		vPbs[2] = vPb2;

		vPb3 = (NumberProgressBar) v.findViewById(R.id.pg_3);
		vPb3.setOnProgressBarListener(this);
		vPbs[3] = vPb3;

		vPb4 = (NumberProgressBar) v.findViewById(R.id.pg_4);
		vPb4.setOnProgressBarListener(this);
		vPbs[4] = vPb4;

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Fires for any of the five bars and shows a toast each time one of them reaches its maximum.
	 */
	@Override
	public void onProgressChange(int current, int max) {
		if(current == max) {
			Toast.makeText(getPanelActivity(), getString(R.string.lock_screen_countdown), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		// The button stays disabled until onPostExecute, so a second tap cannot start another task
		// while one is running.
		if(v == vStart) {
			vStart.setEnabled(false);
			new CalcTask().execute();
		}
	}

	class CalcTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * Maps each version to a three-slot count array indexed by the check result code.
		 */
		private HashMap<Integer, Integer[]> stats = new HashMap<Integer, Integer[]>(5);

		@Override
		protected Void doInBackground(Void... params) {
			Umengs.updateOnlineConfig();
			final String[] umParamNames = {"audio_hk",
					"audio_hmr",
					"audio_cantonese",
					"audio_niv",
					"audio_rock"
			};
			String umParamName;
			String paramValue;
			String[] md5Lines;
			for (int v = 0; v <= 4; v++) {
				// 0:checkFail 1:success 2:fileMissing
				umParamName = umParamNames[v];
				if(!TextUtils.isEmpty(umParamName)) {
					paramValue = Umengs.getConfigParams(umParamName);
					if(!TextUtils.isEmpty(paramValue)) {
						// Each line holds one expected digest. A version is checked only when
						// there are exactly 1189 lines; otherwise it is skipped and its bar never
						// moves.
						md5Lines = paramValue.split("\\n");
						if(md5Lines != null && md5Lines.length == 1189) {
							int progress = 0;
							for (int book = 1; book <= 66; book++) {
								for (int chapter = 1; chapter <= VerseIndexConverter.BIBLE_BOOK_CHAPTER_COUNT[book]; chapter++) {
									progress++;
									File file = Storage.getMusicFile(MusicPlayService.getPlayPath(v, book, chapter));
									if (!file.exists()) {
										publishProgress(new Integer[] {v, progress, 2});
									} else {
										String md5 = FileHelper.md5(file);
										if(md5Lines[progress-1].equals(md5)) {
											publishProgress(new Integer[] {v, progress, 1});
										} else {
											publishProgress(new Integer[] {v, progress, 0});
											file.delete();
										}
									}
								}
							}
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Once the screen is left, the check goes on without showing its progress.
			if (!isAdded()) {
				return;
			}
			final int version = values[0];
			final int progress = values[1];
			final int checkResult = values[2]; // 0:checkFail 1:success 2:fileMissing

			if(version > -1 && version < 5) {
				vPbs[version].setProgress(progress);
			}
			// Example: the first update {3, 1, 1} finds no entry for version 3 and stores {0, 1,
			// 0}; a later {3, 2, 2} makes it {0, 1, 1}.
			Integer[] stat = stats.get(version);
			if(stat != null) {
				stat[checkResult] = stat[checkResult] + 1;
				stats.put(version, stat);
			} else {
				stat = new Integer[] {0, 0, 0};
				stat[checkResult] = 1;
				stats.put(version, stat);
			}

			// On a version's last chapter, its three counts fill the template in failed, matched,
			// missing order. The text goes into that version's tip view, found under the
			// fragment's root view field.
			if(progress == 1189) {
				String uiTip = getString(R.string.health_check_tip_template);
				uiTip = String.format(uiTip, (Object[])stat);
				((TextView) v.findViewById(vTipResIds[version])).setText(uiTip);
			}
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Runs on the UI thread after all five versions are processed, so the check can be
			// started again.
			vStart.setEnabled(true);
		}
	};
}
