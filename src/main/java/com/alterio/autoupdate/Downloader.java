/*
 * Downloads one file over HTTP in byte-range pieces on several PieceLoader threads, saves piece
 * progress through a Config so a later run can resume, and on completion checks the MD5 and then
 * either hands over an apk or unzips a resource zip. A caller builds a Downloader fresh (URL, save
 * path, thread count) or from a saved Config, then calls toStart. toStart probes the length in
 * init0, prepares files in checkAndCreateConfig and launches the loaders plus two timers. The
 * loader threads share the tasks vector, and the synchronized methods guard the byte counters and
 * piece lists. Progress and state reach the UI only as Handler messages and the static
 * MyProgressBar fields, and processWhenOk runs the completion path once.
 */
package com.alterio.autoupdate;

import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class Downloader {
	/**
	 * Read by processWhenOk as the version number of a zip named "all"; it stays -1 unless
	 * something else sets it.
	 */
	public static int _CURDOWNLOAD = -1;
	
	/**
	 * State moves NONE -> READY once the length and pieces are known, READY -> LOADING in toStart,
	 * LOADING -> PAUSED in toPause, and LOADING or PAUSED -> STOPPED in toStop.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;
	private static final int STATE_PAUSED = 3;
	private static final int STATE_STOPPED = 4;
	
	private String url; //URL
	private String name; //名称
	private String taskid; //任务ID
	private File fileSave;//存储文件
	private File fileProcess;//下载进度控制文件
	private Config config;
	private int threads = 0;//线程数
	/**
	 * Both vectors receive the same Piece objects: tasks is handed to every loader, while tasksAll
	 * is what gets written to the config.
	 */
	private Vector<Piece> tasks = new Vector<Piece>();//保存未下载完成的Piece
	private Vector<Piece> tasksAll = new Vector<Piece>();//保存所有的Piece
	private List<PieceLoader> loaders = new ArrayList<PieceLoader>(); //保存所有线程
	private Vector<PieceLoader> frees = new Vector<PieceLoader>();//保存空闲线程
	private boolean isFirst = true; //是否第一次下载
	private boolean isInit = false; //是否已经初始化
	private boolean isFinished = false; //是否下载完成
	private long totalBytes = 0;//总共字节数
	private long readBytes = 0;//已经接收字节数
	private long readBytesNow = 0; //当前持续下载字节数
	/**
	 * nLastNoticeCount and nPerCount throttle progress messages to one per 1% of the total, e.g.
	 * totalBytes 5,000,000 gives a notice every 50,000 bytes.
	 */
	private long nLastNoticeCount = 0;//上次通知进度时的已接收字节数
	private int state = STATE_NONE;//状态	
	private long nPerCount = 0;//每多少字节发布通知给进度条
	/**
	 * Bar maximum in MiB plus one, e.g. 5,000,000 bytes gives 4 + 1 = 5.
	 */
	private int nMaxProgress = 100;//转换为兆后的总进度
	
	private Handler mHandler; //发送信息
	
	private Timer timer;//每隔6秒就保存一下已经下载的
	private Timer timer2;//每隔1秒更新一次速度
	private XMLConfig mXmlConfig;
	private MyProgressBar dialog;
	
	/**
	 * Cleared when a resumed download finds no temp file, so processWhenOk skips renaming a file
	 * that does not exist.
	 */
	private boolean bHasTempDownLoadData = true;
	
	/**
	 * 构造函数：根据已保存的配置继续下载
	 * @param _mHandler 消息处理器
	 * @param _mXmlConfig 更新配置
	 * @param _dialog 进度条
	 * @param _config 下载配置
	 */
	public Downloader(Handler _mHandler, XMLConfig _mXmlConfig, MyProgressBar _dialog, Config _config)
	{
		mHandler = _mHandler;
		mXmlConfig = _mXmlConfig;
		dialog = _dialog;
		
		config = _config;
		
		taskid = config.getId();
		name = config.getName();
		// Only the first saved URL is used.
		url = config.getURLs().get(0);
		fileSave = new File(config.getSave());
		threads = config.getThreads();
		totalBytes = config.getLength();
		
		List<Piece> pieces = config.loadPieces();
		for(Piece p : pieces)
		{
			tasksAll.add(p);
			tasks.add(p);
		}		
		
		for(Piece p : tasksAll)
		{
			// Bytes already fetched for a piece: pos - start, capped at the piece length once pos
			// has gone past end + 1. E.g. start 0, end 999, pos 400 gives 400; pos 1200 gives
			// 1000.
			long nPieceHasRead;
			if (p.getPos() <= p.getEnd() + 1)
				nPieceHasRead = p.getPos() - p.getStart();
			else
				nPieceHasRead = p.getEnd() - p.getStart() + 1;
			
			readBytes += nPieceHasRead;
		}
		
		nPerCount = totalBytes / 100;//每百分之一
		nMaxProgress = (int)totalBytes / 1048576 + 1;//转换为兆后的总进度
		
		MyProgressBar.D_MAX = totalBytes;
		MyProgressBar.D_PROGRESS = readBytes;
		SendDownLoadMsg(AutoUpdate.PROPORTIONSIZE);		
		dialog.setMax(nMaxProgress);
		dialog.setProgress((int)readBytes / 1048576);
		
		// Marking the instance initialised and not first makes toStart skip init0 and makes
		// checkAndCreateConfig take the resume branch.
		isInit = true;
		isFirst = false;
		state = STATE_READY;
	}
	
	/**
	 * 构造函数
	 * @param _mHandler 消息处理器
	 * @param _mXmlConfig 更新配置
	 * @param _dialog 进度条
	 * @param taskid 任务ID
	 * @param name 任务名称
	 * @param url URL地址
	 * @param save 保存路径：文件夹+文件名
	 * @param threads 线程数
	 */
	public Downloader(Handler _mHandler, XMLConfig _mXmlConfig, MyProgressBar _dialog, String taskid, String name, String url, String save, int threads) 
	{
		mHandler = _mHandler;
		mXmlConfig = _mXmlConfig;
		dialog = _dialog;
		
		this.taskid = taskid;
		this.name = name;		
		this.url = url;
		fileSave = new File(save);
		// isInit stays false, so the first toStart probes the length with init0.
		this.threads = threads;
	}	
	
	/**
	 * 初始化一些控制属性
	 */
	private void init0()
	{		
		try
		{
			URL u = new URL(url);
			HttpURLConnection uc  = (HttpURLConnection) u.openConnection();
			// Asks for an uncompressed response so the content length counts the file's own bytes.
			uc.setRequestProperty("Accept-Encoding", "identity");		
			uc.setConnectTimeout(AutoUpdate.OVARTIME_CONNECT);//设置超时
			uc.setReadTimeout(AutoUpdate.OVARTIME_READ);
			// getContentLength opens the connection itself and returns -1 when the server gives no
			// length.
			totalBytes = uc.getContentLength();
			
			uc.connect();			
			uc.disconnect();
			
			// A missing or zero length leaves isInit false, so the next toStart probes again.
			if (totalBytes == -1 || totalBytes == 0)// 获取内容长度为0
			{				
				state = STATE_NONE;
				SendDownLoadMsg(AutoUpdate.GETRESSIZE_FAIL);
				return;
			}
		}
		catch(IOException ex)
		{	
			// isInit stays false here too, so a later toStart retries the probe.
			SendDownLoadMsg(AutoUpdate.DWONLOAD_FAIL);
			return;
		}		
		
		nPerCount = totalBytes / 100;//每百分之一
		nMaxProgress = (int)totalBytes / 1048576 + 1;//转换为兆后的总进度
		
		SendDownLoadMsg(AutoUpdate.PROPORTIONSIZE);
		MyProgressBar.D_MAX = totalBytes;
		MyProgressBar.D_PROGRESS = 0;
		dialog.setMax(nMaxProgress);
		dialog.setProgress(0);
		
		// Splits the file into equal pieces and gives the last piece the remainder, e.g. 10 bytes
		// on 3 threads gives pieceSize 4 and pieces 0-3, 4-7, 8-9.
		long pieceSize = (long)Math.ceil((double)totalBytes / threads);		
		tasksAll.clear();
		tasks.clear();
		
		for(int i = 0; i < threads; i++)
		{
			long pStart = pieceSize * i;
			long pEnd = i == (threads - 1) ? totalBytes - 1: pStart + pieceSize - 1;
			// Each Piece is built with pStart twice and pEnd, and the resume constructor reads
			// such pieces back as start, pos and end.
			Piece piece = new Piece(pStart, pStart, pEnd);
			
			tasksAll.add(piece);
			tasks.add(piece);
		}
		
		isInit = true;		
		isFirst = true;
		state = STATE_READY;
	}
	
	synchronized public void SendDownLoadMsg(int nMsg)
	{
		// Without a Handler the message is dropped.
		if(mHandler != null)
			mHandler.sendEmptyMessage(nMsg);
	}
	
	/**
	 * 检查配置文件是否存在并根据第一次下载情况创建新的配置文件
	 * @return 是否存在
	 */
	synchronized private boolean checkAndCreateConfig()
	{		
		try
		{		
			// A first download discards any old target, "_" temp and "_config" files, creates an
			// empty temp file, and saves a new config holding the initial pieces.
			if(isFirst)
			{			
				String path = fileSave.getAbsolutePath();

				File f1 = new File(path);				
				File f2 = new File(path + "_");
				File f3 = new File(path + "_config");									
				
				//删除已存在的文件
				if(f1.exists()) f1.delete();
				if(f2.exists()) f2.delete();
				if(f3.exists()) f3.delete();			
				
				try
				{
					//重新创建存储文件
					f1 = new File(path);				
					f2 = new File(path + "_");
					f3 = new File(path + "_config");									
					
					//创建
					if(!f2.exists()) f2.createNewFile();	
				}
				catch(Exception ex)
				{}
				fileSave = f1;
				// fileProcess is the path + "_" file that processWhenOk later renames to fileSave.
				fileProcess = f2;
				
				isFirst = false;
				
				config = ConfigFactory.createConfig(taskid, name, url, fileSave.getAbsolutePath(), totalBytes, threads);
				config.savePieces(tasksAll);				
			}
			else
			{				
				// On resume, a missing temp file cannot be continued. An incomplete download drops
				// its config and partial target and asks for REDOWNLOAD, while a complete one goes
				// straight to processWhenOk. Both cases return false so no loaders start.
				fileProcess = new File(fileSave.getAbsolutePath() + "_");
				if (!fileProcess.exists())
				{
					bHasTempDownLoadData = false;
					if (readBytes < totalBytes)
					{
						config.delete();

						if (fileSave.exists())
							fileSave.delete();

						SendDownLoadMsg(AutoUpdate.REDOWNLOAD);
					}
					else
						processWhenOk();
					
					return false;
				}
			}			
		}
		catch (Exception ex)
		{
			// Any failure returns false, so toStart launches nothing.
			return false;
		}
		return true;
	}
	
	/**
	 * 启动定时器和下载器
	 */
	private void loading()
	{
		// Starts one loader per thread, each sharing the tasks vector, then the save timer every 6
		// s and the speed timer every 1 s, both first firing at once.
		loaders.clear();
		for(int i = 0; i < threads; i++)
		{
			PieceLoader pl = new PieceLoader(this, tasks);
			pl.start();
			
			loaders.add(pl);			
		}
		
	    timer = new Timer();
	    timer.schedule(new MyTimerTask(), 0, 6000);
	    
	    timer2 = new Timer();
	    timer2.schedule(new MyTimerTask2(), 0, 1000);
	}
	
	/**
	 * 获取空闲状态
	 */
	public boolean isNone()
	{
		return state == STATE_NONE;
	}
	
	/**
	 * 获取加载状态
	 */
	public boolean isLoading()
	{
		return state == STATE_LOADING;
	}
	
	/**
	 * 获取就绪状态
	 */
	public boolean isReady()
	{
		return state == STATE_READY;
	}
	
	/**
	 * 获取暂停状态
	 */
	public boolean isPaused()
	{
		return state == STATE_PAUSED;
	}
	
	/**
	 * 获取停止状态
	 */
	public boolean isStopped()
	{
		return state == STATE_STOPPED;
	}
	
	/**
	 * 获取是否完全下载完成
	 */
	synchronized public boolean isOk()
	{
		// Also true while totalBytes is still 0 before the length is known.
		return readBytes >= totalBytes;	
	}
	
	/**
	 * 开始下载
	 */
	public void toStart()
	{
		if(!isLoading())
		{
			// A paused download resumes its existing loaders; any other non-loading state
			// initialises if needed and launches only from READY after the file check passes.
			if(isPaused())//继续
			{				
				state = STATE_LOADING;
				for(PieceLoader pl : loaders)
				{
					pl.toContinue();
				}
			}
			else//重启
			{			
				if(!isInit) init0();
				if(isInit && state == STATE_READY)
				{
					if(checkAndCreateConfig())
					{
						state = STATE_LOADING;
						loading();
					}
				}
			}
		}
	}	
	
	/**
	 * 暂停下载
	 */
	public void toPause()
	{
		// Only the state changes; the timers and loader threads are not touched here.
		state = STATE_PAUSED;
	}
	
	/**
	 * 停止下载
	 */
	synchronized public void toStop()
	{
		try
		{
			// Timers are cancelled and the pieces saved before the loaders are interrupted, so the
			// stored progress matches the point where the threads stop. Exceptions are swallowed.
			if(isLoading() || isPaused())
			{
				timer.cancel();
				timer2.cancel();
				config.savePieces(tasksAll);
	
				state = STATE_STOPPED;
				for(PieceLoader pl : loaders)
				{
					pl.interrupt();
				}
			}
		}
		catch(Exception ex)
		{}
	}
	
	/**
	 * 删除临时文件
	 */
	public boolean toDelete()
	{		
		// Stopping first cancels the save timer, so it cannot keep writing pieces after the config
		// is deleted.
		toStop();
		
		if(fileProcess != null && fileProcess.exists())
		{
			fileProcess.delete();
		}
		if(config != null)
		{
			config.delete();
		}
		
		return true;
	}
	
	/**
	 * 成功时的处理事件，判断文件Md5和解压.zip包
	 */
	synchronized public void processWhenOk()
	{	
		// Guards the completion path so that it runs once even if several callers reach it.
		if(isFinished)
			return;
		isFinished = true;
		
		config.savePieces(tasksAll);
		
		if(bHasTempDownLoadData)//临时文件存在时改名为目标文件
			fileProcess.renameTo(fileSave);
		
		if(timer != null) timer.cancel();
		if(timer2 != null) timer2.cancel();
		
		String path = fileSave.getAbsolutePath();
		// Splits the saved path into base name and extension, e.g. "/sd/dir/3.zip" gives "3" and
		// "zip".
		String fileNa = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
		String fileEx = path.substring(path.lastIndexOf(".") + 1, path.length());
		
		SendDownLoadMsg(AutoUpdate.CHECKDATA);
		
		// Stays empty when the file cannot be read.
		String md5str = "";
		try {
			md5str = MD5Util.getFileMD5String(fileSave);
		} catch (IOException e) {
		}
		
		// For an apk the config is deleted either way. A matching MD5 records the path and sends
		// APK_DOWN_OVER, while a mismatch deletes the file and sends ISREDOWNLOAD. Extensions
		// other than apk and zip get no message after CHECKDATA.
		if(fileEx.equals("apk"))//如果是apk文件
		{			
			//如果md5值相等才会安装，否则删除文件
			config.delete();
			if(md5str.equalsIgnoreCase(mXmlConfig.md5Apk))
			{
				mXmlConfig.ApkTempFile = path;
				SendDownLoadMsg(AutoUpdate.APK_DOWN_OVER);			
			}
			else
			{
				fileSave.delete();
				SendDownLoadMsg(AutoUpdate.ISREDOWNLOAD);
			}
		}
		else if(fileEx.equals("zip"))//如果是zip文件
		{
			int curdownload = 0;
			boolean bMd5Equal = false;
			// "all.zip" is checked against md5AllRes with version _CURDOWNLOAD; a numeric name
			// such as "3.zip" is checked against GetMd5ResByIndex(3).
			if (fileNa.equals("all"))
			{
				curdownload = _CURDOWNLOAD;
				bMd5Equal = md5str.equalsIgnoreCase(mXmlConfig.md5AllRes);
			}
			else
			{
				curdownload = Integer.parseInt(fileNa);
				bMd5Equal = md5str.equalsIgnoreCase(mXmlConfig.GetMd5ResByIndex(curdownload));
			}
			
			if(bMd5Equal)
			{//如果md5值相等才会解压缩，否则删除文件			
				SendDownLoadMsg(AutoUpdate.UNZIP_RES);				
				try
				{
					// Extracts under the SD path plus dirbase; on failure the zip and its config
					// are kept and only UNZIPFAIL is sent.
					upZipFile(fileSave, AutoUpdate.getSDPath() + mXmlConfig.dirbase);
				}
				catch(ZipException e)
				{
					//解压出错，可能是文件错误或空间不足
					SendDownLoadMsg(AutoUpdate.UNZIPFAIL);
					return;
				}
				catch(IOException ex)
				{
					//解压出错，可能是文件错误或空间不足
					SendDownLoadMsg(AutoUpdate.UNZIPFAIL);
					return;					
				}
				
				//删除已解压的文件和配置
				fileSave.delete();
				config.delete();
				
				int curver = 0;
				if (fileNa.equals("all"))
					curver = _CURDOWNLOAD;
				else
					curver = Integer.parseInt(fileNa);

				// A version below the server's asks for the next resource (DOWN_RES), an equal one
				// sends DOWN_RESALL, and a higher one sends nothing.
				if (curver < mXmlConfig.svrresver)
					SendDownLoadMsg(AutoUpdate.DOWN_RES);
				else if (curver == mXmlConfig.svrresver)
					SendDownLoadMsg(AutoUpdate.DOWN_RESALL);
			}
			else
			{
				config.delete();
				fileSave.delete();

				SendDownLoadMsg(AutoUpdate.ISREDOWNLOAD);
			}
		}
	}
	
	/**
	 * 解压缩一个文件
	 * 
	 * @param zipFile 压缩文件
	 * @param folderPath 解压缩的目标目录
	 * @throws IOException 当解压缩过程出错时抛出
	 */
	public int upZipFile(File zipFile, String folderPath) throws ZipException, IOException 
	{
		File desDir = new File(folderPath);
		if (!desDir.exists()) 
		{
			desDir.mkdirs();
		}
		
		// The first pass sums the uncompressed sizes of file entries to size the progress bar; the
		// second pass extracts. When that sum is 0 nothing is extracted. The result is always 0.
		ZipFile zfile = new ZipFile(zipFile);
		try
		{
			Enumeration<? extends ZipEntry> zList = zfile.entries();
			byte[] buf = new byte[AutoUpdate.BUFF_SIZE];
			int length = 0;
			while(zList.hasMoreElements())
			{
				ZipEntry ze = zList.nextElement();//判断是文件还是文件夹
				if(!ze.isDirectory())//不是文件夹才算
				{
					length += (int)ze.getSize();
				}
			}
		
			zList = zfile.entries();
			if (length > 0)
			{
				int nTempMax = length / 1048576;
				MyProgressBar.D_MAX = length;
				// Keeps the bar maximum at least 1, e.g. 300,000 bytes gives 0 MiB and thus 1.
				if (nTempMax <= 0)
					nTempMax = 1;
			
				dialog.setMax(nTempMax);
			
				int nCount = 0;
				int nPerCount = length / 100;
				int nPerNoticeCount = 0;
			
				while (zList.hasMoreElements()) 
				{
					ZipEntry ze = zList.nextElement();
					// Every entry's destination is checked before anything is created, and one
					// outside desDir aborts the whole extraction with ZipException.
					checkEntryPath(desDir, ze.getName());
					if (ze.isDirectory()) 
					{
						String dirstr = folderPath + ze.getName();
						// Directory names are re-read as GB2312 from their ISO-8859-1 bytes before
						// the folder is created.
						String dirstr1 = new String(dirstr.getBytes("8859_1"), "GB2312");
						File f = new File(dirstr1);
						if (!f.exists())
							f.mkdir();
						continue;
					}
				
					OutputStream os = new BufferedOutputStream(new FileOutputStream(AutoUpdate.getRealFileName(folderPath, ze.getName())));
					InputStream is = new BufferedInputStream(zfile.getInputStream(ze));
				
					try
					{
						while(true)
						{
							int numread = is.read(buf, 0, AutoUpdate.BUFF_SIZE);
							if (numread == -1) 
							{
								break;
							}
							os.write(buf, 0, numread);					
					
							nCount += numread;
							// Reports once per 1% of the uncompressed total; the else branch
							// clamps the final count to the total so the bar ends full.
							if (nCount - nPerNoticeCount >= nPerCount)
							{
								nPerNoticeCount = nCount;
								MyProgressBar.D_PROGRESS = nCount;
								dialog.setProgress(nCount / 1048576);
								SendDownLoadMsg(AutoUpdate.PROPORTIONSIZE);
							}
							else if (nCount >= length)
							{
								nCount = length;
								MyProgressBar.D_PROGRESS = length;
								dialog.setProgress(length / 1048576);
								SendDownLoadMsg(AutoUpdate.PROPORTIONSIZE);
							}
						}
					}
					finally
					{
						// Both streams are closed even when reading or writing throws.
						is.close();
						os.close();
					}
				}
			}
		}
		finally
		{
			zfile.close();
		}
		return 0;
	}
	
	/**
	 * 确认压缩项解压后的位置位于目标目录之内
	 */
	private static void checkEntryPath(File desDir, String entryName) throws IOException
	{
		// Canonical paths resolve ".." and links. The target must equal the base or lie under base
		// + separator, so with base /sd/d the entry "../x" (/sd/x) is rejected, and the separator
		// also rejects a sibling such as /sd/dd.
		String base = desDir.getCanonicalPath();
		String target = new File(desDir, entryName).getCanonicalPath();
		if (!target.equals(base) && !target.startsWith(base + File.separator))
		{
			throw new ZipException("Invalid zip entry: " + entryName);
		}
	}
	
	/**
	 * 添加额外的任务
	 */
	synchronized public void addTask(Piece piece)
	{
		// Added to both lists and saved at once, so a resume also sees the new piece.
		tasksAll.add(piece);
		tasks.add(piece);
		
		config.savePieces(tasksAll);
	}
	
	/**
	 * 累加器:增加新读取的字节数
	 */
	synchronized public void growReadBytes(long bytes)
	{
		// readBytesNow counts only this session, while readBytes also includes the bytes restored
		// by the resume constructor. A notice goes out every nPerCount bytes, and the else branch
		// sends a final one that fills the bar to nMaxProgress even when the last step was under
		// 1%.
		readBytesNow += bytes;
		readBytes += bytes;		
		
		if(readBytes - nLastNoticeCount >= nPerCount)
		{
			nLastNoticeCount = readBytes;
			MyProgressBar.D_PROGRESS = nLastNoticeCount;
			
			dialog.setProgress((int)nLastNoticeCount / 1048576);
			SendDownLoadMsg(AutoUpdate.PROPORTIONSIZE);
		}
		else if (readBytes >= totalBytes) //防止最后退出弹出框没有读到总文件长度
		{
			nLastNoticeCount = readBytes;
			MyProgressBar.D_PROGRESS = nLastNoticeCount;
			
			dialog.setProgress(nMaxProgress);
			SendDownLoadMsg(AutoUpdate.PROPORTIONSIZE);
		}
	}
	
	/**
	 * 是否有空闲的下载器
	 */
	synchronized public boolean isFreeLoader()
	{
		return frees.size() > 0;
	}
	
	/**
	 * 添加一个空闲的下载器
	 */
	synchronized public void addFreeLoader(PieceLoader pl)
	{
		frees.add(pl);
	}
	
	/**
	 * 移除一个空闲的下载器
	 */
	synchronized public void removeFreeLoader(PieceLoader pl)
	{
		frees.remove(pl);
	}
	
	/**
	 * 获取网络文件URL
	 */
	public String getURL()
	{
		return url;
	}
	
	/**
	 * 获取存储文件
	 */
	public File getFileSave()
	{
		return fileSave;
	}
	
	/**
	 * 获取进度文件
	 */
	public File getFileProcess()
	{
		return fileProcess;
	}
		
	/**
	 * 获取当前持续下载字节数
	 */
	public long getReadBytesNow()
	{
		return readBytesNow;
	}
	
	/**
	 * 获取已经接收字节数
	 */
	public long getReadBytes()
	{
		return readBytes;
	}
	
	/**
	 * 获取总共字节数
	 */
	public long getTotalBytes()
	{
		return totalBytes;
	}
	
	/**
	 * 计算下载速度
	 */
	public long getSpeed()
	{	
		long sp = 0;
		// Sums each loader's own speed; it is not synchronized and runs on the timer thread.
		for(PieceLoader pl : loaders)
			sp += pl.getSpeed();
		return sp;
	}	
	
	/**
	 * 每隔6秒把现在的下载进度存入配置文件，全部下载完成后停止
	 */
	private class MyTimerTask extends TimerTask  
	{
		@Override
		public void run() 
		{
			try
			{
				// Even after cancelling itself on completion, this run still saves the pieces once
				// more.
				if(isOk())
				{
					cancel();
				}
				
				config.savePieces(tasksAll);
			}
			catch(Exception e)
			{}
		}
			
	}
	
	/**
	 * 每隔1秒更新一次下载速度，调用更新界面方法
	 */
	private class MyTimerTask2 extends TimerTask  
	{
		@Override
		public void run() 
		{
			try
			{
				if(isOk())
				{
					cancel();
				}
				
				// The speed is stored on the shared XMLConfig before the UI is told to refresh it.
				mXmlConfig.nDownloadSpeed = (int)getSpeed();
				SendDownLoadMsg(AutoUpdate.UPDATE_SPEED);
			}
			catch(Exception e)
			{}
		}
			
	}
}
