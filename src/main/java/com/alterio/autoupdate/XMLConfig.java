/*
 * Holds the updater's shared settings as public mutable fields: asset and config paths, local and
 * server versions, download URLs, MD5 checksums, and live values such as the download speed that
 * Downloader writes. Small helpers validate the settings, bump the local resource version and look
 * up per-resource MD5s.
 */
package com.alterio.autoupdate;

public class XMLConfig 
{
	public static final String VERSIONFILENAME	= "config/version8.txt";
	public static final String ASSETSALLRES		= "zghwd/all.zip";
	public static final String ISFIRST			= "config/isFirst9.txt";
	public static final String ISCLEAN			= "config/clean.txt";
	public static final String CLEAN_NAME_ZIP	= "config/*.zip";
	public static final String CLEAN_NAME_ZIP_	= "config/*.zip_";
	public static final String CLEAN_NAME_ZIP_CONFIG	= "config/*.zip_config";
	public static final String LOCALSERVERSINI		= "config/Servers.ini";

	public int iver;//本地版本号
	public String verurl="";
	public String apkurl="";
	public String resurl="";
	public int svrapkver=0;
	public int svrresver=0;
	/**
	 * Appended to the SD card path to form the extraction directory in Downloader.upZipFile.
	 */
	public String dirbase="/ztgame/zghwd/";
	
	public int nIsServerMaintain = 0;
	public String strServerMaintain = "";
	public int nIsServerOpen = 1;
	public String strServerOpen = "";
	
	public int allresver = 0;
	public String[] sectionIp = null;
	public String[] sectionName = null;
	
	public String serverip = "";
	public String md5Apk = "";
	public String md5AllRes = "";
	public String[] md5Res = null;
	public String ApkTempFile;
	public int curresver = 0;
	public int nDownloadSpeed = 0;
	public String curdownloadurl = "";
	
	//用于标识选择的服务器
	public int section = 0;
	
	public String testverurl="";	

	//汇报数据的统计服IP
	public String UploadIp = "";
	public String UploadPort = "";
	
	public String DownloadIp = "";
	public String DownloadPort = "";
	
	public boolean IsConfigValid()
	{
		// Valid only with non-empty apk URL, base dir and resource URL, a positive server apk
		// version and non-negative resource versions.
		return this.apkurl.length() > 0
				&& this.dirbase.length() > 0
				&& this.resurl.length() > 0
				&& this.svrapkver > 0
				&& this.svrresver >= 0
				&& this.curresver >= 0;
	}
	
	public void AddCurVer()
	{
		curresver++;
	}
	
	public String GetResUrl()
	{
		return resurl;
	}

	public String GetMd5ResByIndex(int nIndex)
	{
		// Indexes start at 1, so md5Res[0] is never read and the array needs svrresver + 1
		// entries; e.g. with svrresver 3, index 4 or 0 returns null.
		return nIndex >= 1 && nIndex <= svrresver ?  md5Res[nIndex] : null;
	}
}
