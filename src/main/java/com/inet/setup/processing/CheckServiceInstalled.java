/*
 * Sets isServiceInstalled once, at class load. On Windows it is true when the fixed service key
 * under the Services registry path can be read, and false when reading it throws. On other systems
 * it stays false.
 */
package com.inet.setup.processing;

import com.coi.tools.os.win.NativeLibException;
import com.izforge.izpack.util.OsVersion;
import com.izforge.izpack.util.os.RegistryDefaultHandler;
import com.izforge.izpack.util.os.RegistryHandler;

/**
 * Checks if there is already an installed CrystalClear Service on the system.
 */
public class CheckServiceInstalled
{
  public static boolean isServiceInstalled = false;

  static
  {
    if( OsVersion.IS_WINDOWS )
    {
      RegistryHandler instance = RegistryDefaultHandler.getInstance();
      try
      {
        instance.setRoot( -0x7ffffffe );
        instance.getValueNames( "SYSTEM\\CurrentControlSet\\Services\\CrystalClearSVC" );
        isServiceInstalled = true;
      }
      catch( NativeLibException e )
      {
        isServiceInstalled = false;
      }
    }
  }
}
