/*
 * Wraps a plain Dialog built from a layout looked up by name through ResourceUtil, so this class
 * needs no compiled R. Callers fill title and message and attach their own listeners to the two
 * buttons it hands out. initDialog must run before any other method, because every view field
 * stays null until then.
 */
package com.alterio.autoupdate;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * 更新流程的提示框：标题、内容和确定、取消两个按钮，界面来自布局 l5_alert_dialog
 */
public class AlertDialog {
	private Context context;
	private Dialog dialog;
	private TextView tTitle;
	private TextView tMessage;
	private Button bYes;
	private Button bNo;

	public AlertDialog(Context context) {
		this.context = context;
	}

	public void initDialog() {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(ResourceUtil.getLayoutId(context, "l5_alert_dialog"));
		// 只能用按钮关闭
		dialog.setCancelable(false);
		// Ids are resolved by name at run time; a name missing from the package resolves to 0
		// instead of failing at build time.
		tTitle = dialog.findViewById(ResourceUtil.getId(context, "l5_dialog_title"));
		tMessage = dialog.findViewById(ResourceUtil.getId(context, "l5_dialog_message"));
		bYes = dialog.findViewById(ResourceUtil.getId(context, "l5_dialog_yes"));
		bNo = dialog.findViewById(ResourceUtil.getId(context, "l5_dialog_no"));
	}

	public void setTitle(String title) {
		tTitle.setText(title);
	}

	public void setMessage(String message) {
		tMessage.setText(message);
	}

	public Button getButtonYes() {
		return bYes;
	}

	public Button getButtonNo() {
		return bNo;
	}

	public void myDialogShow() {
		dialog.show();
	}

	public void myDialogCancel() {
		dialog.cancel();
	}
}
