/*
 * Singleton entry point for analytics setup and trackers. init validates its arguments, passes the
 * context and application to the logging and monitoring layers, then applies the debug flag,
 * channel, app key and request authentication before marking itself initialized. Any Throwable is
 * logged through i.a and swallowed, which leaves initialized false so a later call runs again.
 * Trackers come from getDefaultTracker, which lazily creates one shared instance, or from
 * getTracker, which keeps one instance per tracking id. The private constructor registers an
 * ActivityStopListener through the lifecycle mechanism chosen by API level.
 */
package com.ut.mini;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.mtl.appmonitor.AppMonitor;
import com.alibaba.mtl.log.b_2;
import com.alibaba.mtl.log.d.i;
import com.ut.mini.base.auth.RequestAuthentication;
import com.ut.mini.base.auth.SecretAuthentication;
import com.ut.mini.base.auth.SecurityAuthentication;
import com.ut.mini.base.lifecycle.LifecycleCallbackRegistry;
import com.ut.mini.dispatch.ListenerRegistry;
import com.ut.mini.init.InitHelper;
import com.ut.mini.listener.ActivityStopListener;
import com.ut.mini.plugin.PluginManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Universal tracking entrance, can access Universal Analytics.
 */
public class UTAnalytics
{

    /**
     * Singleton instance.
     */
    private static UTAnalytics instance; 


    /**
     * Default Tracker.
     */
    private Tracker defaultTracker;
    
    /**
     * Whether init has completed.
     */
    private boolean initialized;
    
    /**
     * Tracker cache.
     */
    private Map<String, Tracker> trackerCache = new HashMap<String, Tracker>();
    
    /**
     * Trackers by tracking id.
     */
    private Map<String, Tracker> trackersById = new HashMap<String, Tracker>();

    
    /**
     * Initialize with the application context.
     * @param context application context
     */
    @Deprecated
    public void initWithContext(Context context){
        
        b_2.a().a(context);
        
        // The logging layer gets the context even when it is null; only the ready notification
        // waits for a non-null one.
        if(context != null){
            InitHelper.getInstance().onContextReady();
        }
    }
    
    @Deprecated
    public void initWithApplication(Application application){

        b_2.a().a(application);
        AppMonitor.a(application);
    }
    
    /**
     * monitoring center SDK initialization entrance
     * @param application
     * @param callback
     */
    public void init(Application application,InitConfig callback){

      try{
        if (initialized) {
            return; 
        }

        // Thrown into the catch below, so it is only logged and nothing is set up.
        if (application==null||callback==null||application.getApplicationContext()==null) {
            throw new IllegalArgumentException("application and callback must not be null");
        }

        
        // Setup goes to the singleton, while the initialized flag belongs to the instance init was
        // called on; the two are the same when init is reached through getInstance().
        getInstance().initWithContext(application.getApplicationContext());
        getInstance().initWithApplication(application);
        
        if(callback.isRealtimeDebug()){
            getInstance().turnOffRealTimeDebug();
        }

        getInstance().setChannel(callback.getChannel());
        
        // The config's getAppKey value is what gets stored as the app version.
        getInstance().setAppVersion(callback.getAppKey());
        
        getInstance().setRequestAuthentication(callback.getRequestAuthentication());
        
        // Set only after every step succeeds, so a failure leaves init able to run again.
        initialized = true;
      }catch(Throwable e){
          try{
        	  // Logging failures are swallowed as well, so init never throws.
        	  i.a(null, e);
          }catch(Throwable t){
              
          }
      }

    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized UTAnalytics getInstance()
    {
        if (instance == null) {
            instance = new UTAnalytics();
        }
        return instance;
    }

    private UTAnalytics()
    {
        
        // Below API 14 the listener is registered as a plugin; from 14 on it goes through
        // lifecycle callback registration, and either way it is added to ListenerRegistry.
        if (Build.VERSION.SDK_INT < 14) {
            ActivityStopListener tActivityStopListener = new ActivityStopListener();
            PluginManager.getInstance().registerPlugin(tActivityStopListener, false);
            ListenerRegistry.getInstance().addListener(tActivityStopListener);
        }else{            
            ActivityStopListener tActivityStopListener = new ActivityStopListener();
            LifecycleCallbackRegistry.register(tActivityStopListener);
            ListenerRegistry.getInstance().addListener(tActivityStopListener);
       }

    }

    /**
     * Creates the default tracker on the first call and returns that same instance afterwards.
     */
    public synchronized Tracker getDefaultTracker(){
        if (defaultTracker == null) {
            defaultTracker = new Tracker();
        }
        
        
        
        if (defaultTracker == null) 
        {
        	i.a("getDefaultTracker error", "Fatal Error,must call setRequestAuthentication method first.");
        }

        
       return defaultTracker;
    }

    @Deprecated
    public void setRequestAuthentication(RequestAuthentication pRequestAuth) {
    	// A null argument is logged, and execution carries on.
    	if (pRequestAuth == null) {
    		i.a("setRequestAuthentication", "Fatal Error,pRequestAuth must not be null.");
    	}
    	
    	// A SecretAuthentication sends its app key, secret and an encoded flag as "1" or "0"; any
    	// other type is cast to SecurityAuthentication and sends its auth code with a null secret,
    	// and the leading boolean tells the two apart.
    	if (pRequestAuth instanceof SecretAuthentication) {
    		AppMonitor.a(false,
	    		pRequestAuth.getAppkey(), 
	    		((SecretAuthentication)pRequestAuth).getAppSecret(),
	    		((SecretAuthentication)pRequestAuth).isEncoded() ? "1" : "0");
    	}else{
    		AppMonitor.a(true,
	    		pRequestAuth.getAppkey(), 
	    		null,
	    		((SecurityAuthentication)pRequestAuth).getAuthCode());    		
    	}
    }
    

    @Deprecated
    public void setAppVersion(String pAppVersion){
        b_2.a().a(pAppVersion);
    }
    
    public synchronized Tracker getTracker(String pTrackingId) {

        // A null or empty id is logged and yields null.
        if (TextUtils.isEmpty(pTrackingId)) {
        	
        	i.a("getTracker", "TrackId is null.");
        	
            return null;
        }

        // Repeat calls with the same id return the instance created the first time.
        if (trackersById.containsKey(pTrackingId)) {
            return trackersById.get(pTrackingId);
        }

        Tracker l_ret = new Tracker();
        l_ret.setTrackingId(pTrackingId);
        trackersById.put(pTrackingId, l_ret);

        return l_ret;
    }

    /**
     * Sets the distribution channel.
     * @param pAppChannel Distribution channel.
     */
    @Deprecated
    public void setChannel(String  pAppChannel){
        // Hands the channel to the monitoring layer.
        AppMonitor.a(pAppChannel);
    }
    
    /**
     * Turn off real-time debug logging.
     */
    @Deprecated
    public void turnOffRealTimeDebug(){
        // Delegates to the logging layer's switch.
        b_2.a().c();
    }
    
}
