/*
 * The program works out which operating system it is running on and writes a launch script for
 * that system into a per-user folder under the home directory. It then marks the script executable
 * and runs it, and the script starts SPIT_MIDIClient.jar from the directory that holds this
 * class's code. main queues this work on the AWT event thread. Each write*StartFile method deletes
 * any old script, builds the script text, writes it as UTF-8 and returns the file, or null on
 * failure, in which case nothing is run. The Windows and Linux writers first call
 * calculateMemorySize, which fills the static s_MinMemory and s_MaxMemory fields, but only the
 * Linux script puts them into -Xms/-Xmx flags.
 */
package RunPackage;

import OS.OSChecker;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

/**
 * Erstellt eine Startdatei und ruft diese auch auf.
 * Einige detaillierte Systemwerte werden sich nebenbei abgefragt.
 * Aufruf: Run_SPIT_MIDIClient
 */
public class Run_SPIT_MIDIClient
{
    /**
     * Floor in MB for both heap sizes on machines with at least 2,500,000,000 bytes of physical
     * memory.
     */
    public static long DEFAULTSIZE_MIN_MB = 1500;
    /**
     * Heap size in MB forced for both min and max on machines below that threshold; also the
     * starting value of both s_ fields.
     */
    public static long DEFAULTSIZE_SMALLMIN_MB = 900;
    /**
     * Share of total physical memory taken as the maximum heap before the floors are applied.
     */
    public static float DEFAULT_MAXPERCENTAGE = 0.4F;
    /**
     * Share of total physical memory taken as the minimum heap before the floors are applied.
     */
    public static float DEFAULT_MINPERCENTAGE = 0.3F;

    /**
     * Maximum heap in MB written into the Linux script; keeps its default until
     * calculateMemorySize runs, which the writer must call first.
     */
    public static long s_MaxMemory = DEFAULTSIZE_SMALLMIN_MB;
    /**
     * Minimum heap in MB written into the Linux script; set together with s_MaxMemory by
     * calculateMemorySize.
     */
    public static long s_MinMemory = DEFAULTSIZE_SMALLMIN_MB;


