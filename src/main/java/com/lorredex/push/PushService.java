/*
 * Keeps one MQTT connection to the broker alive for the app and routes incoming and outgoing
 * messages through it. Actions arrive as service intents, many fired by AlarmManager pending
 * intents this class builds, and each ends in a ConnectTask, a KeepAliveTask or a teardown.
 * ConnectTask reloads credentials from shared preferences, connects the static MqttConnection,
 * then resubscribes and resends cached publishes. MqttConnection's callbacks push the keep-alive
 * alarm forward and feed payloads to handleMessage, which drops repeated ids and dispatches
 * through a broadcast and EventBus. Network and screen receivers decide when reconnects may start,
 * and the connecting flag keeps connect attempts from overlapping.
 */
package com.lorredex.push;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import de.greenrobot.event.EventBus;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PushService extends Service
{
	/**
	 * Registered as the Paho client's callback, so lost links, incoming messages and delivery
	 * acknowledgements all come back through it. The connecting flag is set by ConnectTask's
	 * constructor and cleared when that task's background work ends or the link drops.
	 */
	final class MqttConnection implements MqttCallback 
    {
         PushMqttClient client;
         boolean connecting;
         private boolean connectedMobile;
         
         public MqttConnection()
         {
         	try 
         	{
 				// The client built here has no callback attached; connect() replaces it with a
 				// fresh one, so this instance only answers isConnected before the first connect.
 				// Any failure, such as getClientId throwing while an id is missing, leaves client
 				// null.
 				connectedMobile = NetworkUtils.isConnectedMobile(getApplicationContext());
				client = new PushMqttClient(getConnectionString(), getClientId(), null);
			} 
         	catch (Exception e) 
         	{
         		Log.e(TAG, "Connection initialization error: " + e.toString());
			}
         }
         
         /**
          * Tears down in two independent steps: a disconnect with a 5000 ms quiesce timeout, only
          * when connected, then close in every case. A never-connected or half-open client is
          * therefore still released, and errors in either step are logged and swallowed.
          */
         public void disconnectExistingClient(){
        	 
        	 if (client == null){
        		 Log.e(TAG, "client null");
        		 return;
        	 }
        	 
        	 if (client.isConnected())
     		{
        					
					try 
					{
						Log.i(TAG, "disconnecting ...");
						this.client.disconnect(5000);
						
						// DISCONNECTED is posted here only after a disconnect that did not throw;
						// dropped links post it from connectionLost instead.
						eventBus.post(ConnectionStatus.DISCONNECTED);
						Log.i(TAG, "disconnected");
					} 
					catch (Exception e1) 
					{
						Log.e(TAG, "eee " + e1.getMessage(), e1);
					}
		          
				
     		}
     		
     		try 
     		{
     			Log.i(TAG, "Closing existing connection...");
     			this.client.close();
     			
     			Log.i(TAG, "disconnected");
			} 
     		catch (Exception e) 
     		{
				Log.e(TAG, "ee " + e.getMessage(), e);
			}
         }
         
		/**
		 * Runs on a ConnectTask background thread. Both alarms are cancelled first so a pending
		 * keep-alive or reconnect cannot fire against the client being replaced. The old client is
		 * then closed before a new one is built with this object as its callback. The keep-alive
		 * alarm is armed and the backoff reset only after connect returns; a thrown exception
		 * skips both and reaches ConnectTask.
		 */
		public void connect() throws Exception
		{
				Log.d(TAG, "connect()");
	
				cancelKeepAlive();
				cancelReconnect();
				
				if (client != null)
				{
					Log.e(TAG, "We already have an initialized client " + client.isConnected());
					disconnectExistingClient();
				}
				
	    		
	    		client = new PushMqttClient(getConnectionString(), getClientId(), null);
	    		client.setCallback(this);
	    	
	            MqttConnectOptions connOpts = new MqttConnectOptions();
	            connOpts.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
	            connOpts.setUserName(username);
	            connOpts.setPassword(password.toCharArray());
	            // With clean session off, the broker keeps subscriptions and queued QoS 1 messages
	            // for this client id across reconnects.
	            connOpts.setCleanSession(false);
	            // Seconds between pings: 180 on mobile data and 300 otherwise, unless a set-ka
	            // command stored an override.
	            connOpts.setKeepAliveInterval(getKeepAliveInterval());
	            connOpts.setConnectionTimeout(30);
	            
	            Log.i(TAG, "Connecting to broker...");
	            client.connect(connOpts);
	            scheduleKeepAliveAlarm();
	            
	            // Resetting to 2000 means the next run of failures starts at 4000 ms, because
	            // scheduleReconnect doubles the delay before using it.
	            reconnectDelay = 2000;
	    		
		}
		
		public boolean isConnected()
		{
			if (client == null)
			{
				return false;
			}
				
			
			return client.isConnected();
		}
		
		public boolean isConnecting()
		{
			return connecting;
		}
		
		public void setConnecting(boolean flag)
		{
			this.connecting = flag;
		}

        /**
         * Clears connecting so the next ConnectTask is not rejected, and stops the keep-alive
         * alarm and wifi lock. It reconnects at once only when the network is up, the screen is on
         * and teardown has not begun. Otherwise a later network change or service action has to
         * start the next attempt.
         */
        @Override
        public void connectionLost(Throwable throwable) 
        {
        	Log.i(TAG, "connection lost(ScreenOn=" + isScreenOn() + ", isCleanUp=" + cleanUp + "): " + throwable);
        	connecting = false;
        	eventBus.post(ConnectionStatus.DISCONNECTED);
			cancelKeepAlive();
        	if (NetworkUtils.isConnected(PushService.this) && isScreenOn() && !cleanUp) {
        		reconnect();
			}
        }
        

        @Override
        public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception 
        {
        	// The payload bytes are decoded with the platform default charset, both here and for
        	// handleMessage.
        	Log.d(TAG, "Got message on " + topic + ": " + new String(mqttMessage.getPayload()) + " length=" + mqttMessage.getPayload().length);
   
        	// Any inbound traffic moves the keep-alive alarm a full interval ahead, so pings go
        	// out only after a quiet period.
        	scheduleKeepAliveAlarm();
        	
        	handleMessage(topic, new String(mqttMessage.getPayload()));
        }
        
        @Override
        public void deliveryComplete(IMqttDeliveryToken dt) 
        {
        	// An acknowledged publish also counts as traffic and postpones the next ping.
        	scheduleKeepAliveAlarm();
        	Log.i(TAG, "Publish delivered to server on topic " + Arrays.toString(dt.getTopics()) + ": " + dt.getMessageId());
        	
        }
         
    }
	
	/**
	 * Holds the service only weakly, so a client that keeps the binder does not keep a destroyed
	 * service reachable. close() clears the reference field itself, so getService must not be
	 * called after it.
	 */
	public final class LocalBinder<S> extends Binder {
        private WeakReference<S> serviceRef;

        public LocalBinder(S service) {
            serviceRef = new WeakReference<S>(service);
        }

        public S getService() {
            return serviceRef.get();
        }

        public void close() {
            serviceRef = null;
        }
    }
	
	
	static final String TAG = PushService.class.getSimpleName();
	/**
	 * Shared by all instances; in this class it only delays the RESTART that follows a device id
	 * change.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	
	
	private LocalBinder<PushService> binder;
	
	private EventBus eventBus = EventBus.getDefault();
	
	private WifiManager wifiManager;
	private AlarmManager alarmManager;
	private WifiManager.WifiLock wifiLock;
	
	private String applicationId;
	private String userId;
	private String installationId;
	
	private NetworkConnectionIntentReceiver networkReceiver;
	private BroadcastReceiver screenReceiver;
	
	
	/**
	 * Backoff in milliseconds for RECONNECT alarms. scheduleReconnect doubles it up to two
	 * minutes, and each successful connect resets it to 2000.
	 */
	private long reconnectDelay = 2000;
	private String username;
	private String password;

	private String host;
	private String port;
	private boolean useSecure;
	


	/**
	 * Static so that MqttConnection and other classes can read it through isScreenOn. It starts
	 * true because no screen broadcast has arrived yet when the process starts.
	 */
	private static boolean screenOn = true;
	private static boolean energySaverMode = false;
	
	/**
	 * Ids of handled messages, kept in a ring buffer created with size 200. It is static and
	 * mirrored to the dataCache preference, so redeliveries are still caught after the process
	 * restarts.
	 */
	private static Collection<String> receivedIds = new RingBuffer<String>(200);
	
	
	/**
	 * In-app messages held back during a fresh start, each stored as the topic, a separator and
	 * the payload. They are persisted to the pendingInAppMsgs preference and replayed by
	 * deliverPendingInAppMessages in a later onCreate.
	 */
	private Collection<String> pendingInAppMsgs = new RingBuffer<String>(400);

	/**
	 * One connection per process, shared across service instances and read directly by the
	 * unsubscribe tasks; onCreate builds it only when it is absent.
	 */
	static MqttConnection connection;
	
	/**
	 * Set when teardown begins, so connectionLost does not reconnect a service that is going away;
	 * onCreate resets it.
	 */
	private boolean cleanUp = false;
	
	/**
	 * Sends an action to onStartCommand by starting the service with that intent action, creating
	 * the service first if needed.
	 */
	public static void performAction(Context context, String action)
	{
		Intent i = new Intent(context, PushService.class);
		i.setAction(action);
		
		context.startService(i);
	}
	
	static boolean containsReceivedId(String msgId) {
		return receivedIds.contains(msgId);
	}
	
	static boolean isScreenOn() {
		return screenOn;
	}
	
	/**
	 * Matches this class's fully qualified name against the list of running services returned by
	 * ActivityManager.
	 */
	public static boolean isRunning(Context context) {
		  ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		  for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		    if (PushService.class.getName().equals(service.service.getClassName())) {
		      return true;
		    }
		  }
		  return false;
	}
	
	
	
	/**
	 * Order matters here. The alarm and wifi managers must be set before cancelKeepAlive and
	 * cancelReconnect use them. loadPreferences must run before MqttConnection is built, because
	 * its constructor calls getClientId, which throws when an id is missing.
	 */
	@Override
	public void onCreate() 
	{
		super.onCreate();
		Log.i(TAG, "Creating Acme PushService for "+ userId);
		this.cleanUp = false;
		this.wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		this.alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
		// PendingIntents with the same component and action match, so these calls also cancel
		// alarms left by an earlier instance of the service.
		cancelKeepAlive();
		cancelReconnect();
		loadPreferences();
			
		// Seeds the static duplicate buffer from its persisted copy.
		Set<String> cachedIds = getPreferences().getStringSet("dataCache", null);
		if (cachedIds != null)
			receivedIds.addAll(cachedIds);
		
		// Registration is needed for the onEvent handlers below; cleanUp unregisters it.
		eventBus.register(this);
		binder = new LocalBinder<PushService>(this);
		
		// add a network connection listener if not already added.      
		if (networkReceiver == null) {
			networkReceiver = new NetworkConnectionIntentReceiver(this, new NetworkChangeListener() {
				
				@Override
				public void onChange(final Context context, final Intent intent) 
				{
					
					// Locks on the class, the same lock getStatus and the subscribe methods use,
					// so a reconnect decision does not interleave with them.
					synchronized (PushService.class) 
					{
						if (NetworkUtils.isConnected(PushService.this))
						{
							Log.i(TAG, "Data connection changed, reconnecting...");
							// Reconnects only while the screen is on; with the screen off, a
							// regained network does not start a connect here.
							if (screenOn) 
							{
								reconnect();
							}
						}
						else 
						{
							Log.i(TAG, "CONNECTIVITY_ACTION-> Data connection lost.");
							// A pending backoff alarm cannot succeed without a network, so it is
							// cancelled.
							cancelReconnect();
	
						}
					}
				}
			});
			
		}

		// Listen to ACTION_SCREEN_ON and ACTION_SCREEN_OFF, and handle them adequately
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenReceiver = new BroadcastReceiver() 
		{
			public void onReceive(final Context context, final Intent intent) 
			{
				// Screen off also cancels any pending backoff reconnect; screen on only sets the
				// flag and does not connect by itself.
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) 
				{
					Log.i(TAG, "Screen off");
					screenOn = false;
					cancelReconnect();
				}
				else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) 
				{
					Log.i(TAG, "Screen on");
					screenOn = true;
				}
			}
		};
		registerReceiver(screenReceiver, intentFilter);
		

		// Reuses the static connection when an earlier instance in this process left one.
		if (connection == null)
		{
			connection = new MqttConnection();	
		}
		
		// Replays in-app messages that handleMessage held back and persisted earlier.
		deliverPendingInAppMessages();
		
	}
	
	
	@SuppressLint("NewApi")
	@SuppressWarnings("unused")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		Log.i(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ onStartCommand " + flags + ", " + startId);
		// A null intent or a null action, as on a sticky restart, is handled like START in the
		// else branch.
		if (intent != null && intent.getAction() != null)
		{
			Log.i(TAG, "PushService action " + intent.getAction() + ", foreground:" + AdpPushClient.get().isForeground() + ", screenOn:" + screenOn);
			
			switch (intent.getAction())
			{
				case "START" :
					connectIfOnline();
					break;
					
				// Drops any live or in-progress connection before starting a fresh ConnectTask;
				// does nothing while offline.
				case "RESTART" :
					if (NetworkUtils.isConnected(PushService.this)) 
					{
						if (connection != null && (connection.isConnecting() || connection.isConnected()))
						{
							connection.disconnectExistingClient();
							
						}
					
						
						// ConnectTask's constructor marks the connection as connecting, and it
						// cancels itself if another attempt is already marked.
						new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
						
					}
					break;
					
				// Fired by the alarm from scheduleKeepAliveAlarm; the ping runs on the thread pool
				// because it does network I/O.
				case "KEEP_ALIVE" :
					if (this.connection.isConnected()) 
					{
						new KeepAliveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[] {0});
					}
					break;
					
				case "RECONNECT" :
					reconnect();
					break;
					
				case "DISCONNECT" :
					// Both alarms are stopped before the disconnect so that neither can reopen the
					// connection.
					cancelReconnect();
	        		cancelKeepAlive();
	        		if (connection != null)
	        		{
	           			connection.disconnectExistingClient();
	        		}
					break;
					
				// Full teardown, which also stops the service.
				case "BackgroundTimeExceeded" :
					cleanUp();
					break;
				
				default : Log.d(TAG, "Unrecognized action " + intent.getAction());
			}
		}
		else 
		{
			connectIfOnline();
		}
        
		// START_STICKY asks the system to recreate the service after it is killed, with a null
		// intent that lands in the else branch above.
		if (AdpPushClient.get().shouldBeSticky())
			return START_STICKY;
		
		return START_NOT_STICKY;
		
	}

	/**
	 * Starts a ConnectTask only when the network is up and no attempt is running or established.
	 */
	private void connectIfOnline() {
		if (!NetworkUtils.isConnected(this)) {
			return;
		}
		
		if (connection != null)
		{
			if (connection.isConnecting() || connection.isConnected())
			{
				if (connection.isConnected()) 
				{
					Log.w(TAG, "PushService is already connected to broker, return.");
				}
				
				return;
			}
			
			if (connection.client != null)
				Log.i(TAG, "Client connection state " + connection.client.isConnected());
			
			
		}
		
		
		new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
	}
	
	public boolean isConnected()
	{
		if (connection != null && connection.isConnected())
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Cancels the keep-alive alarm and releases the wifi lock taken by scheduleKeepAliveAlarm, so
	 * the radio is not held while no pings are due. The lock is dropped even when release throws,
	 * so the next schedule creates a new one.
	 */
	private void cancelKeepAlive()
	{
    	this.alarmManager.cancel(buildPendingIntent("KEEP_ALIVE"));
    	
		if (this.wifiLock != null)
		{
			// Release the lock
			try { this.wifiLock.release(); } catch (Exception e1) { /* ignore */ }
			this.wifiLock = null;
		}
	}
	
	/**
	 * Doubles the delay before arming, caps it at two minutes, and starts over once the cap has
	 * been used. Starting from 2000 the delays run 4000, 8000, 16000, 32000, 64000, 120000, then
	 * 120000 resets to 2000 and doubles to 4000 again.
	 */
	public void scheduleReconnect() 
	{
		if (reconnectDelay >= 1000*60*2)
			reconnectDelay = 2000;
		
		reconnectDelay = Math.min(reconnectDelay * 2, 1000 * 60 * 2);
		
	    Log.i(TAG,"Scheduling reconnect timer in " + reconnectDelay + "ms.");
	    
	    PendingIntent pending = buildPendingIntent("RECONNECT");
	    // Cancelling first replaces any RECONNECT alarm that is still pending instead of leaving
	    // two.
	    this.alarmManager.cancel(pending);
	    // RTC_WAKEUP uses wall-clock time and wakes the device; the alarm comes back as a
	    // RECONNECT action.
	    this.alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + reconnectDelay, pending);      
	}
	
	public void cancelReconnect() 
	{
	    PendingIntent pending = buildPendingIntent("RECONNECT");
	    this.alarmManager.cancel(pending);
	}
	
	
	/**
	 * Uses request code 0 and no flags, so intents that differ only in action give distinct
	 * PendingIntents. KEEP_ALIVE and RECONNECT alarms can therefore be cancelled independently,
	 * while repeated calls with one action match each other.
	 */
	private PendingIntent buildPendingIntent(String action)
	{
		Intent i = new Intent();
	    i.setClass(this, PushService.class);
	    i.setAction(action);
	    return PendingIntent.getService(this, 0, i, 0);
	}
	
	/**
	 * Uses the same gate as connectIfOnline, but logs which state blocked the attempt.
	 */
	private void reconnect() 
	{
		if (!NetworkUtils.isConnected(this)) {
			return;
		}

		if (connection != null && (connection.isConnected() || connection.isConnecting()))
		{
			String state = "";
			if (connection.isConnected())
				state = "Connected";
			else if (connection.isConnecting())
				state = "Connecting";
			
        	Log.i(TAG, "We are " + state + ", don't reconnect");
			return;
		}
		
		new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});	
	}
	
	/**
	 * Removing the app's task tears down the connection; in sticky mode cleanUp schedules a
	 * restart ten seconds later.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.i(TAG, "push service removed: " + rootIntent.getAction() + rootIntent);
		

		cleanUp();
		
		AdpPushClient.get().dismiss();
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public void onLowMemory() {

		cleanUp();
		AdpPushClient.get().dismiss();
		super.onLowMemory();
	}
	
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}
	
	@Override
	public void onDestroy() 
	{
		cleanUp();		 
		super.onDestroy();
	}
	
	/**
	 * Can run more than once, from task removal, low memory, a BackgroundTimeExceeded action or
	 * onDestroy. The receivers, the binder and the connection are null-checked. The flag is set
	 * first so connectionLost does not reconnect during the disconnect.
	 */
	private void cleanUp() 
	{
		
		cleanUp = true;
		if (connection != null)
			connection.disconnectExistingClient();
		
		cancelReconnect();
		cancelKeepAlive();
		
		// In sticky mode an elapsed-realtime alarm restarts the service ten seconds later. Request
		// code 1 keeps this PendingIntent apart from the code-0 action intents, and FLAG_ONE_SHOT
		// lets it be used once.
		if (AdpPushClient.get().shouldBeSticky()) 
		{
			Intent intent = new Intent(getApplicationContext(), getClass());
			intent.setPackage(getPackageName());

			PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(),
					1, intent, PendingIntent.FLAG_ONE_SHOT);

			long restartServiceInterval = SystemClock.elapsedRealtime() + 10 * 1000;

			alarmManager.set(AlarmManager.ELAPSED_REALTIME, restartServiceInterval, restartServicePI);
		}
		
		stopSelf();
		
		if (networkReceiver != null)
		{
			networkReceiver.unregister();
			networkReceiver = null;
		}
		
		if (screenReceiver != null)
		{
			unregisterReceiver(screenReceiver);
			screenReceiver = null;
		}
		
		if (binder != null)
		{
			binder.close();
			binder = null;
		}
		
		eventBus.unregister(this);
	}
	
	/**
	 * Checks connected before connecting, so a client that is already up reports CONNECTED while
	 * ConnectTask still holds the connecting flag.
	 */
	public ConnectionStatus getStatus()
	{
		
		synchronized (PushService.class) 
		{
			if (connection == null) 
			{
				return ConnectionStatus.NOT_INITIALIZED;
			}
			
			if (connection.isConnected()) {
				return ConnectionStatus.CONNECTED;
			}
			
			if (connection.isConnecting()) {
				return ConnectionStatus.CONNECTING;
			}
			
			return ConnectionStatus.DISCONNECTED; 
		}
	}
	
	/**
	 * Receives String events posted on the default bus and ignores them.
	 */
	public void onEvent(String event) 
	{
	}
	
	/**
	 * On a device id change, subscriptions are marked dirty through the client and a RESTART is
	 * sent one second later, so the next connect subscribes again.
	 */
	public void onEvent(DeviceEvent e) 
	{
		switch (e) 
		{
			case DeviceIdChange :
				scheduler.schedule(new Runnable() {
					
					@Override
					public void run() {
						AdpPushClient.get().makeSubsDirty();
						performAction(getApplicationContext(), "RESTART");
					}
				}, 1, TimeUnit.SECONDS);
				
				
				break;
	
			default:
				break;
		}
	}
	
	
	/**
	 * Only logs the command together with the current status.
	 */
	public void onEvent(ServiceAction cmd) 
	{
		
		
		synchronized (PushService.class) {
			Log.i(TAG, "Got service " + cmd + " in state " + getStatus());
		}
		
	}
	
	
	/**
	 * Each stored entry is split on its separator into topic and payload and dispatched directly,
	 * skipping the duplicate and expiry checks; malformed entries are skipped. Afterwards both the
	 * in-memory buffer and the preference are reset to empty.
	 */
	private void deliverPendingInAppMessages() {
		Set<String> mqMsgs = getPreferences().getStringSet("pendingInAppMsgs", null);
		if (mqMsgs != null) {
			Log.i(TAG, "Delivering in-app messages: " + mqMsgs.size());
			for (String mqm : mqMsgs) {
				try {
					String [] p = mqm.split("_BAHDRPA_");
					dispatchMessage(createMessage(p[0], p[1]), p[1]);
				} catch (Exception e) {
					// skip malformed entries
				}
			}
			
			pendingInAppMsgs = new RingBuffer<String>(400);
			getPreferences().edit().putStringSet("pendingInAppMsgs", new HashSet<String>(Arrays.asList(pendingInAppMsgs.toArray(new String[pendingInAppMsgs.size()])))).commit();

		}
	}
	
	/**
	 * Ids and credentials are read back through AdpPushClient.decrypt, while host and port are
	 * read as plain strings. useSecure defaults to true, so a missing flag selects ssl. Called
	 * from onCreate and again by each ConnectTask, so changed settings take effect on reconnect.
	 */
	private void loadPreferences()
	{
		final AdpPushClient adpClient = AdpPushClient.get();
		installationId = adpClient.getInstallationId();
		userId = adpClient.decrypt(getPreferences().getString("userId", null));
    	applicationId = adpClient.decrypt(getPreferences().getString("applicationId", null));
    	username = adpClient.decrypt(getPreferences().getString("username", null));
    	password = adpClient.decrypt(getPreferences().getString("password", null));
    	host = getPreferences().getString("host", null);
    	port = getPreferences().getString("port", null);
    	useSecure = getPreferences().getBoolean("useSecure", true);
    	energySaverMode = getPreferences().getBoolean("energySaverMode", false);
    	
    	getKeepAliveInterval();
	}
	
	/**
	 * Picks the ping interval in seconds by current network: ka-data on mobile data with a default
	 * of 180, and ka-wifi otherwise with a default of 300. A missing key or a stored 0 gives the
	 * default; the set-ka commands write these keys.
	 */
	private short getKeepAliveInterval() {
		if (NetworkUtils.isConnectedMobile(getApplicationContext())) {
			short defaultKA = (short) getPreferences().getInt("ka-data", 0);
			return defaultKA == 0 ? 180 : defaultKA;
		}
		else {
			short defaultKA = (short) getPreferences().getInt("ka-wifi", 0);
			return defaultKA == 0 ? 300 : defaultKA;
		}
	}


	/**
	 * Classifies by topic path. Splitting app/A/event/E/S on slashes puts E at index 3 and S at
	 * index 4. Delivery and event topics take index 4 as the subject, and event topics also take
	 * index 3 as the event name. Everything else is parsed as a JSON push keyed by segments 3 and
	 * 4. If parsing fails, a PushMessage carrying the error text and the original payload is
	 * built, so the data is still delivered.
	 */
	private static Message createMessage(String topic, String payload) 
	{
    	Message m;
    	
    	if (topic.contains("/delivery/")) 
    	{
    		m = new DeliveryMessage(getTopicSubject(topic), payload);
    		
    		m.setChannel(topic);
    		Log.d(TAG, "Delivery message " + getTopicSubject(topic) + ", " + payload);
    	}
    	else if (topic.contains("/event/")) 
    	{
    		m = new EventMessage(topic.split("/")[3], getTopicSubject(topic), payload);
    		m.setChannel(topic);
    		Log.d(TAG, "Event message " + getTopicSubject(topic) + ", " + payload);
    	}
    	else
    	{
        	try 
        	{
	        	m = PushMessage.fromJson(payload, getTopicKey(topic));
	    		
        	}
        	catch (Throwable t) 
        	{
        		payload = "error: " + t.getMessage() + " on received data " +payload;
        		PushMessage p = new PushMessage();
            	p.setChannel(getTopicKey(topic));
            	p.setId("fixMockUUID");
            	
            	p.setBody(payload);
            	p.setCreatedAt(System.currentTimeMillis());
            	
            	m = p;
			}
    		
    	}
    	
    	return m;
	}
	
	/**
	 * A push message may raise a notification and is always broadcast with the app package as
	 * category, carrying the topic and raw body as extras. Every message is then posted on
	 * EventBus, but only when something subscribes to its exact class.
	 */
	private void dispatchMessage(Message m, String body) 
	{
		if (m instanceof PushMessage) 
		{
    		if (((PushMessage) m).isNotify()) 
    		{
    			AdpPushClient.get().notifyNewMessage((PushMessage) m);
    		}
            
    		Intent intent = new Intent();
    		intent.setAction(m.getIntentType());
    		intent.addCategory(getApplicationContext().getPackageName());
    		intent.putExtra(AdpPushClient.PUSH_MSG_RECEIVED_TOPIC, m.getChannel());
    		intent.putExtra(AdpPushClient.PUSH_MSG_RECEIVED_MSG, body);
    		sendBroadcast(intent);
		}
        
        if (eventBus.hasSubscriberForEvent(m.getClass())) {
        	eventBus.post(m);
        }
	
	}
	
	/**
	 * A message with a null id is never dispatched; it goes straight to the duplicate log line.
	 * Any exception while filtering or running commands is swallowed by the catch at the end.
	 */
	private void handleMessage(String topic, String payload) 
	{
    	Message m = createMessage(topic, payload);
    	
    	try 
    	{
        	if (m.getId() != null)
        	{
        		String msgId = m.getId();
        		boolean isNew;
	        	if (receivedIds.contains(msgId)) 
	        	{
	        		isNew = false;
	            }
	        	else 
	        	{
	        		// The id is recorded and the whole buffer persisted before the filters below
	        		// run, so expired, dropped and held-back messages also count as seen.
	        		isNew = receivedIds.add(msgId);
	        		getPreferences().edit().putStringSet("dataCache", new HashSet<String>(Arrays.asList(receivedIds.toArray(new String[receivedIds.size()])))).apply();
	        	}
	        	
	        	if (isNew) 
	        	{
		        	if (m instanceof PushMessage)
		        	{
		        		// handle actual message
			        	PushMessage pm = (PushMessage) m;
			        	// A data field holding the command key makes this a control message. Its
			        	// value is split on spaces, the first word picks the command, and the
			        	// message is never dispatched.
			        	if (pm.getData() != null && pm.getData().optString("chabokCmd", null) != null) // handle command
			        	{
			        		String [] p = pm.getData().optString("chabokCmd", "").split(" ");
			        		Log.i(TAG, "Push Command " + p[0] + ": " + pm.getData());
			        		
			        		switch (p[0].toLowerCase()) 
			        		{
			        			// Publishes a new push. With exactly three words, the second is
			        			// the channel and the third the text; otherwise the defaults are
			        			// used. For example, alex ch1 hi publishes hi to ch1/default.
			        			case "alex" : 
			        				String text = "Please enter a text";
			        				String channel = userId;
			        				if (p.length == 3)
			        				{
			        					channel = p[1];
			        					text = p[2];
			        				}

			        				try {
										PushMessage pmg = new PushMessage();
										pmg.setId("push-command-" + System.currentTimeMillis());
										pmg.setCreatedAt(System.currentTimeMillis());
										pmg.setBody(text);
										pmg.setChannel(channel + "/default");
										
										publish(pmg, new Callback<Boolean>() {
											
											@Override
											public void onSuccess(Boolean value) {
												Log.d(TAG, "ok");
												
											}
											
											@Override
											public void onFailure(Throwable value) {
												Log.e(TAG, "ee " + value.getMessage());
												
											}
										});
									} catch (Exception e) {
										Log.e(TAG, "Error in echo command ", e);
									}
			        				break;
			        				
			        			// set-ka-data N stores N seconds as the mobile-data keep-alive,
			        			// and 0 or a negative N removes the key so the 180 default
			        			// returns. A non-numeric N throws into the outer catch.
			        			case "set-ka-data" : if (p.length > 1)
			        									{
			        										short ka = Short.valueOf(p[1]);
			        										if (ka > 0)
			        											getPreferences().edit().putInt("ka-data", ka).commit();
			        										else 
			        											getPreferences().edit().remove("ka-data").commit();
			        											
			        									}
			        				break;
			        				
			        			// Same as set-ka-data, for the wifi keep-alive with its default of
			        			// 300.
			        			case "set-ka-wifi" : if (p.length > 1)
			        			{
			        				short ka = Short.valueOf(p[1]);
			        				if (ka > 0)
			        					getPreferences().edit().putInt("ka-wifi", ka).commit();
			        				else 
			        					getPreferences().edit().remove("ka-wifi").commit();

			        			}
			        				break;
			        				
			        				
			        		}
			        		
			        		return;
			        	}
			        	
			        	// An expiry of 0 or less means the message never expires; messages past
			        	// their expiry are dropped.
			        	if (pm.getExpireAt() > 0 && pm.getExpireAt() < System.currentTimeMillis())
		    				return;
			        	
			        	// Bodies starting with this prefix are dropped without dispatch.
			        	if (pm.getBody().startsWith("BIBB"))
							return;
			        	
		       			// During a fresh start, in-app messages are persisted instead of
		       			// dispatched, and a later onCreate replays them.
		       			if (pm.isInApp() && AdpPushClient.get().isFreshStart())
		       			{
		       				pendingInAppMsgs.add(topic + "_BAHDRPA_" + payload);
		    				getPreferences().edit().putStringSet("pendingInAppMsgs", new HashSet<String>(Arrays.asList(pendingInAppMsgs.toArray(new String[pendingInAppMsgs.size()])))).commit();
		    				return;
						}
		        	}
		        	
		        	dispatchMessage(m, payload);
		        	return;
	        	}
        	}
        	
        	Log.i(TAG, "Ignore duplicate message(" + topic + ", " + payload + ")");
    	}
    	catch (Exception e) 
    	{
    		// malformed messages and commands are dropped
    	}
	}
    
	/**
	 * Synchronized because it is called from the MQTT callback thread as well as from ConnectTask
	 * and KeepAliveTask threads. Each call moves the next ping one full interval ahead; 180 s on
	 * mobile data gives an alarm at now plus 180000 ms. From KITKAT on, setExact is used because
	 * plain set became inexact there. The wifi lock is created and acquired once and held until
	 * cancelKeepAlive.
	 */
	@SuppressLint("NewApi")
	private synchronized void scheduleKeepAliveAlarm()
	{
		long keepAliveInterval = getKeepAliveInterval() * 1000;
		Log.i(TAG, "Scheduling keepalive timer in " + keepAliveInterval + "ms.");
		PendingIntent pending = buildPendingIntent("KEEP_ALIVE");
		
		this.alarmManager.cancel(pending);
	    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
	    {
	    	this.alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + keepAliveInterval, pending);
	    }
	    else
	    {
	    	this.alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + keepAliveInterval, pending);
	    }
		
		if (this.wifiLock == null)
		{
			// Create the Wifi lock (this does not acquire the lock, this just creates it)
			this.wifiLock = this.wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PushService");
		    this.wifiLock.acquire();
		}
	}

	private String getConnectionString() 
	{
		String prefix = "tcp://";
		if (useSecure)
		{
			prefix = "ssl://";
		}
		
		Log.i(TAG, "Broker Host " + prefix + host + port);
		
		return prefix + host + port;
	}

	/**
	 * Builds applicationId/userId/installationId. The IllegalStateException thrown for a missing
	 * part is treated by ConnectTask as permanent, so no reconnect is scheduled.
	 */
	private String getClientId() 
	{
		if (applicationId == null)
			throw new IllegalStateException("appId not set");
		
		if (userId == null)
			throw new IllegalStateException("userId not set");
		
		if (installationId == null)
			throw new IllegalStateException("installationId not set");
		
    	
		return applicationId + "/" + userId + "/" + installationId;
	}
	

	
	/**
	 * Sends one ping and then re-arms the alarm, which keeps the ping cycle going for as long as
	 * the alarm fires.
	 */
	public final class KeepAliveTask extends AsyncTask<Integer, String, Integer> 
	{
	    @Override
	    protected Integer doInBackground(Integer... params) 
	    {
	    	if (connection.client == null) {
				Log.e(TAG, "Fatel error while trying to send keepalive");
				return 0;
			}
	    	
    		Log.i(TAG, "sending ping...");
    		connection.client.sendKeepAlive();
    		Log.i(TAG, "Ping sent.");
    		scheduleKeepAliveAlarm();
	    	
	        return 0;
	    }
	}

	/**
	 * The constructor runs on the caller's thread and guards against overlapping connects. If a
	 * connect is already marked, the task cancels itself; otherwise it posts CONNECTING and sets
	 * the flag before any background work starts.
	 */
	public final class ConnectTask extends AsyncTask<Integer, String, Integer> {

		public ConnectTask() {
			if (connection != null) {
				if (connection.connecting) {
					Log.d(TAG, "There is pending connect task.. aborting");
					cancel(false);
					return;
				}
				eventBus.post(ConnectionStatus.CONNECTING);
				connection.setConnecting(true);
			}
			else {
				Log.w(TAG, "uh oh MqttConnection is null");
			}
		}
		
	    @Override
	    protected Integer doInBackground(Integer... params) {
	    	Log.d(TAG, "ConnectTask.doInBackground(): Attempting to connect...");
	    	
	    	try {
	    		// Reloads preferences so that credentials or a host changed since onCreate are
	    		// used.
	    		loadPreferences();
				connection.connect();
				
				Log.i(TAG, "Connected to Acme Relay " + getClientId());
		        eventBus.post(ConnectionStatus.CONNECTED);
	            
		        // Runs after CONNECTED is posted, so publishes and subscribes waiting on that
		        // event also fire at this point.
		        resubscribe();
	            
		        resendOfflineMessages();
	            
			} 
	    	catch (Exception e) 
	    	{
				Log.e(TAG, "Connect Exception: " + e.toString());
				
				// An IllegalStateException, thrown by getClientId when an id is missing, is not
				// retried; other failures schedule a backoff alarm while online.
				if (NetworkUtils.isConnected(PushService.this) && !(e instanceof IllegalStateException))
					scheduleReconnect();

	        }
	    	
	    	// The flag is cleared whether or not connect succeeded, which lets the next
	    	// ConnectTask proceed.
	    	connection.setConnecting(false);
	    	

	        return 0;
	    }
	}
	
	/**
	 * Returns an empty array when the subscriptionDirty preference is false. Otherwise it returns
	 * topic strings with a parallel QoS array, all set to 1; a missing key counts as dirty. The
	 * stored topic news becomes app/A/user/U/news.
	 */
	private Object[] getSubscriptionParams()
	{
        Set<String> topicSet = getPreferences().getStringSet("topics", new HashSet<String>());
        String [] topics = topicSet.toArray(new String[topicSet.size()]);
        boolean dirty = getPreferences().getBoolean("subscriptionDirty", true);
        
        if (!dirty) 
        	return new Object[0];

        	
     	ArrayList<String> t = new ArrayList<>();
     	ArrayList<Integer> q = new ArrayList<>();
     	for (String s : Arrays.asList(topics)) {
 			t.add(makeUserTopic(s));
 			q.add(1);
 		}

     	// The installation's own topic is always added, so a device with no stored topics still
     	// subscribes to one.
     	t.add(makeUserTopic(installationId));
     	q.add(1);
 		
 		if (AdpPushClient.get().deliveryTopicEnabled()) {
 			t.add("app/" + applicationId + "/delivery/" + userId + "/#");
 			q.add(1);
 		}
 		
 		int[] qArray = new int[q.size()];
 		int i = 0;
 		for (int val : q) {
 		    qArray[i++] = val;
 		}
 		
 		return new Object[]{t.toArray(new String[t.size()]), qArray};
	}
	
	/**
	 * Runs only when connected. subscriptionDirty is cleared only after the subscribe call
	 * returns, so a failed subscribe is tried again on the next connect.
	 */
	private void resubscribe()
	{
		synchronized (PushService.class) {
			
			if (!isConnected()) 
				return;
			
			new AsyncTask<Void, Void, Boolean>() 
			{
				
				@Override
				protected Boolean doInBackground(Void... params) 
				{
					try 
					{
						Object[] subscription = getSubscriptionParams();
						if (subscription.length == 0)
							return false;
						
						String [] topics = (String[]) subscription[0];
						int [] qos = (int[]) subscription[1];
						
		            	Log.i(TAG, "Subscribing to " + Arrays.toString(topics));
		            	connection.client.subscribe(topics, qos);
		            	Log.i(TAG, "Subscribed to " + Arrays.toString(topics));
		            	
		            	getPreferences().edit().putBoolean("subscriptionDirty", false).apply();
					} 
					catch (Exception e) 
					{
						Log.e(TAG, "Subscribe error " + e);
					}
					
					return true;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);	
		}
	}
	
	/**
	 * Copies offlineCache and clears the preference before republishing, so entries are not sent
	 * twice; any that fail again are written back by publishReliably. Each entry holds four fields
	 * joined by a separator, and entries that do not split into exactly four parts are logged and
	 * dropped.
	 */
	private void resendOfflineMessages()
	{
        Set<String> cachedMsgs = new HashSet<String>(50); 
        Set<String> offlineCache = getPreferences().getStringSet("offlineCache", null);
		if (offlineCache != null)
			cachedMsgs.addAll(offlineCache);           
		
		getPreferences().edit().putStringSet("offlineCache", new HashSet<String>()).apply();
		
        for (String m : cachedMsgs) 
        {
        	String [] oc = m.split("_:_");
        	if (oc.length == 4) 
        	{
				try 
				{
					// Resent as non-live with QoS 1 and the stored stateful flag; the third field
					// is not read.
					publishReliably(oc[0], oc[1], false, Boolean.parseBoolean(oc[3]), new Callback<Boolean>() {
						
						@Override
						public void onSuccess(Boolean value) {
						}
						
						@Override
						public void onFailure(Throwable value) {
						}
					});
				} catch (Exception e1) {
					Log.w(TAG, "Error publishing offline msg " + oc[1]);
				}
			}
        	else
        	{
        		Log.w(TAG, "Error in parsing offline message " + Arrays.toString(oc));
        	}
        	
		}
	}
	
	/**
	 * When offline, the request waits on a one-off EventBus subscriber that reruns it on the first
	 * CONNECTED status and then unregisters itself. liveOnly selects QoS 0, otherwise QoS 1.
	 * onFailure is called on the background thread, and onSuccess on the main thread in
	 * onPostExecute.
	 */
	void subscribeChannel(final String channel, final boolean liveOnly, final Callback<String> clbk)
	{
		synchronized (PushService.class) {
			
			if (!isConnected()) 
			{
				/**
				 * To handle first use of subscribe after sdk startup
				 */
				eventBus.register(new Object() {
					public void onEvent(ConnectionStatus status) {
						if (status == ConnectionStatus.CONNECTED) {
							subscribeChannel(channel, liveOnly, clbk);
							eventBus.unregister(this);
						}
					}
				});
				return;
			}
			
			final String channelName = getChannelTopic(channel);
			
			new AsyncTask<Void, Void, Boolean>() 
			{
				
				@Override
				protected Boolean doInBackground(Void... params) 
				{
					try 
					{
						connection.client.subscribe(channelName, liveOnly ? 0 : 1);
						getPreferences().edit().putBoolean("subscriptionDirty", false).apply();
						return true;
					} 
					catch (Exception e) 
					{
						Log.e(TAG, "Subscribe error " + e);
						clbk.onFailure(e);
						
					}
					
					return false;

				}
				
				@Override
				protected void onPostExecute(Boolean ok) 
				{
					if (ok)
						clbk.onSuccess("true");
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);	
		}
	}

	/**
	 * Follows the same flow as subscribeChannel, for the topic app/appId/event/event/subject.
	 */
	void subscribeEvent(final String event, final String subject, final boolean liveOnly, final Callback<String> clbk)
	{
		
		synchronized (PushService.class) {
			
			if (!isConnected()) 
			{
				/**
				 * To handle first use of subscribe after sdk startup
				 */
				eventBus.register(new Object() {
					public void onEvent(ConnectionStatus status) {
						if (status == ConnectionStatus.CONNECTED) {
							subscribeEvent(event, subject, liveOnly, clbk);
							eventBus.unregister(this);
						}
					}
				});
				return;
			}
			
			final String topicName = makeEventTopic(event, subject);
			
			new AsyncTask<Void, Void, Boolean>() 
			{
				
				@Override
				protected Boolean doInBackground(Void... params) 
				{
					try 
					{
						Log.d(TAG, "Subscribing on event " + topicName);
						connection.client.subscribe(topicName, liveOnly ? 0 : 1);
						getPreferences().edit().putBoolean("subscriptionDirty", false).apply();
						return true;
					} 
					catch (Exception e) 
					{
						Log.e(TAG, "Subscribe error " + e);
						clbk.onFailure(e);
						
					}
					
					return false;
					
				}
				
				@Override
				protected void onPostExecute(Boolean ok) 
				{
					if (ok)
						clbk.onSuccess("true");
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);	
		}
	}
	
	/**
	 * With app id A, news resolves to app/A/user/public/news and private/news to the current
	 * user's topic; names with three or more segments throw IllegalArgumentException.
	 */
	String getChannelTopic(String channel) 
	{
		/**
		 * channelName			:= public user's channelName
		 * private/channelName	:= current user's channelName
		 * other/channelName	:= public user's channelName
		 */
		
		String[] s = channel.split("/");
		if (s.length == 1)
		{
			return makeChannelTopic("public", channel);
		}
		else if (s.length == 2)
		{
			if (channel.contains("private/"))
			{
				return makeChannelTopic(userId, s[1]);
			} 
			else
			{
				return makeChannelTopic("public", s[1]);
			}
		}
		
		throw new IllegalArgumentException("Invalid Channel Name " + channel);
		
	}
	
	private String makeChannelTopic(String u, String ch)
	{
		return "app/" + applicationId + "/user/" + u + "/" + ch ;
	}
	
	/**
	 * A bare name goes under the current user, and user/name is used as given: news becomes
	 * app/A/user/U/news and bob/news becomes app/A/user/bob/news. Names with more segments throw.
	 */
	private String makeUserTopic(String subscription)
	{
		String[] s = subscription.split("/");
		if (s.length == 2)
		{
			return "app/" + applicationId + "/user/" + subscription;
		}
		else if (s.length == 1)
		{
			return "app/" + applicationId + "/user/" + userId + "/" + subscription;
		}
		
		throw new IllegalArgumentException("Invalid Channel Name " + subscription);
		
	}
	
	String makeEventTopic(String event, String subject)
	{
		return "app/" + applicationId + "/event/" + event + "/" + subject;
	}
	
	
	/**
	 * Expects at least five slash-separated segments and returns index 4; shorter topics throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String getTopicSubject(String topicName)
	{
		String[] s = topicName.split("/");
		
		return s[4];
	}
	
	/**
	 * Joins segments 3 and 4, so app/A/user/U/news gives U/news.
	 */
	private static String getTopicKey(String topicName)
	{
		String[] s = topicName.split("/");
		
		return s[3] + "/" + s[4];
	}

	/**
	 * User * maps to public and any other user to that user's segment. User * with channel news
	 * publishes to app/A/publish/public/news with QoS 1 and the retained flag off.
	 */
	public void publish(PushMessage msg, Callback<Boolean> clbk) throws Exception
	{
		/**
		 * topic: 	app/{appId}/publish/{user or public}/{channelName}
		 */
		
		String subject = !msg.getUser().equals("*") ? msg.getUser() : "public";
		
		publishReliably("app/" + applicationId + "/publish/" + subject + "/" + msg.getChannel(),
				msg.toJson(), false, false, clbk);
	}
	
	/**
	 * When offline, the call waits on a one-off EventBus subscriber and reruns on the first
	 * CONNECTED status instead of failing. When online, it sends the payload as UTF-8 on the
	 * thread pool, with QoS 0 when live and 1 otherwise, and stateful as the retained flag.
	 */
	void publishMessage(final String topic, final String payload, final boolean live, final boolean stateful, final Callback<Boolean> callback) throws Exception
	{
		if (!isConnected()) 
		{
			/**
			 * To handle first use of publish after sdk startup
			 */
			eventBus.register(new Object() {
				public void onEvent(ConnectionStatus status) {
					if (status == ConnectionStatus.CONNECTED) {
						try {
							publishMessage(topic, payload, live, stateful, callback);
						} catch (Exception e) {
							e.printStackTrace();
						}
						eventBus.unregister(this);
					}
				}
			});
			return;
		}
		
			
		new AsyncTask<Void, Void, Boolean>() 
		{
				
			@Override
			protected Boolean doInBackground(Void... params) 
			{
				try 
				{
					Log.d(TAG, "Publishing on topic " + topic + ": " + payload.getBytes("UTF-8"));
					connection.client.publish(topic, payload.getBytes("UTF-8"), live ? 0 : 1, stateful);
					return true;
				} 
				catch (Exception e) 
				{
					Log.e(TAG, "Subscribe error " + e);
					callback.onFailure(e);
				}
				
				return false;
				
			}
				
			@Override
			protected void onPostExecute(Boolean ok) 
			{
				if (ok)
					callback.onSuccess(true);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);	
	}


	/**
	 * Wraps the callback so that a failed non-live publish is added to offlineCache in the
	 * four-field form resendOfflineMessages parses, and the failure is then passed on. Live
	 * publishes and exceptions thrown directly by publishMessage are not cached.
	 */
	final void publishReliably(final String topic, final String payload, final boolean live, final boolean stateful, final Callback<Boolean> callback)
	{
		try 
		{
			publishMessage(topic, payload, live, stateful, new Callback<Boolean>() {

				@Override
				public void onSuccess(Boolean value) {
					callback.onSuccess(value);
					
				}

				@Override
				public void onFailure(Throwable value) 
				{
					if (!live)
					{
						Log.w(TAG, "Storing offline message " + topic + ": " + payload);
						Set<String> cachedMsgs = new HashSet<String>(50); 
						Set<String> offlineCache = getPreferences().getStringSet("offlineCache", null);
						if (offlineCache != null)
							cachedMsgs.addAll(offlineCache);
						
						// Topic T, payload P and stateful false give T_:_P_:_1_:_false.
						cachedMsgs.add(topic + "_:_" + payload + "_:_" + 1 + "_:_" + stateful);
						getPreferences().edit().putStringSet("offlineCache", new HashSet<String>(Arrays.asList(cachedMsgs.toArray(new String[cachedMsgs.size()])))).apply();

					}
					
					callback.onFailure(value);
					
				}
			});
		} 
		catch (Exception e) 
		{
			callback.onFailure(e);
		}
		
	}
	

	/**
	 * Every persisted value of this class is kept in this one private preferences file: ids,
	 * credentials, topics, seen ids, offline and in-app caches, and keep-alive overrides.
	 */
	SharedPreferences getPreferences() 
	{
		
		return getApplicationContext().getSharedPreferences(b.Installation.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
	

	/**
	 * Returns the weak-reference binder; after cleanUp this is null.
	 */
	@Override
	public IBinder onBind(Intent arg0) 
	{
		return binder;
	}


}
