/*
 * Exercises a native LonWorks device library from the command line, in file mode or native mode,
 * chosen by the first argument. main builds an instance, sets the device name and verbose flag,
 * and calls runTests. runTests loads the native library and checks what getDeviceFilePath0
 * returns. In file mode it then opens streams on a file under that path; in native mode it first
 * probes the natives with bad arguments and then opens a native handle. It sends each hex packet
 * in messagesToSend through appWrite, reading a reply into the shared 255-byte applicationBuffer
 * between packets, then closes the streams or handle. Each check prints a pass or fail line, and
 * the process exit code shows where it stopped.
 */
package com.tridium.platLon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;

/**
 * Test app for LonWorks natives.
 *
 */
public class BLonPlatformServiceNpsdk
{
  /**
   * The no-argument constructor selects file mode.
   */
  public BLonPlatformServiceNpsdk()
  {
    fileMode = true;
    modeStr = "file";
  }

  /**
   * fileMode chooses between stream I/O on a file and native handle I/O; modeStr is only the label
   * printed in pass and fail lines.
   */
  public BLonPlatformServiceNpsdk(boolean fileMode)
  {
    this.fileMode = fileMode;
    if (this.fileMode)
    {
      modeStr = "file";
    }
    else
    {
      modeStr = "library";
    }
  }

  /**
   * Expects a mode ("file" or "native"), a device name and an optional third argument. Any other
   * argument count or mode prints usage and exits with -1, and a third argument other than
   * "verbose" is accepted but ignored.
   */
  public static void main(String[] args)
  {
    if (args.length < 2 || args.length > 3)
    {
      usage();
      System.exit(-1);
    }
    System.out.println("class=" + BLonPlatformServiceNpsdk.class.getName());
    BLonPlatformServiceNpsdk npsdk;
    switch (args[0])
    {
      case "file":
        npsdk = new BLonPlatformServiceNpsdk(true);
        npsdk.device = args[1];
        if (args.length == 3)
        {
          if ("verbose".equals(args[2]))
          {
            npsdk.verbose = true;
          }
        }
        npsdk.runTests();
        break;
      case "native":
        npsdk = new BLonPlatformServiceNpsdk(false);
        npsdk.device = args[1];
        if (args.length == 3)
        {
          if ("verbose".equals(args[2]))
          {
            npsdk.verbose = true;
          }
        }
        npsdk.runTests();
        break;
      default:
        usage();
        System.exit(-1);
    }
    System.exit(0);
  }

  public static void usage()
  {
    System.out.println();
    System.out.println("usage:");
    System.out.println("  test_lon file <lon device name> [verbose]");
    System.out.println("    or");
    System.out.println("  test_lon native <lon device name> [verbose]");
    System.out.println();
  }


  /**
   * Failure lines always include mode and device, while pass adds them only in verbose mode.
   */
  private void fail(String method, String error)
  {
    System.out.println("LON API Test Failed:" +
      "  mode=" + modeStr +
      "  device=" + device +
      "  method=" + method +
      "  error=" + error);
  }

  /**
   * Non-verbose output shows only the method name; verbose adds mode, device and the result text.
   */
  private void pass(String method, String result)
  {
    StringBuilder sb = new StringBuilder("LON API Test Passed:");
    if (verbose)
    {
      sb.append("  mode=").append(modeStr).append("  device=").append(device);
    }
    sb.append("  method=").append(method);
    if (verbose)
    {
      sb.append("  result=").append(result);
    }
    System.out.println(sb);
  }

  /**
   * Loads once per instance, since a successful load sets nativesLoaded and short-circuits later
   * calls. Any Throwable from loading, such as UnsatisfiedLinkError when the library is not on
   * java.library.path, is printed and becomes a false return instead of propagating.
   */
  protected boolean loadLibraries()
  {
    if (nativesLoaded)
    {
      return true;
    }
    if (verbose)
    {
      System.out.println("java.library.path=" + System.getProperty("java.library.path"));
    }
    // doPrivileged makes the load use this class's own permissions when a security manager is
    // installed.
    return AccessController.doPrivileged((PrivilegedAction<Boolean>) () ->
    {
      try
      {
        System.out.println("Loading lonnpsdk native library");
        System.loadLibrary("lonnpsdk");
        nativesLoaded = true;
      }
      catch (Throwable e)
      {
        System.out.println("Cannot load lonnpsdk native library");
        e.printStackTrace();
      }
      return nativesLoaded;
    });
  }

