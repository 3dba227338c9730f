package com.ixdanix.spilsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.github.airk.trigger.Trigger;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.events.EventActionListener;
import com.ixdanix.spilsdk.events.HeartbeatEvent;
import com.ixdanix.spilsdk.events.response.ResponseEvent;
import com.ixdanix.spilsdk.playerdata.player.UserProfile;
import com.ixdanix.spilsdk.pushnotifications.NotificationManager;
import com.ixdanix.spilsdk.data.DataSenderJob;
import com.ixdanix.spilsdk.utils.IAP.IAPUtil;
import com.ixdanix.spilsdk.utils.gcm.GCMUtils;
import com.ixdanix.spilsdk.utils.gcm.RegisterDevice;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;
import com.ixdanix.spilsdk.utils.session.SessionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public abstract class SpilSdkBase
{
    private final String TAG = "SpilSDK";
    private static SpilSdk mInstance = null;
    public LinkedHashMap<String, EventActionListener> actionListenerList = new LinkedHashMap<String, EventActionListener>();
    public EventActionListener globalEventActionListener;
    private static Context context;
    private Handler handler;
    private Runnable runnable;
    private Trigger trigger;
    private static boolean isAppRunning;
    private static SpilEnvironment ENVIRONMENT = SpilEnvironment.PRODUCTION;

    //The constructor.
    public SpilSdkBase( Context ctx )
    {
        LoggingUtil.v( "Called SpilSdkBase.Constructor(Context context)" );

        SessionUtil.startSession( ctx );
        // context is static, so each new instance replaces the context used by every method of
        // this class.
        context = ctx;
        // The handler is bound to the main looper, so heartbeat callbacks run on the main thread.
        this.handler = new Handler( Looper.getMainLooper() );
        this.trigger = Trigger.getInstance( ctx );
    }

    //Get an instance of the SpilSDK.
    public static SpilSdk getInstance( Activity activity )
    {
        // Lazy singleton: the first Activity or Context passed in wins, and later arguments are
        // ignored until resetContext clears the instance.
        if ( mInstance == null )
        {
            mInstance = new SpilSdk( activity );
        }
        return mInstance;
    }

    //Get an instance of the SpilSDK.
    public static SpilSdk getInstance( Context ctx )
    {
        if ( mInstance == null )
        {
            mInstance = new SpilSdk( ctx );
        }

        return mInstance;
    }

    public static void resetContext( ) {
        LoggingUtil.v( "Called SpilSdkBase.resetContext()" );
        // This clears both the instance and the shared static context, so the next getInstance
        // call builds a new SpilSdk.
        mInstance = null;
        context = null;
    }

    public void setOnEventReceived( EventActionListener evl )
    {
        LoggingUtil.v( "Called SpilSdkBase.setOnEventReceived(EventActionListener evl)" );

        this.globalEventActionListener = evl;
    }

    //A simple trackEvent method.
    public void trackEvent( final Event event )
    {
        LoggingUtil.v( "Called SpilSdkBase.trackEvent(final Event event)" );
        this.trackEvent( event, null );
    }

    //Events tracked before a device UID exists are kept here until they can be sent.
    private List<Object[]> queuedEvents = new ArrayList<>( );

    public void processQueuedEvents( )
    {
        LoggingUtil.v( "Called SpilSdkBase.processQueuedEvents()" );

        //Events may be queued again while tracking, so work on a copy.
        List<Object[]> pendingEvents = new ArrayList<>( this.queuedEvents );
        // Clearing before the loop keeps the order of events that are queued again.
        this.queuedEvents.clear( );

        for( Object[] queuedEvent : pendingEvents )
        {
            trackEvent(
                        (Event) queuedEvent[ 0 ],
                        (EventActionListener) queuedEvent[ 1 ]
                      );
        }
    }

    //Sends the event; if no response arrives within 10 seconds, it is queued instead.
    public void trackEvent( Event event, final EventActionListener actionListener )
    {
        LoggingUtil.v( "Called SpilSdkBase.trackEvent(final Event event, final EventActionListener actionListener)" );
        
        String uid = RegisterDevice.getSharedUID(this.context );

        // Without a device UID, the event and its listener wait in queuedEvents in call order.
        // processQueuedEvents retries them, and any that still have no UID are queued again.
        if( uid == null )
        {
            this.queuedEvents.add( new Object[]{ event, actionListener } );
        }
        else
        {
            try
            {
                LoggingUtil.i("track_event " + event.getName() );

                event = this.addDefaultParameters(event);

                Handler handlerEvent = new Handler( Looper.getMainLooper() );

                final Event finalEvent = event;

                Runnable r = new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            trigger.cancel( finalEvent.getEventId() );
                            // Heartbeat events are never re-queued on timeout. Their trigger job
                            // is cancelled and the beat is dropped, since the heartbeat runnable
                            // posts a new one every 60 seconds.
                            if (!( finalEvent instanceof HeartbeatEvent ) )
                            {
                                finalEvent.setQueued( true );
                                // The re-added job has no listener, so a later server reply for it
                                // is not passed to processResponseEvent from here.
                                DataSenderJob.addJob( context, trigger, finalEvent, null );

                                // Listeners get a made-up response of type "queued" that carries
                                // only the event name, so callers can tell a deferred send from a
                                // server reply.
                                ResponseEvent responseEvent = new ResponseEvent( );
                                responseEvent.setName(finalEvent.getName());
                                responseEvent.setType( "queued" );

                                if (  actionListener != null )
                                {
                                    actionListener.onResponse( responseEvent );
                                }
                                if (  globalEventActionListener != null )
                                {
                                    globalEventActionListener.onResponse( responseEvent );
                                }
                            }
                            else
                            {
                                LoggingUtil.i( "eventCanceled" );
                            }
                        }
                        catch ( Exception e )
                        {
                            e.printStackTrace();
                        }
                    }
                };

                // If no response arrives within 10000 ms (10 s), r cancels the pending trigger job
                // for this event id and adds the event again as a queued job with no listener. The
                // response callback below removes r, so normally only one of the two paths runs.
                handlerEvent.postDelayed(r, 10000);

                DataSenderJob.addJob(
                        this.context,
                        trigger,
                        event,
                        new EventActionListener()
                        {
                            @Override
                            public void onResponse( ResponseEvent responseEvent )
                            {
                                // A fresh id is made for each response, so the same listener, or
                                // null, can be stored under several ids. processResponseEvent
                                // receives that id.
                                String listenerId = UUID.randomUUID( ).toString( );
                                // This keeps the listener map bounded. Once it holds more than 100
                                // entries, the 50 oldest in insertion order are dropped. Example:
                                // 101 entries become 51, and the put below makes 52.
                                if( actionListenerList.size( ) > 100 )
                                {
                                    int n = 50;
                                    int c = 0;
                                    for( Iterator<String> iter = actionListenerList.keySet( ).iterator( ); iter.hasNext( ); )
                                    {
                                        if( c == n ) break;
                                        c++;
                                        iter.next( );
                                        iter.remove( );
                                    }
                                }
                                actionListenerList.put( listenerId, actionListener );
                                processResponseEvent( responseEvent, listenerId );

                                // This cancels the 10-second fallback. It must go through
                                // handlerEvent, because removeCallbacks only removes callbacks
                                // posted through that same Handler.
                                handlerEvent.removeCallbacks( r );
                            }
                        });
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }
    }

    //This method adds some default key-value pairs to all events that are sent to the Spil servers.
    public Event addDefaultParameters( Event event )
    {
        SharedPreferences prefs = this.context.getSharedPreferences( this.context.getPackageName(), Context.MODE_PRIVATE );

        // The uid comes from the same lookup trackEvent checks, and trackEvent only calls this
        // method when that lookup is not null.
        event.addData( "uid", RegisterDevice.getSharedUID(this.context ) );
        event.addData( "gcmId", GCMUtils.getGCMID( context ) );

        String language = this.context.getResources( ).getConfiguration( ).locale.getLanguage();
        event.addData( "locale", language );

        try
        {
            event.addData( "appVersion", this.context.getPackageManager().getPackageInfo( this.context.getPackageName(), 0 ).versionName );
        }
        catch ( PackageManager.NameNotFoundException e )
        {
            // If the package lookup fails, the event is still sent, just without appVersion.
            e.printStackTrace();
        }

        event.addData( "apiVersion", "2.1.0" );

        String pluginName = prefs.getString( "pluginName", null );
        String pluginVersion = prefs.getString( "pluginVersion", null );

        // Plugin fields are only sent as a pair. If either one was never set, neither is added.
        if ( pluginName != null && pluginVersion != null )
        {
            event.addData( "pluginName", pluginName );
            event.addData( "pluginVersion", pluginVersion );
        }

        event.addData( "os", "Android" );
        event.addData( "osVersion", Build.VERSION.RELEASE );

        String model = Build.MANUFACTURER + " " + Build.MODEL;

        event.addData( "deviceModel", model );
        event.addData( "packageName", this.context.getPackageName( ) );

        Calendar cal = Calendar.getInstance( TimeZone.getDefault() );
        // The offset is in minutes and includes daylight saving. Example: ZONE_OFFSET 3600000 plus
        // DST_OFFSET 3600000 gives 7200000 / 60000 = "120". A zone five hours behind UTC with no
        // daylight saving gives "-300".
        String tzOffset = "" + ( cal.get(Calendar.ZONE_OFFSET ) + cal.get( Calendar.DST_OFFSET ) ) / ( 60 * 1000);

        event.addData( "timezoneOffset", tzOffset );
        event.addData( "tto", SessionUtil.getTotalTimeOpen( context ) );
        event.addData( "sessionId", SessionUtil.getSessionId( context ) );

        return event;
    }

    //This method sets the plugin name and version associated with this instance of the SDK.
    public void setPluginInformation(String pluginName, String pluginVersion)
    {
        SharedPreferences prefs = this.context.getSharedPreferences( this.context.getPackageName( ), Context.MODE_PRIVATE );

        // Both values go to the preferences file named after the package, which is the same file
        // addDefaultParameters reads.
        prefs.edit( ).putString( "pluginName", pluginName ).apply( );
        prefs.edit( ).putString( "pluginVersion", pluginVersion ).apply( );
    }

    public static boolean started = false;

    public void onCreate( )
    {
        LoggingUtil.v( "Called SpilSdkBase.onCreate()" );

        this.requestPackages( );
        this.requestConfig( );

        RegisterDevice.reportAppStatus( this.context );

        initIAP();
    }

    public void onStart( )
    {
        LoggingUtil.v( "Called SpilSdkBase.onStart()" );
    }

    public void onResume( )
    {
        LoggingUtil.v( "Called SpilSdkBase.onResume()" );

        this.reportActivityStart();
    }

    public void onPause( )
    {
        LoggingUtil.v( "Called SpilSdkBase.onPause()" );

        reportActivityStop();
    }

    public void onDestroy( )
    {
        LoggingUtil.v( "Called SpilSdkBase.onDestroy()" );

    }

    public void onBackPressed( )
    {
        LoggingUtil.v( "Called SpilSdkBase.onBackPressed()" );

    }

    public static boolean writeExternalPermissionAsked = false;

    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        LoggingUtil.v( "Called SpilSdkBase.onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)" );

        for(String permission : permissions)
        {
            // Any result for this permission, granted or denied, sets the flag and flushes the
            // queue, because grantResults is not checked.
            if( permission.equals( "android.permission.WRITE_EXTERNAL_STORAGE" ) )
            {
                this.writeExternalPermissionAsked = true;
                this.processQueuedEvents( );
            }
        }
    }

    //The abstract methods that must be implemented for the SDK is to function.
    public abstract void processResponseEvent( ResponseEvent responseEvent, String listenerId );

    public void initIAP( )
    {
        IAPUtil.initIAP( context );
    }

    public void initIAPWithKey( String googleIAPKey )
    {
        SharedPreferences prefs = context.getSharedPreferences( this.context.getPackageName( ), Context.MODE_PRIVATE);
        // The key is stored in the package-named preferences file before IAPUtil.initIAP runs.
        prefs.edit( ).putString( "googleIAPKey", googleIAPKey).apply( );

        IAPUtil.initIAP( context );
    }

    public void processIAPPurchaseEvent( Event event, String SKU, HashMap<String, String> parameters )
    {
        IAPUtil.processIAPPurchaseEvent( context, event, SKU, parameters );
    }

    public void registerDevice( String projectID )
    {
        LoggingUtil.v( "Called SpilSdkBase.registerDevice(String projectID)" );

        NotificationManager.enableNotifications( context );
        RegisterDevice.register( this.context, projectID );
    }

    public void enableNotifications( )
    {
        LoggingUtil.v( "Called SpilSdkBase.enableNotifications()" );

        NotificationManager.enableNotifications( this.context.getApplicationContext() );
    }

    public void disableNotifications( )
    {
        LoggingUtil.v( "Called SpilSdkBase.disableNotifications()" );

        NotificationManager.disableNotifications( this.context.getApplicationContext() );
    }

    public void sendNotificationEvent( String uniqueNotificationID, String name )
    {
        LoggingUtil.v( "Called SpilSdkBase.sendNotificationEvent(String uniqueNotificationID, String name)" );

        Event event = new Event( );
        event.setName( name );
        event.addCustomData( "uniqueNotificationId", uniqueNotificationID );
        this.trackEvent( event, null );
    }

    //The abstract methods that must be implemented for the SDK is to function.
    public abstract void sendDataToUnity( String result );

    //The abstract methods that must be implemented for the SDK is to function.
    protected abstract void advertisementInit();

    //The abstract methods that must be implemented for the SDK is to function.
    public abstract void requestConfig( );

    //The abstract methods that must be implemented for the SDK is to function.
    public abstract String getConfigAll( );

    //The abstract methods that must be implemented for the SDK is to function.
    public abstract String getConfigValue( String configKey );

    //The abstract methods that must be implemented for the SDK is to function.
    public abstract void requestPackages();

    //The abstract methods that must be implemented for the SDK is to function.
    public abstract String getAllPackages();

    //The abstract methods that must be implemented for the SDK is to function.
    public abstract String getPackage( String packageId );

    //The abstract methods that must be implemented for the SDK is to function.
    public abstract String getPromotion( String triggerId );

    //The abstract methods that must be implemented for the SDK is to function.
    public abstract void requestPlayerData( );

    //The abstract methods that must be implemented for the SDK is to function.
    public abstract void requestGameData( );

    //The abstract methods that must be implemented for the SDK is to function.
    public abstract String getUserProfile( );

    //The abstract methods that must be implemented for the SDK is to function.
    public abstract String getSpilGameData( );

    //The abstract methods that must be implemented for the SDK is to function.
    public abstract String getWallet( );

    //The abstract methods that must be implemented for the SDK is to function.
    public abstract String getInventory( );

    //The abstract methods that must be implemented for the SDK is to function.
    public abstract void updateUserProfile( UserProfile userProfile );

    //The abstract methods that must be implemented for the SDK is to function.
    public abstract void addCurrencyToWallet( int currency, int amount, String source );

    //The abstract methods that must be implemented for the SDK is to function.
    public abstract void subtractCurrencyFromWallet( int currency, int amount, String reason );

    //The abstract methods that must be implemented for the SDK is to function.
    public abstract void addItemToInventory( int item, int amount, String source );

    //The abstract methods that must be implemented for the SDK is to function.
    public abstract void subtractItemFromInventory( int item, int amount, String reason );

    //The abstract methods that must be implemented for the SDK is to function.
    public abstract void consumeBundle( int bundleId, String reason );

    public void trackSpecialEvent( String eventName, HashMap<String, String> parameters ) {
        LoggingUtil.v( "Called SpilSdkBase.trackSpecialEvent(String eventName, HashMap<String, String> parameters)" );

        // parameters must not be null, because it is dereferenced here before any other use.
        LoggingUtil.d("trackSpecialEvent: " + eventName + " Data: " + parameters.toString());
        Event event = new Event();
        event.setName(eventName);

        if (!parameters.isEmpty()) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                event.addCustomData(entry.getKey(), entry.getValue());
            }
        }

        String SKU = parameters.get( "skuId" );

        // Purchases are matched without regard to case or surrounding spaces and need a skuId.
        // They go to IAPUtil instead of being tracked here.
        if( eventName.toLowerCase().trim().equals( "iappurchased" ) && SKU != null )
        {
            LoggingUtil.d("iappurchased detected, retrieving price and currency for SKU \"" + SKU + "\"");
            this.processIAPPurchaseEvent(event, SKU, parameters);
        }
        else
        {
            this.trackEvent( event, new EventActionListener() {
                @Override
                public void onResponse( ResponseEvent responseEvent )
                {
                    // No listener id exists for this call, so null is passed. The response is also
                    // forwarded to Unity as JSON.
                    processResponseEvent( responseEvent, null );
                    sendDataToUnity( responseEvent.toJSONString( ) );
                }
            } );
        }
    }

    //A check to determine if the app is running or not. Returns true if the app is running, false if not.
    public boolean isAppRunning( )
    {
        LoggingUtil.v( "Called SpilSdkBase.isAppRunning()" );

        // This is a static flag, set by reportActivityStart and cleared by reportActivityStop.
        return this.isAppRunning;
    }

    //Get the Spil UID.
    public String getSpilUID( )
    {
        LoggingUtil.v( "Called SpilSdkBase.getSpilUID()" );
        return RegisterDevice.getSharedUID( this.context );
    }

    //A method for clearing the logs.
    public void clearLog( )
    {
        LoggingUtil.v( "Called SpilSdkBase.clearLog()" );

        LoggingUtil.clearLog( );
    }

    //A method for retrieving the logs.
    public String getLog( )
    {
        LoggingUtil.v( "Called SpilSdkBase.getLog()" );

        return LoggingUtil.getLog();
    }

    public void reportActivityStart( )
    {
        LoggingUtil.v( "Called SpilSdkBase.reportActivityStart()" );

        this.isAppRunning = true;
        SessionUtil.startSession( this.context );
        this.requestGameData();
        this.requestPlayerData();
        this.advertisementInit();
        // started is static, so sessionStart and the heartbeat begin only on the first resume
        // after a stop. Game data, player data and advertisements are requested on every resume.
        if( started )
        {
            return;
        }
        started = true;

        Event event = new Event();
        event.setName( "sessionStart" );
        trackEvent( event, null );

        //We start our heartbeat here.
        this.startHeartbeatSession();
    }

    public void reportActivityStop()
    {
        LoggingUtil.v( "Called SpilSdkBase.reportActivityStop()" );

        // This is cleared before the guard, so the app counts as not running even when no session
        // was started.
        this.isAppRunning = false;
        //Only report a stop once per started session.
        if(!started)
        {
            return;
        }
        started = false;

        Event event = new Event();
        event.setName( "sessionStop" );
        trackEvent( event, null );
        SessionUtil.stopSession( this.context );
        //We stop our heartbeat here.
        this.stopHeartbeatSession();
    }

    private void startHeartbeatSession()
    {
        LoggingUtil.v( "Called SpilSdkBase.startHeartbeatSession()" );

        int delay = 60 * 1000; //Delay in milliseconds.

        this.runnable = new Runnable()
        {
            public void run()
            {
                HeartbeatEvent event = new HeartbeatEvent( );
                event.setName( "heartBeat" );
                trackEvent( event, null );
                handler.postDelayed( this, 60 * 1000 );
            }
        };

        // The first beat fires 60 seconds after start. Each beat then reposts itself every 60
        // seconds until stopHeartbeatSession removes the pending one.
        this.handler.postDelayed( runnable, delay );
    }

    private void stopHeartbeatSession()
    {
        LoggingUtil.v( "Called SpilSdkBase.stopHeartbeatSession()" );

        this.handler.removeCallbacks( runnable );
    }

    public SpilEnvironment getEnvironment()
    {
        return ENVIRONMENT;
    }

    public void setEnvironment(SpilEnvironment ENVIRONMENT)
    {
        // ENVIRONMENT is static, so this changes the environment for every instance.
        this.ENVIRONMENT = ENVIRONMENT;
    }
}
