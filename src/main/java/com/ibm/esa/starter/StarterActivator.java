package com.ibm.esa.starter;

import com.ibm.esa.launch.LaunchESA;
import com.ibm.esa.utils.ExecCommand;
import com.ibm.esa.utils.ExecResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.Version;
import org.osgi.service.startlevel.StartLevel;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Acts as an OSGi bundle activator that starts selected bundles in a chosen order once the
 * framework's StartLevel service is available. The constructor first tests for the HMC tool,
 * waiting until it answers, and only then runs LaunchESA's setup. start() registers the instance
 * as framework and bundle listener, which only log events, and opens a StartLevelTracker. When the
 * StartLevel service arrives, startUp gets bundles from getBundlesToStart, which filters them by
 * Esa-PlatformFilter, derives a start level from manifest headers and keeps the highest version
 * per symbolic name; it then sets each bundle's start level and starts it in sorted order.
 */
public class StarterActivator implements BundleActivator, FrameworkListener, SynchronousBundleListener {

    /**
     * Class used to associate a bundle with a start level.
     */
    private static class BundleInfo implements Comparable<BundleInfo> {

        final Bundle bundle;
        final int startLevel;

        BundleInfo(Bundle bundle, int startLevel) {
            this.bundle = bundle;
            this.startLevel = startLevel;
        }

        /**
         * Compare routine which orders based on startLevel.  If the startLevels
         * are the same the order is based on the bundle id's.
         */
        @Override
        public int compareTo(BundleInfo that) {
            // Example: levels 4 and 10 give -6, so level 4 sorts first; at equal level 4, ids 12
            // and 7 give 1, so id 7 goes first. Ids are compared rather than subtracted because
            // they are longs.
            int c = this.startLevel - that.startLevel;
            if (c == 0) {
                long bid1 = this.bundle.getBundleId();
                long bid2 = that.bundle.getBundleId();
                if (bid1 < bid2) {
                    c = -1;
                } else if (bid1 > bid2) {
                    c = 1;
                }
            }
            return c;
        }
    }

	/**
	 * Gates the FINE and WARNING logging in the listener and startup methods; nothing in this
	 * class assigns it, so that logging stays off unless it is changed. getCurrentStartLevel's
	 * warning and stop()'s logging are not gated by it.
	 */
	private static boolean verboseLogging = false;

    /**
     * Static but set in start(); getBundlesToStart and getCurrentStartLevel read it, so start()
     * must run before them.
     */
    private static BundleContext context;
    public static final String COPYRIGHT = Copyright.IBM_COPYRIGHT_SHORT;

    /**
     * Waits for the StartLevel service and hands it to startUp once; returning null from
     * addingService tells ServiceTracker not to track the service.
     */
    private class StartLevelTracker extends ServiceTracker {

        public StartLevelTracker(BundleContext context) {
            super(context,StartLevel.class.getName(),null);
        }

        @Override
        public Object addingService(ServiceReference reference) {
            // Closing first stops further callbacks, so another StartLevel registration cannot run
            // startUp again; startUp runs on the thread delivering the service event, or inside
            // tracker.open() when the service is already registered.
            close();
            startUp((StartLevel)context.getService(reference));
            return null;
        }
    }

    // Default ESA startlevel used when Eclipse-AutoStart = true
    private static int DEFAULT_ESA_START_LEVEL = 4;

    // Default ESA startlevel used when Esa-AutoStart = true
    private static int DEFAULT_AUTO_START_LEVEL = 10;


    /**
     * Cache of the HMC check as "true" or "false", null until isHmcPlatform first runs; volatile
     * so a value written by one thread is seen by others.
     */
    private static volatile String isHmc = null;
    private static Object powerHmcSyncObject = new Object();

    /**
     * Manifest headers read by getBundlesToStart.
     */
    public static final String ESA_AUTOSTART_HEADER = "Esa-AutoStart";
    public static final String ESA_PLATFORM_FILTER_HEADER = "Esa-PlatformFilter";
    public static final String ESA_STARTLEVEL_HEADER = "Esa-StartLevel";

    /**
     * Runs when the framework creates the activator, before start(); the HMC check can block here
     * for minutes while waiting for lshmc. LaunchESA.launch may redirect System.out and
     * System.err, so later prints go to the log file.
     */
    public StarterActivator(){

		// Launch ESA on HMC only
		if (Boolean.valueOf(isHmcPlatform())) {
				LaunchESA.launch();
	            // Set after launch, so property files loaded by launch cannot override isHMC.
	            System.setProperty("isHMC", "true");
				logger.log(Level.INFO,"Platform detected as HMC.");
		} else {
			logger.log(Level.INFO,"This is not HMC");
		}

	}

