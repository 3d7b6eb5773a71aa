package OS;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tests of OSChecker: OS detection, program start and close, shell execution.
 */
public class OSCheckerTest
{
    // A user home of the tests' own under target/, set before OSChecker first asks for it
    static
    {
        File o_Home = new File("target/test-home");
        // The result of mkdirs is ignored, so a folder left by an earlier run is fine.
        o_Home.mkdirs();
        System.setProperty("user.home", o_Home.getAbsolutePath());
    }


    /**
     * checkOS sets group, flag and architecture flag for each OS name it knows, and unknown for others.
     */
    @Test
    public void checkOSDetectsEachBranch()
    {
        Object[][] o_Cases =
        {
            { "Windows 10", OSChecker.OSGROUP_WINDOWS, OSChecker.OS_WINDOWS10 },
            { "Windows 8", OSChecker.OSGROUP_WINDOWS, OSChecker.OS_WINDOWS8 },
            { "Windows 7", OSChecker.OSGROUP_WINDOWS, OSChecker.OS_WINDOWS7 },
            { "Windows Vista", OSChecker.OSGROUP_WINDOWS, OSChecker.OS_WINDOWSVISTA },
            { "Windows XP", OSChecker.OSGROUP_WINDOWS, OSChecker.OS_WINDOWSXP },
            { "Windows NT", OSChecker.OSGROUP_WINDOWS, OSChecker.OS_WINDOWS },
            { "Mac OS X", OSChecker.OSGROUP_MAC, OSChecker.OS_MAC },
            { "Linux", OSChecker.OSGROUP_LINUX, OSChecker.OS_LINUX },
            { "SunOS", OSChecker.OSGROUP_SOLARIS, OSChecker.OS_SOLARIS },
            { "FreeBSD", OSChecker.OSGROUP_UNKNOWN, OSChecker.OS_UNKNOWN },
        };
        // System properties are JVM-wide, so the real values are saved here and restored in
        // finally; otherwise later tests would see a fake OS.
        String stringOSName = System.getProperty("os.name");
        String stringOSArch = System.getProperty("os.arch");
        try
        {
            // With amd64 every name must give OS_64, which shows that checkOS sets the
            // architecture flag on each call.
            System.setProperty("os.arch", "amd64");
            for (Object[] o_Case : o_Cases)
            {
                System.setProperty("os.name", (String) o_Case[0]);
                // The OS name is the assertion message, so a failure names the case.
                assertEquals(o_Case[2], OSChecker.checkOS(), (String) o_Case[0]);
                assertEquals(o_Case[1], OSChecker.getOSGroupFlag(), (String) o_Case[0]);
                assertEquals(OSChecker.OS_64, OSChecker.getOSArchitectureFlag());
            }
            // One more call with x86 covers the 32-bit branch. The OS name is still the last case.
            System.setProperty("os.arch", "x86");
            OSChecker.checkOS();
            assertEquals(OSChecker.OS_32, OSChecker.getOSArchitectureFlag());
        }
        finally
        {
            System.setProperty("os.name", stringOSName);
            System.setProperty("os.arch", stringOSArch);
            // This call resets OSChecker's flags from the restored properties so they match the
            // real machine again.
            OSChecker.checkOS();
        }
    }


    /**
     * On Linux the start check creates the config folder ~/.&lt;name&gt;, and the close check passes.
     */
    @Test
    public void programStartCreatesConfigFolderAndCloseSucceeds()
    {
        File o_ConfigDirectory = new File(System.getProperty("user.home"), ".OSCheckerTest");
        // This removes a folder left by an earlier run so the start check has to create it. delete
        // only succeeds on an empty folder.
        o_ConfigDirectory.delete();

        assertTrue(OSChecker.checkProgramStart("OSCheckerTest"));
        assertTrue(o_ConfigDirectory.isDirectory());
        assertEquals(o_ConfigDirectory.getAbsolutePath(), OSChecker.getPathUserHomeConfigDirectory());
        assertTrue(OSChecker.checkProgramClose());
    }


    /**
     * executeShell collapses consecutive repeated lines, keeps repeats further apart, and gives null for a file that can't run.
     */
    @Test
    public void executeShellCollapsesConsecutiveRepeats() throws Exception
    {
        File o_Script = new File("target/test-home/repeat.sh");
        // The output lines are a, a, b, a. The adjacent pair collapses to one, and the last a
        // stays because b separates it, giving "a\nb\na\n".
        Files.writeString(o_Script.toPath(), "#!/bin/sh\necho a\necho a\necho b\necho a\n");
        o_Script.setExecutable(true);
        File o_NotRunnable = new File("target/test-home/not-runnable.sh");
        Files.writeString(o_NotRunnable.toPath(), "#!/bin/sh\necho a\n");
        // The second argument false clears execute for everyone, so the run fails.
        o_NotRunnable.setExecutable(false, false);

        assertEquals("a\nb\na\n", OSChecker.executeShell(o_Script));
        assertNull(OSChecker.executeShell(o_NotRunnable));
    }
}
