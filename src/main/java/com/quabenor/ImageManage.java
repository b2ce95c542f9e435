/*
 * Shows a rotating image banner along the bottom of an Activity, built from a per-game JSON
 * config. Init creates the bottom container on the UI thread, then downloads the config and the
 * images on a worker thread, storing one clickable ImageView per entry in imgs_All. StartShow
 * either shows the current image once or starts a CounterTimer, whose Timer thread posts messages
 * to a Handler that calls Show and advances current_index. Clicking an image reports the click
 * over HTTP, then starts RegisterService with the download details or opens the link in a viewer.
 * Show does nothing until the UI-thread runnable queued by Init has created frameLayout.
 */
package com.quabenor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.kairogame.android.tennis.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kairogame.cn.android.main.UnityPlayerActivity;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.xutils.x;

/*
 * 配置文件格式:
 *   "show_Type": 整数
 *   "Img_Info": [ { "Img_Type", "name", "Icon_Url", "Img_Url", "Apk_Web" }, ... ]
 */
public class ImageManage {
	/**
	 * Synchronized because the Init worker thread adds to it while the UI thread reads it in
	 * ChoseImage.
	 */
	private List<ImageView> imgs_All = Collections.synchronizedList(new ArrayList<ImageView>());

	private String gameId;
	private String channelID; 
	private ImageView img_Defalut;
	private CounterTimer timer;
	private FrameLayout frameLayout;
	private boolean is_lanSpance;
	/**
	 * Can be overridden by a system property. The config is fetched from this prefix plus the game
	 * id plus ".json".
	 */
	private String url_Dir = System.getProperty("url_Dir", "https://cdn.example/txt/");
	public int show_Type;
	private Activity context;
	/**
	 * Entries whose Img_Type equals this value start the download service on click. Any other type
	 * opens Apk_Web as a URL.
	 */
	private final String ImgType = "apk";
	
	/**
	 * Shared by ChoseImage and the timer handler. It is clamped on read and wrapped to 0 by the
	 * handler once it passes the end.
	 */
	private int current_index;
	
	private  String PHP_Url = System.getProperty("PHP_Url", "http://203.0.113.10:81/gm/android/aloneCommon/BannerClick.php?");

	public ImageManage(){
		
	}