    /**
     * Static fields are initialized when the class loads, before any instance exists, so the
     * constructor can already use this logger.
     */
    public static final Logger logger   = Logger.getLogger(StarterActivator.class.getName());

    /**
     * Read by compareVersions from each bundle's manifest.
     */
    private static final String HEADER_BUNDLE_VERSION = "Bundle-Version";

    // Return a message which indicates the current state of the bundle
    private String getBundleState(Bundle bundle) {
        StringBuffer s = new StringBuffer();
        int state = bundle.getState();
        switch( state ) {
        case Bundle.UNINSTALLED:
            s.append(Messages.starter_state_uninstalled);
            break;
        case Bundle.INSTALLED:
            s.append(Messages.starter_state_installed);
            break;
        case Bundle.RESOLVED:
            s.append(Messages.starter_state_resolved);
            break;
        case Bundle.STARTING:
            s.append(Messages.starter_state_starting);
            break;
        case Bundle.STOPPING:
            s.append(Messages.starter_state_stopping);
            break;
        case Bundle.ACTIVE:
            s.append(Messages.starter_state_active);
            break;
        default:
            s.append(Messages.starter_state_unknown);
        }
        // The raw number is appended so unknown states stay identifiable, e.g. an active bundle
        // gives its text followed by " [32]".
        s.append(" [").append(state).append("]");
        return s.toString();
    }

    // Return a message describing the bundle event.
    private static String getEventType(int type) {
        StringBuffer s = new StringBuffer();

        switch( type ) {
        case BundleEvent.INSTALLED:
            s.append(Messages.starter_type_installed);
            break;
        case BundleEvent.STARTED:
            s.append(Messages.starter_type_started);
            break;
        case BundleEvent.STOPPED:
            s.append(Messages.starter_type_stopped);
            break;
        case BundleEvent.UPDATED:
            s.append(Messages.starter_type_updated);
            break;
        case BundleEvent.UNINSTALLED:
            s.append(Messages.starter_type_uninstalled);
            break;
        case BundleEvent.RESOLVED:
            s.append(Messages.starter_type_resolved);
            break;
        case BundleEvent.UNRESOLVED:
            s.append(Messages.starter_type_unresolved);
            break;
        case BundleEvent.STARTING:
            s.append(Messages.starter_type_starting);
            break;
        case BundleEvent.STOPPING:
            s.append(Messages.starter_type_stopping);
            break;
        case BundleEvent.LAZY_ACTIVATION:
            s.append(Messages.starter_type_lazy_activation);
            break;
        default:
            s.append(Messages.starter_type_unknown);
        }
        // Example: BundleEvent.STARTED gives the started text followed by " [2]".
        s.append(" [").append(type).append("]");
        return s.toString();
    }

    // Return a message describing the framework event
    private static String getFwEventType(int type) {
        StringBuffer s = new StringBuffer();

        switch( type ) {
        case FrameworkEvent.STARTED:
            s.append(Messages.starter_fw_started);
            break;
        case FrameworkEvent.ERROR:
            s.append(Messages.starter_fw_error);
            break;
        case FrameworkEvent.PACKAGES_REFRESHED:
            s.append(Messages.starter_fw_refreshed);
            break;
        case FrameworkEvent.STARTLEVEL_CHANGED:
            s.append(Messages.starter_fw_startlevel);
            break;
        case FrameworkEvent.WARNING:
            s.append(Messages.starter_fw_warning);
            break;
        case FrameworkEvent.INFO:
            s.append(Messages.starter_fw_info);
            break;
        default:
            // Unlisted framework event types add no text, so the result is only " [type]", unlike
            // the bundle helpers, which use an unknown label.
            break;
        }
        s.append(" [").append(type).append("]");
        return s.toString();
    }


    /**
     * Invoked when the bundle state changes.
     */
    @Override
    public void bundleChanged(BundleEvent event) {
    	// As a synchronous listener this runs on the thread changing the bundle's state.
    	Bundle bundle = event.getBundle();
        String name = bundle.getSymbolicName();
        int type = event.getType();
        if( verboseLogging && logger.isLoggable(Level.FINE) ) {
        	// getCurrentStartLevel acquires and releases the StartLevel service for each logged
        	// event.
        	logger.log(Level.FINE,NLS.bind(Messages.starter_bundle_changed,
                    new Object[] { name , getEventType(type) , getCurrentStartLevel() }));
        }
    }

