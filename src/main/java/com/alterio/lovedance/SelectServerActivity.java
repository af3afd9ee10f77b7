/*
 * Shows a list of servers passed in by the launching intent and returns the chosen server's IP and
 * name to LoveDanceActivity as the activity result. The extras "section", "sectionIp" and
 * "sectionName" are turned into row maps in mData, which both the adapter and the click handlers
 * index by list position. Each choice is also saved to the "com.alterio.lovedance" preferences, so
 * the next launch can show the last server as a one-tap shortcut. Two arrow images share the temp
 * flag to show or hide the first-login panel.
 */
package com.alterio.lovedance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alterio.autoupdate.ResourceUtil;
import com.ztgame.zghwd.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectServerActivity extends ListActivity{
	
     /**
      * One map per server, with the keys "title" (name), "info" (IP) and "img" (image id); list
      * position N is mData index N.
      */
     private List<Map<String, Object>> mData;
     private MyAdapter adapter;  
     /**
      * Server count from the "section" extra; it defaults to 0, which gives an empty list.
      */
     private int section;
     private String[] sectionIp;
     private String[] sectionName;
     private Button bBack;
     private TextView tLastServer;
     
     private SharedPreferences.Editor editor;
     private SharedPreferences setting;
     /**
      * Static, so the name picked through onitemclick stays readable after this activity finishes.
      */
     public static String mServerName;
     
     /**
      * Read once in onCreate; it is "" when no server has been saved yet.
      */
     private String lastServer;
     
     private ImageView mBtn;              //按钮灰色箭头
     private ImageView mSecondImage;     //按钮已登陆箭头
     private TextView mTextView;        //已登录服务器
     private ListView mListview;
     private RelativeLayout mFirst_denglu;    //第一次登陆界面
     private RelativeLayout   mSecondDenglu;     //不是第一次登陆界面
     /**
      * Shared by both arrow images: each tap on either one flips it, so their show/hide choices
      * depend on all earlier taps.
      */
     private boolean temp = false;
     
	 @Override
	  protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  LayoutInflater inflater = getLayoutInflater();  
		  RelativeLayout rl = (RelativeLayout)inflater.inflate( R.layout.ddl_sel_ser_list_detail, null); 
		  RelativeLayout rl_list = (RelativeLayout)inflater.inflate( R.layout.ddl_select_server_list, null); 
		  Window dialogwindow = getWindow(); 
		  dialogwindow.setGravity(Gravity.LEFT | Gravity.TOP);
		  
		 
		 
		  DisplayMetrics dm = new DisplayMetrics();  
		  dialogwindow.getWindowManager().getDefaultDisplay().getMetrics(dm);  
		  int screenWidth = dm.widthPixels;  
		  int screenHeigh = dm.heightPixels;  
		  // The list panel takes three quarters of the screen width and four fifths of the height,
		  // e.g. 1080x1920 gives 810x1536.
		  int _whidth = screenWidth*3/4;
		  int _height = screenHeigh*4/5;
		  RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(_whidth,_height);
		  layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		  rl_list.setLayoutParams(layoutParams);
		  // The inner panel gets its size and centering rule first, then goes inside the outer
		  // layout, which becomes the content view.
		  rl.addView(rl_list);
		  setContentView(rl);
		  
		    bBack = findViewById(R.id.ddl_sel_ser_list_back);
		    bBack.setOnClickListener(new Button.OnClickListener() {
		    	
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(SelectServerActivity.this, LoveDanceActivity.class);
					// Cancelled with no server extras; selections return RESULT_OK with "serverIp" and
					// "serverName".
					setResult(Activity.RESULT_CANCELED, intent);
			        finish();
				}  
			});
		
			tLastServer = findViewById(R.id.ddl_sel_ser_list_selectserverlast);
			lastServer=getTLastServer("tLastServer");        //读取数据
			
			mBtn = findViewById(R.id.activity_images);           //找到第一次登陆后的按钮
			mBtn.setOnClickListener(new Onclick());
			mSecondImage = findViewById(R.id.ddl_activity_images);      //第二次登陆后的按钮
			mSecondImage.setOnClickListener(new Onclick());
			
			mTextView = findViewById(R.id.activity_select_service);         //已登录服务器
			mTextView.setOnClickListener(new Onclick());
			// The shortcut text is filled only when a saved name exists; otherwise the label is
			// blanked.
			if(lastServer != null && !"".equals(lastServer.trim())){
				tLastServer.setText("上次登录服务器" + lastServer);
				mTextView.setText("\n"+lastServer);
			}else{
				tLastServer.setText("");
			}
			mListview = getListView();
			
			mFirst_denglu = findViewById(R.id.ddl_activity_lauout);   //新手界面
			mSecondDenglu = findViewById(R.id.ddl_activity_two_denglu);  //非新手界面
			
			Intent _intent = getIntent();
			section = _intent.getIntExtra("section", 0);
			sectionIp = _intent.getStringArrayExtra("sectionIp");
			sectionName = _intent.getStringArrayExtra("sectionName");
			// Must run after the extras are read, because getData indexes sectionName and
			// sectionIp.
			mData = getData();
			adapter = new MyAdapter(this);
			setListAdapter(adapter);
			
			// Clears the first-run flag, but the block below sets the panel visibility again, so
			// the saved server name decides what is finally shown.
			datas();            //判断是否是第一次登陆
			
			mListview.setOnItemClickListener(new onitemclick());      //listview 监听点击事件
			
			// A saved name shows the returning-user panel and the second arrow; no saved name
			// shows the first-login panel and the first arrow.
			if(!lastServer.equals("") && !lastServer.equals(null)){           //是否为首次登陆界面
				mFirst_denglu.setVisibility(View.GONE);  
				mSecondDenglu.setVisibility(View.VISIBLE); 
				mBtn.setVisibility(View.GONE);               //前按钮隐藏
				mSecondImage.setVisibility(View.VISIBLE); 
			}else{
				mFirst_denglu.setVisibility(View.VISIBLE);
				mSecondDenglu.setVisibility(View.GONE); 
				mBtn.setVisibility(View.VISIBLE);
				mSecondImage.setVisibility(View.GONE);      //隐藏这个
			}
	  }
	  
	  @Override
	  protected void onDestroy() {
	   
	   super.onDestroy();
	  }

	public void saveTLastServer(String tLastServer, String tLastServerIp){
		// The keys "tLastServer" and "tLastServerIp" are always written as a pair.
		setting = getSharedPreferences("com.alterio.lovedance", Context.MODE_PRIVATE);
		editor = setting.edit();
		editor.putString("tLastServer", tLastServer);
		editor.putString("tLastServerIp", tLastServerIp);
		// commit writes synchronously, so the pair is stored before the caller finishes the
		// activity.
		editor.commit();
	}
	/**
	 * The argument is the preference key; "" is returned when that key was never written.
	 */
	public String getTLastServer(String tLastServer){
		setting = getSharedPreferences("com.alterio.lovedance", Context.MODE_PRIVATE);
		return setting.getString(tLastServer,"");
	}
	public String getTLastServerIp(String tLastServerIp){
		setting = getSharedPreferences("com.alterio.lovedance", Context.MODE_PRIVATE);
		return setting.getString(tLastServerIp,"");
	}
	
	 private List<Map<String, Object>> getData() {
	  List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	  
	  // Entries are read from index 1 to section inclusive, so index 0 of each array is never
	  // shown; e.g. section = 3 reads indices 1, 2, 3 into positions 0, 1, 2.
	  for (int i = 1; i <=section; i++) {
	   Map<String, Object> map = new HashMap<String, Object>();
	   map.put("title",sectionName[i]);
	   map.put("info", sectionIp[i]);
	   // Every row gets the same image value.
	   map.put("img", ResourceUtil.getDrawableId(this, "app_icon"));
	   list.add(map);
	  }
	  
	  return list;
	 }
	 
	 /**
	  * Same result flow as onitemclick, but it leaves mServerName unchanged.
	  */
	 protected void onListItemClick(ListView l, View v, int position, long id) {
	  // 点击列表的某个列表项时执行这个方法
	  // position：点击项的位置，从0开始
		 adapter.setSelectedPosition(position);
		 String ip = (String)mData.get(position).get("info");
		 String name =  (String)mData.get(position).get("title");
		 Intent intent = new Intent();
		 intent.setClass(SelectServerActivity.this, LoveDanceActivity.class);
	     Bundle bundle = new Bundle(); 
	     bundle.putString("serverIp", ip);
	     bundle.putString("serverName", name);
	     saveTLastServer(name, ip);
	     intent.putExtras(bundle);
	     setResult(Activity.RESULT_OK, intent);
	     finish();
	 }
	 
	 public void showInfo(){
	     new AlertDialog.Builder(this)
	     .setTitle("我的listview")
	     .setMessage("介绍...")
	     .setPositiveButton("确定", 
	       new DialogInterface.OnClickListener(){
	          @Override
	          public void onClick(DialogInterface dialog, int which) {             
	         }
	        }
	      ).show();
	 }
	
	 /**
	  * Row count comes from mData; getItem and getItemId return only null and 0, so callers read
	  * mData by position instead.
	  */
	 public class MyAdapter extends BaseAdapter{   
	      private LayoutInflater mInflater;   
	      /**
	       * -1 until a row is clicked; set from both click paths.
	       */
	      private int selectedPosition = -1;  
	      public MyAdapter(Context context){   
	      this.mInflater = LayoutInflater.from(context);   
	      }   
	      public int getSelectedPosition() {  
	        return selectedPosition;  
	      }  

	      public void setSelectedPosition(int selectedPosition) {  
	        this.selectedPosition = selectedPosition;  
	      }
	      public int getCount() {   

	    	return mData.size();   
	      }    
	      public Object getItem(int arg0) {   

	         return null;   
	      }   
	      public long getItemId(int arg0) {  
	         return 0;   
	      }   
	      public View getView(int position, View convertView, ViewGroup parent) {   
	           ViewHolder holder = null;
	           //convertView为null的时候初始化convertView。   
	           if (convertView == null) {   
	                holder = new ViewHolder();   
	                convertView = mInflater.inflate(R.layout.ddl_select_server, null);
	                holder.img = convertView.findViewById(R.id.ddl_select_server_img);
	                holder.title = convertView.findViewById(R.id.ddl_select_server_title);
	                holder.layout = convertView.findViewById(R.id.ddl_select_server_item_layout);
	                convertView.setTag(holder);    
	           }else {   
	                holder = (ViewHolder)convertView.getTag();   
	           }   
	           
	           // The "img" value is stored as an Object and must be an Integer resource id for
	           // this cast.
	           holder.img.setBackgroundResource((Integer)mData.get(position).get("img"));
	           holder.title.setText((String)mData.get(position).get("title"));
	           return convertView;   
	      }     
	 }
	 
	 public final class ViewHolder{   
	      public ImageView img;   
	      public TextView title;       
	      public Button viewBtn;
	      public TextView info;
	      public LinearLayout layout;
	 }



	 /**
	  * Handles both arrows and the shortcut text, telling them apart by view id.
	  */
	 class Onclick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			int getId = v.getId();
			switch(getId){
			case R.id.activity_images:      //第一次点击图片监听
				
				// temp starts false, so the first tap on this arrow hides the first-login panel
				// and sets temp to true; the shortcut text is hidden or shown along with it only
				// when a last server exists.
				if(temp){

					mFirst_denglu.setVisibility(View.VISIBLE);
					if(!lastServer.equals("") && !lastServer.equals(null)){
						mTextView.setVisibility(View.VISIBLE);
					}
				}else{
					mFirst_denglu.setVisibility(View.GONE);
					if(!lastServer.equals("") && !lastServer.equals(null)){
						mTextView.setVisibility(View.GONE);
					}
				}
				temp = !temp;
				
				
				break;
				
			// Opposite mapping to the first arrow: here temp true hides the first-login panel.
			case R.id.ddl_activity_images:     //第二次点击图片监听
				
				if(temp){

					mFirst_denglu.setVisibility(View.GONE);
					if(!lastServer.equals("") && !lastServer.equals(null)){
						mTextView.setVisibility(View.VISIBLE);
					}
				}else{
					mFirst_denglu.setVisibility(View.VISIBLE);
					if(!lastServer.equals("") && !lastServer.equals(null)){
						mTextView.setVisibility(View.GONE);
					}
				}
				temp = !temp;		
				break;
				
			case R.id.activity_select_service:    //已登录游戏点击监听
					 // The IP is read from preferences at tap time, while the name comes from
					 // lastServer loaded in onCreate; the same pair is then saved again.
					 String ips = getSharedPreferences("com.alterio.lovedance", Context.MODE_PRIVATE).getString("tLastServerIp","");
					 Intent intent = new Intent();
					 intent.setClass(SelectServerActivity.this, LoveDanceActivity.class);
				     Bundle bundle = new Bundle(); 
				     bundle.putString("serverIp", ips);
				     bundle.putString("serverName", lastServer);
				     saveTLastServer(lastServer, ips);
				     intent.putExtras(bundle);
				     setResult(Activity.RESULT_OK, intent);
				     finish();
				break;
			}

		}
		 
	 }
	 
		/**
		 * Make a bitmap with rounded corner
		 * @param bitmap
		 * @param pixels
		 * @return bitmap with rounded corner
		 */
		public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
			// The output has the source's size; an opaque rounded rectangle is drawn first, then
			// SRC_IN keeps the source pixels only where that shape is, leaving the corners
			// transparent. pixels is the corner radius.
			Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
					.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			Paint paint = new Paint();
			Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			RectF rectF = new RectF(rect);
			float roundPx = pixels;
			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(0xFF424242);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
			return output;
		}
		
		/**
		 * Also records the chosen name in the static mServerName before returning RESULT_OK.
		 */
		class onitemclick implements AdapterView.OnItemClickListener{
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View v,
					int position, long id) {
				adapter.setSelectedPosition(position);
				 String ip = (String)mData.get(position).get("info");
				 mServerName = (String)mData.get(position).get("title");
				 Intent intent = new Intent();
				 intent.setClass(SelectServerActivity.this, LoveDanceActivity.class);
			     Bundle bundle = new Bundle(); 
			     bundle.putString("serverIp", ip);
			     bundle.putString("serverName", mServerName);
			     saveTLastServer(mServerName, ip);
			     intent.putExtras(bundle);
			     setResult(Activity.RESULT_OK, intent);
			     finish();
			}
		}
		
		private void datas() {
			// Uses a separate "share" preferences file from the server choice.
			SharedPreferences sharedPreferences = this.getSharedPreferences("share", Context.MODE_PRIVATE);
			// Defaults to true when the key is absent, and is written false on that first call, so
			// every later launch takes the else branch.
			boolean isFirstRun = sharedPreferences.getBoolean("isFirstRun", true);
			 // 获得Editor对象
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(isFirstRun){
				
				//第一次登入
				mFirst_denglu.setVisibility(View.VISIBLE);  
				mSecondDenglu.setVisibility(View.GONE);
				// 将登入标志位设置为false
				editor.putBoolean("isFirstRun", false);
				editor.commit();
			}else{
				//不是第一次登入
				mFirst_denglu.setVisibility(View.GONE);
				mSecondDenglu.setVisibility(View.VISIBLE);
			}
		}

    
}
