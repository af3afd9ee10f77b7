/*
 * Runs the startup update flow: it checks storage, downloads and parses a server version XML,
 * picks a game server, unpacks a bundled resource archive on first run, then either downloads a
 * newer apk or resource zips or launches the game. Work that touches the network or disk runs on
 * new threads, which post the integer codes below to mHandler; the handler then runs the next step
 * on its own looper thread. The usual order is Check, Begin, InitVariableInThread, then
 * SELECTSERVER_OK (direct, or after the server screen), chackCopyRes, optionally
 * copyAssetsResToSdCard, then Start, then the update dialogs or StartMainGame. All steps read and
 * write the shared config object, the dialog progress bar and the resource counters, so they
 * assume this sequence.
 */
package com.alterio.autoupdate;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.Toast;

import com.alterio.lovedance.LoveDanceActivity;
import com.alterio.lovedance.SelectServerActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AutoUpdate {
	/**
	 * Host activity, used for resources, package info, launching intents and finally StartGame.
	 */
	private LoveDanceActivity activity = null;

	private int nAppIconID = 0;
	/**
	 * Counter shown in "(n/total)" messages: showResUpdateDialog sets it to 1, and each DOWN_RES
	 * adds one. Example: curresver 3, svrresver 6 gives total 3, shown as 1/3, 2/3, 3/3.
	 */
	private int nCurResHasUpdate = 0;
	private int nTotalResNeedUpdate = 0;
	/**
	 * Resume record loaded by IsContinueDownLoad and handed to Downloader by
	 * ContinueDownloadTheFile, so IsContinueDownLoad must run before any download started with
	 * bContinue true.
	 */
	private Config downloadxml;
	/**
	 * Makes repeated DWONLOAD_FAIL messages show at most one dialog. It is only set false in the
	 * constructor, so once a failure box has appeared no later failure shows another.
	 */
	private boolean bInMessageBoxState = false;
	/**
	 * Message codes for mHandler. This class itself only sends INIT_OK, INIT_FAIL,
	 * TESTSERVERCONNECTION, SELECTSERVER_OK, INITRESTOSDCARD, PROPORTIONSIZEFOINITRESTOSDCARD,
	 * CHECKRES_OK and jieyaFiald. The others must come from holders of the public mHandler, such
	 * as the Downloader it is handed to.
	 */
	public static final int CHECKDATA = 10000022;
	public static final int CHECKRES_OK = 10000025;
	public static final int INIT_OK = 10000010;
	public static final int INIT_FAIL = 10000011;
	public static final int DOWN_UPDATE = 10000012;
	public static final int APK_DOWN_OVER = 10000013;
	public static final int DOWN_RES = 10000014;
	public static final int DOWN_RESALL = 10000015;
	public static final int UNZIP_RES = 10000016;
	public static final int DWONLOAD_FAIL = 10000017;
	public static final int UPDATE_SPEED = 10000018;
	public static final int REDOWNLOAD = 10000019;
	public static final int ISREDOWNLOAD = 10000020;
	public static final int UNZIPFAIL = 10000021;
	public static final int GETRESSIZE_FAIL = 10000023;
	public static final int PROPORTIONSIZE = 10000024;
	public static final int INITRESTOSDCARD = 10000026;
	public static final int PROPORTIONSIZEFOINITRESTOSDCARD = 10000027;
	public static final int SELECTSERVER_OK = 10000028;
	public static final int TESTSERVERCONNECTION = 10000029;
	public static final int jieyaFiald = 10000030;
	public static final int checkSDXuanqu = 10000031;
	public static final int checkSDXuanquSuc = 10000032;
	/**
	 * Holds config.dirbase split on "/". copyAssetsResToSdCard reads indices 1 and 2, so dirbase
	 * must start with "/" and have two segments; for example "/a/b/" splits into "", "a", "b".
	 */
	String[] _iMkDirs;
	public static String _SERVERIP = "";
	public static String _SERVERNAME = "";
	/**
	 * Connect timeout of 100 s and read timeout of 300 s, in milliseconds, for the version XML
	 * request.
	 */
	public static final int OVARTIME_CONNECT = 1000*100;
	public static final int OVARTIME_READ = 1000*300;
	public static final int BUFF_SIZE = 1024;
	/**
	 * Thread count passed to Downloader for fresh downloads; resumed downloads take their settings
	 * from downloadxml instead.
	 */
	public static final int DOWNLOAD_THREADS = 3;
	/**
	 * Progress dialog created by showWaitDialog and replaced on each call. Handler cases that
	 * update it assume one already exists.
	 */
	private MyProgressBar dialog;
	/**
	 * All server and local version state. InitVariable replaces it with a new instance when it
	 * switches to the test URL.
	 */
	private XMLConfig config;
	/**
	 * Static so the static getSDPath can reach it. It is set in the constructor, so getSDPath
	 * works only after an instance exists.
	 */
	private static Context context;
	ProgressDialog proDialog = null;

	/**
	 * A Handler built with no looper argument binds to the looper of the thread that creates this
	 * object, so every case below runs there, in order, after the posting thread has moved on.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what){
			// After the check dialog is dismissed, the whole flow restarts from Begin.
			case checkSDXuanquSuc:
				if(proDialog!=null){
					proDialog.dismiss();
				}
				Begin();
				break;
			case checkSDXuanqu:
				proDialog = ProgressDialog.show(context, "校验文件", "文件校验中，请稍后……");
				break;
			case jieyaFiald:
				DDLMessageBox("解压失败，可能由于您的存储空间不足，请清理后重新启动游戏");
				break;
			// A server is chosen, either the single section or through selectServerSuccess; now
			// decide between first-run extraction and the version check.
			case SELECTSERVER_OK:
				chackCopyRes();
				break;
			// config has just been rebuilt around the test version URL, so the version XML is
			// fetched again from there.
			case TESTSERVERCONNECTION:
				InitVariableInThread();
				break;
			
			// Refreshes the size text while the bundled archive is extracted; unZip posts this
			// once per entry.
			case PROPORTIONSIZEFOINITRESTOSDCARD:
				dialog.setProportionforinitsdkres();
				break;
			case CHECKRES_OK:
				Start();
				break;
		
			case INIT_OK:
				selectServer();
				break;
			case INIT_FAIL:
				DDLMessageBox(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_server_connection_failed")));
				break;
			// The apk path is written to config/apktemp.txt before installing, so that
			// DeleteTempApkFile removes the installer at the start of the next Start.
			case APK_DOWN_OVER:
				dialog.myDialogCancel();
				dialog.colseDialog();
				File myFile = new File(config.ApkTempFile);
				if (myFile.exists()) {
					SaveTempApkFile(config.ApkTempFile);
					InstallAPK(myFile);				
				}
				break;
			// One incremental zip is done. The bumped version is saved before the next zip starts,
			// so a restart resumes from it, and the next URL is built from the updated curresver
			// plus one. Once curresver reaches svrresver nothing happens here, and finishing is
			// left to DOWN_RESALL.
			case DOWN_RES:
				if (config.curresver < config.svrresver) {
					config.AddCurVer();
					SaveLocalVer();
					++nCurResHasUpdate;
					String _strResUrl = config.GetResUrl() + Integer.toString(config.curresver+1) + ".zip";
					String _strMessage = activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_updating_res"))+"（" + Integer.toString(nCurResHasUpdate) + "/" + Integer.toString(nTotalResNeedUpdate) + "）" + activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_please_wait"));
					dialog.setMax(100);
					dialog.setProgress(0);
					dialog.setMessage(_strMessage);
					downloadTheFile(_strResUrl,false);
				}
				break;
			// Download phase finished. If the full package was used (local below allresver),
			// all.zip covers everything, so the version jumps straight to svrresver. Example:
			// curresver 0, allresver 5, svrresver 8 gives 8. Otherwise only the last incremental
			// step is added.
			case DOWN_RESALL:
				dialog.myDialogCancel();
				dialog.colseDialog();
				if (config.curresver < config.allresver) {
					config.curresver = config.svrresver;
				}else {
					config.AddCurVer();
				}
				SaveLocalVer();
				StartMainGame();
				break;
			// The counter is shown only for incremental zips, matching the message choice in
			// showResUpdateDialog.
			case UNZIP_RES:
				dialog.setMax(100);
				dialog.setProgress(0);
				dialog.setTitle(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_app_name")));
				dialog.setProportion();
				String strMessage;
				if (config.curresver < config.allresver) { 
					strMessage = activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_extract"))+activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_please_wait"));
				}else{
					strMessage = activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_extract"))+"（" + Integer.toString(nCurResHasUpdate) + "/" + Integer.toString(nTotalResNeedUpdate) + "）"+activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_please_wait"));
				}
				dialog.setFlowSize("");
				dialog.setMessage(strMessage);
				break;
			// Only the first failure opens the exit dialog; see bInMessageBoxState.
			case DWONLOAD_FAIL:
				if (!bInMessageBoxState) {
					bInMessageBoxState = true;
					DDLMessageBox(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_c_e_check_network")));
				}
				break;
			case UNZIPFAIL:
				DDLMessageBox(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_extract_failed")));
				break;
			case GETRESSIZE_FAIL:
				DDLMessageBox(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_network_error")));
				break;
			// Restarts the last URL from scratch; config.curdownloadurl is set whenever a download
			// begins.
			case REDOWNLOAD:
				ReDownLoad(config.curdownloadurl);
				break;
			// Asks whether to retry; DDLMessageBox2 either calls ReDownLoad or exits.
			case ISREDOWNLOAD:
				DDLMessageBox2(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_down_error")));
				break;
			case CHECKDATA:
				dialog.setTitle(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_app_name")));
				String strMessageForCheck = activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_checking_file"));
				dialog.setFlowSize("");
				dialog.setMessage(strMessageForCheck);			
				break;
			// Shows the speed value that the downloader stores in config.nDownloadSpeed.
			case UPDATE_SPEED:
				dialog.setTitle(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_app_name"))+"  ");
				dialog.setFlowSize(Integer.toString(config.nDownloadSpeed)+"k/s");
				break;
			case PROPORTIONSIZE:
				dialog.setProportion();
				break;
			case DOWN_UPDATE:
				break;
			// Sets up the dialog for first-run extraction. copyAssetsResToSdCard posts this right
			// after showWaitDialog, so the dialog exists.
			case INITRESTOSDCARD:
				dialog.setMax(100);
				dialog.setProgress(0);
				dialog.setTitle(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_app_name")));
				dialog.setProportion();
				String strMessageForInit = activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_first_game_initialization"));
				dialog.setFlowSize("");
				dialog.setMessage(strMessageForInit);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Filled by copyAssetsResToSdCard: DATA_PATH is the app external files dir plus the second
	 * segment of dirbase.
	 */
	String DATA_PATH = "";
	String MKDIR = "";
	String Version_Path = "";
	String fromVersionDir = "";

	/**
	 * Only stores the URLs and context; nothing touches the network until Check is called.
	 */
	public AutoUpdate(LoveDanceActivity _activity, int _nAppIconID,String url,String testurl,Context contexts) {
		activity = _activity;
		nAppIconID = _nAppIconID;
		config = new XMLConfig();
		config.verurl=url;
		bInMessageBoxState = false;
		config.testverurl=testurl;
		context = contexts;
	}
	
	/**
	 * Mounted external storage is required, otherwise the app shows a box that exits. Low free RAM
	 * (under 200 MB) only raises a toast, and startup continues.
	 */
	public void Check() {
		Log.d("Unity", "version="+config.verurl);
		MobclickAgent.onEvent(activity,"qidong");
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			DDLMessageBox(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_no_sdcard")));
		} else {
			if (getAvailableMemorySize()<200) {
				Toast.makeText(activity, activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_money_short")), Toast.LENGTH_SHORT).show();
			}
			Begin();
		}
	}
    private void Begin() {
    	// ReadVersionUrl may first replace verurl from a local file. An empty URL ends in a
    	// message box whose only button exits.
    	if (ReadVersionUrl() && !config.verurl.equals("")) {
    		InitVariableInThread();
		} else {
			DDLMessageBox(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_connection_timeout")));
		}  
    }
    /**
     * A newer apk takes priority: resource updates are offered only when the installed versionCode
     * has caught up with svrapkver. Leftover installers from an earlier run are removed first.
     */
    private void Start() {
		DeleteTempApkFile();
    	if (ReadLocalVer()) {
    		if (config.IsConfigValid()) {
    			int nCurApkVer = getCurrentVersion();
    			if (nCurApkVer < config.svrapkver) {
    				showUpdateDialog();
    			}else if (config.curresver < config.svrresver) {
					showResUpdateDialog();
				}else {
					StartMainGame();
				}
			} else {
				DDLMessageBox(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_boot_configuration_errors")));
			}
		}else {
			DDLMessageBox(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_local_res_error")));
		}
    }
    private void checkSDXuanqu(){
    }
	/**
	 * Moves the network fetch off the handler thread. Exceptions that escape InitVariable are
	 * swallowed here and post no message, which leaves the flow waiting.
	 */
	private void InitVariableInThread() {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						InitVariable();
					}
					catch (Exception e) {
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Downloads the version XML to a temp file, parses it into config, and ends by posting one
	 * step: INIT_FAIL, TESTSERVERCONNECTION, SELECTSERVER_OK or INIT_OK.
	 */
	private void InitVariable() {
		String strURLVersion = config.verurl;
		// Splits the URL into temp-file prefix and suffix; ".../ver.xml" gives "ver" and "xml".
		// File.createTempFile rejects a prefix under three characters, and that exception ends in
		// INIT_FAIL.
		String fileNa = strURLVersion.substring(strURLVersion.lastIndexOf("/") + 1, strURLVersion.lastIndexOf("."));
		String fileEx = strURLVersion.substring(strURLVersion.lastIndexOf(".") + 1, strURLVersion.length());

		if (!URLUtil.isNetworkUrl(strURLVersion)) {
			mHandler.sendEmptyMessage(INIT_FAIL);
		} else {
			try {
				URL url = new URL(strURLVersion);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				// Asks for an uncompressed body, so the bytes saved are the XML itself.
				conn.setRequestProperty("Accept-Encoding", "identity");
				conn.setConnectTimeout(OVARTIME_CONNECT);
				conn.setReadTimeout(OVARTIME_READ);
				conn.connect();
				InputStream is = conn.getInputStream();
				if(is != null) {
					File myTempFile = File.createTempFile(fileNa, "."+fileEx);
					FileOutputStream fos = new FileOutputStream(myTempFile);
					byte buf[] = new byte[128];
					// Copies until the first read returning zero or less, closing the input there.
					do {
						int numread = is.read(buf);
						if(numread <= 0) {
							try {
								is.close();
							} catch (Exception ex) {}
							break;
						}   
						fos.write(buf, 0, numread);
					} while(true);
					fos.close();
					ParseXML parser = new ParseXML();
					try {
						parser.parse(myTempFile);  
					}
					catch (Exception e) {
						mHandler.sendEmptyMessage(INIT_FAIL);
						return;
					}
					Properties pro = parser.getProps();
					// Integer keys are required. A missing one makes parseInt throw, which the
					// outer catch turns into INIT_FAIL.
					config.allresver = Integer.parseInt(pro.getProperty("allresver"));
					// The server resource version is also published to the static
					// Downloader._CURDOWNLOAD.
					Downloader._CURDOWNLOAD = Integer.parseInt(pro.getProperty("resver"));
					config.nIsServerMaintain = Integer.parseInt(pro.getProperty("ismaintain"));
					config.strServerMaintain = pro.getProperty("strmaintain");
					config.nIsServerOpen = Integer.parseInt(pro.getProperty("isopen"));
					config.strServerOpen = pro.getProperty("stropen");
					config.svrapkver =  Integer.parseInt(pro.getProperty("apkver"));
					config.svrresver = Integer.parseInt(pro.getProperty("resver")); 
					config.apkurl = pro.getProperty("apkurl");
					config.resurl = pro.getProperty("resurl");
					config.dirbase = pro.getProperty("dirbase");
					
					config.md5Apk = pro.getProperty("md5apk");
					config.md5AllRes = pro.getProperty("md5allres");
				
					// One checksum slot per version from 0 to svrresver inclusive, so the array
					// has svrresver + 1 entries; absent keys leave null.
					config.md5Res = new String[config.svrresver + 1];
					for (int i = 0; i <= config.svrresver; i++) {
						config.md5Res[i] = pro.getProperty("md5res"+ Integer.toString(i));
					}
					// section is clamped to at least 1. The name and IP arrays have section + 1
					// slots and are filled from index 1 to match keys sectionname1..N, leaving
					// index 0 null. Example: section 3 gives arrays of length 4.
					config.section = Integer.parseInt(pro.getProperty("section"));
					if(config.section<=0){
						config.section = 1;
					}
					config.sectionName = new String[config.section+1];
					for(int i=1;i<=config.section;i++){
						config.sectionName[i] = pro.getProperty("sectionname"+ Integer.toString(i));
					}
					config.sectionIp = new String[config.section+1];
					for(int i=1;i<=config.section;i++){
						config.sectionIp[i] = pro.getProperty("sectionip"+Integer.toString(i));
					}
					config.iver = Integer.parseInt(pro.getProperty("iver"));
					config.UploadIp = pro.getProperty("uploadip");
					config.UploadPort = pro.getProperty("uploadport");
					config.DownloadIp = pro.getProperty("downloadip");
					config.DownloadPort = pro.getProperty("downloadport");
					int nCurApkVer = getCurrentVersion();
					// Installed apk is ahead of the server by iver or more: switch to the test version url
					if((nCurApkVer-config.svrapkver)>=config.iver){
						// A new XMLConfig is built, so only the test URL carries over and every
						// other value will come from the test XML. Example: installed 12, server
						// 10, iver 2: 12 − 10 = 2 ≥ 2, so it switches.
						String testverurl = config.testverurl;
						config = new XMLConfig();
						config.verurl=testverurl;
						myTempFile.delete();
						mHandler.sendEmptyMessage(TESTSERVERCONNECTION);
						return;
					}
					// Cleanup runs while the ISCLEAN marker is absent; cleanBadFiles writes the
					// marker, so later starts skip it.
					if(isClean()){
						cleanBadFiles();
					}
					myTempFile.delete();
					// With one section there is nothing to choose, so the server screen is skipped
					// and its address and name are used directly.
					if(config.section<=1){
						config.serverip = config.sectionIp[1];
						_SERVERIP = config.serverip;
						_SERVERNAME = config.sectionName[1];
						mHandler.sendEmptyMessage(SELECTSERVER_OK);
						return;
					}
					// Several sections: the handler opens SelectServerActivity, and the choice
					// comes back through selectServerSuccess.
					mHandler.sendEmptyMessage(INIT_OK);
				}else {
					mHandler.sendEmptyMessage(INIT_FAIL);
				}
			} catch (Exception e) {	
				mHandler.sendEmptyMessage(INIT_FAIL);
			}
		}
	}
	/**
	 * If config/urlxml.txt exists, its content with all whitespace removed replaces verurl. It
	 * returns true also when the file is absent, and false only on an IOException.
	 */
	private boolean ReadVersionUrl() {
		boolean result = false;
		FileInputStream istream;
		try {
			String strApkTempFile = getSDPath() + config.dirbase+"config/urlxml.txt";	
			File file=new File(strApkTempFile);
			if (file.exists()) {
				istream=new FileInputStream(file);
				if (istream != null) {
					byte[] buffer = new byte[BUFF_SIZE];
					int len = 0;
					ByteArrayOutputStream ostream = new ByteArrayOutputStream();
					while ((len = istream.read(buffer)) != -1) {
						ostream.write(buffer, 0, len);
					}
					String strTemp = new String(ostream.toByteArray());
					strTemp = ReplaceBlank(strTemp);
					config.verurl = strTemp;
					istream.close();					
					ostream.close();
				}
			}
			result = true;
		} catch (IOException e) {
		}
		return result;
	}
	/**
	 * Writes the server ini with [Server], [Upload] and [Download] sections, one key=value per
	 * line. The server port is always 7750; the other values come from config.
	 */
	private boolean SaveLocalServerIni() {
		boolean result = false;
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(getRealFileName(getSDPath() + config.dirbase, XMLConfig.LOCALSERVERSINI));
			if (fos != null) {
				fos.write("[Server]".getBytes());
				String newline = System.getProperty("line.separator");
				fos.write(newline.getBytes());
				fos.write(("serverIp=" + config.serverip).getBytes());
				fos.write(newline.getBytes());
				fos.write("serverport=7750".getBytes());
				fos.write(newline.getBytes());
				fos.write(newline.getBytes());
				
				fos.write("[Upload]".getBytes());
				fos.write(newline.getBytes());
				fos.write(("UploadIp=" + config.UploadIp).getBytes());
				fos.write(newline.getBytes());
				fos.write(("UploadPort=" + config.UploadPort).getBytes());
				fos.write(newline.getBytes());
				fos.write(newline.getBytes());
				
				fos.write("[Download]".getBytes());
				fos.write(newline.getBytes());
				fos.write(("DownloadIp=" + config.DownloadIp).getBytes());
				fos.write(newline.getBytes());
				fos.write(("DownloadPort=" + config.DownloadPort).getBytes());
				
				fos.close();
			}
			result = true;
		} catch (IOException e) {
		}
		return result;
	}
	/**
	 * Overwrites the version file with curresver as decimal text, for example "7".
	 */
	private boolean SaveLocalVer(){
		boolean result = false;
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(getRealFileName(getSDPath() + config.dirbase,XMLConfig.VERSIONFILENAME));
			if (fos != null) {		
						fos.write(Integer.toString(config.curresver).getBytes());
						fos.close();
					}
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A missing version file means version 0, and the file is created with that value; blank
	 * content also means 0. It returns false on an IOException, which Start turns into an error
	 * box.
	 */
	private boolean ReadLocalVer() {
		boolean result = false;
		String nVersion;
		FileInputStream istream;
		try {
			File file=new File(getSDPath()+config.dirbase + XMLConfig.VERSIONFILENAME);
			if (file.exists()) {				
				istream=new FileInputStream(file);
				if (istream != null) {
					byte[]buffer=new byte[BUFF_SIZE];
					int len = 0;
					ByteArrayOutputStream ostream = new ByteArrayOutputStream();
					while((len = istream.read(buffer)) != -1) {
						ostream.write(buffer, 0, len);
					}
					nVersion = new String(ostream.toByteArray());
					nVersion = ReplaceBlank(nVersion);
					if(nVersion!=null&&!"".equals(nVersion)){
						config.curresver = Integer.parseInt(nVersion);
					}else{
						config.curresver = 0;
					}
					istream.close();
					ostream.close();
				}
			}else {
				config.curresver = 0;
				result = this.SaveLocalVer();
				return result;
			}
			result = true;
		} catch (IOException e) {
		}
		return result;
	}	
	/**
	 * Installed versionCode, or 0 if the package lookup fails, which makes any server apk version
	 * look newer.
	 */
	private int getCurrentVersion() {
		int nCurVersion = 0;
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			nCurVersion = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return nCurVersion;
	}
	/**
	 * Needs at least 50 MB free on external storage. A valid resume record skips the question and
	 * continues the download; otherwise the user confirms, and cancel exits the process.
	 */
	private void showUpdateDialog() {
		if (getAvailableExternalMemorySize() < 50) {
			DDLMessageBox(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_storage_space_short")));	
		}else {
			// Captured as final so the click listener can pass the same resume decision on.
			final boolean IsContinue = IsContinueDownLoad(config.apkurl);
			if (!IsContinue) {
				final AlertDialog ab = new AlertDialog(activity);
				ab.initDialog();
				ab.setMessage(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_new_version_why")));
				ab.setTitle(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_new_version")));
				Button yes = ab.getButtonYes();
				yes.setText(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_confirm")));
				yes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						ab.myDialogCancel();
						showWaitDialog(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_updating_main")));
						downloadTheFile(config.apkurl,IsContinue);
					}
				});
				Button no = ab.getButtonNo();
				no.setText(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_cancel")));
				no.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						ab.myDialogCancel();
						System.exit(0);				
					}
				});
				ab.myDialogShow();
			} else {
				showWaitDialog(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_updating_main")));		
				downloadTheFile(config.apkurl,IsContinue);
			}
		}
	}
	/**
	 * Below allresver the full all.zip is fetched; otherwise the next incremental zip. Example:
	 * curresver 2, allresver 5 fetches all.zip; curresver 6, allresver 5, svrresver 8 fetches
	 * 7.zip with the message (1/2).
	 */
	private void showResUpdateDialog() {
		String strResUrl;
		String strMessage;
		nTotalResNeedUpdate = config.svrresver - config.curresver;
		nCurResHasUpdate = 1;
		if (config.curresver < config.allresver) {
			strResUrl = config.GetResUrl() +  "all.zip";
			strMessage = activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_updating_res"))+activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_please_wait"));
		} else {
			strResUrl = config.GetResUrl() + Integer.toString(config.curresver+1) + ".zip";
			strMessage = activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_updating_res"))+"（" + Integer.toString(nCurResHasUpdate) + "/" + Integer.toString(nTotalResNeedUpdate) + "）"+activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_please_wait"));
		}
		final boolean IsContinue = IsContinueDownLoad(strResUrl);
		if (!IsContinue) {
			final AlertDialog ab = new AlertDialog(activity);
			ab.initDialog();
			ab.setMessage(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_new_res_why")));
			ab.setTitle(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_new_res")));
			Button yes = ab.getButtonYes();
			yes.setText(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_confirm")));
			yes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ab.myDialogCancel();
					showWaitDialog(strMessage);
					downloadTheFile(strResUrl,IsContinue);
				}
			});
			Button no = ab.getButtonNo();
			no.setText(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_cancel")));
			no.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ab.myDialogCancel();
					System.exit(0);				
				}
			});
			ab.myDialogShow();
		} else {
			showWaitDialog(strMessage);	
			downloadTheFile(strResUrl,IsContinue);
		}
	}
	/**
	 * Single-button box whose confirm exits the process, so every fatal path through it ends the
	 * app once dismissed.
	 */
	private void DDLMessageBox(String strMessage) {
		final AlertDialog ab = new AlertDialog(activity);
		ab.initDialog();
		ab.setMessage(strMessage);
		ab.setTitle(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_app_name")));
		Button yes = ab.getButtonYes();
		yes.setText(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_confirm")));
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ab.myDialogCancel();
				System.exit(0);				
			}
		});
		ab.getButtonNo().setVisibility(View.GONE);
		ab.myDialogShow();
	}
	/**
	 * Two-button box: confirm restarts the current download from scratch, cancel exits.
	 */
	private void DDLMessageBox2(String strMessage) {
		final AlertDialog ab = new AlertDialog(activity);
		ab.initDialog();
		ab.setMessage(strMessage);
		ab.setTitle(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_app_name")));
		Button yes = ab.getButtonYes();
		yes.setText(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_confirm")));
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ab.myDialogCancel();
				ReDownLoad(config.curdownloadurl);				
			}
		});
		Button no = ab.getButtonNo();
		no.setText(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_cancel")));
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ab.myDialogCancel();
				System.exit(0);				
			}
		});
		ab.myDialogShow();
	}
	private void DDLMessageBox3(String strMessage) {
	}

	/**
	 * Closes any previous progress dialog before making a new one, so only one is shown.
	 * Downloader receives this reference when constructed, so callers create it before
	 * downloadTheFile.
	 */
	private void showWaitDialog(String strMessage) {
		if(dialog!=null){
			dialog.colseDialog();
		}
		dialog = new MyProgressBar(activity);
		dialog.initDialog();
		dialog.setMessage(strMessage);
		dialog.myDialogShow();
	}	
	/**
	 * Reads the installer path recorded by SaveTempApkFile and deletes that file when the path is
	 * at least 5 characters, then deletes the record itself. Missing records are ignored.
	 */
	private void DeleteTempApkFile() {
		FileInputStream istream;
   		try {
			String strApkTempFile = getSDPath() + config.dirbase+"config/apktemp.txt";	
			File file=new File(strApkTempFile);
			String strApkTempFileName;
			if (file.exists()) {
				istream=new FileInputStream(file);
				if (istream != null) {
					byte[]buffer=new byte[BUFF_SIZE];
					int len = 0;
					ByteArrayOutputStream ostream = new ByteArrayOutputStream();
					while((len = istream.read(buffer)) != -1) {
						ostream.write(buffer, 0, len);
					}
					istream.close();
					ostream.close();
					strApkTempFileName = new String(ostream.toByteArray());
					strApkTempFileName = ReplaceBlank(strApkTempFileName);
					if (strApkTempFileName.length() >= 5) {
						delFile(strApkTempFileName);
					}
				}
				delFile(strApkTempFile);
			}
		} catch (IOException e) {
		}
	}
	/**
	 * getRealFileName creates the config directory if needed; write errors are ignored.
	 */
	private void SaveTempApkFile(String strTempApkFile) {
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(getRealFileName(getSDPath() + config.dirbase,"config/apktemp.txt"));
			if (fos != null) {
				fos.write(strTempApkFile.getBytes());
				fos.close();
			}
		} catch (IOException e) {
		}
	}	
	/**
	 * Picks the progress message from the extension and update mode, then always restarts without
	 * resuming. downloadTheFile moves the work to a new thread.
	 */
	private void ReDownLoad(String strPath) {
		String fileEx = strPath.substring(strPath.lastIndexOf(".") + 1, strPath.length());
		dialog.setMax(100);
		dialog.setProgress(0);
		dialog.setTitle(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_app_name")));
		String strTitle;
		if (fileEx.equals("apk")) {
			strTitle = activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_updating_main"));
		} else if(config.curresver < config.allresver){
			strTitle = activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_updating_res"))+ activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_please_wait"));
		}else {
			strTitle = activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_updating_res"))+"（" + Integer.toString(nCurResHasUpdate) + "/" + Integer.toString(nTotalResNeedUpdate) + "）"+activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_please_wait"));
		}
		dialog.setMessage(strTitle);
		downloadTheFile(config.curdownloadurl,false);
	}
	/**
	 * The server ini is written first, so the game reads the chosen server. The game starts only
	 * when isopen is 1; otherwise the server's stropen text is shown, and confirming exits.
	 */
	private void StartMainGame() {
		SaveLocalServerIni();
		if (config.nIsServerOpen==1) {
			MobclickAgent.onEvent(activity,"unity");
			activity.StartGame();
		}else{
			DDLMessageBox(config.strServerOpen);
		}
	}
	/**
	 * Returns null for a null or empty path or when loading fails for any reason, which
	 * IsContinueDownLoad treats as no resume record.
	 */
	private Config GetDownLoadXmlConfig(String configPath) {
		Config config = null;
		if(configPath != null && !configPath.equals("")){
			try {
				config = ConfigFactory.loadConfig(configPath);
			} catch (Exception e) {
			}
		}
		return config;
	}
	/**
	 * URLs that are not http or https are ignored without any message. The download runs on its
	 * own thread, and exceptions there are swallowed.
	 */
	private void downloadTheFile(final String strPath,final boolean bContinue  ) {
		if(URLUtil.isNetworkUrl(strPath)) {
			try {
				new Thread(new Runnable() {
					public void run() {
						try {
							if (bContinue) {
								ContinueDownloadTheFile(strPath);
							} else {
								OndownloadTheFile(strPath);
							}
						} catch (Exception e) {
						}
					}
				}).start();
			} catch (Exception e) {
			}
		}
	}
	/**
	 * The target is dirbase/config/<name>.<ext>, and the server apk version is passed as the
	 * record id. Example: ".../7.zip" is saved as config/7.zip. Setting curdownloadurl first lets
	 * REDOWNLOAD retry the same file.
	 */
	private void OndownloadTheFile(String strPath) {
		String fileNa = strPath.substring(strPath.lastIndexOf("/") + 1, strPath.lastIndexOf("."));
		String fileEx = strPath.substring(strPath.lastIndexOf(".") + 1, strPath.length());
		config.curdownloadurl = strPath;
		Downloader dm = new Downloader(mHandler, config, dialog, Integer.toString(config.svrapkver), fileNa,
				strPath, getSDPath()+config.dirbase+"config/"+fileNa+"."+fileEx, DOWNLOAD_THREADS);
		dm.toStart();
	}
	/**
	 * Relies on downloadxml having been loaded by the IsContinueDownLoad call that chose this
	 * path.
	 */
	private void ContinueDownloadTheFile(String strPath) {
		config.curdownloadurl = strPath;
		Downloader dm = new Downloader(mHandler, config, dialog, downloadxml);
		dm.toStart();
	}
	private boolean IsContinueDownLoad(String strPath){
		String fileNa = strPath.substring(strPath.lastIndexOf("/") + 1, strPath.lastIndexOf("."));
		String fileEx = strPath.substring(strPath.lastIndexOf(".") + 1, strPath.length());
		downloadxml = GetDownLoadXmlConfig(getSDPath()+config.dirbase+"config/"+fileNa+"."+fileEx+"_config");
		boolean IsbContinueDownload = false;
		if (downloadxml != null) {
			if (downloadxml.getName().equals(fileNa)) {
				if (fileEx.equals("apk") && (config.svrapkver != Integer.parseInt(downloadxml.getId()))) {
					downloadxml.delete();
				} else {
					if(downloadxml.getLength()<=0){
						downloadxml.delete();
					}else{
						IsbContinueDownload = true;
					}				
				}
			}
		}
		return IsbContinueDownload;
	}
	private void InstallAPK(File f) {
		/**
		 * 安装APK文件
		 */
		Intent intent = new Intent();
		// 执行动作
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
		// Hands the file to the system installer as a separate task; this class does not wait for
		// the result.
		activity.startActivity(intent);
	}
	private void delFile(String strFileName) {
		File myFile = new File(strFileName);
		if (myFile.exists()) {
			myFile.delete();
		}
	}
	/**
	 * Returns the app-specific external files dir, or an empty string when storage is not mounted,
	 * in which case every path built on it becomes relative.
	 */
	public static String getSDPath() {
		String path = "";
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (sdCardExist) { 
			File sdDir = context.getExternalFilesDir(null);
			path = sdDir.getAbsolutePath();
			Log.d("Unity", "Path==="+sdDir.getAbsolutePath()); 
		}
		return path;
	}
	/**
	 * Treats everything before the last "/" as directories under baseDir and creates them, then
	 * returns the file inside. Each segment is re-read from ISO-8859-1 bytes as GB2312. Example:
	 * "config/apktemp.txt" creates baseDir/config and returns baseDir/config/apktemp.txt; a name
	 * without "/" creates nothing.
	 */
	public static File getRealFileName(String baseDir, String absFileName) {
		String[] dirs = absFileName.split("/");
		File ret = new File(baseDir);
		String substr = null;
		if (dirs.length > 1) {
			for (int i = 0; i < dirs.length - 1; i++) {
				substr = dirs[i];
				try {
					substr = new String(substr.getBytes("8859_1"), "GB2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				ret = new File(ret, substr);
			}
			if (!ret.exists())
				ret.mkdirs();
			substr = dirs[dirs.length - 1];
			try {
				substr = new String(substr.getBytes("8859_1"), "GB2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			ret = new File(ret, substr);
			return ret;
		} else if (dirs.length == 1) {
			ret = new File(ret, absFileName);
			return ret;
		}
		return ret;
	}
	/**
	 * Removes every whitespace character, since \s* already matches tabs and line breaks; null
	 * gives "". Example: " 12\r\n" gives "12".
	 */
	public static String ReplaceBlank(String str) {
		String dest = "";
		if (str != null) {
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}
	/**
	 * Available RAM in whole megabytes, from availMem divided by 1 MiB.
	 */
	private long getAvailableMemorySize() {
		ActivityManager _ActivityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo minfo = new ActivityManager.MemoryInfo();
		_ActivityManager.getMemoryInfo(minfo);
	    long amem = minfo.availMem / (1048576);
		return amem;
	}
	/**
	 * Free external space in megabytes, from available blocks times block size. Example: 25,600
	 * blocks of 4,096 bytes give 100.
	 */
	private long getAvailableExternalMemorySize() {
		File path = Environment.getExternalStorageDirectory(); 
		StatFs stat = new StatFs(path.getPath()); 
		long blockSize = stat.getBlockSize(); 
		long availableBlocks = stat.getAvailableBlocks(); 
		return availableBlocks * blockSize / (1048576); 
	}
	/**
	 * Joins the asset's lines with no separator, so "a\nb" gives "ab"; it returns null on any
	 * error.
	 */
	public String readAssetTxt(Context context, String fileName) {
		try {
			InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(fileName));
			BufferedReader bufReader = new BufferedReader(inputReader);
			LineNumberReader reader = new LineNumberReader(bufReader);
			String line = reader.readLine();
			String result = "";
			while (line != null) {
				result += line;
				line = reader.readLine();
			}
			reader.close();
			bufReader.close();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
    }
	/**
	 * First-run path: the asset <MKDIR>/all.zip is extracted into DATA_PATH/zghwd/. Example:
	 * dirbase "/a/b/" gives asset "b/all.zip" and output under <external files>/a/. The ISFIRST
	 * marker is written only when extraction succeeds.
	 */
	public void copyAssetsResToSdCard() {
		_iMkDirs = config.dirbase.split("/");
		DATA_PATH = getSDPath() + "/" + _iMkDirs[1] + "/";
		MKDIR = _iMkDirs[2];
		final String assetName =  MKDIR + "/all.zip";
		final String outputDirectory = DATA_PATH+"/zghwd/";
		Version_Path = getSDPath() + config.dirbase+"config/";
		fromVersionDir = "version8.txt";
		String strMessage = "";
		showWaitDialog(strMessage);
		// Posted after showWaitDialog, and since this method itself runs from the handler, the
		// message is handled only after it returns.
		mHandler.sendEmptyMessage(INITRESTOSDCARD);
		new Thread(new Runnable() {
			public void run() {
				try {
					// Removes an existing ztgame directory at the external storage root before
					// extracting; analytics events mark each phase.
					MobclickAgent.onEvent(activity,"kaishi_shanchu_xuanqu");
					File film = getSDPathSdCard();
					if (film!=null) {					
						removeOldPlayerXuanQu(film);
					}
					MobclickAgent.onEvent(activity,"shanchu_xuanqu_jieshu");
					MobclickAgent.onEvent(activity,"kaishi");
					if (unZip(activity, assetName, outputDirectory)) {
						MobclickAgent.onEvent(activity,"jieya");
						save_isFirst();
					}else{
						MobclickAgent.onEvent(activity,"jieyaFailed");
					}
					dialog.myDialogCancel();
					dialog.colseDialog();
					// Posted whether or not extraction succeeded, so Start still runs; on failure
					// unZip has also posted jieyaFiald, whose box exits.
					mHandler.sendEmptyMessage(CHECKRES_OK);
				} catch (Exception e) {
				}
			}
		}).start();
	}
	/**
	 * True while the ISFIRST marker file is absent; save_isFirst creates it.
	 */
	public boolean isFirst() {
		boolean result = false;
		try {
			File file = new File(getSDPath() + config.dirbase+XMLConfig.ISFIRST);
			if (!file.exists()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * When the server maintenance flag is 1, its message is shown and confirming exits. Otherwise
	 * extraction happens only when the bundled archive exists and this is the first run; every
	 * other case goes straight to the version check.
	 */
	public void chackCopyRes() {
		if (config.nIsServerMaintain==1) {
			DDLMessageBox(config.strServerMaintain);
		} else {
			boolean isAllExists = isAllExists(activity);
			if (isAllExists) {
				boolean _isFirst = isFirst();
				if (_isFirst) {					
					copyAssetsResToSdCard();
				} else {
					Start();
				}
			} else {
				Start();
			}
		}
	}
	/**
	 * Only the file's presence matters to isFirst; its content is never read here.
	 */
	private boolean save_isFirst() {
		boolean result = false;
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(getRealFileName(getSDPath() + config.dirbase,XMLConfig.ISFIRST));
			if (fos != null) {
				fos.write(("true").getBytes());
				fos.close();
			}
			result = true;
		} catch (IOException e) {
		}
		return result;
	}
	/**
	 * Probes for the bundled archive by opening and closing it; any IOException means it is
	 * absent.
	 */
	public boolean isAllExists(Context ctxDealFile) {
		boolean result = false;
		try {
			ctxDealFile.getAssets().open(XMLConfig.ASSETSALLRES).close();
			return true;
		} catch (IOException e2) {
		}
		return result;
	}
	public boolean isClean(){
		boolean _isClean = false;
		try{
			File file = new File(getSDPath() + config.dirbase+XMLConfig.ISCLEAN);
			if (!file.exists()) {
				_isClean = true;
			} 
			return _isClean;
		}catch (Exception e) {
		}
		return _isClean;
	}
	/**
	 * Deletes three fixed paths under dirbase through DeleteFile, then writes the ISCLEAN marker;
	 * it returns the result of that write.
	 */
	private boolean cleanBadFiles(){
		DeleteFile.deleteFileWithSign(getSDPath()+config.dirbase+XMLConfig.CLEAN_NAME_ZIP);
		DeleteFile.deleteFileWithSign(getSDPath()+config.dirbase+XMLConfig.CLEAN_NAME_ZIP_);
		DeleteFile.deleteFileWithSign(getSDPath()+config.dirbase+XMLConfig.CLEAN_NAME_ZIP_CONFIG);
		return save_isClean();
	}
	private boolean save_isClean() {
		boolean result = false;
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(getRealFileName(getSDPath() + config.dirbase,XMLConfig.ISCLEAN));
			if (fos != null) {
				fos.write(("true").getBytes());
				fos.close();
			}
			result = true;
		} catch (IOException e) {
		}
		return result;
	}
	/**
	 * Passes the section count and the 1-based name and IP arrays (index 0 unused) to the server
	 * screen with request code 0.
	 */
	private void selectServer(){
		Intent _intent = new Intent();
		Bundle b = new Bundle();
		b.putInt("section", config.section);
		b.putStringArray("sectionIp", config.sectionIp);
		b.putStringArray("sectionName", config.sectionName);
		_intent.putExtras(b);
		_intent.setClass(activity, SelectServerActivity.class);
		activity.startActivityForResult(_intent,0);
	}
	/**
	 * Entry point for the chosen server; it continues the flow through SELECTSERVER_OK on the
	 * handler.
	 */
	public void selectServerSuccess(String serverIp,String serverName){
		config.serverip = serverIp;
		_SERVERNAME = serverName;
		mHandler.sendEmptyMessage(SELECTSERVER_OK);
	}
	void SafeMkdirs(File file) {
		if (!file.exists()) {
			file.mkdirs();
		}
	}
	/**
	 * Extracts a zip asset, reporting progress in whole megabytes. The maximum is the asset
	 * length, clamped to at least 1; the progress is the sum of compressed entry sizes read so
	 * far. Example: a 250 MB asset gives max 250, and entries totalling 30 MB compressed show 30.
	 * AssetManager.openFd only works for assets stored uncompressed in the package; otherwise it
	 * throws and the result is false.
	 */
	public boolean unZip(Context context, String assetName,
			String outputDirectory) throws IOException {
		boolean bRes;
		ZipInputStream zipInputStream = null;
		try {
			bRes = true;
			File file = new File(outputDirectory);
			SafeMkdirs(file);
			AssetManager assetManager = context.getAssets();
			AssetFileDescriptor fd = assetManager.openFd(assetName);
			long totalNumeber = fd.getLength();
			fd.close();
			int nTempMax = (int) totalNumeber / 1048576;
			MyProgressBar.D_MAX = totalNumeber;
			if (nTempMax <= 0){
					nTempMax = 1;
			}
			dialog.setMax(nTempMax);
			InputStream inputStream = assetManager.open(assetName);
			zipInputStream = new ZipInputStream(inputStream);
			ZipEntry zipEntry = zipInputStream.getNextEntry();
			FileOutputStream fileOutputStream;
			int count;
			byte[] buffer = new byte[1048576];

			long sumCount = 0;
			while (zipEntry != null) {
				// createNewFile does not create parent directories, so the archive must list a
				// directory entry before the files inside it, or extraction stops with an
				// IOException.
				File file1 = new File(outputDirectory + File.separator + zipEntry.getName());
				// D_PROGRESS and D_MAX hold raw byte counts for the progress bar, while
				// setProgress gets megabytes.
				sumCount += zipEntry.getCompressedSize();
				if (!zipEntry.isDirectory()) {
					file1.createNewFile();
					fileOutputStream = new FileOutputStream(file1);
					try {
						while ((count = zipInputStream.read(buffer)) > 0) {
							fileOutputStream.write(buffer, 0, count);
						}
					} finally {
						fileOutputStream.close();
					}
				} else {
					SafeMkdirs(file1);
				}
				zipEntry = zipInputStream.getNextEntry();
				MyProgressBar.D_PROGRESS = sumCount;
				dialog.setProgress( (int) (sumCount/ 1048576));
				mHandler.sendEmptyMessage(PROPORTIONSIZEFOINITRESTOSDCARD);
			}
			zipInputStream.close();
		} catch (IOException e) {
			bRes = false;
			mHandler.sendEmptyMessage(jieyaFiald);
			if (zipInputStream != null)
				zipInputStream.close();
		}
		return bRes;
	}
	/**
	 * Deletes depth-first, because File.delete fails on a non-empty directory. A directory whose
	 * listing is null or empty is deleted directly.
	 */
	public static void removeOldPlayerXuanQu(File file) {
		if (file.isFile()) {
			file.delete();
			return;
		}
		if (file.isDirectory()) {
			File[] childfile = file.listFiles();
			if (childfile == null || childfile.length == 0) {
				file.delete();
				return;
			}
			for (File f : childfile) {
				removeOldPlayerXuanQu(f);
			}
			file.delete();
		}
	}
	private void removeOldPlayerXuanQuForAndroidData(){
		String fromPath = getSDPathSD()+"/ztgame/";
		String command = "";
		String toPath = getSDPath()+"/ztgame/";
		File fs = new File(fromPath);
		if(fs.exists()){
			File f = new File(toPath);
			if(!f.exists()){
				command = "mv "+fromPath+" "+toPath;
			}
			execCommand(command);
		}
	}
	
	/**
	 * Copies recursively, appending child names directly to toFile, so it must end with "/".
	 * Example: copy("/x/", "/y/") copies /x/a.txt to /y/a.txt. It returns -1 when the source is
	 * missing and 0 otherwise, whatever the single-file results.
	 */
	public int copy(String fromFile, String toFile) {
		File root = new File(fromFile);
	    if (!root.exists()) {
	     return -1;
	    }
	    File[] currentFiles;
	    currentFiles = root.listFiles();
	    File targetDir = new File(toFile);
	    if (!targetDir.exists()) {
	     targetDir.mkdirs();
	    }
	    for (int i = 0; i < currentFiles.length; i++) {
	     if (currentFiles[i].isDirectory()) {
	      copy(currentFiles[i].getPath() + "/", toFile
	        + currentFiles[i].getName() + "/");
	     } else {
	       CopySdcardFile(currentFiles[i].getPath(), toFile
	         + currentFiles[i].getName());
	     }
	    }
	    return 0;
	   }


	/**
	 * Returns 0 after copying and -1 if any exception occurs.
	 */
	public int CopySdcardFile(String fromFile, String toFile) {
	    int status = 0;
		try {
		    InputStream fosfrom = new FileInputStream(fromFile);
		    OutputStream fosto = new FileOutputStream(toFile);
		    byte bt[] = new byte[BUFF_SIZE];
		    int c;
		    while ((c = fosfrom.read(bt)) > 0) {
		     fosto.write(bt, 0, c); //将内容写到新文件当中
		    }
	    fosfrom.close();
	    fosto.close();
	    return status;
	    }
		 catch (Exception ex) {
			 status = -1;
		     return status;
		 }
	  }
	public String getSDPathSD(){ 
		File sdDir = null; 
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);//判断sd卡是否存在 
		if (sdCardExist) 
		 { 
		 sdDir = Environment.getExternalStorageDirectory();//获取跟目录 
		} 
		return sdDir.toString(); 
	} 
	/**
	 * Returns <external root>/ztgame when it exists, otherwise null; null also when storage is
	 * unmounted, and copyAssetsResToSdCard then skips the deletion.
	 */
	public static File getSDPathSdCard(){ 
		File s = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);//判断sd卡是否存在 
		if (sdCardExist) { 
			File sdDir = Environment.getExternalStorageDirectory();//获取跟目录 
			File FilePath = new File(sdDir+"/ztgame"); 
			if(FilePath.exists()){
				s = FilePath;
			}
		} 
		return s; 
	} 
	/**
	 * Returns true once the process has started and waitFor has returned, whatever its exit
	 * status. Runtime.exec splits the string on whitespace, so paths containing spaces break into
	 * separate arguments.
	 */
	public boolean execCommand(String command) {
	        boolean result = false;
	    try {
	           Runtime.getRuntime().exec(command).waitFor();
	           result = true;
	    }  catch (Exception e) {
	        e.printStackTrace();
	    }
	    return result;
	}
}