  /**
   * Terminates the JVM instead of returning, with exit codes 1 library not loaded, 2 null path in
   * file mode, 3 device file missing, 4 stream setup failed, 5 non-null path in native mode, 6
   * open returned -1, -1 any later error, and 0 success.
   */
  public void runTests()
  {
    boolean err = false;
    if (!loadLibraries())
    {
      fail("loadLibrary()", "Could not load lonworks natives");
      System.exit(1);
    }
    // The same native is queried in both modes: file mode expects a directory path and native mode
    // expects null.
    String filePath = getDeviceFilePath0();
    File deviceFile = null;
    if (fileMode)
    {
      if (filePath != null)
      {
        pass("getDeviceFilePath0", "returned path " + filePath);
        // The device file is the path joined with the device name, e.g. path "dir" and device
        // "lon0" give "dir/lon0" where the separator is '/'.
        deviceFile = new File(filePath + File.separator + device);
        if (!deviceFile.exists())
        {
          fail("getDeviceFilePath0", "file does not exist");
          System.exit(3);
        }
      }
      else
      {
        fail("getDeviceFilePath0", "returned NULL, should have returned valid path");
        System.exit(2);
      }
      // setup "file" i/o streams
      try
      {
        in = new FileInputStream(deviceFile);
        out = new FileOutputStream(deviceFile);
        // File mode never passes the handle to a native, so 0 serves only as a placeholder
        // argument to appWrite and appRead.
        handle = 0;
      }
      catch (FileNotFoundException e)
      {
        fail("creating i/o streams", "FileNotFoundException");
        System.exit(4);
      }
    }
    else
    {
      if (filePath == null)
      {
        pass("getDeviceFilePath0", "correctly returned NULL");
      }
      else
      {
        fail("getDeviceFilePath0", "returned '" + filePath + "', should have returned NULL");
        System.exit(5);
      }

      // check behavior on "bad" input
      try
      {
        // A probe that returns normally counts as a failure and sets err, but the run continues so
        // every probe is reported. Native code can raise any exception, even where no checked one
        // is declared, and catch Exception picks it up.
        ldvOpen0(null);
        err = true;
        fail("ldvOpen0", "failed to throw exception on bad input (null device)");
      }
      catch (Exception e)
      {
        pass("ldvOpen0", "correctly threw exception on bad input (null)");
      }
      try
      {
        ldvClose0(-1);
        err = true;
        fail("ldvClose0", "failed to throw exception on bad input (-1 handle)");
      }
      catch (Exception e)
      {
        pass("ldvClose0", "correctly threw exception on bad input (-1)");
      }
      try
      {
        ldvRead0(-1, new byte[]{0});
        err = true;
        fail("ldvRead0", "failed to throw exception on bad input (-1 handle)");
      }
      catch (Exception e)
      {
        pass("ldvRead0", "correctly threw exception on bad input (-1 handle)");
      }
      try
      {
        // Handle 1 is used so that only the null buffer is invalid, keeping this check apart from
        // the bad-handle one.
        ldvRead0(1, null);
        err = true;
        fail("ldvRead0", "failed to throw exception on bad input (null buffer)");
      }
      catch (Exception e)
      {
        pass("ldvRead0", "correctly threw exception on bad input (null buffer)");
      }
      try
      {
        ldvWrite0(-1, new byte[]{0}, 1);
        err = true;
        fail("ldvWrite0", "failed to throw exception on bad input (-1 handle)");
      }
      catch (Exception e)
      {
        pass("ldvWrite0", "correctly threw exception on bad input (-1 handle)");
      }
      try
      {
        ldvWrite0(1, null, 1);
        err = true;
        fail("ldvWrite0", "failed to throw exception on bad input (null message)");
      }
      catch (Exception e)
      {
        pass("ldvWrite0", "correctly threw exception on bad input (null message)");
      }
      try
      {
        // A valid one-byte message with length -1 leaves the negative length as the only bad
        // input.
        ldvWrite0(1, new byte[]{0}, -1);
        err = true;
        fail("ldvWrite0", "failed to throw exception on bad input (< 0 message length)");
      }
      catch (Exception e)
      {
        pass("ldvWrite0", "correctly threw exception on bad input (< 0 message length)");
      }

      // -1 is the only handle value treated as a failed open.
      handle = ldvOpen0(device);
      if (handle != -1)
      {
        pass("ldvOpen0", "handle=" + handle);
      }
      else
      {
        fail("ldvOpen0", "invalid handle");
        System.exit(6);
      }
    }

    // send each LonTalk packet, reading a reply after every packet but the last
    try
    {
      System.out.println("sending " + messagesToSend.length + " messages");
      // Each message is decoded from hex just before sending, e.g. the 34-character first entry
      // gives a 17-byte packet.
      for (int messageNumber = 0; messageNumber < messagesToSend.length; messageNumber++)
      {
        System.out.println("sending message " + messageNumber);
        byte[] bytes = hexStringToBytes(messagesToSend[messageNumber]);
        appWrite(handle, bytes, bytes.length);
        if (messageNumber < (messagesToSend.length - 1))
        {
          // The reply lands in applicationBuffer, the same array the next appWrite clears and
          // fills, and its length is not kept.
          appRead(handle, applicationBuffer);
        }
      }
      // Closing is reached only after every write and read returned without throwing.
      if (fileMode)
      {
        in.close();
        pass("in.close", "file input stream closed");
        out.close();
        pass("out.close", "file output stream closed");
      }
      else
      {
        ldvClose0(handle);
        pass("ldvClose0", "handle " + handle + " closed");
      }
    }
    catch (IOException ioe)
    {
      // IOException is caught before Exception, so stream failures are reported as file io and
      // other exceptions as native io.
      fail("file io", "IOException");
      ioe.printStackTrace();
      err = true;
    }
    catch (Exception e)
    {
      fail("native io", "Exception");
      e.printStackTrace();
      err = true;
    }
    // err gathers both probe failures and I/O failures into one exit status.
    if (err)
    {
      System.exit(-1);
    }
    else
    {
      System.exit(0);
    }
  }

