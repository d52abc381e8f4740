/*
 * Shows a guide image in a dialog that optionally covers the full screen and closes when the image
 * is tapped.
 */
package cn.renvario.holy.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * 用户指导类
 *
 */
public class UserGuide {
	/**
	 * 点击图片，即关闭图片之弹出框
	 * @param context
	 * @param isFullScreen 是否全屏覆盖
	 * @param drawableId 图片ID
	 */
	public static void display(Context context, boolean isFullScreen, int drawableId) {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		
		final Window window = dialog.getWindow();
		if (isFullScreen) {
			// Window features must be requested before the dialog's content exists, that is before
			// show(); requesting them later throws.
			window.requestFeature(Window.FEATURE_NO_TITLE);//将窗口设为无标题 
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);//将窗口设为全屏
		}
		
		dialog.show();
		
		// Layout and content are set after show() because AlertDialog installs its own layout
		// while showing and would replace a view set earlier.
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		ImageView hintImage = new ImageView(context);
		window.setContentView(hintImage);
		// The image is set as a background, so it stretches to fill the full-size window.
		hintImage.setBackgroundResource(drawableId);
		hintImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
}
