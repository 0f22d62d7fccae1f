package com.inet.adhoc.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Basic class with helper methods to serialize and unserialize object into an
 * byte array.
 */
public class SerializeUtils {

  public static final String ZIP_ENTRY_NAME = "zippedObject";

  /**
   * Zip the given serializableObject into a byte array
   *
   * @param serializableObject
   *          to zip
   * @return a byte array as reprensentation of the zipped object
   * @throws IOException
   *          if writing the object fails
   */
  public static byte[] zipSerialzable( Serializable serializableObject ) throws IOException {
    if( serializableObject == null ) {
      return null;
    }
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ZipOutputStream zout = new ZipOutputStream( bos );
    zout.putNextEntry( new ZipEntry( ZIP_ENTRY_NAME ) );
    ObjectOutputStream out = new ObjectOutputStream( zout );
    out.writeObject( serializableObject );
    zout.closeEntry();
    out.close();
    zout.close();
    return bos.toByteArray();
  }

  /**
   * Unzip the byte array, that is presented by byteArray into an Java Object.
   *
   * @param byteArray
   *          zipped form of the object
   * @return an Object that was zipped.
   * @throws IOException
   *          if reading the data fails
   * @throws ClassNotFoundException
   *          if the class of the serialized object is not found
   */
  public static Object unzipSerializable( byte[] byteArray ) throws IOException, ClassNotFoundException {
    if( byteArray == null ) {
      return null;
    }
    ByteArrayInputStream bis = new ByteArrayInputStream( byteArray );
    ZipInputStream zin = new ZipInputStream( bis );
    ZipEntry entry = zin.getNextEntry();
    while( entry != null && !ZIP_ENTRY_NAME.equals( entry.getName() ) ) {
      entry = zin.getNextEntry();
    }
    Object result;
    if( entry == null ) {
      result = null;
    } else {
      ObjectInputStream in = new ObjectInputStream( zin );
      result = in.readObject();
    }
    return result;
  }
}
