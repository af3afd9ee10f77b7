/*
 * Shows a yes/no prompt on the given context; a confirm posts message 2 right away, then runs the
 * folder removal on a new thread so the click returns at once, and that thread posts message 1
 * only when the removal call has returned, so the handler always gets 2 before 1.
 */
package alterio.phone.fixed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.alterio.autoupdate.AutoUpdate;
import com.alterio.autoupdate.XMLConfig;

import java.io.File;

/**
 * 修复游戏：确认后发消息 2（显示修复进度），在后台删除游戏数据目录，完成后发消息 1（退出）
 */
public class PhoneFixed {
	private Context context;
	private Handler handler;

	public PhoneFixed(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void showChooseOptions() {
		new AlertDialog.Builder(context)
		.setTitle("提示")
		.setMessage("游戏资源可能已损坏，是否修复？修复后需重新下载资源")
		.setPositiveButton("修  复", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.sendEmptyMessage(2);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The path is the SD path and dirbase joined as plain strings, with no
						// separator added between them.
						AutoUpdate.removeOldPlayerXuanQu(new File(AutoUpdate.getSDPath() + new XMLConfig().dirbase));
						handler.sendEmptyMessage(1);
					}
				}).start();
			}
		})
		.setNegativeButton("取  消", null)
		.show();
	}
}
