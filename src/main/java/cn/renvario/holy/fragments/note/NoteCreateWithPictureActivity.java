/*
 * Adds picture handling to the note editor. A bottom panel offers taking a camera photo or picking
 * one from the gallery; each result is decoded, recorded in a shared list of picture references
 * and handed to addBitmapToWebView. A page in a WebView drives the activity through ProxyBridge:
 * it opens the panel, seeds the list from comma-separated file names, asks to view a picture full
 * screen and reads the list back. Before the list is returned it is normalized in place so entries
 * become file names in the note image directory. mCurrentPhotoPath carries the camera target file
 * from dispatchTakePictureIntent to onActivityResult.
 */
package cn.renvario.holy.fragments.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.Toast;

import cn.renvario.holy.R;
import cn.renvario.holy.db.Storage;
import cn.renvario.holy.model.read.Base;
import cn.renvario.holy.util.BitmapUtil;
import cn.renvario.holy.util.FileHelper;
import cn.renvario.holy.util.ImageUtil;
import cn.renvario.holy.util.L;
import cn.renvario.holy.util.UiUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class NoteCreateWithPictureActivity extends NoteCreateActivity {

	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
	 */
	protected static final int RQ_SELECT_PHOTO = 3;
	protected static final int RQ_TAKE_PHOTO = 4;

	/**
	 * Absolute path of the file the camera is asked to write to; it is set before the camera
	 * starts and is null when that file could not be created.
	 */
	@Deprecated
	private String mCurrentPhotoPath;

	@Deprecated
	private final ArrayList<String> mNotePicutres = new ArrayList<String>();

	/**
	 * show image
	 * 
	 * @param context
	 * @param bitmap
	 */
	public void displayFullScreenImage(Context context, Bitmap bitmap,
			final String file) {
		// Tapping the image closes the dialog; the delete button asks for confirmation, then drops
		// file from the picture list and closes it.
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		Window window = dialog.getWindow();
		// requestFeature has to run before show(), because a window rejects feature requests once
		// its content exists.
		window.requestFeature(1);

		dialog.show();
		// Size and layout are set after show() so they replace the default dialog content and
		// size.
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		window.setContentView(R.layout.note_image_custom_dialog);
		ImageView image = (ImageView) window.findViewById(R.id.image_view);
		image.setImageBitmap(bitmap);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ImageView btn_delete = (ImageView) window.findViewById(R.id.btn_delete);
		btn_delete.setVisibility(View.VISIBLE);
		btn_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling this confirmation leaves the full-screen dialog open.
				new AlertDialog.Builder(NoteCreateWithPictureActivity.this)
						.setIcon(R.drawable.ic_launcher).setTitle("确定？")
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// 清理
								removeBitmapFromWebView(file);
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.cancel, null).show();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The parent handles its own buttons first; the three ids below come from the picture
		// panel.
		super.onClick(v);

		switch (v.getId()) {
		case R.id.btn_picture_gain_take:
			dispatchTakePictureIntent();
			break;
		case R.id.btn_picture_gain_select:
			dispatchSelectPictureIntent();
			break;
		case R.id.btn_picture_gain_cancel:
			hidePanel(mPictureGainPanel);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A gallery result is handled whatever the result code, because a cancelled pick returns
		// no data and handlePictureSelection ignores that.
		if (requestCode == RQ_SELECT_PHOTO) {
			handlePictureSelection(data);
		}
		if (requestCode == RQ_TAKE_PHOTO) {
			// On cancel the empty target file is deleted so it does not linger in the note
			// directory; an empty path on success means the target file was never created.
			if (resultCode != RESULT_OK) {
				if (!TextUtils.isEmpty(mCurrentPhotoPath))
					new File(mCurrentPhotoPath).delete();
			} else if (!TextUtils.isEmpty(mCurrentPhotoPath))
				handleCameraPhoto(mCurrentPhotoPath);
			else
				Toast.makeText(NoteCreateWithPictureActivity.this, "拍摄失败~", Toast.LENGTH_LONG).show();
		}
	}

	private void showPanel(View view) {
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.umeng_socialize_slide_in_from_bottom);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(animation);
	}

	private void hidePanel(View view) {
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.umeng_socialize_slide_out_from_bottom);
		// The view is hidden before the slide-out animation starts.
		view.setVisibility(View.GONE);
		view.startAnimation(animation);
	}

	@Deprecated
	private void dispatchSelectPictureIntent() {
		// Hides the panel, then opens the gallery for any image type.
		hidePanel(mPictureGainPanel);

		Intent photoPickerIntent = new Intent(
				Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");

		startActivityForResult(photoPickerIntent, RQ_SELECT_PHOTO);
	}

	@Deprecated
	private void dispatchTakePictureIntent() {
		// If the target file cannot be created, the camera still starts but without EXTRA_OUTPUT,
		// and the empty mCurrentPhotoPath makes onActivityResult show a failure toast.
		hidePanel(mPictureGainPanel);

		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// Create the File where the photo should go
		try {
			File photoFile = setUpPhotoFile();
			mCurrentPhotoPath = photoFile.getAbsolutePath();

			// Continue only if the File was successfully created
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(photoFile));
		} catch (IOException e) {
			e.printStackTrace();
			mCurrentPhotoPath = null;
		}

		startActivityForResult(takePictureIntent, RQ_TAKE_PHOTO);
	}

	@Deprecated
	private File setUpPhotoFile() throws IOException {
		// Also records the path in mCurrentPhotoPath as a side effect.
		File f = createImageFile();
		mCurrentPhotoPath = f.getAbsolutePath();
		return f;
	}

	@Deprecated
	private File createImageFile() throws IOException {
		// Create an image file name
		String imageFileName = Base.genShorterUUID() + "_";
		File albumF = getAlbumDir();
		// Per File.createTempFile, the null suffix gives a ".tmp" name, and a null album directory
		// puts the file in the system temp directory.
		return File.createTempFile(imageFileName, null, albumF);
	}

	@Deprecated
	private File getAlbumDir() {
		File storageDir = null;

		// Returns the note image directory only when external storage is mounted and the directory
		// exists or was just created; otherwise null.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			storageDir = Storage.getNoteImageDir();
			if (storageDir != null) {
				// mkdirs returns false when the directory already exists, so exists() separates
				// that case from a real failure.
				if (!storageDir.mkdirs() && !storageDir.exists()) {
					Log.d("CameraSample", "failed to create directory");
					return null;
				}
			}
		} else {
			L.v(getString(R.string.app_name),
					"External storage is not mounted READ/WRITE.");
		}
		return storageDir;
	}

	@Deprecated
	private void handlePictureSelection(Intent data) {
		// 取消选择时没有返回数据
		if (data == null || data.getData() == null)
			return;
		// The URI string is stored, not a file path; normalizer later copies it into the note
		// directory.
		Uri selectedImage = data.getData();
		Bitmap bitmap;
		try {
			bitmap = ImageUtil.decodeUri(selectedImage, 90);
			synchronized (mNotePicutres) {
				mNotePicutres.add(selectedImage.toString());
			}
			addBitmapToWebView(bitmap, selectedImage.toString());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Deprecated
	private void handleCameraPhoto(String path) {
		// Also used by initPictures for files already saved; a picture that cannot be decoded
		// shows a toast and is not added.
		if (TextUtils.isEmpty(path))
			throw new IllegalArgumentException(
					"path can't be null when handle camera photo!");

		Bitmap bitmap = ImageUtil
				.decodeFile(
						path,
						90
				);
		if (bitmap != null) {
			synchronized (mNotePicutres) {
				mNotePicutres.add(path);
			}
			addBitmapToWebView(bitmap, path);
		} else {
			Toast.makeText(NoteCreateWithPictureActivity.this, "图片有误~", Toast.LENGTH_LONG).show();
		}
	}

	@Deprecated
	private void addBitmapToWebView(Bitmap bitmap, String path) {
		// Compresses the bitmap at quality 100 and Base64-encodes it without line breaks.
		byte[] bytes = BitmapUtil.bitmap2Bytes(bitmap, 100);
		final String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	@Deprecated
	protected void removeBitmapFromWebView(String file) {
		// Removes the first entry equal to file; when none matches, remove(null) is called, which
		// only affects a null element. file must not be null.
		synchronized (mNotePicutres) {
			String i = null;
			for (String p : mNotePicutres) {
				if (file.equals(p)) {
					i = p;
					break;
				}
			}
			mNotePicutres.remove(i);
		}
	}

	/**
	 * Indicates whether the specified action can be used as an intent. This
	 * method queries the package manager for installed packages that can
	 * respond to an intent with the specified action. If no suitable package is
	 * found, this method returns false.
	 * 
	 * @param context
	 *            The application's context.
	 * @param action
	 *            The Intent action to check for availability.
	 * 
	 * @return True if an Intent with the specified action can be sent and
	 *         responded to, false otherwise.
	 */
	@Deprecated
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * 将笔记图片统一放到笔记图片目录下，并把列表中的路径规范为文件名
	 */
	@Deprecated
	public void normalizer(ArrayList<String> picutres) {
		for (int i = 0; i < picutres.size(); i++) {
			String p = picutres.get(i);
			if (new File(p).getParentFile() == null)
				continue;
			if (isAlreadyInNotePicturesDir(p)) {
				String newPath = new File(p).getName();
				picutres.set(i, newPath);
			} else if (p.startsWith("content://") || p.startsWith("file:///")) {
				String newPath = Base.genShorterUUID() + ".jpg";
				copyContentToRenvarioPictureDir(p, newPath);
				picutres.set(i, newPath);
			} else {
				String newPath = Base.genShorterUUID() + ".jpg";
				copyFileToRenvarioPictureDir(p, newPath);
				picutres.set(i, newPath);
			}
		}
	}

	@Deprecated
	private static boolean isAlreadyInNotePicturesDir(String path) {
		boolean foundMatch = false;
		try {
			// Matches anywhere in the path a "readbible/note/" segment followed by 32 word
			// characters, a dot and a three-letter extension.
			Pattern regex = Pattern.compile("readbible/note/\\w{32}\\.[a-zA-z]{3}");
			Matcher regexMatcher = regex.matcher(path);
			foundMatch = regexMatcher.find();
		} catch (PatternSyntaxException ex) {
			// Syntax error in the regular expression
		}
		return foundMatch;
	}

	private static boolean isInsideDir(String dir, String path) {
		try {
			// Canonical paths resolve "..", so dir "/s/note" and path "/s/note/../x.jpg" compare
			// as "/s/x.jpg" and give false; the trailing separator keeps "/s/note2/x.jpg" and dir
			// itself outside.
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Deprecated
	private void copyFileToRenvarioPictureDir(String oldPath, String newPath) {
		File oldFile = new File(oldPath);
		File newFile = new File(getAlbumDir(), newPath);

		// Same parent means a move by rename; otherwise the file is copied and the original kept.
		// normalizer only calls this when the parent is not null.
		if (oldFile.getParentFile().equals(newFile.getParentFile())) {
			oldFile.renameTo(newFile);
		} else {
			FileHelper.copy(oldFile, newFile);
		}
	}

	@Deprecated
	private void copyContentToRenvarioPictureDir(String oldPath, String newPath) {
		Bitmap bitmap;
		try {
			// Decodes the URI and writes it as a JPEG at quality 100 under the note image
			// directory; a missing source is only logged and no file is written.
			bitmap = ImageUtil.decodeUri(Uri.parse(oldPath), 100);
			File newFile = new File(getAlbumDir(), newPath);
			BitmapUtil.saveBitmap(bitmap, CompressFormat.JPEG, 100, newFile.getAbsolutePath());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Deprecated
	public class ProxyBridge {
		@JavascriptInterface
		public String getPictures() {
			String s;
			synchronized (mNotePicutres) {
				// An empty list yields ""; otherwise the list is normalized under the lock and
				// joined, e.g. ["a.jpg","b.jpg"] gives "a.jpg,b.jpg".
				if (mNotePicutres.size() == 0)
					s = "";
				else {
					if (mNotePicutres.size() > 0)
						normalizer(mNotePicutres);
					s = TextUtils.join(",", mNotePicutres.toArray(new String[mNotePicutres.size()]));
				}
			}
			return s;
		}

		@JavascriptInterface
		public void initPictures(String commaPictures) {
			// Empty pieces such as in "a.jpg,,b.jpg" are skipped; each name is resolved in the
			// note image directory and accepted only if it stays inside it, so "../x.jpg" is
			// ignored.
			if (!TextUtils.isEmpty(commaPictures)) {
				String[] ss = commaPictures.split(",");
				for (String s : ss) {
					if (!TextUtils.isEmpty(s)) {
						File dir = Storage.getNoteImageDir();
						String path = dir + "/" + s;
						if (isInsideDir(String.valueOf(dir), path))
							handleCameraPhoto(path);
					}
				}
			}
		}

		@JavascriptInterface
		public void selectPicture() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// showPanel touches views, so it is posted to the UI thread.
					showPanel(mPictureGainPanel);
				}
			});
		}

		@JavascriptInterface
		public void showPicture(final String file) {
			final Bitmap bitmap;
			try {
				// URI strings are decoded through the content resolver path and anything else as a
				// file path, both with the first value of screenSizeWidthoutActionBarInPixel(); a
				// null bitmap shows nothing.
				if (file.startsWith("content://") || file.startsWith("file:///")) {
					bitmap = ImageUtil.decodeUri(Uri.parse(file),
							UiUtil.screenSizeWidthoutActionBarInPixel().first);
				} else {
					bitmap = ImageUtil.decodeFile(file,
							UiUtil.screenSizeWidthoutActionBarInPixel().first);
				}
				if (bitmap != null) {
					// Called on the bridge thread; the dialog is shown on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							displayFullScreenImage(NoteCreateWithPictureActivity.this, bitmap, file);
						}
					});
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
}
