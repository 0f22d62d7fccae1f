package com.inet.setup.panels.util;

import com.inet.lib.util.IOFunctions;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * IP V6 STUFF
 * 
 */
public class IPFilterValues6
		implements IPFilterValueInterface
{
	private static final boolean CALCULATE_DEFAULTS = true;
	
	/**
	 * Returns the IP address ranges of
	 * all enumerated network interfaces.
	 * 
	 * @return the formated ip address
	 */
	public String getAvailableIPAddresses() 
	{
		List<String> ipv6Addresses = new ArrayList<String>();
		HashMap<Inet4Address, Integer> ipv4Adresses = new HashMap<Inet4Address, Integer>();
	    try 
	    {
			  for (Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces(); nifs.hasMoreElements();)
			  {
			      NetworkInterface nif = nifs.nextElement();
			      for (Iterator<InterfaceAddress> it = nif.getInterfaceAddresses().iterator(); it.hasNext();)
			      {
			          InterfaceAddress ifAddr = it.next(); 
			            
			          InetAddress addr = ifAddr.getAddress();
			          
			          if (addr instanceof Inet4Address)
			          {
			        	  // determine area for IPv4 addresses
			              Inet4Address ipv4 = (Inet4Address)addr;

			              // A HashMap keeps one prefix per address, so a repeated address keeps
			              // the last prefix seen; iteration order is unspecified.
			              Integer length = (int) ifAddr.getNetworkPrefixLength();
			              //Prepare to add to result
			              ipv4Adresses.put(ipv4, length);
			          }
			          else
			          {
			        	  // determine area for IPv6 addresses
			              Inet6Address ipv6 = (Inet6Address)addr;
			              short length = ifAddr.getNetworkPrefixLength();
			              //Prepare to add to result
			              String adr = ipv6.toString();
			              // Inet6Address.toString yields "/addr%scope"; the slash and the scope id
			              // are removed before parsing.
			              if(adr.startsWith("/"))
			            	  adr = adr.substring(1);
			              int ind = adr.indexOf('%');
			              if(ind >= 0) 
			                  adr = adr.substring(0, ind);
			              // Duplicate ranges are skipped so each IPv6 range appears only once.
			              String range = computeWithPrefix(adr, length);
			              //Add to adreses if not already exist
			              if(!ipv6Addresses.contains(range))
			                ipv6Addresses.add(range);
			          }
			      }
			  }
		} 
	    catch (SocketException e1) 
		{
			// network interfaces could not be enumerated
			return null;
		}
	    StringBuilder ret = new StringBuilder();
	    for(String a : ipv6Addresses)
	    {
	    	ret.append(a);
	    	ret.append(",");
	    }
	    // IPv4 entries are joined by ", " and ranges use " - ", so spaces can remain inside
	    // entries.
	    ret.append(getFormatedIPAddresses(ipv4Adresses).trim());
	    
	    if(ret.length() > 0 && (ret.charAt(ret.length()-1) == ','))
	    	ret.setLength(ret.length()-1);
	    
		return cleanUpDupes(ret.toString());
	}
	
	/**
	 * Ranges are kept first, then single addresses that fall inside no kept range; entries keep
	 * their first-seen order.
	 */
	String cleanUpDupes(String str)
	{
		List<String> adresses = new ArrayList<String>();
		List<String> ips = Arrays.asList(str.split(","));
		//first all ranges
		for(String ip : ips)
		{
			if(!ip.contains("-") || adresses.contains(ip))
				continue;
			adresses.add(ip);
		}
		//now the single ip
		for(String ip : ips)
		{
			if(ip.contains("-") || adresses.contains(ip))
				continue;
			boolean exist = false;
			//search over existing ranges
			for(String address : adresses)
			{
				// Splits "a - b" at the dash with surrounding spaces; a range that fails to
				// compare simply does not cover the address.
				String[] range = address.split("\\s*-\\s*");
				try
				{
    					//if smaller than
    					if (IOFunctions.compareIPAdress(range[0], ip) <= 0
    					// if bigger than
    							&& IOFunctions.compareIPAdress(range[1], ip) >= 0)
    					{
        				exist = true;
        				break;//no need to check more
    					}
				}
				catch(Exception e)
				{
					// not comparable, skip this range
				}
			}
			if(!exist)
				adresses.add(ip);
		}
		StringBuilder comma = new StringBuilder();
		for(String ip: adresses)
		{
			comma.append(ip);
			comma.append(',');
		}
		if(comma.length() > 0)
		{
			comma.setLength(comma.length()-1);
		}
		return comma.toString();
	}

    /**
     * Compute strings format xxxx:xxxx:xxxx:xxxx:xxxx:xxxx:xxxx:xxxx-xxxx:xxxx:xxxx:xxxx:xxxx:xxxx:xxxx:xxxx whitch
     * represent an IPv6 address range assumed from the adress and IPv6 network mask prefix
     * bit;
     * 
     * @param adr
     *            the adress
     * @param maskPref
     *            the mask prefix bit
     * @return the IPv6 address range
     */
    String computeWithPrefix(String adr, int maskPref)
    {
        // A /128 prefix is one host, so the address is returned as is.
        if(maskPref == 128)
          return adr.trim();
    
        StringBuilder tmp = new StringBuilder();
        // Assumes eight uncompressed groups; "::" yields fewer parts, and the tail fill then
        // covers only the parts present.
        String[] a = adr.split(":");
        int i = 0;
        while(maskPref >= 16)
        {
          tmp.append(a[i]).append(":");
          maskPref -= 16;
          i++;
    
          if(i >= a.length)
          {
            break;
          }
        }
        StringBuilder min = new StringBuilder(tmp.toString());
        if(maskPref > 0)
        {
          int mask = 0xFFFF;
          int mina = 0xFFFF;
    
          // For prefix 20: 4 bits remain, mask becomes 0xF000 in the low 16 bits and mina 0x0FFF,
          // so group 0x1234 gives 1000 to 1fff.
          mask = mask << 16 - maskPref;
    
          mina = mina >> maskPref;
    
          int aa = Integer.valueOf(a[i++], 16);
    
          min.append(Integer.toString(aa & mask, 16));
          min.append(":");
          tmp.append(Integer.toString(aa | mina, 16));
          tmp.append(":");
        }
    
        // The remaining groups become 0 in the minimum and ffff in the maximum.
        for(; i < a.length; i++ )
        {
          tmp.append("ffff");
          tmp.append(":");
          min.append("0");
          min.append(":");
        }
        // cut off last :
        tmp.setLength(tmp.length() - 1);
        min.setLength(min.length() - 1);
    
        return min.toString().trim() + "-" + tmp.toString().trim();
    }

	/**
	 * Return an Gui formated string for a given IPv4 adresses.
	 * 
	 * @param hostAdr IPv4 Adress
	 * @return formated String
	 */
	private String getFormatedIPAddresses(HashMap<Inet4Address, Integer> hostAdr) 
	{
		StringBuilder ret = new StringBuilder();
		boolean first = true;

		for(Inet4Address intfAddr : hostAdr.keySet())
	    {
			if(!first)
				ret.append(", ");
			
			// Loopback addresses are shown alone instead of as a range.
			if (intfAddr.isLoopbackAddress())
			{
				ret.append(intfAddr.getHostAddress());
			}
			else
			{
				String start = getIPv4Min(intfAddr.getAddress(), hostAdr.get(intfAddr));
				String end = getIPv4Max(intfAddr.getAddress(), hostAdr.get(intfAddr));
	
				ret.append(start);
				// For a /32 the start equals the end and only one address is shown.
				if(!start.equals(end))
				{
    				ret.append(" - ");
    				ret.append(end);
				}
			}
			first = false;
	    }
		return ret.toString();
	}

    /**
     * Return start address of the ip range
     * <p>
     * For examle 66.102.0.0 -255.255.255.0 is start_ip: 66.102.0.0 and end_ip 66.102.0.255
     * </p>
     * 
     * @param adr
     *            the ip address
     * @param maskPref the network prefix length
     * @return the start ip address
     */
    String getIPv4Min(byte[] adr, Integer maskPref)
    {
        StringBuilder ret = new StringBuilder();
        int[] mask = createIPv4Mask(maskPref);

        byte[] minIp = new byte[adr.length];
        boolean first = true;
        for(int i = 0; i < minIp.length; i++ )
        {
          minIp[i] = (byte)(adr[i] & mask[i]);
          if(!first)
            ret.append('.');
          ret.append(minIp[i] & 0xFF);
          first = false;
        }
        return ret.toString();
    }

    /**
     * 
     * Return end address of the ip range
     * <p>
     * For examle 66.102.0.0 -255.255.255.0 is start_ip: 66.102.0.0 and end_ip 66.102.0.255
     * </p>
     * 
     * @param adr
     *            the ip address
     * @param maskPref the network prefix length
     * @return the end ip address
     */
    String getIPv4Max(byte[] adr, Integer maskPref)
    {
        StringBuilder ret = new StringBuilder();
        int[] mask = createIPv4Mask(maskPref); 
        
        byte[] maxIp = new byte[adr.length];
        boolean first = true;
        for(int i = 0; i < maxIp.length; i++ )
        {
          maxIp[i] = (byte)(adr[i] | ~mask[i]);
          if(!first)
            ret.append('.');
          ret.append(maxIp[i] & 0xFF);
          first = false;
        }
        return ret.toString();
    }

    /**
     * Convert network prefix into IPv4 mask
     * 
     * @param maskPref the network prefix
     * @return the mask
     */
    int[] createIPv4Mask(int maskPref)
    {
      if(maskPref == 0)
      {
        return new int[] {0,0,0,0};
      }
      int plusMask = 0xFFFFFFFF;
      // A shift by 32 would leave an int unchanged, so /32 skips it and keeps the full mask.
      if(32 - maskPref > 0)
        plusMask = plusMask << 32 - maskPref;
  
      // Splits the 32-bit mask into four octets; /20 gives 255, 255, 240, 0.
      return new int[] {(plusMask >>> 24), (plusMask << 8) >>> 24,
                              ((plusMask << 16) >>> 24), (plusMask << 24) >>> 24};
    }

}