  /**
   * Read a single <b>LonTalk</b> packet from a device.
   *
   * @param handle    the device handle (unused in file mode)
   * @param buffer    buffer to receive the <b>LonTalk</b> packet
   * @return the length of the <b>LonTalk</b> packet received
   * @throws Exception if the read fails
   */
  private int appRead(int handle, final byte[] buffer) throws Exception
  {
    int appBytesRead;
    // Zeroing first keeps bytes from a previous, longer packet out of the buffer.
    Arrays.fill(buffer, (byte) 0);

    if (fileMode)
    {
      // in.read fills at most buffer.length bytes, 255 here, and returns -1 at end of file. With
      // -1 the verbose dump prints an empty hex string, because the loop in bytesToHexString does
      // not run.
      appBytesRead = in.read(buffer);
      pass("in.read", "read " + appBytesRead + " bytes");
    }
    else
    {
      appBytesRead = ldvRead0(handle, buffer);
      pass("ldvRead0", "read " + appBytesRead + " bytes");
    }

    if (verbose)
    {
      System.out.println("read " + appBytesRead + " bytes:" + bytesToHexString(buffer, appBytesRead));
    }

    return appBytesRead;
  }

  /**
   * Write a single <b>LonTalk</b> packet to a device.
   *
   * @param handle    the device handle (unused in file mode)
   * @param bytes     the <b>LonTalk</b> packet to send
   * @param length    the number of bytes of the packet to send
   * @throws Exception if the write fails
   */
  private void appWrite(int handle, final byte[] bytes, final int length) throws Exception
  {
    if (verbose)
    {
      System.out.println("write " + length + " bytes:" + bytesToHexString(bytes, length));
    }
    // The native write gets the whole 255-byte array, so the bytes past length are zeroed
    // first.
    Arrays.fill(applicationBuffer, (byte) 0);
    // length must be no more than bytes.length and no more than 255, or this throws
    // IndexOutOfBoundsException.
    System.arraycopy(bytes, 0, applicationBuffer, 0, length);
    if (fileMode)
    {
      // Only the first length bytes reach the file, whereas the native write receives the whole
      // buffer plus the length.
      out.write(applicationBuffer, 0, length);
      pass("out.write", "wrote " + length + " bytes");
    }
    else
    {
      ldvWrite0(handle, applicationBuffer, length);
      pass("ldvWrite0", "wrote " + length + " bytes");
    }
  }