	/**
	 * Rounds down toward zero, e.g. 50 dp at density 1.5 gives 75 px.
	 */
	private  int dip2px(Context context, float dpValue) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dpValue, context.getResources().getDisplayMetrics());
	}
	
	
	private void Show(){
		if(frameLayout != null){
		
			// In landscape the width wraps the image so the banner stays centred rather than
			// spanning the screen. Both branches use a 50 dp height.
			if( is_lanSpance){
				FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,dip2px(context,  50));
				lp1.gravity = Gravity.BOTTOM | Gravity.CENTER;
				frameLayout.setLayoutParams(lp1);
			}else{
				FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,dip2px(context,  50));
				lp1.gravity = Gravity.BOTTOM | Gravity.CENTER;
				frameLayout.setLayoutParams(lp1);
			}
			// addView throws if the child already has a parent, so the previous image must be
			// detached first. This matters when the same ImageView is shown twice in a row.
			frameLayout.removeAllViews();
			frameLayout.addView(ChoseImage());
		}	
	}
	
	
	/**
	 * Lines are joined without separators. Errors are only printed, so the result is whatever was
	 * read before the failure, possibly an empty string.
	 */
	public static String loadJson(String url) {

		StringBuilder sb = new StringBuilder();
		String line;
		BufferedReader in = null;
		try {
			URL jsonUrl = new URL(url);
			URLConnection connection = jsonUrl.openConnection();
			in = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), "UTF-8"));
			while ((line = in.readLine()) != null) {

				sb.append(line);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();

	}

	public ImageView ChoseImage() {
		ImageView img;
		try {
			// Clamps the index, e.g. 3 images and index 5 gives 2. An empty list gives -1, then 0,
			// and get throws, so the default image is used.
			if(current_index >= imgs_All.size()) current_index = imgs_All.size() - 1;
			if(current_index < 0) current_index = 0;
			img = imgs_All.get(current_index);
		  	
		} catch (Exception e) {
				e.printStackTrace();
				img = img_Defalut;
		}

		img.setAdjustViewBounds(true);
		// FIT_XY stretches the image to fill the banner area.
		img.setScaleType(ImageView.ScaleType.FIT_XY);
		return img;
	}

	
	

	public void CloseBanner(boolean StayTimer){
		if(frameLayout != null){
			frameLayout.removeAllViews();
		}
		if(timer!=null){
			// Passing true keeps the rotation running, so the next tick adds an image again.
			if(!StayTimer){
				timer.CloseTimer();
				timer = null;
			}
		}
		
	}
	
	
	public void CreateFlameLayout(){
		// addContentView must run on the UI thread, so frameLayout is set some time after this
		// method returns.
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				frameLayout = new FrameLayout(context);
				FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,dip2px(context, 50));
				lp1.gravity = Gravity.BOTTOM | Gravity.CENTER;
				context.addContentView(frameLayout, lp1);	
			}
		});
		
	}
	
	
    // 开始初始化
	public void Init(final Activity activity,final String gameID,final String ChannelID){
		this.context = activity;
		this.gameId = gameID;
		this.channelID = ChannelID;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
			    try {
					 
			    	// The default image is built before the config is parsed, so a fallback exists
			    	// even if loading fails.
			    	CreateFlameLayout();
			    	
			        // 先创建一个空的图片用于填补错误
			    	ImageInfo info = new ImageInfo();
			    	info.SetDefault();
			    	img_Defalut = info.img;
			    	
			    	
			    	JSONObject object = JSONObject.fromObject(loadJson(ImageManage.this.url_Dir + gameID + ".json"));
			    	
			    	show_Type =object.getInt("show_Type");
			    	// The display type is also copied into a static field on UnityPlayerActivity
			    	// for use there.
			    	UnityPlayerActivity.Show_Type = show_Type;
				       
			    	
				    JSONArray array = object.getJSONArray("Img_Info");
				    // An exception stops the loop, but entries already added stay in imgs_All.
				    for(int i = 0; i < array.size(); i++){
				    	ImageInfo imageInfo = new ImageInfo();
				    	object = array.getJSONObject(i);
					    // 根据此json来下载并设置图片
				    	imageInfo.type = object.getString("Img_Type");
				    	imageInfo.downName = object.getString("name");  // 设置图片本身的名称
						imageInfo.img = downLoadImg(object.getString("Img_Url")); // 设置图片
						// The icon bitmap comes from whatever drawable the view holds at this
						// moment. If that is not a BitmapDrawable, iconBit becomes null.
						imageInfo.CreateIconBit(downLoadImg(object.getString("Icon_Url")));
						imageInfo.downUrl = object.getString("Apk_Web"); // 设置下载地址
						
						imgs_All.add(imageInfo.CreateImg());   // 创建图片
				    }
					System.out.println("初始化完成");
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}
	
	
	
	public void StartShow(final int DelayTime,final int PeridTime,final boolean is_lan,final boolean IsToTransform){
		// 是否横屏
		this.is_lanSpance = is_lan;
		// True shows the current image once with no timer. False replaces any running timer with
		// one that waits DelayTime ms, then fires every PeridTime ms.
		if(IsToTransform){  // 立即显示
			Show();
		}else{
			if(timer != null){
				timer.CloseTimer();
			}
			timer = new CounterTimer(DelayTime,PeridTime);
		}
	}
	
	
	/**
	 * The Timer runs on its own thread, so it only posts messages. The Handler uses the looper of
	 * the thread that built this object, so StartShow must run on a looper thread, normally the UI
	 * thread.
	 */
	class CounterTimer
	{
		public static final int REFRESH = 1;
		
		private int index;
		
		Timer timer_ = new Timer();

		TimerTask task = new TimerTask() {
			public void run() {
				Message message = new Message();
				message.what = REFRESH;
				mhandler.sendMessage(message);
			}
		};
		
		

		@SuppressLint("HandlerLeak")
		public Handler mhandler = new Handler() {  
		    public void handleMessage (Message msg) {   
		        switch (msg.what) {   
		        case REFRESH:  
		        	try {
			        	// 获取下标
		        	 	if(current_index >= imgs_All.size()){
		        	 		current_index = 0;
		        	 	}
	        	        System.out.println("开始转换图片");
	        			Show();
	        			++current_index;
		        		
		        	} catch (Exception e) {
						e.printStackTrace();
					}
		        	
		        	break ; 
		        }   
		     } 
		}; 
		
		public CounterTimer(int delayTime,final int peridTime ) {
			timer_.schedule(task, delayTime, peridTime);
		}
		
		public void CloseTimer(){
			if(timer_ != null){
				timer_.cancel();
				timer_ = null;
			}
			// Also removes messages already queued, so no image appears after the timer is closed.
			mhandler.removeMessages(REFRESH);
		}
		
	}
	
	
	

	class ImageInfo {
		private ImageView img;
		private Bitmap iconBit;
		private String downName;
		private String downUrl;
		private String type;
		
		
		private void ConnectPHP(){
			new Thread(new Runnable() {
				
				@Override
				public void run() {
				HttpURLConnection connection=null;
				try { 
					    
					    // Only type and name are URL-encoded; gameId and channelID are inserted as
					    // they are.
					    URL url = new URL(PHP_Url + "gameid=" + gameId + "&channelid=" + channelID + "&type=" + URLEncoder.encode(type, "UTF-8") + "&name=" + URLEncoder.encode(downName, "UTF-8"));
					    connection=(HttpURLConnection)url.openConnection();
					    connection.setRequestMethod("GET");
					    connection.setConnectTimeout(3000);
					
					    // Reading the response code is what sends the request. The result is
					    // ignored.
					    connection.getResponseCode();	
					           
				} catch (Exception e) {
				      e.printStackTrace();
				} finally {
				                   
				      connection.disconnect();
				                   
				}
					
				}
			}).start();
			
		}
		
		
		

		public void CreateIconBit(ImageView imgIcon){
			try {
				iconBit = ((BitmapDrawable)imgIcon.getDrawable()).getBitmap();
			} catch (Exception e) {
				e.printStackTrace();
				iconBit =  null;
			}
		}
		
		
		/**
		 * Returns the default image when the image, name or link is missing. Otherwise it attaches
		 * the click behaviour and returns the entry's own view.
		 */
		public ImageView CreateImg(){
			try {
				if(img == null || downName == null||downUrl == null) {
					return img_Defalut;
				}
				// 开始服务
				final Intent intent = new Intent(ImageManage.this.context,RegisterService.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						System.out.println("点击了图片====================");
						
						ConnectPHP(); // 连接PHP
						
						 
						try {
							System.out.println(type);
							System.out.println("apk");
							
							if(type.equals(ImgType)){
								Bundle bundle = new Bundle();
								System.out.println(downName);
								bundle.putString("DownName", downName);
								bundle.putString("DownURL", downUrl);
								bundle.putParcelable("Icon", iconBit);
								intent.putExtras(bundle); 
								context.startService(intent);
							}else{  
								System.out.println("打开网站");
								context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(downUrl)));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				return img;
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return img_Defalut;
		}
		
		
		public void SetDefault() {

			System.out.println("设置默认的图片");
			
			type = ImgType;
			// 图片类
			img = new ImageView(context);
			img.setImageResource(R.drawable.mch_alert_exit_bg_focused);
			
			// 这是Apk的软件图标
			ImageView imgIcon =new ImageView(context);
			imgIcon.setImageResource(R.drawable.mch_xlistview_down_arrow);
			CreateIconBit(imgIcon);
			 
			// 设置名称 
			downName = "大航海物语";
			// 设置数据
			downUrl  = "http://gamepack.example/20180212150617_393.apk";
			
			
			System.out.println("设置默认的图片111111111111");
			
			// img is non-null here, so CreateImg returns it with its click listener attached.
			img = CreateImg(); 
		}
		
	}


	/**
	 * Returns immediately; xUtils fills the view from the URL.
	 */
	public ImageView downLoadImg(String url){
		ImageView img=new ImageView(context); 
		x.image().bind(img,  url);
	    return img; 
	}
	
}
