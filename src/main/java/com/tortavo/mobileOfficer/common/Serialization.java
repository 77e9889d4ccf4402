package com.tortavo.mobileOfficer.common;

import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * This class provides methods for converting objects to Strings and back.
 */
public abstract class Serialization {
  /**
   * Write the object to a Base64 string
   * @param object   Object to be converted to String.
   * @return String  String representation of a generic object.
   */
  public static String objectToString(Serializable object ) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // With no padding and no line breaks the result is a single line. stringToObject must use
      // the same flags.
      ObjectOutputStream    oos  = new ObjectOutputStream( new Base64OutputStream( baos, Base64.NO_PADDING | Base64.NO_WRAP ));
      oos.writeObject( object );
      // Closing flushes the last Base64 block into baos; reading baos before this would truncate
      // the text.
      oos.close();
      return baos.toString("UTF-8");
    } catch( IOException e ) {
      e.printStackTrace();
    }
    // Null means the object could not be written.
    return null;
  }

  /**
   * Convert a String to an Object.
   * @param string   String to be converted to Object.
   * @return Object  Generic object built from the provided string.
   */
  public static Object stringToObject( String string ) {
    try {
      // Any failure, including an unknown class, returns null. The caller must cast the result.
      ObjectInputStream ois = new ObjectInputStream( new Base64InputStream( new ByteArrayInputStream( string.getBytes()), Base64.NO_PADDING | Base64.NO_WRAP ));
      return ois.readObject();
    } catch( Exception e ) {
      e.printStackTrace();
      return null;
    }
  }
}
