// Stand-in for the SPIT MIDI client, a separate program that is not in this repository and is not rebuilt here.
// It only notes how the launcher's start script started it: one line in SPIT_MIDIClient.log, then it ends.

import java.io.FileWriter;
import java.lang.management.ManagementFactory;

/**
 * Stand-in for the SPIT MIDI client.
 */
public class SPIT_MIDIClient
{
    /**
     * Appends the working directory, the maximum heap in MB and the JVM arguments to SPIT_MIDIClient.log.
     */
    public static void main(String[] args) throws Exception
    {
        String      stringWorkingDirectory;
        long        longMaxMemoryMB;
        FileWriter  o_FileWriter;

        stringWorkingDirectory = System.getProperty("user.dir");
        longMaxMemoryMB = Runtime.getRuntime().maxMemory() / (1024L * 1024L);

        o_FileWriter = new FileWriter("SPIT_MIDIClient.log", true);
        o_FileWriter.write(stringWorkingDirectory + " maxMemory=" + longMaxMemoryMB + "MB arguments="
                + ManagementFactory.getRuntimeMXBean().getInputArguments() + System.lineSeparator());
        o_FileWriter.close();
    }
}
