/*
 * Runs the test_lon executable from the working directory as a child process, with given arguments
 * and LON_DEVICE_FILE_PATH either set or cleared, then checks its exit code and merged output. The
 * run helper builds and waits for each process. assertEchoes pairs the write and read lines of
 * verbose output. The hex checks call BLonPlatformServiceNpsdk's static helpers directly.
 */
package com.tridium.platLon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs test_lon in a child process, as its users do, since main ends in System.exit.
 */
class BLonPlatformServiceNpsdkTest
{
  /**
   * Multiline mode lets ^ and $ match at each line, so every whole "write N bytes:hex" or "read N
   * bytes:hex" line is captured.
   */
  private static final Pattern WRITE_OR_READ = Pattern.compile("(?m)^(write|read) \\d+ bytes:\\w*$");

  @TempDir
  Path deviceDir;

  @Test
  void fileModeReadsBackEachPacketWritten() throws Exception
  {
    Files.createFile(deviceDir.resolve("lon0"));
    Run run = run(deviceDir.toString(), "file", "lon0", "verbose");
    assertEquals(0, run.exitCode(), run.output());
    assertTrue(run.output().contains("read 17 bytes:220f6008017f0053070000000000000051"), run.output());
    assertEchoes(run.output());
    assertTrue(run.output().contains("method=out.close  result=file output stream closed"), run.output());
  }

  @Test
  void nativeModePassesBadInputChecksAndEchoes() throws Exception
  {
    Run run = run(null, "native", "LON1", "verbose");
    assertEquals(0, run.exitCode(), run.output());
    assertTrue(run.output().contains("method=getDeviceFilePath0  result=correctly returned NULL"), run.output());
    // A split limit of -1 keeps trailing empty pieces, so pieces minus one equals the number of
    // occurrences even when the phrase ends the output.
    assertEquals(7, run.output().split("correctly threw exception on bad input", -1).length - 1, run.output());
    assertEchoes(run.output());
    assertTrue(run.output().contains("method=ldvClose0  result=handle 0 closed"), run.output());
  }

  @Test
  void errorsExitWithTheirOwnCodes() throws Exception
  {
    Run noArgs = run(null);
    assertEquals(255, noArgs.exitCode());
    assertTrue(noArgs.output().contains("test_lon file <lon device name> [verbose]"), noArgs.output());
    assertEquals(255, run(null, "serial", "lon0").exitCode());
    assertEquals(2, run(null, "file", "lon0").exitCode());
    assertEquals(3, run(deviceDir.toString(), "file", "missing").exitCode());
    assertEquals(5, run(deviceDir.toString(), "native", "LON1").exitCode());
    assertEquals(6, run(null, "native", "").exitCode());
  }

  @Test
  void hexConversions()
  {
    assertArrayEquals(new byte[]{0x0a, (byte) 0xff}, BLonPlatformServiceNpsdk.hexStringToBytes("0aff"));
    assertEquals("0aff", BLonPlatformServiceNpsdk.bytesToHexString(new byte[]{0x0a, (byte) 0xff}, 2));
    // An odd-length string drops its last nibble, so "0af" yields only 0x0a.
    assertArrayEquals(new byte[]{0x0a}, BLonPlatformServiceNpsdk.hexStringToBytes("0af"));
    assertEquals("null", BLonPlatformServiceNpsdk.bytesToHexString(null, 2));
  }

  /** Every read must return the packet written just before it; the last packet gets no read. */
  private static void assertEchoes(String output)
  {
    List<String> lines = new ArrayList<>();
    Matcher matcher = WRITE_OR_READ.matcher(output);
    while (matcher.find())
    {
      lines.add(matcher.group());
    }
    // 43 lines are 21 write/read pairs plus a final unpaired write; the loop bound ii + 1 < size
    // skips that last line.
    assertEquals(43, lines.size(), output);
    for (int ii = 0; ii + 1 < lines.size(); ii += 2)
    {
      // Each read must match its write with only the leading word swapped, so the byte count and
      // hex must both agree.
      assertEquals(lines.get(ii).replaceFirst("^write", "read"), lines.get(ii + 1));
    }
  }

  private static Run run(String deviceFilePath, String... args) throws Exception
  {
    List<String> command = new ArrayList<>();
    command.add(new File("test_lon").getAbsolutePath());
    command.addAll(List.of(args));
    ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
    // The inherited variable is removed so that a null path really runs without it, as the
    // exit-code-2 file-mode case needs.
    builder.environment().remove("LON_DEVICE_FILE_PATH");
    if (deviceFilePath != null)
    {
      builder.environment().put("LON_DEVICE_FILE_PATH", deviceFilePath);
    }
    Process process = builder.start();
    // Output is read to the end before waitFor, so a child that fills the pipe cannot block;
    // stderr is merged in, so usage text appears here.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return new Run(process.waitFor(), output);
  }

  private record Run(int exitCode, String output)
  {
  }
}