    /**
     * Invoked when a framework event occurs.
     */
    @Override
    public void frameworkEvent(FrameworkEvent event) {
        if( verboseLogging && logger.isLoggable(Level.FINE) ) {
        	logger.log(Level.FINE,NLS.bind(Messages.starter_framework_event,
                    new Object[] { getFwEventType(event.getType()) , getCurrentStartLevel() }));
        }
    }

    /**
     * Returns a list of BundleInfo objects for all bundles that should be started.
     *
     * @return list of sorted BundleInfo objects
     */
    private List<BundleInfo> getBundlesToStart() {
        // Built once per call and matched against every bundle's platform filter.
        Dictionary platformProperties = getPlatformProperties();
        List<BundleInfo> list = new ArrayList<BundleInfo>();
        // Keyed by symbolic name so only one version per name survives.
        HashMap<String,BundleInfo> bundleStartupInfo = new HashMap<String,BundleInfo>();

        Bundle[] bundles = context.getBundles();
        for( Bundle bundle : bundles ) {
        	String name = bundle.getSymbolicName();
            Dictionary headers = bundle.getHeaders();

            // Check the PlatformFilter and filter the bundle out if the platform filter
            // does not match the platform properties
            String filterStr = (String)headers.get(ESA_PLATFORM_FILTER_HEADER);
            // Example: "(osgi.os=linux)" keeps the bundle only when Platform.getOS() is linux; a
            // filter that fails to parse drops the bundle as well.
            if( filterStr != null ) {
            	Filter filter = null;
            	try {
            		filter = context.createFilter(filterStr);
            	} catch( InvalidSyntaxException e ) {
            		if( verboseLogging && logger.isLoggable(Level.WARNING) ) {
            			logger.log(Level.WARNING,NLS.bind(Messages.starter_invalid_platform_filter,
                                              new Object[] { filterStr, name, e }),e);
            		}
            		continue;
            	}

            	if(filter.match(platformProperties) == false) {
                    if( verboseLogging && logger.isLoggable(Level.FINE) ) {
                    	logger.log(Level.FINE,NLS.bind(Messages.starter_platform_filter_no_match,name));
                    }
                    continue;
            	}
            }

            // Determine the startlevel.
            // - check Esa-AutoStart
            // - check Eclipse-AutoStart
            // - check Esa-StartLevel
            int startLevel = 0;
            String autoStartStr = (String)headers.get(ESA_AUTOSTART_HEADER);
            String eclipseStartStr = (String)headers.get("Eclipse-AutoStart");
            // Later checks override earlier ones: Esa-AutoStart=true gives 10,
            // Eclipse-AutoStart=true then replaces it with 4, and a numeric Esa-StartLevel
            // replaces both, e.g. all three with Esa-StartLevel 7 give 7. Values compare
            // case-insensitively, so TRUE also counts.
            if( "true".equalsIgnoreCase(autoStartStr) ) {
            	startLevel = DEFAULT_AUTO_START_LEVEL;
            }
            if("true".equalsIgnoreCase(eclipseStartStr)) {
            	startLevel = DEFAULT_ESA_START_LEVEL;
            }

            String startLevelStr = (String)headers.get(ESA_STARTLEVEL_HEADER);
            if( startLevelStr != null ) {
            	try {
            		// A value such as "abc" falls back to level 4 rather than dropping the bundle;
            		// any integer, including a negative one, is used as given.
            		startLevel = Integer.parseInt(startLevelStr);
            	} catch( Exception e ) {
            		if( verboseLogging && logger.isLoggable(Level.WARNING) ) {
                        logger.log(Level.WARNING,NLS.bind(Messages.starter_invalid_esa_start_level,startLevelStr,name),e);
            		}
            		startLevel = DEFAULT_ESA_START_LEVEL;
            	}
            }

            // Level 0 means the bundle is left alone, so a bundle with none of the headers, or
            // with Esa-StartLevel 0, is not started.
            if( startLevel != 0 ) {
                addToStartupList(bundle,startLevel,bundleStartupInfo);
            }
        }

        list.addAll(bundleStartupInfo.values());
        // Sorting after deduplication orders by start level, then bundle id, which is the order
        // startUp starts them in.
        Collections.sort(list);
        return list;
    }