    // Start
    public static void main(String[] args)
    {
        // The whole launch runs later on the AWT event dispatch thread, and main itself returns at
        // once.
        EventQueue.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                File o_RunFile = null;
                int intOSGroupFlag;

                // If the flag matches none of the three cases, o_RunFile stays null and the check
                // below ends the task without running anything.
                intOSGroupFlag = OSChecker.getOSGroupFlag();
                switch(intOSGroupFlag)
                {
                    // Windows
                    case OSChecker.OSGROUP_WINDOWS:
                         o_RunFile = writeWindowsStartFile();
                     	break;

                     // Linux
                     case OSChecker.OSGROUP_LINUX:
                         o_RunFile = writeLinuxStartFile();
                     	break;

                    // Mac OS X
                    case OSChecker.OSGROUP_MAC:
                        o_RunFile = writeMacStartFile();
                     	break;
                 }

                // Null means either the system was not recognised or the chosen writer failed.
                if (o_RunFile == null)
                {
                    return;
                }

                try
                {
                    // Passing false as the second argument grants execute permission to all users,
                    // not only the owner, so the .sh and .command scripts can be run directly by
                    // exec.
                    o_RunFile.setExecutable(true, false);   //  work 4 all users
					// The array form runs the script path as a single command, so spaces in the
					// path are not split; any failure here is only printed.
					Runtime.getRuntime().exec(new String[] { o_RunFile.getPath() });
				}

				catch(Exception e)
				{
					System.out.println(e);
				}
   			}
   		});
    }



    /**
     * Gibt das aktuelle Arbeitsverzeichnis zurueck.
     */

    public static String getWorkingDirectory()
    {
        URL                     urlWorkingDirectory;
        String                  stringWorkingDirectory;
        File                    o_RunFile;

        // Location of the jar or class folder this class was loaded from. Its parent is treated as
        // the working directory, so the client jar is expected to sit beside it.
        urlWorkingDirectory = Run_SPIT_MIDIClient.class.getProtectionDomain().getCodeSource().getLocation();
        // The URL's file part is percent-encoded (a space appears as %20), so it is decoded before
        // use.
        stringWorkingDirectory = urlWorkingDirectory.getFile();
        try
        {
            // If decoding throws, the still-encoded path is kept without notice.
            stringWorkingDirectory = URLDecoder.decode(stringWorkingDirectory, "UTF-8");
        }
        catch(Exception e)
        {

        }
        o_RunFile = new File(stringWorkingDirectory);
        // For /Downloads/SPIT_MIDIClient/Run.jar this yields /Downloads/SPIT_MIDIClient; getParent
        // returns null if the path has no parent.
        stringWorkingDirectory = o_RunFile.getParent();
        return stringWorkingDirectory;
    }


    /**
     * Gibt das für aktuelle Benutzerverzeichnis für die LiveShow zurück.
     * Falls es noch nicht existiert, wird es angelegt.
     */
     public static String getLiveShowUserPath()
    {
        StringBuffer    o_StringBuffer;
        String          stringLiveShowUserDirectory;

        // Erstelle den Konfigurationspfad

        o_StringBuffer = new StringBuffer();
        // The result is the home directory plus ".MIDIClient", for example /home/u/.MIDIClient,
        // which all three script writers use.
        o_StringBuffer.append(OSChecker.getPathUserHomeDirectory());
        o_StringBuffer.append(File.separator);
        o_StringBuffer.append(".MIDIClient");
        stringLiveShowUserDirectory = o_StringBuffer.toString();

        // Falls es nicht existiert, erzeuge dieses Verzeichnis

        File o_File = new File(stringLiveShowUserDirectory);
        if (!o_File.exists())
        {
            try
            {
                // mkdir creates only the last folder level and reports failure by returning false
                // rather than throwing. A failure here only shows later, when the script file
                // cannot be created and the writer returns null.
                o_File.mkdir();
            }
            catch(Exception e)
            {
            }
        }

        return stringLiveShowUserDirectory;
    }


    /**
     * Gibt den phys. vorhandenen Arbeitsspeicher zurück.
     */
    public static long getTotalPhysicalMemorySize()
    {
        com.sun.management.OperatingSystemMXBean    o_OperatingSystemMXBean;
        long                                        value;

        // The cast to the com.sun.management subinterface gives access to physical memory sizes in
        // bytes; it throws ClassCastException if the platform bean does not implement it.
        o_OperatingSystemMXBean = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        value = o_OperatingSystemMXBean.getTotalPhysicalMemorySize();
        return value;
    }


    /**
     * Gibt den phys. vorhandenen und freien Arbeitsspeicher zurück.
     */
    public static long getFreePhysicalMemorySize()
    {
        com.sun.management.OperatingSystemMXBean    o_OperatingSystemMXBean;
        long                                        value;

        o_OperatingSystemMXBean = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // Free physical memory, in bytes, at the moment of the call.
        value = o_OperatingSystemMXBean.getFreePhysicalMemorySize();
        return value;
    }


    /**
     * Setzt die s_Memory Variablen auf die entsprechende Speichergröße
     */

    public static void calculateMemorySize()
    {
        // Bytes per MB, used to turn byte counts into the MB values used by -Xms/-Xmx.
        float       floatMB = 1024F * 1024F;
        long        longTotalMemory;
        long        longFreeMemory;

        longTotalMemory = getTotalPhysicalMemorySize();
        longFreeMemory = getFreePhysicalMemorySize();


        // Anteil des physikalisch vorhandenen Arbeitsspeichers in MB
        s_MaxMemory = (long) (longTotalMemory * DEFAULT_MAXPERCENTAGE / floatMB);
        s_MinMemory = (long) (longTotalMemory * DEFAULT_MINPERCENTAGE / floatMB);

        long longMinSize;

        // Below this byte count (for example 2 GiB = 2147483648) both sizes are forced to 900 MB,
        // whatever the percentages gave.
        if (longTotalMemory < 2500000000L)
        {
            longMinSize = DEFAULTSIZE_SMALLMIN_MB;

            s_MinMemory = DEFAULTSIZE_SMALLMIN_MB;
            s_MaxMemory = DEFAULTSIZE_SMALLMIN_MB;
        }
        else
        {
            longMinSize = DEFAULTSIZE_MIN_MB;
        }
        // Example with 4 GiB: 40% gives 1638 MB and 30% gives 1228 MB, so min is raised to 1500
        // while max stays 1638. After these checks min is never above max, and both are at least
        // 900.
        if (s_MinMemory < longMinSize)
        {
            s_MinMemory = longMinSize;
        }
        if (s_MaxMemory < longMinSize)
        {
            s_MaxMemory = longMinSize;
        }
    }


    /**
     * Replaces the file's whole POSIX permission set with OTHERS_EXECUTE alone, so any owner and
     * group bits are cleared. On a file system without POSIX attributes the exception message is
     * printed and nothing changes.
     */
    public static void setPermission_Execute(File p_File)
    {
        Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
        //OTHERS_EXECUTE
        perms.add(PosixFilePermission.OTHERS_EXECUTE);

        try
        {
            Files.setPosixFilePermissions(p_File.toPath(), perms);
        }
        catch(Exception e)
        {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Schreibt die Windows Startdatei.
     */

    public static File writeWindowsStartFile()
    {
        StringBuilder   o_StringBuilder;

        String          stringLiveShowUserPath;
        String          stringFileName;
        String          stringWorkingDirectory;

        File            o_File;
        FileOutputStream    o_FileOutputStream;
        OutputStreamWriter  o_OutputStreamWriter;

        // Falls die Datei schon existiert, lösche diese bitte
        stringLiveShowUserPath = getLiveShowUserPath();
        // Fixed name in the per-user folder, so each start rewrites the same script.
        stringFileName = stringLiveShowUserPath + File.separator + "Run_SPIT_MIDIClient_Windows.bat";
        o_File = new File(stringFileName);
        if (o_File.exists())
        {
            // The old script is removed first; the result of delete is not checked, and the
            // FileOutputStream below truncates any file that remains.
            o_File.delete();
        }

        try
        {
            // The Windows script built below has no heap-size flags.
            calculateMemorySize();

            // Erzeuge den String
            stringWorkingDirectory = getWorkingDirectory();                         // Pfad:    D:\Downloads\SPIT_MIDIClient

            o_StringBuilder = new StringBuilder();
            // chcp 65001 switches the console to UTF-8, matching the encoding the file is written
            // in, so that non-ASCII characters in the jar path are read correctly.
            o_StringBuilder.append("chcp 65001");
            o_StringBuilder.append(System.lineSeparator());
            // start takes its first quoted argument as the window title, so the empty "" lets the
            // quoted javaw.exe be read as the program. The detached start lets the batch reach
            // exit and close its window.
            o_StringBuilder.append("start \"\" \"javaw.exe\" ");                  // schreibe: javaw.exe
            o_StringBuilder.append(" -XX:+UseG1GC -XX:MaxNewSize=128m");                                                                                     // Garbage Collector ändern
            // The jar path is quoted so that spaces in the folder name survive.
            o_StringBuilder.append(" -jar " + "\"" + stringWorkingDirectory + File.separator + "SPIT_MIDIClient.jar\""); // schreibe: -jar "D:\Downloads\LiveShow\SPIT_MIDIClient.jar"
            o_StringBuilder.append(System.lineSeparator());
            o_StringBuilder.append("exit");

            // Schreibe den String in die Datei

            o_File.createNewFile();
            // Closing the writer also closes the underlying stream. Any IOException here, such as
            // a missing user folder, makes the method return null.
            o_FileOutputStream      = new FileOutputStream(o_File);
            o_OutputStreamWriter    = new OutputStreamWriter(o_FileOutputStream, "UTF-8");
            o_OutputStreamWriter.write(o_StringBuilder.toString());
            o_OutputStreamWriter.flush();
            o_OutputStreamWriter.close();
            o_FileOutputStream.flush();
            o_FileOutputStream.close();

		}
		catch(Exception e)
		{
            return null;
        }

        // A script that is absent after writing also yields null, so main runs nothing.
        if (!o_File.exists())
        {
            return null;
        }

        return o_File;
	}


    /**
     * Schreibt die Mac Startdatei.
     */

    public static File writeMacStartFile()
    {
        StringBuilder   o_StringBuilder;

        String          stringLiveShowUserPath;
        String          stringFileName;
        String          stringWorkingDirectory;

        File            o_File;
        FileOutputStream    o_FileOutputStream;
        OutputStreamWriter  o_OutputStreamWriter;

        // Falls die Datei schon existiert, lösche diese bitte
        stringLiveShowUserPath = getLiveShowUserPath();
        // Fixed name in the same per-user folder; the Mac writer does not call calculateMemorySize
        // and sets no heap flags.
        stringFileName = stringLiveShowUserPath + File.separator + "Run_SPIT_MIDIDClient_Mac.command";
        o_File = new File(stringFileName);
        if (o_File.exists())
        {
            o_File.delete();
        }

        try
        {
            // Erzeuge den String
            stringWorkingDirectory = getWorkingDirectory();                         // Pfad:    /Downloads/SPIT_MIDIClient

            o_StringBuilder = new StringBuilder();
            o_StringBuilder.append("#!/bin/bash");
            o_StringBuilder.append(System.lineSeparator());

            // cd
            o_StringBuilder.append("cd \"" + stringWorkingDirectory + "\"");
            o_StringBuilder.append(System.lineSeparator());

            o_StringBuilder.append("java -XX:+UseG1GC -XX:MaxNewSize=128m");
            o_StringBuilder.append(" -jar \"" + stringWorkingDirectory + File.separator + "SPIT_MIDIClient.jar\"");
            // The & sends java to the background, so the script goes on to the following lines
            // without waiting for the client to exit.
            o_StringBuilder.append(" &");
            o_StringBuilder.append(System.lineSeparator());
            // killall Terminal ends every process named Terminal, not only the one running this
            // script.
            o_StringBuilder.append("killall Terminal");
            o_StringBuilder.append(System.lineSeparator());
            o_StringBuilder.append("exit");


            // Schreibe den String in die Datei

            o_File.createNewFile();
            o_FileOutputStream      = new FileOutputStream(o_File);
            o_OutputStreamWriter    = new OutputStreamWriter(o_FileOutputStream, "UTF-8");
            o_OutputStreamWriter.write(o_StringBuilder.toString());
            o_OutputStreamWriter.flush();
            o_OutputStreamWriter.close();
            o_FileOutputStream.flush();
            o_FileOutputStream.close();
        }
        catch(Exception e)
        {
            return null;
        }

        if (!o_File.exists())
        {
            return null;
        }

        return o_File;
    }



    /**
     * Schreibt die Linux Startdatei.
     */

    public static File writeLinuxStartFile()
    {
        StringBuilder   o_StringBuilder;

        String          stringLiveShowUserPath;
        String          stringFileName;
        String          stringWorkingDirectory;

        File            o_File;
        FileOutputStream    o_FileOutputStream;
        OutputStreamWriter  o_OutputStreamWriter;

        // Falls die Datei schon existiert, lösche diese bitte
        stringLiveShowUserPath = getLiveShowUserPath();
        stringFileName = stringLiveShowUserPath + File.separator + "Run_SPIT_MIDIClient_Linux.sh";
        o_File = new File(stringFileName);
        if (o_File.exists())
        {
            o_File.delete();
        }

        try
        {
            // Must run before the script text is built, because s_MinMemory and s_MaxMemory go
            // into the -Xms and -Xmx flags below.
            calculateMemorySize();

            // Erzeuge den String
            stringWorkingDirectory = getWorkingDirectory();                         // Pfad:    /Downloads/SPIT_MIDIClient

            o_StringBuilder = new StringBuilder();
            o_StringBuilder.append("#!/bin/bash");
            o_StringBuilder.append(System.lineSeparator());

            // cd
            o_StringBuilder.append("cd \"");
            o_StringBuilder.append(stringWorkingDirectory);
            o_StringBuilder.append("\"");
            o_StringBuilder.append(System.lineSeparator());

            // java

            if (OSChecker.getOSArchitecture().toLowerCase().contains("arm"))
            {
                // ARM Betriebssysteme
                o_StringBuilder.append("java -Xms" + String.valueOf(s_MinMemory) + "m" + " -Xmx"  + String.valueOf(s_MaxMemory)  + "m");        // Min- und MaxHeapGroesse anpassen
                // The ARM and non-ARM branches differ only in their garbage-collector flags. On an
                // 8 GiB machine either line starts with java -Xms2457m -Xmx3276m.
                o_StringBuilder.append(" -XX:+UseConcMarkSweepGC");                                                                                     // Garbage Collector ändern

                o_StringBuilder.append(" -jar " + "\"" + stringWorkingDirectory + File.separator + "SPIT_MIDIClient.jar\"");
            }
            else
            {
                // Andere Linux Betriebssysteme
                o_StringBuilder.append("java -Xms" + String.valueOf(s_MinMemory) + "m" + " -Xmx"  + String.valueOf(s_MaxMemory)  + "m");        // Min- und MaxHeapGroesse anpassen
                o_StringBuilder.append(" -XX:+UseG1GC -XX:MaxNewSize=128m");                                                                                     // Garbage Collector ändern
                o_StringBuilder.append(" -jar " + "\"" + stringWorkingDirectory + File.separator + "SPIT_MIDIClient.jar\"");
            }
            // The java line ends with & and nothing follows it, so the script finishes as soon as
            // the client is started in the background.
            o_StringBuilder.append(" &");

            // Schreibe den String in die Datei

            o_File.createNewFile();
            o_FileOutputStream      = new FileOutputStream(o_File);
            o_OutputStreamWriter    = new OutputStreamWriter(o_FileOutputStream, "UTF-8");
            o_OutputStreamWriter.write(o_StringBuilder.toString());
            o_OutputStreamWriter.flush();
            o_OutputStreamWriter.close();
            o_FileOutputStream.flush();
            o_FileOutputStream.close();
        }
        catch(Exception e)
        {
            return null;
        }

        // As in the other writers, a file missing after the write gives null, and main then skips
        // setExecutable and exec.
        if (!o_File.exists())
        {
            return null;
        }

        return o_File;
    }
}
