/*
 * Wraps a Dialog built from a layout looked up by name, showing a title, a message, a speed text,
 * byte counts and a bar. Each setter and each show, hide or close call goes through runOnUiThread,
 * so download threads can call them directly. D_MAX and D_PROGRESS are static and shared by every
 * instance: callers update them, then call setProportion to display them. initDialog has to run
 * first, because the view fields are null until then.
 */
package com.alterio.autoupdate;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下载和解压的进度框，界面来自布局 l5_progress_dialog。
 * 下载线程也会调用各个方法，界面都在主线程中更新。
 */
public class MyProgressBar {
	/** 总字节数和已完成字节数，setProportion 按兆显示 */
	public static long D_MAX = 0;
	public static long D_PROGRESS = 0;

	private Activity activity;
	private Dialog dialog;
	private TextView tTitle;
	private TextView tMessage;
	private TextView tFlowSize;
	private TextView tProportion;
	private ProgressBar bar;

	public MyProgressBar(Activity activity) {
		this.activity = activity;
	}

	public void initDialog() {
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(ResourceUtil.getLayoutId(activity, "l5_progress_dialog"));
		dialog.setCancelable(false);
		tTitle = dialog.findViewById(ResourceUtil.getId(activity, "l5_progress_title"));
		tMessage = dialog.findViewById(ResourceUtil.getId(activity, "l5_progress_message"));
		tFlowSize = dialog.findViewById(ResourceUtil.getId(activity, "l5_progress_flow"));
		tProportion = dialog.findViewById(ResourceUtil.getId(activity, "l5_progress_proportion"));
		bar = dialog.findViewById(ResourceUtil.getId(activity, "l5_progress_bar"));
	}

	public void setTitle(String title) {
		setText(tTitle, title);
	}

	public void setMessage(String message) {
		setText(tMessage, message);
	}

	/** 下载速度 */
	public void setFlowSize(String flowSize) {
		setText(tFlowSize, flowSize);
	}

	/** 已完成多少兆/共多少兆 */
	public void setProportion() {
		// The text is built on the calling thread from the counters as they are at the call;
		// 1572864 of 3145728 bytes shows 1.50M/3.00M.
		setText(tProportion, String.format("%.2fM/%.2fM", D_PROGRESS / 1048576.0, D_MAX / 1048576.0));
	}

	/** 首次解压内置资源时的进度 */
	public void setProportionforinitsdkres() {
		setProportion();
	}

	/**
	 * Takes an int, so a caller holding a long byte count has to narrow or scale it first.
	 */
	public void setMax(final int max) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				bar.setMax(max);
			}
		});
	}

	public void setProgress(final int progress) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				bar.setProgress(progress);
			}
		});
	}

	public void myDialogShow() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				dialog.show();
			}
		});
	}

	/** 隐藏进度框 */
	public void myDialogCancel() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// hide keeps the dialog so myDialogShow can bring it back; colseDialog uses
				// dismiss instead.
				dialog.hide();
			}
		});
	}

	/** 关闭进度框 */
	public void colseDialog() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				dialog.dismiss();
			}
		});
	}

	/**
	 * On the UI thread runOnUiThread applies the text at once; from any other thread it posts it.
	 */
	private void setText(final TextView view, final String text) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				view.setText(text);
			}
		});
	}
}