    /**
     * Adds new BundleInfo to the bundleStartupInfo HashMap if the new bundle has a
     * newer version of the bundle than what is already in the map.
     */
    private void addToStartupList(Bundle bundle, int startLevel, HashMap<String,BundleInfo> bundleStartupInfo) {

        String name = bundle.getSymbolicName();
        BundleInfo existingBundleInfo = bundleStartupInfo.get(name);

        // An entry is replaced only when its version is strictly lower, e.g. 1.0.0 held and 1.2.0
        // new; equal versions keep the first bundle seen. If either Bundle-Version fails to parse,
        // compareVersions gives -1 and the later bundle wins, along with its own start level.
        if( (existingBundleInfo == null) ||
            (compareVersions(existingBundleInfo.bundle,bundle) < 0)) {

            bundleStartupInfo.put(name,new BundleInfo(bundle,startLevel));

        }
    }

    private String getCurrentStartLevel() {
        String s = null;
        try {
            ServiceReference sr = context.getServiceReference(StartLevel.class.getName());
            if( sr != null ) {
                StartLevel service = (StartLevel)context.getService(sr);
                // The reference is released in finally so it is returned even if getStartLevel
                // throws; a missing service or any error yields "?".
                try {
                    s = String.valueOf(service.getStartLevel());
                } finally {
                    context.ungetService(sr);
                }
            }
        } catch( Exception e ) {
        	logger.log(Level.WARNING,NLS.bind( Messages.starter_error_acquiring_start_level,e),e);
        }

        if( s == null ) {
            s = "?";
        }
        return s;
    }

    private Properties getPlatformProperties() {
        Properties p = new Properties();
        // The osgi.* keys let Esa-PlatformFilter expressions test the running OS, architecture,
        // windowing system and locale.
        p.put("osgi.os", Platform.getOS());
        p.put("osgi.arch", Platform.getOSArch());
        p.put("osgi.ws",Platform.getWS());
        p.put("osgi.nl",Platform.getNL());
        return p;
    }

	/*
	 * Plugin activation - registers this activator as framework and bundle listener
	 * and waits for the StartLevel service to start the ESA bundles.
	 */
	public void start(BundleContext context) throws Exception {
        // Stored before the tracker opens, because open() may call startUp at once, which reads
        // context.
        this.context = context;
		Bundle b = context.getBundle();
		String name = b.getSymbolicName();
		if( verboseLogging && logger.isLoggable(Level.FINE) ) {
			logger.log(Level.FINE,NLS.bind(Messages.plugin_starting, name));
		}
        // Listeners are added before the tracker opens so events from bundles started by startUp
        // are seen.
        context.addFrameworkListener(this);
        context.addBundleListener(this);
        ServiceTracker tracker = new StartLevelTracker(context);
        tracker.open();
		if( verboseLogging && logger.isLoggable(Level.FINE) ) {
			logger.log(Level.FINE,NLS.bind(Messages.plugin_started, name));
		}
	}

	/**
	 * Starts a single bundle
	 *
	 * @param bundle
	 * @param startLevel
	 */
	private void startBundle(Bundle bundle, int startLevel) {
	    String name = bundle.getSymbolicName();
	    if( verboseLogging && logger.isLoggable(Level.FINE) ) {
	    	logger.log(Level.FINE,NLS.bind(Messages.starter_starting_bundle,
	             new Object[] { name , startLevel , getCurrentStartLevel() , getBundleState(bundle) }));
	    }
	    try {
	         // If the framework start level has not yet reached the bundle's level, the framework
	         // only marks the bundle for starting and activates it when that level is reached.
	         bundle.start();
	    } catch( Exception e ) {
	    	// A failure is logged and the loop in startUp moves on to the next bundle.
	    	logger.log(Level.WARNING,NLS.bind(Messages.starter_error_starting_bundle,name,e),e);
	    }
	}

