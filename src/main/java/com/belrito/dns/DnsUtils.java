/*
 * Resolves SRV and NAPTR DNS records through the dnsjava Lookup class into rows of strings, and
 * lists local interface addresses. The static block loads three native libraries and turns on
 * dnsjava verbose output before any method can run. resolveDNSHost picks the record type and row
 * width from aType, runs one lookup and turns each record into one row. getIPAddresses builds
 * "address / interface" strings, which printIPAddresses logs one per line.
 */
package com.belrito.dns;

import android.text.TextUtils;

import com.belrito.core.Logger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.NAPTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;

public class DnsUtils {

	/**
	 * A, AAAA, SRV and NAPTR take the standard DNS type codes, but resolveDNSHost accepts only SRV
	 * and NAPTR.
	 */
	public static final int RTV_Undefined = -1;
  public static final int RTV_A         =  1;
  public static final int RTV_AAAA      = 28;
  public static final int RTV_SRV	      = 33;
  public static final int RTV_NAPTR     = 35;
  
  public static final String TAG = "DnsUtils";

  static {
    System.loadLibrary("UCLoggerCore");
    System.loadLibrary("UCUtilsCore");
    System.loadLibrary("DNS");
    System.setProperty("dnsjava.options", "verbose=true");
  }

  /**
   * Initialize.
   */
  public static native void initialize ();

  /**
   * Start daemon.
   *
   * @return true, if successful
   */
  public static native boolean startDaemon ();

  /**
   * Stop daemon.
   *
   * @return true, if successful
   */
  public static native boolean stopDaemon ();
  
  /**
   * Supports resolving SRV and NAPTR type DNS records.
   *
   * @param   aType  RTV_SRV or RTV_NAPTR
   * @param   aHost supplied host address for DNS query
   * @return  parsed string results for requested type
   */
  public static String[][] resolveDNSHost (int aType, String aHost) {
  	
    // A null or empty host returns null with no lookup.
    if (TextUtils.isEmpty(aHost)) {
    	Logger.v(TAG, "DNS_MGR empty host, type: " + aType);
    	return null;
    }
        
    int rttype = 0;
    int size = 0;
    
    // Row width follows the type: SRV gives 5 columns (target, priority, weight, port, TTL), NAPTR
    // gives 2 (service, replacement); any other type returns null.
    switch (aType) {
      case RTV_SRV: {
	    	rttype = RTV_SRV;
	      size = 5;
      	break;
      }
      case RTV_NAPTR: {
	    	rttype = RTV_NAPTR;
	      size = 2;
	      break;
      }

      default:
        Logger.v(TAG, "DNS_MGR bad type: " + aType);
        return null;
    }

    String dnsResults[][] = null;
    try {
        Lookup lookup = new Lookup(aHost, rttype);
        Record[] records = lookup.run();
        
    		// Any result other than 0 (success) returns null, so records is only used after a
    		// successful lookup.
    		if (lookup.getResult() != 0){
    	    Logger.e(TAG, "DNS_MGR Bad result: " + lookup.getResult() + ", error: " + lookup.getErrorString());
    	    return null;
    		}
    		
      int i = 0;
      // One row per record: two SRV answers give a 2 x 5 array.
      dnsResults = new String[records.length][size];

      for (Record r : records) {
      	String results[] = new String[size];
      	
	      // The cast follows the requested type; a failing cast is caught below like any other
	      // exception.
	      switch (aType) {
	        case RTV_NAPTR: {
	          NAPTRRecord naptr = (NAPTRRecord) r;
	        	results[0] = naptr.getService();
	        	results[1] = naptr.getReplacement().toString();
	          break;
	        }
	
	        case RTV_SRV: {
	          SRVRecord srv = (SRVRecord) r;
	        	results[0] = srv.getTarget().toString();
	        	results[1] = Long.toString(srv.getPriority());
	        	results[2] = Long.toString(srv.getWeight());
	        	results[3] = Long.toString(srv.getPort());
	        	// An SRV row reads as {target, "10", "60", "5060", "3600"}, with each number
	        	// turned into text.
	        	results[4] = Long.toString(srv.getTTL());
	          break;
	        }
        }
	      
	      dnsResults[i++] = results;
      }
      
      return dnsResults;
    } catch (Exception e) {
        // An exception thrown before the array exists leaves dnsResults null.
        Logger.e(TAG, "DNS_MGR " + e.getMessage());
    }

    // Rows filled before a failure are still returned
    return dnsResults;
  }

  public static String[] getIPAddresses() {
  	
  	String[] results = null;
  	List<String> ifs = new ArrayList<String>();

    try {
    	Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
      // The null check covers a null enumeration from getNetworkInterfaces.
      while (ifaces != null && ifaces.hasMoreElements()) {
        NetworkInterface iface = ifaces.nextElement();
        Enumeration iaddresses = iface.getInetAddresses();
        while( iaddresses.hasMoreElements() ){
        	InetAddress iaddress = (InetAddress) iaddresses.nextElement();
          // Each address adds one entry, so an interface with both an IPv4 and an IPv6 address
          // adds two.
          ifs.add( iaddress.getHostAddress().toString() + " / " + iface.getName() );
        }
      }
		} catch (SocketException e) {
			Logger.v(TAG, "CONN_MGR Local address getIPAddresses failed");
  		e.printStackTrace();
		}
		
		// Entries gathered before a SocketException are kept; with none, the result is an empty
		// array rather than null.
		results = new String[ ifs.size() ];
    results = ifs.toArray(results);

    return results;
  }
  
  /**
   * The array must not be null; the result of getIPAddresses fits this.
   */
  public static void printIPAddresses(String[] interfaces) {
  	for( String iface : interfaces) {
		  Logger.v(TAG, "CONN_MGR Local address: " + iface);
  	}
  }
}