  /**
   * Convert a hex string to a byte array.
   *
   * @param hexString the hex string to convert
   * @return the hex string converted to a byte array
   */
  public static byte[] hexStringToBytes(final String hexString)
  {
    // Two hex digits make each byte, and an odd trailing character is dropped, e.g. "abc" gives
    // one byte 0xab. "ff" parses to 255, which the cast turns into byte -1, and non-hex characters
    // make parseInt throw NumberFormatException.
    final byte[] bytes = new byte[hexString.length() / 2];
    for (int ii = 0; ii < bytes.length; ii++)
    {
      bytes[ii] = (byte) Integer.parseInt(hexString.substring(2 * ii, 2 * ii + 2), 16);
    }

    return bytes;
  }

  /**
   * Convert a byte array to a hex string.
   *
   * @param bytes the byte array
   * @param arrayLength should ordinarily be set to <code>bytes.length</code>
   * @return a hex string representing the specified byte array
   */
  public static String bytesToHexString(final byte[] bytes, final int arrayLength)
  {
    // null gives "null", and an empty array or zero length gives "". A negative length also gives
    // "" because the loop does not run, while a length past bytes.length throws
    // ArrayIndexOutOfBoundsException.
    if (bytes == null)
    {
      return "null";
    }
    else if (bytes.length == 0)
    {
      return "";
    }
    else if (arrayLength == 0)
    {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    boolean firstByte = true;
    // With an empty separator the bytes run together, e.g. {0x0a, 0xff} gives "0aff".
    String byteSeparator = "";
    for (int jj = 0; jj < arrayLength; jj++)
    {
      if (!firstByte)
      {
        sb.append(byteSeparator);
      }

      // Masking with 0xff reads the byte as unsigned, and values below 0x10 get a leading zero so
      // each byte takes two characters, e.g. 0x0a gives "0a" rather than "a".
      if ((bytes[jj] & 0xff) < 0x10)
      {
        sb.append("0").append(Integer.toHexString(bytes[jj] & 0xff));
      }
      else
      {
        sb.append(Integer.toHexString(bytes[jj] & 0xff));
      }

      firstByte = false;
    }

    return sb.toString();
  }

  /**
   * The native methods resolve against the library loaded by loadLibraries; calling one before a
   * successful load throws UnsatisfiedLinkError.
   */
  private native String getDeviceFilePath0();

  private native int ldvOpen0(String name);

  /**
   * Returns the byte count read into buffer, which appRead passes on to its caller.
   */
  private native int ldvRead0(int handle, byte[] buffer)
    throws Exception;

  private native void ldvWrite0(int handle, byte[] buffer, int length)
    throws Exception;

  private native void ldvClose0(int handle)
    throws Exception;

  private final boolean fileMode;
  private final String modeStr;
  /**
   * Set from the second command-line argument: a file name under the native path in file mode, or
   * the name given to ldvOpen0 in native mode.
   */
  private String device;
  private FileOutputStream out;
  private FileInputStream in;
  private int handle;

  /**
   * Sent in this order by runTests, each a hex string with two characters per byte.
   */
  private static final String[] messagesToSend = new String[]
    {
      "220f6008017f0053070000000000000051",
      "22136108057f005305000000000000006d01001505",
      "22136208057f005305000000000000006d01000006",
      "221f6308117f00530500000000000000630000000000000001ff00ffffffffffff",
      "221f6408117f0053050000000000000063010000000000000080ff000000000000",
      "22156508077f0053050000000000000066000000030600",
      "22156608077f0053050000000000000066010000030600",
      "22156708077f0053050000000000000066020000030600",
      "22156808077f0053050000000000000066030000030600",
      "22156908077f0053050000000000000066040000030600",
      "22156a08077f0053050000000000000066050000030600",
      "22156b08077f0053050000000000000066060000030600",
      "22156c08077f0053050000000000000066070000030600",
      "22156d08077f0053050000000000000066080000030600",
      "22156e08077f0053050000000000000066090000030600",
      "22156008077f00530500000000000000660a0000030600",
      "22156108077f00530500000000000000660b0000030600",
      "22156208077f00530500000000000000660c0000030600",
      "22156308077f00530500000000000000660d0000030600",
      "22156408077f00530500000000000000660e0000030600",
      "220f6508017f0053070000000000000051",
      "241c40080e7f005305000000000000006e01000d080390008e0103800003",
    };

  /**
   * Shared by appWrite and appRead for outgoing and incoming packets, so its 255-byte size caps
   * both the write length and the read size.
   */
  private final byte[] applicationBuffer = new byte[255];

  /**
   * Set only when the third command-line argument equals "verbose".
   */
  private boolean verbose;
  private boolean nativesLoaded;
  private boolean loaded;
}