	/*
     * Start those with non zero start level in the order
     * of their start level. In case if two bundles have same
     * start level they are started based on the bundle ids.
     */
    private void startUp(StartLevel service) {

        if( verboseLogging && logger.isLoggable(Level.FINE) ) {
            logger.log(Level.FINE, NLS.bind(Messages.starter_starting, getCurrentStartLevel()));
        }
        //
	    // These bundles are sorted by their start level.
	    //
        for( BundleInfo bi : getBundlesToStart()) {
	        Bundle bundle = bi.bundle;
	        int startLevel = bi.startLevel;

	        // Read so that setBundleStartLevel is called only when the level changes.
	        int currLevel = service.getBundleStartLevel(bundle);

	//FIXME -  move to tracer
	         if( verboseLogging && logger.isLoggable(Level.FINE) ) {
		         logger.log(Level.FINE, "Bundle: " + bundle.getSymbolicName()
		                     + " [" + bundle.getBundleId() + "]"
		                     + " with esa-startlevel: "
		                     + startLevel + " currently at: " + currLevel);
	         }

	        if( startLevel != currLevel ) {
	            if( verboseLogging && logger.isLoggable(Level.FINE) ) {
	                logger.log(Level.FINE,
	                           NLS.bind(Messages.starter_set_bundle_start_level,
	                                    new Object[] { bundle.getSymbolicName(), currLevel, startLevel }));
	            }
	            // Set before startBundle so the start call applies to the new level.
	            service.setBundleStartLevel(bundle,startLevel);
	        }
	        startBundle(bundle,startLevel);
       }

  }

  /**
   * Returns negative, zero or positive as bundle1's Bundle-Version is lower, equal or higher, e.g.
   * 1.0.0 against 1.2.0 is negative; any exception yields -1.
   */
  private int compareVersions(Bundle bundle1,Bundle bundle2) {
      int returnValue = -1;
      try {
          Version bundle1Version = Version.parseVersion((String)bundle1.getHeaders().get(HEADER_BUNDLE_VERSION));
          Version bundle2Version = Version.parseVersion((String)bundle2.getHeaders().get(HEADER_BUNDLE_VERSION));
          returnValue = bundle1Version.compareTo(bundle2Version);
      } catch( Exception e ) {
          //ignore error and just return -1
      }
      return returnValue;
  }

	/*
	 * Plug-in deactivation - removes this activator as framework and bundle listener
	 */
	public void stop(BundleContext context) throws Exception {

		Bundle b = context.getBundle();
		String name = b.getSymbolicName();

		// These messages depend only on the logger level, not on verboseLogging.
		if( logger.isLoggable(Level.FINE) ) {
			logger.log(Level.FINE, Messages.bind(Messages.plugin_stopping, name) );
		}

        context.removeFrameworkListener(this);
        context.removeBundleListener(this);

		if( logger.isLoggable(Level.FINE) ) {
			logger.log(Level.FINE,Messages.bind(Messages.plugin_stopped,name) );
		}
	}

	/**
	 * Waits until lshmc succeeds, i.e. CCFW is up, retrying every 10 seconds
	 * for at most 60 attempts
	 */
	private static void blockTillCcfwUp(){

		// Each pass runs lshmc -V; on failure it sleeps 10 seconds and counts up, stopping on
		// success or once the counter reaches 60, so at most 60 runs and 59 sleeps, about ten
		// minutes. An interrupted sleep does not advance the counter, so that attempt is repeated.
		boolean executelshmc = true;
		int maxlimit =60;
		int timer = 1;

		while(executelshmc){
	        ExecResult result = ExecCommand.runCommand("/opt/hsc/bin/lshmc -V");
			if (!result.isSuccess() && timer !=maxlimit) {
				try {
					Thread.sleep(10000);
					timer++;
				} catch (Exception e) {
					//FIXME - better message and logging
					e.printStackTrace();
				}
			} else {
				executelshmc = false;
			}

		}

	    // A count of 1 means the first run succeeded; 60 covers both a success on the last try and
	    // giving up.
	    System.out.println( " blockTillCcfwUp count " + timer );
	}

    static String isHmcPlatform() {
		System.out.println("Environment PATH  " + System.getenv().get("PATH"));

		// Only the first call with isHmc still null runs the check; later calls return the cached
		// string.
		if (isHmc == null) {
			try {
				System.out.println("Identifying HMC descriptor in StarterActivator...");
				// The presence of the lshmc file is the only HMC test; when it exists, the call
				// blocks in blockTillCcfwUp before reporting the platform.
				if (new File("/opt/hsc/bin/lshmc").exists()) {
					isHmc = "true";
					blockTillCcfwUp();
					System.out.println("Platform Detected as HMC");
				} else {
					System.out.println("This is not HMC");
				}
			} catch (Exception e) {
				System.out.println("Unexpected exception while checking if this is a HMC");
				e.printStackTrace();
			} finally {
				// Any path that did not set "true", including an exception before that assignment,
				// leaves "false", so the result is never null.
				if (isHmc == null) {
					System.out.println("This is not HMC");
					isHmc = "false";
				}
			}
		}
		return isHmc;
	}

}
