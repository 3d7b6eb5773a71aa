/*
 * Tests the launcher Run_SPIT_MIDIClient by writing into a user home under target/test-home, which
 * the static block sets before OSChecker first reads it. The main test runs the whole launcher,
 * waits on the AWT event queue, then compares the Linux script against values that
 * calculateMemorySize produces again. The Windows and Mac tests call each writer directly and
 * compare full script texts built from getWorkingDirectory. The last two tests check the heap
 * arithmetic and the exact permission set left by setPermission_Execute.
 */
package RunPackage;

import org.junit.jupiter.api.Test;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tests des Starters: Startdateien je Betriebssystem, Heapgroessen und Rechte.
 */
public class Run_SPIT_MIDIClientTest
{
    // Eigenes Benutzerverzeichnis unter target/, bevor OSChecker es zum ersten Mal abfragt
    static
    {
        File o_Home = new File("target/test-home");
        o_Home.mkdirs();
        System.setProperty("user.home", o_Home.getAbsolutePath());
    }


    /**
     * main auf Linux schreibt die ausfuehrbare Startdatei mit den berechneten Heapgroessen.
     */
    @Test
    public void mainWritesLinuxStartFileWithCalculatedHeap() throws Exception
    {
        // Both fields start at the small minimum, so the later assert only passes if main
        // overwrites them with the calculated sizes.
        Run_SPIT_MIDIClient.s_MinMemory = Run_SPIT_MIDIClient.DEFAULTSIZE_SMALLMIN_MB;
        Run_SPIT_MIDIClient.s_MaxMemory = Run_SPIT_MIDIClient.DEFAULTSIZE_SMALLMIN_MB;
        File o_File = new File(Run_SPIT_MIDIClient.getLiveShowUserPath(), "Run_SPIT_MIDIClient_Linux.sh");
        // Removing an old script keeps a leftover file from a previous run from passing the test.
        o_File.delete();

        Run_SPIT_MIDIClient.main(new String[0]);
        // invokeAndWait returns only after events already queued have run, so anything main posted
        // to the event queue is done before the file is read.
        EventQueue.invokeAndWait(() -> { });

        String stringScript = Files.readString(o_File.toPath());
        String stringWorkingDirectory = Run_SPIT_MIDIClient.getWorkingDirectory();
        // Recomputing fills s_MinMemory and s_MaxMemory, which the expected text reads.
        Run_SPIT_MIDIClient.calculateMemorySize();
        assertEquals("#!/bin/bash\ncd \"" + stringWorkingDirectory + "\"\n"
                + "java -Xms" + Run_SPIT_MIDIClient.s_MinMemory + "m -Xmx" + Run_SPIT_MIDIClient.s_MaxMemory + "m"
                + " -XX:+UseG1GC -XX:MaxNewSize=128m -jar \"" + stringWorkingDirectory + "/SPIT_MIDIClient.jar\" &",
                stringScript);
        // containsAll checks only that both execute bits are present, not the full permission set.
        assertTrue(Files.getPosixFilePermissions(o_File.toPath()).containsAll(
                EnumSet.of(PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OTHERS_EXECUTE)));
    }


    /**
     * Die Windows Startdatei startet javaw.exe mit dem Client und endet mit exit.
     */
    @Test
    public void writesWindowsStartFile() throws Exception
    {
        File o_File = Run_SPIT_MIDIClient.writeWindowsStartFile();
        String stringWorkingDirectory = Run_SPIT_MIDIClient.getWorkingDirectory();

        assertEquals("Run_SPIT_MIDIClient_Windows.bat", o_File.getName());
        // The expected text has two spaces after javaw.exe and no trailing newline, and the
        // comparison is exact.
        assertEquals("chcp 65001\nstart \"\" \"javaw.exe\"  -XX:+UseG1GC -XX:MaxNewSize=128m"
                + " -jar \"" + stringWorkingDirectory + "/SPIT_MIDIClient.jar\"\nexit",
                Files.readString(o_File.toPath()));
    }


    /**
     * Die Mac Startdatei wechselt in das Arbeitsverzeichnis und startet den Client im Hintergrund.
     */
    @Test
    public void writesMacStartFile() throws Exception
    {
        File o_File = Run_SPIT_MIDIClient.writeMacStartFile();
        String stringWorkingDirectory = Run_SPIT_MIDIClient.getWorkingDirectory();

        assertEquals("Run_SPIT_MIDIDClient_Mac.command", o_File.getName());
        assertEquals("#!/bin/bash\ncd \"" + stringWorkingDirectory + "\"\n"
                + "java -XX:+UseG1GC -XX:MaxNewSize=128m -jar \"" + stringWorkingDirectory + "/SPIT_MIDIClient.jar\" &\n"
                + "killall Terminal\nexit",
                Files.readString(o_File.toPath()));
    }


    /**
     * Ab 2,5 GB: Max 40 %, Min 30 % des phys. Arbeitsspeichers in MB, keines unter 1500 MB.
     */
    @Test
    public void calculatesHeapFromPhysicalMemory()
    {
        long longTotalMB = Run_SPIT_MIDIClient.getTotalPhysicalMemorySize() / (1024L * 1024L);
        // The test fails on machines with 2.5 GB or less.
        assertTrue(Run_SPIT_MIDIClient.getTotalPhysicalMemorySize() > 2500000000L);

        Run_SPIT_MIDIClient.calculateMemorySize();

        // With 16384 MB, max is 6553.6 and min 4915.2; with 4096 MB, min 1228.8 rises to 1500; the
        // 1.0 delta allows whole MB.
        assertEquals(Math.max(1500, longTotalMB * 0.4), Run_SPIT_MIDIClient.s_MaxMemory, 1.0);
        assertEquals(Math.max(1500, longTotalMB * 0.3), Run_SPIT_MIDIClient.s_MinMemory, 1.0);
    }


    /**
     * setPermission_Execute laesst der Datei genau das Ausfuehrungsrecht fuer andere.
     */
    @Test
    public void setsOthersExecutePermission() throws Exception
    {
        File o_File = new File("target/test-home/permission.sh");
        o_File.delete();
        o_File.createNewFile();

        Run_SPIT_MIDIClient.setPermission_Execute(o_File);

        // Equality with a one-element set proves every other bit, including the owner's read and
        // write, was cleared.
        assertEquals(EnumSet.of(PosixFilePermission.OTHERS_EXECUTE), Files.getPosixFilePermissions(o_File.toPath()));
    }
}
