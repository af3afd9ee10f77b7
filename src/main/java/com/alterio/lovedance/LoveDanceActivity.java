/*
 * Hosts the Unity player and the platform helpers it calls. onCreate shows a placeholder GL
 * surface and then checks the network. When offline, a dialog offers settings, which rechecks on
 * return through request code 1, or exit. When online, AutoUpdate runs its check with this
 * activity. StartGame builds the player and sets m_Context, so showBirthdaySet and
 * getShowChooseOptions need it to have run first. The lifecycle and key callbacks forward to the
 * player only once it exists. mHandler runs exit, progress and toast requests on the main thread.
 */
package com.alterio.lovedance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alterio.autoupdate.AlertDialog;
import com.alterio.autoupdate.AutoUpdate;
import com.alterio.autoupdate.ResourceUtil;
import com.alterio.photo.activity.CameraActivity;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;
import com.ztgame.InterfaceZtgame;
import com.ztgame.zghwd.R;

import alterio.phone.fixed.PhoneFixed;
import alterio.phone.message.PhoneGLSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LoveDanceActivity extends Activity {
	protected UnityPlayer mUnityPlayer;
	/**
	 * Created by shorProgressBar (message 2); message 1 cancels it before exiting.
	 */
	private ProgressDialog xh_pDialog;
	
	
	
	/**
	 * Path of the last saved image, which savePhoto returns; it stays "" until a save succeeds.
	 */
	private String url = "";
	
	Context m_Context = null;
	int m_nGpuID      = 0;
	private final String verUrl="http://version.example/game/version8.xml";
	private final String testverurl="http://test-version.example/game/version8.xml";
	/**
	 * Stays null while offline; onActivityResult calls it for every request code except 1.
	 */
	private AutoUpdate autoUpdater=null;
	
	/**
	 * Start as "" and are overwritten only by a RESULT_OK server choice.
	 */
	String serverIp="";
	String serverName="";
	
	/**
	 * Text for the next message 3 toast; an empty string shows nothing.
	 */
	private String _message="";


		

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before the
		// placeholder view is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// This view is replaced when StartGame sets the Unity player's view.
		initGLSurfaceView();
		 DDLNetworkAndInit();
		
	}
	
	private void DDLNetworkAndInit() {
		// Offline: the dialog either opens system settings or ends the process.
		if (isNetworkAvailable(this) == false) {
			final AlertDialog ab = new AlertDialog(this);
			ab.initDialog();
			ab.setMessage("网络未连接,请设置网络");
			ab.setTitle("中国好舞蹈");
			Button yes = ab.getButtonYes();
			yes.setText("设  置");
			yes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ab.myDialogCancel();
					Intent intent = new Intent(Settings.ACTION_SETTINGS); 
					// Request code 1 makes onActivityResult run the network check again.
					startActivityForResult(intent,1);
				}
			});
			Button no = ab.getButtonNo();
			no.setText("退  出");
			no.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ab.myDialogCancel();
					System.exit(0);
				}
			});
			ab.myDialogShow();

		} else {
			// This activity goes to AutoUpdate twice, as context and as the receiver it reports
			// back to.
			autoUpdater = new AutoUpdate(this,R.drawable.app_icon,verUrl,testverurl,this);
			autoUpdater.Check();

		}
	}
	
    public void StartGame()
    {
		mUnityPlayer = new UnityPlayer(this);
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen); 
       
        getWindow().setFormat(PixelFormat.RGB_565);
        
        // Both settings come from the player; the status bar is hidden unless "hide_status_bar" is
        // stored as false.
        if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
        	getWindow().setFlags(  WindowManager.LayoutParams.FLAG_FULLSCREEN,
        						WindowManager.LayoutParams.FLAG_FULLSCREEN  );

        int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        boolean trueColor8888 = false;
        // A 16-bit surface (RGB_565 above) with 32-bit colour off.
        mUnityPlayer.init(glesMode, trueColor8888);

        final View playerView = mUnityPlayer.getView();
        setContentView(playerView);
        playerView.requestFocus();

        // The only place m_Context is set; before this, showBirthdaySet and getShowChooseOptions
        // would receive null.
        m_Context = this;
        interfaceZtgame = new InterfaceZtgame();
		Log.e("Unity", "=startgame=");
	}

	public static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// Treated as offline when there is no active network or when the service call throws.
			return (info != null && info.isConnected());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the network settings (request 1): the network is checked again.
		if (requestCode == 1) {
			DDLNetworkAndInit();
			return;
		}
		// For the server list this switches on resultCode. A cancelled result ends the process.
		switch (resultCode) {
		case Activity.RESULT_OK:
			// Expects the choosing activity to return "serverIp" and "serverName" extras.
			Bundle b = data.getExtras();
			serverIp = b.getString("serverIp");
			serverName =b.getString("serverName");
			break;
		case Activity.RESULT_CANCELED:
			System.exit(0);
			break;
		default:
			break;
		}
		
		// For result codes other than OK and CANCELED, the values from an earlier choice, or the
		// initial "", are passed on.
		autoUpdater.selectServerSuccess(serverIp, serverName);
	}
	
    public void showBirthdaySet()
    {
    	Intent m_Intent = new Intent(m_Context,BirthdayActivity.class); 
		startActivity(m_Intent); 
    }
	
	@Override protected void onDestroy ()
	{
		super.onDestroy();
		
		// Each player call below is guarded, because the player exists only after StartGame.
		if(mUnityPlayer != null)
			mUnityPlayer.quit();
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		if (mUnityPlayer != null) {
	
			mUnityPlayer.pause();
			// When the activity is being finished, the player is also shut down here.
			if (isFinishing()) 
				mUnityPlayer.quit();
		}
		// Reports pause and resume to the analytics agent.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mUnityPlayer != null){
			mUnityPlayer.resume();
		}
		MobclickAgent.onResume(this);
	}
	
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if(mUnityPlayer != null)
			mUnityPlayer.configurationChanged(newConfig);
	}
	
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if(mUnityPlayer != null)
			mUnityPlayer.windowFocusChanged(hasFocus);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mUnityPlayer != null)
			return mUnityPlayer.onKeyDown(keyCode, event);
		else
			return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mUnityPlayer != null)
			return mUnityPlayer.onKeyUp(keyCode, event);
		else
			return false;
	}

	public String getPlayerPhoneNumber()
	{
		// Uses the current Unity activity's telephony service; getLine1Number may return null,
		// which is passed on as is.
		TelephonyManager tm = (TelephonyManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneId = tm.getLine1Number();
		return phoneId;
	}
	
	public void captureTexture(byte type, String roleId, String savePath) {
		Intent intent = new Intent(this, CameraActivity.class);	
		// type is stored as a byte extra, so the receiver must read it as a byte.
		intent.putExtra("type", type);
		intent.putExtra("roleId", roleId);
		intent.putExtra("savePath", savePath);
		
		startActivity(intent);
	}
	
	private void initGLSurfaceView() {
        GLSurfaceView glView = new PhoneGLSurfaceView(this);
        
        View v = LayoutInflater.from(this).inflate(
				ResourceUtil.getLayoutId(this, "main"), null);
        
		LinearLayout layout = v.findViewById(ResourceUtil.getId(this, "activity_layout"));
		glView.setBackgroundColor(Color.RED);
		layout.addView(glView);
		
        this.setContentView(v);
    }
	
	public void getShowChooseOptions() {
		// Runs on the main thread after 100 ms, and passes mHandler so PhoneFixed can post the
		// messages handled below.
		Handler h = new Handler(Looper.getMainLooper());
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				PhoneFixed pFixed = new PhoneFixed(m_Context,mHandler);
				pFixed.showChooseOptions();
			}
		}, 100);
	}
	
	/**
	 * Created with no looper argument, so it uses the looper of the thread that builds the
	 * activity, normally the main thread.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 1 ends the process, 2 shows the repair spinner, 3 shows _message as a toast.
			case 1:
				if (xh_pDialog != null) {
					xh_pDialog.cancel();
				}
				System.exit(0);
				break;
			case 2:
				shorProgressBar();
				break;
			case 3:
					if (!"".equals(_message)) {
						Toast.makeText(UnityPlayer.currentActivity, _message, Toast.LENGTH_SHORT).show();
					} 
			default:
				break;
			}
		}
	};
	
	
	
	private void shorProgressBar() {
		// Cannot be cancelled by the user; only message 1 closes it, together with the process.
		xh_pDialog = new ProgressDialog(this);
		xh_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		xh_pDialog.setTitle("提示");
		xh_pDialog.setMessage("正在修复，修复完成将自动退出游戏，退出后请重新启动游戏");
		xh_pDialog.setIndeterminate(false);
		xh_pDialog.setCancelable(false);
		xh_pDialog.show();

	}
	
	
	private void saveImage(byte[] pData,String imgName)
	{
		try {
			// Writes into the root of external storage, not the app's own directory that
			// getSDCardPath returns.
			File file = new File(getSDPath(), imgName);
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(pData);
			fos.close();
			url = file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Asks for a toast of whatever _message currently holds.
		mHandler.sendEmptyMessage(3);
	}
	
	private InterfaceZtgame interfaceZtgame = null;
	
	
	
	
	@SuppressLint("NewApi")
	public String getSDCardPath()
	{
		// Returns the app's own external files directory, or "" when it is not available.
		File f = getExternalFilesDir(null);
		return f == null ? "" : f.getAbsolutePath();
	}
	
	
	
	public String savePhoto(byte[] pData,String imgName)
	{
		// If the write fails, url keeps its earlier value, so the caller gets the previous path or
		// "".
		saveImage(pData,imgName);
		
			return url;
		
		
	}
	
	private String getSDPath()
	{
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState() .equals(Environment.MEDIA_MOUNTED);
		if(sdCardExist)
		{                               
		  sdDir = Environment.getExternalStorageDirectory();
		}
		return sdDir.toString();
	}
	
	public String getServerInfo(){
		// Returns the server name held by AutoUpdate, not serverName; the result is "" only when
		// the extras lacked a key and a field became null.
		if (serverIp!=null && serverName!=null) {
			return AutoUpdate._SERVERNAME;
		}else {
			return "";
		}
		
	}
	
	public void showToast(String  message) {
		// Stores the text and then lets the handler show it on the main thread.
		_message = message;
		mHandler.sendEmptyMessage(3);
	}
	
	
	
	

}
