/*
 * Turns a fired alarm into a visible notification. onReceive reads the extras that
 * AlarmHelper.scheduleNotification wrote under the key constants below and parses NOTIFICATION_ID
 * into the notification id. It creates the CHANNEL_ID channel and, for server notifications, stops
 * early when BackgroundTask.isGameForground is set or the client notify setting is off. It then
 * builds an intent for the app's launcher activity, fills a custom layout through getRemoteView,
 * picks a sound from the JSON's "sound" key and posts the result. sendHttpsBi is a separate helper
 * that posts an analytics event built from the same JSON to a URL that the JSON supplies.
 */
package net.brilano;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import net.brilano.backgroundservice.BackgroundTask;
import net.brilano.backgroundservice.PreferencesUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver
{
	   private final String TAG = "AlarmReceiver";
	   /**
	    * AlarmHelper sets this action on both the scheduling and the cancelling intents, and
	    * PendingIntent matching compares actions, so changing it stops cancel calls from finding
	    * alarms already scheduled under the old value.
	    */
	   public static final String ALARM_ACTION = "AlarmAction";
	   /**
	    * Used both to create the channel and by the builder; the two must name the same channel or
	    * the notification has no channel to post to.
	    */
	   public static final String CHANNEL_ID = "WORD_LOCAL_PUSH";
	      /**
	       * Extra keys shared with AlarmHelper, which writes them; MINUTE's stored key is
	       * "MINUTES", so always read through the constant rather than a literal.
	       */
	      public static final String TITLE = "ALARM_TITLE";
	      public static final String SERVER_NOTIFY = "ALARM_SERVER_NOTIFY";
	      public static final String TICKER_TEXT = "ALARM_TICKER";
	      public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
	      public static final String STRJSON = "ALARM_STRJSON";
	      public static final String ALARM_IMAGE = "ALARM_IMAGE";
	      public static final String ALARM_BI_CONTENT = "ALARM_BI_CONTENT";
	      public static final String HOUR_OF_DAY = "HOUR_OF_DAY";
	      public static final String MINUTE = "MINUTES";
	      public static final String NOTIFICATION_CFG_ID = "NOTIFICATION_CFG_ID";
	      /**
	       * Per-instance flag, so it only skips channel creation for later broadcasts delivered to
	       * this same receiver object.
	       */
	      private Boolean hasCreateChannel = false;

	      /**
	       * Each early return leaves nothing posted: no extras, an unparsable id, a suppressed
	       * server notification, or a launcher activity that can't be resolved.
	       */
	      @Override
		   public void onReceive(Context context, Intent intent)
		   {
	         Log.d(TAG, "AlarmReceiver invoked!");
	         Bundle bundle = intent.getExtras();
	         if (bundle == null) {
	            Log.d(TAG, "the bundle is null.");
	            return;
	         }
	         NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	         // A missing string extra comes back as null, and getBoolean defaults to false, so an
	         // intent without SERVER_NOTIFY is handled as a local notification.
	         String title = bundle.getString(TITLE);
	         String tickerText = bundle.getString(TICKER_TEXT);
	         String sNotificationId = bundle.getString(NOTIFICATION_ID);
	         String pushantenna =bundle.getString(NOTIFICATION_CFG_ID);
	         String strJson = bundle.getString(STRJSON);
	         String img= bundle.getString(ALARM_IMAGE);
	         Boolean isServerNotify = bundle.getBoolean(SERVER_NOTIFY);
			 String biContent = bundle.getString(ALARM_BI_CONTENT);
	         int notificationId = -1;
	         try {
	            // Integer.valueOf throws NumberFormatException for null as well, so a missing id
	            // also ends up in the catch; for example "42" gives id 42 and "abc" returns
	            // without posting.
	            notificationId = Integer.valueOf(sNotificationId);
	         }
	         catch (NumberFormatException e) {
	            Log.d(TAG, "the notification id (\"" + (sNotificationId == null ? "null" : sNotificationId)
	                  + "\") is in wrong format.");
	            return;
	         }
	         // The channel has to exist before notify posts to CHANNEL_ID.
	         if (!hasCreateChannel) {
	        	 createNotificationChannel(context);
	         }
	         hasCreateChannel = true;

	         // Only server notifications are filtered; local ones are posted even while the game
	         // is in the foreground or the client setting is off.
	         if (isServerNotify) {
	        	 if (BackgroundTask. isGameForground) {
	                 return;
	        	 }
	        	//add for server push
				 if (!PreferencesUtil.getInstance(context).getClientSettingNotifyEnabled()) {
					 Log.d(TAG, "the client setting nofity is false");
					 return;
				 }
			}
	         Calendar cal = Calendar.getInstance();
	         int hour = bundle.getInt(HOUR_OF_DAY);
	         int minute = bundle.getInt(MINUTE);
	         int current_hour = cal.get(Calendar.HOUR_OF_DAY);
	         int current_minute = cal.get(Calendar.MINUTE);

	         PackageManager pm = context.getPackageManager();
	         // Resolves the launcher activity by class name, so the notification opens whichever
	         // activity the manifest marks as launcher.
	         Intent newintent =pm.getLaunchIntentForPackage(context.getPackageName());
	         String appClassStr = newintent.getComponent().getClassName();
	         if (appClassStr == null) {
	            Log.e(TAG, "main activity class name is null.");
	            return;
	         }
	         Class<?> appClass = null;
	         try {
	            // A failed lookup is only logged here; the null check below is what stops
	            // processing.
	            appClass = Class.forName(appClassStr);
	         }
	         catch (Exception e) {
	            Log.e(TAG, "can not find the main activity class.");
	         }

	         if (appClass == null) {
	            Log.e(TAG, "main activity class is null.");
	            return;
	         }
	         Intent notificationIntent = new Intent(context, appClass);
	         // ACTION_MAIN with CATEGORY_LAUNCHER plus CLEAR_TOP and SINGLE_TOP brings an existing
	         // activity instance forward, delivering the intent to it instead of stacking a new
	         // copy.
	         notificationIntent.setAction(Intent.ACTION_MAIN);
	         notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	         notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

	         String tidStr = ((sNotificationId == null) ? "" : sNotificationId);
	         String timestampParam = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss Z").format(new Date());
	         String timestamp = (timestampParam == null) ? "" : timestampParam;
	         // Update the annalytics param for the app forward information.
	         notificationIntent.putExtra("extra_tid", tidStr);
	         // Both time extras receive the same value, the moment this alarm fired.
	         notificationIntent.putExtra("extra_notificationTime", timestamp);
	         notificationIntent.putExtra("extra_launchTime", timestamp);
	         // Put flag which indicate the app launch from this notification.
	         notificationIntent.putExtra("extra_isLaunchFromThis", "true");

	         // The launched activity reads this string flag, and the raw JSON beside it, with
	         // getString.
	         notificationIntent.putExtra("extra_strJson", strJson);



	         // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
	         // PendingIntent, whose extras are replaced each time, so tapping any older
	         // notification delivers the extras of the most recent one; FLAG_IMMUTABLE keeps the
	         // receiving side from altering it.
	         PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

	         // getIdentifier returns 0 when no drawable named notify_icon exists in the app
	         // package.
	         int smallIconId = context.getResources().getIdentifier("notify_icon", "drawable", context.getPackageName());
	         Notification notification;

	         NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
	         // From Android 12 the custom view is wrapped in the standard system decoration
	         // instead of filling the whole notification.
	         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
	       	  builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
	         }
	         // Auto-cancel removes the notification once it is tapped; the content comes from the
	         // custom layout instead of standard title and text fields.
	         notification =  builder.setSmallIcon(smallIconId)
	      			.setContentIntent(contentIntent)
		       		.setAutoCancel(true)
		       		.setContent(getRemoteView(context, sNotificationId, img, title, tickerText))
		       		.build();
	         // set the sound
	         if (strJson != null && !strJson.trim().equals("")) {
	            // Use the sound named in the JSON, or the default sound if it is missing.

	        	 String soundName = "";
	            try {
	            	JSONObject jsonObject = new JSONObject(strJson);
	            	soundName =jsonObject.getString("sound");

	            	int soundId = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
		            if (soundId > 0) {
		               notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundName);
		            }
		            else {
		               notification.defaults = Notification.DEFAULT_SOUND;
		            }
				}catch (Exception e) {
					notification.defaults = Notification.DEFAULT_SOUND;
				}
	         }




	         // Posting again with the same id replaces the notification already shown under that
	         // id instead of adding a second one.
	         notificationManager.notify(notificationId, notification);

	      }




	    /**
	     * The channel name "notification" is what the user sees in the app's notification
	     * settings; importance is the default level.
	     */
	    private void createNotificationChannel(Context context) {
	            CharSequence channelName = "notification";
	            String description = "";
	            int importance = NotificationManager.IMPORTANCE_DEFAULT;

	            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, importance);
	            channel.setDescription(description);

	            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
	            notificationManager.createNotificationChannel(channel);
	     }
	    /**
	     * Static helpers returning Build fields and the default locale's language code, for
	     * example "en".
	     */
	    public static String getDeviceProduct() {
			return Build.PRODUCT;
		}
		
		public static String getDeviceBrand() {
			return Build.BRAND;
		}
		
		public static String getDeviceModel() {
			return Build.MODEL;
		}
		
		public static String getSystemLanguage() {
			return Locale.getDefault().getLanguage();
		}
		
	    /**
	     * Every resource is resolved by name at runtime, so renaming the layout or its view ids
	     * breaks silently: getIdentifier returns 0 rather than failing. Title and ticker text are
	     * always set; the image only when the name resolves.
	     */
	    public RemoteViews getRemoteView(Context context, String pushid, String stageimg, String title, String tickerText){
	        Resources res = context.getResources();
	        int layoutId = res.getIdentifier("custom_notification" , "xml", context.getPackageName());
	        RemoteViews contentViews = new RemoteViews(context.getPackageName(),layoutId); 
	        int titleViewId = res.getIdentifier("tv_content_title" , "id", context.getPackageName());
	        contentViews.setTextViewText(titleViewId, title);
	        int textViewId = res.getIdentifier("tv_content_text" , "id", context.getPackageName());
	        contentViews.setTextViewText(textViewId, tickerText);

	        int imageDrawableId = 0;
	        int imageViewId = res.getIdentifier("infoImg" , "id", context.getPackageName());

	        try {
		        if (stageimg != null) {
			    	imageDrawableId = res.getIdentifier(stageimg, "drawable", context.getPackageName());
		        }
	        }
	        catch (Exception e) {
	        	imageDrawableId = 0;
	        	Log.e(TAG, "image not find");
			}

	        // Zero means no drawable by that name, so the layout keeps whatever image it declares
	        // itself.
	        if (imageDrawableId >0) {
			   contentViews.setImageViewResource(imageViewId, imageDrawableId);
			}
			return contentViews;
	    }




	    /**
	     * Reads twelve fields from strJson. A null or malformed string, or any missing or mistyped
	     * key, makes org.json throw, which logs and returns before any network work starts.
	     */
	    public void sendHttpsBi(String strJson, String sNotificationId) {
	           String userId = "";
	    	   String session = "";
	    	   String clientId = "";
	    	   String adjustId = "";
	    	   int group = 0;
	    	   int version =0;
	    	   String deployPlatform ="";
	    	   String gameVersion ="";
	    	   int dynConfigVer =0;
	    	   int apiVersion =0;
	    	   String gameNameForIAP ="";
	    	   String biUrl ="";

	    	   try {
	        	  JSONObject jsonObject = new JSONObject(strJson);
	        	  userId =jsonObject.getString("userId");
	        	  session =jsonObject.getString("session");
	        	  clientId =jsonObject.getString("clientId");
	        	  adjustId =jsonObject.getString("adjustId");
	        	  group =jsonObject.getInt("group");
	        	  version =jsonObject.getInt("version");
	        	  deployPlatform =jsonObject.getString("deployPlatform");
	        	  gameVersion =jsonObject.getString("gameVersion");
	        	  dynConfigVer =jsonObject.getInt("dynConfigVer");
	        	  apiVersion =jsonObject.getInt("apiVersion");
	        	  gameNameForIAP =jsonObject.getString("gameNameForIAP");
	        	  biUrl = jsonObject.getString("biUrl");

			   } catch (Exception e) {
				   Log.e(TAG, "notification sendHttpsBi json error");
				   return;
			   }
	    	   if (biUrl ==null) {
	        	   return;
	           }

	       HttpsURLConnection connection = null;
	       try {
	           // Initializing the TrustManagerFactory with a null KeyStore uses the platform's
	           // default trust anchors. setDefaultSSLSocketFactory then applies this factory to
	           // every HttpsURLConnection the process opens afterwards, not just this one.
	           SSLContext sslContext = SSLContext.getInstance("TLS");
		       TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
		       trustManagerFactory.init((KeyStore) null);
		       sslContext.init( null , trustManagerFactory.getTrustManagers() , new SecureRandom());
		       SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
	           HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);

	           Log.v(TAG, "Debug >> AlarmReceiver.HttpsURLConnection.setDefaultHostnameVerifier");

	        	   URL url = new URL(biUrl);
	        	   connection =(HttpsURLConnection) url.openConnection();
		           connection.setRequestProperty("Content-type", "application/json;charset=UTF-8");
		           connection.setDoOutput(true);
		           connection.setDoInput(true);
		           connection.setRequestMethod("POST");
		           // Connect and read each time out after 3000 ms; a timeout throws and lands in
		           // the catch below.
		           connection.setConnectTimeout(3000);
		           connection.setReadTimeout(3000);
		           connection.connect();

		           // Event shape:
		           // {"type":"notification_send_android","pushId":id,"clientCustoms":{"pushTime":...}},
		           // wrapped as content.data.events[0].
		           JSONObject eventObject = new JSONObject();
		           eventObject.put("type","notification_send_android");
		           eventObject.put("pushId", sNotificationId);
		           

		           SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		           // Formatting in GMT makes the literal 'Z' in the pattern correct, giving UTC
		           // time with milliseconds.
		           simpleDate.setTimeZone(TimeZone.getTimeZone("GMT"));
		           Date noteTime = new Date(System.currentTimeMillis());
		           JSONObject customObject = new JSONObject();
		           customObject.put("pushTime", simpleDate.format(noteTime));
		           eventObject.put("clientCustoms", customObject);

		           JSONArray eventsArr = new JSONArray();
		           eventsArr.put(eventObject);

		           JSONObject dataObject = new JSONObject();
		           dataObject.put("events", eventsArr);  
		           

		           JSONObject contentObject = new JSONObject();
		           contentObject.put("userId", userId);
	        	   contentObject.put("session", session);
	        	   contentObject.put("clientId", clientId);
	        	   contentObject.put("session", session);
	        	   contentObject.put("adjustId", adjustId);
	        	   contentObject.put("group", group);
	        	   contentObject.put("version", version);
	        	   contentObject.put("deployPlatform", deployPlatform);
	        	   contentObject.put("gameVersion", gameVersion);
	        	   contentObject.put("dynConfigVer", dynConfigVer);
		           contentObject.put("data", dataObject);    
		           
		           
		           // Top-level body: {"content":{user and session fields,
		           // "data":{...}},"debug":true,"apiVersion":n,"gameNameForIAP":...}.
		           JSONObject postObject = new JSONObject();
		           postObject.put("content", contentObject);
		           postObject.put("debug", true);   	           
		           postObject.put("apiVersion", apiVersion);
		           postObject.put("gameNameForIAP", gameNameForIAP);	           		          
		           

		           OutputStream os = connection.getOutputStream();
		           // getBytes() uses the platform default charset, which is UTF-8 on Android and
		           // matches the Content-type header.
		           os.write(postObject.toString().getBytes());          
		                   
		           // getResponseCode completes the request and reads the status; only 200 is
		           // logged as success, and both outcomes log at error level.
		           int httpResponseCode = connection.getResponseCode();
		           if (httpResponseCode == HttpsURLConnection.HTTP_OK) {
		        	  Log.e(TAG, "send success");
		           } else {
		        	   Log.e(TAG, "code=" + httpResponseCode);
		           }		           
	           
	       } catch (Exception e) {
	           Log.e(TAG, "notification sendHttpsBi http request error " + e.getMessage());

	       } finally {
	           // Disconnect runs on success and on failure, releasing the connection in both
	           // cases.
	           if (connection != null) {
	              connection.disconnect();
	           }
	       }
	   }
}
