package OS;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * OSChecker is used to provide basic Information about the Host OS and initialize / create Config Files and
 * can run shell to read/write Config files.<br>
 * <br><br>
 * It also provides methods for activating and de-activating Aero Windows Manager for the Java
 * OpenGL FrameBuffer Construct.<br>
 * <br><br>
 * NB. Aero is a Windows feature that must be disabled for applications that utilise the OpenGL FrameBuffer Object or
 * Textures etc, wise it seems without warning.<br>
 * In Linux it is not necessary to do anything whilst OpenGL is required.<br>
 * <br><br>
 * OSChecker can be used to block any other operations until after the program has closed unless
 * overridden by the central function of this Class to execute shell with elevated privileges the code
 * specified in the WindowsAdmin_Config Shell.<br><br>
 * <br><br>
 * This sets up toggling Aero off before any OpenGL functionality is used the Toggling it on again after
 * this functionality is no longer need. This load should be performed on a separate thread that does not
 * trace back to the EDT.<br>
 */
public class OSChecker
{
// Constant declaration
// OS group Flag
public static final int OSGROUP_UNKNOWN = -1;
public static final int OSGROUP_WINDOWS = 1;
public static final int OSGROUP_LINUX = 2;
public static final int OSGROUP_MAC = 3;
public static final int OSGROUP_SOLARIS = 4;

// OS sub group Flag
public static final int OS_UNKNOWN = -1;
public static final int OS_WINDOWS = 0;
public static final int OS_WINDOWSXP = 1;
public static final int OS_WINDOWSVISTA = 2;
public static final int OS_WINDOWS7 = 3;
public static final int OS_WINDOWS8 = 4;
public static final int OS_WINDOWS10 = 5;
public static final int OS_LINUX = 100;
public static final int OS_MAC = 1000;
public static final int OS_SOLARIS = 10000;

// Architecture Flags
public static final int OS_32 = 32;
public static final int OS_64 = 64;


// Static Variable declaration
static public String s_ProgramName;
private static int s_OSGroup;
private static int s_OSFlag;
private static int s_OSARchitectureFlag;
private static String s_OSVersion;
private static String s_OSName;
private static String s_OSArchitecture;
private static File s_FileJavaHome;
private static File s_FileUserHome;
private static File s_FileUserHomeConfig;
private static boolean s_OSChecked = false;
private static boolean s_JavaHomeChecked = false;
private static boolean s_UserHomeChecked = false;
private static boolean s_WindowsAeroChecked = false;
private static boolean s_WindowsMustStopAero = false;


// Getters
public static int getOSGroupFlag()
{
    // Detection is lazy. The first getter call runs checkOS, and later calls read the cached
    // fields.
    if(!s_OSChecked)
        checkOS();
    return s_OSGroup;
}


public static int getOSFlag()
{
    if(!s_OSChecked)
        checkOS();
    return s_OSFlag;
}


public static String getOSName()
{
    if(!s_OSChecked)
        checkOS();
    return s_OSName;
}


public static String getOSVersion()
{
    if(!s_OSChecked)
        checkOS();
    return s_OSVersion;
}


public static int getOSArchitectureFlag()
{
    if(!s_OSChecked)
        checkOS();
    return s_OSARchitectureFlag;
}


public static String getOSArchitecture()
{
    if(!s_OSChecked)
        checkOS();
    return s_OSArchitecture;
}


public static boolean getIsWindows()
{
    if(!s_OSChecked)
        checkOS();
    if(s_OSGroup == OSGROUP_WINDOWS )
        return true;
    return false;
}


public static boolean getIsMac()
{
    if(!s_OSChecked)
        checkOS();
    if(s_OSGroup == OSGROUP_MAC )
        return true;
    return false;
}


public static boolean getIsLinux()
{
    if(!s_OSChecked)
        checkOS();
    if(s_OSGroup == OSGROUP_LINUX )
        return true;
    return false;
}


// Setters
public static void setProgramName(String p_ProgramName)
{
    // Null or empty names become "unknown", so the config directory name always has text after the
    // dot.
    if(p_ProgramName == null || p_ProgramName.length() <= 0)
        p_ProgramName = "unknown";
    s_ProgramName = p_ProgramName;
}


/**
 * This is the start-program call for OSChecker. This will process parallel Windows Aero Operations and set up out-put files.<br>
 * <br>
 * It is recommended that these tasks be performed on a worker thread.
 * @param p_ProgramName    The Program's name
 * @return true if all OK
 */
public static boolean checkProgramStart(String p_ProgramName)
{
    boolean boolOK = true;
    setProgramName(p_ProgramName);
    // Order matters. OS and home checks come first because getUserHomeConfigDirectory needs
    // s_FileUserHome and the Aero branch needs s_OSFlag.
    if(!s_OSChecked)
        checkOS();
    if(!s_JavaHomeChecked)
        boolOK = checkJavaHome();
    if(!s_UserHomeChecked)
        boolOK = checkUserHome();
    if(!boolOK)
        return false;
    getUserHomeConfigDirectory(); // Defines and creates the config directory if needed
    String stringShellAnswer = "";
    // The Linux, Mac, Solaris and unknown groups need no shell work. stringShellAnswer stays empty
    // and the method returns true.
    switch (s_OSGroup)
    {
        case OSGROUP_WINDOWS:
            // Only Vista and 7 are probed, so s_WindowsMustStopAero stays false on every other
            // Windows version.
            if((s_OSFlag == OS_WINDOWSVISTA ||  s_OSFlag == OS_WINDOWS7) && !s_WindowsAeroChecked)
                boolOK = checkWindowsAero();
            if(boolOK == false)
                return false;
            if(s_WindowsMustStopAero)
            {
                File o_WindowsShellFileAdmin = make_WindowsShell_StartConfig();
                if(o_WindowsShellFileAdmin == null || !o_WindowsShellFileAdmin.exists())
                    return false;
                stringShellAnswer = executeShell(o_WindowsShellFileAdmin);
            }
            break;
        case OSGROUP_LINUX:
        case OSGROUP_MAC:
        case OSGROUP_SOLARIS:
        default:
    }
    // Only a failed shell run gives null here. A run that produced no output returns an empty
    // string and still counts as success.
    if(stringShellAnswer == null)
        return false;
    return true;
}


/**
 * This is the close-Down call for OSChecker. This will process parallel Windows Aero Operations and remove out-put files.<br>
 * <br>
 * It is recommended that these tasks be performed on a worker thread as the Administrative Shell may take time to execute
 * if he expects a UAC password etc<br>
 * If dialogue after closing GUI is needed display a Progress window that notifies the User that a process is waiting
 * for User interaction.
 * @return true if all OK
 */
public static boolean checkProgramClose()
{
    boolean boolOK = true;
    String stringShellAnswer = "";
    // checkOS is not called here. If checkProgramStart never ran, s_OSGroup keeps its default 0,
    // which matches no group, and the method returns true without doing anything.
    switch (s_OSGroup)
    {
        case OSGROUP_WINDOWS:
            // Aero is restarted only if the start-up probe found it running, so a machine where
            // Aero was already off is left that way.
            if((s_OSFlag == OS_WINDOWSVISTA ||  s_OSFlag == OS_WINDOWS7) && s_WindowsMustStopAero)
            {
                File o_WindowsShellFileAdmin = make_WindowsShell_CloseConfig();
                if(o_WindowsShellFileAdmin == null || !o_WindowsShellFileAdmin.exists())
                    return false;
                stringShellAnswer = executeShell(o_WindowsShellFileAdmin);
            }
            break;
        case OSGROUP_LINUX:
        case OSGROUP_MAC:
        case OSGROUP_SOLARIS:
        default:
    }
    if(stringShellAnswer == null)
        return false;
    return true;
}


// Helper Methods

/**
 * Checks the OS, and various parameters then stores all Values for Quick Access in static Variables
 * @return The check value - unused.
 */
public static int checkOS()
{
    s_OSName = System.getProperty("os.name");
    s_OSVersion = System.getProperty("os.version");
    s_OSArchitecture = System.getProperty("os.arch");
    s_OSARchitectureFlag = checkOSArchitecture();
    String stringOS = System.getProperty("os.name").toLowerCase();
    // The first matching substring wins. For example, "windows 10" gives OS_WINDOWS10, "windows
    // 8.1" gives OS_WINDOWS8, and a Windows name holding none of the tokens falls back to
    // OS_WINDOWS.
    if (stringOS.indexOf("win") >= 0)
    {
        s_OSGroup = OSGROUP_WINDOWS;
        if(stringOS.indexOf("10") >= 0)
            s_OSFlag = OS_WINDOWS10;
        else
        if(stringOS.indexOf("8") >= 0)
            s_OSFlag = OS_WINDOWS8;
        else
        if(stringOS.indexOf("7") >= 0)
            s_OSFlag = OS_WINDOWS7;
        else
        if(stringOS.indexOf("vista") >= 0)
            s_OSFlag = OS_WINDOWSVISTA;
        else
        if(stringOS.indexOf("xp") >= 0)
            s_OSFlag = OS_WINDOWSXP;
        else
            s_OSFlag = OS_WINDOWS;
    }
    else
    if (stringOS.indexOf("mac") >= 0)
    {
        s_OSGroup = OSGROUP_MAC;
        s_OSFlag = OS_MAC;
    }
    else
    if ((stringOS.indexOf("nix") >= 0) || (stringOS.indexOf("nux") >= 0))
    {
        s_OSGroup = OSGROUP_LINUX;
        s_OSFlag = OS_LINUX;
    }
    else
    if (stringOS.indexOf("sunos") >= 0)
    {
        s_OSGroup = OSGROUP_SOLARIS;
        s_OSFlag = OS_SOLARIS;
    }
    else
    {
        s_OSGroup = OSGROUP_UNKNOWN;
        s_OSFlag = OS_UNKNOWN;
    }
    // Every call re-reads the system properties. The flag only stops the getters from calling
    // checkOS again.
    s_OSChecked = true;
    return s_OSFlag;
}


/**
 * Checks the OS Architecture (32/64 bit)
 * @return the check value.
 */
private static int checkOSArchitecture()
{
    String stringOSArchitecture = System.getProperty("os.arch").toLowerCase();
    // Any os.arch containing "64" counts as 64-bit (for example amd64 or aarch64). Everything
    // else, such as x86, counts as 32-bit.
    if (stringOSArchitecture.indexOf("64") >= 0)
    {
        s_OSARchitectureFlag =  OS_64;
        return s_OSARchitectureFlag;
    }
    else
    {
        s_OSARchitectureFlag = OS_32;
        return s_OSARchitectureFlag;
    }
}


/**
 * returns the OS Java Home Directory as a String
 * @return the Absolute path as a String
 */
public static String getPathJavaHomeDirectory()
{
    if(!s_JavaHomeChecked)
        checkJavaHome();
    if(s_FileJavaHome == null)
        return null;
    return s_FileJavaHome.getAbsolutePath();
}


/**
 * returns the OS Java Home Directory as a File
 * @return the File
 */
public static File getJavaHomeDirectory()
{
    if(!s_JavaHomeChecked)
        checkJavaHome();
    return s_FileJavaHome;
}


/**
 * returns the OS user Home Directory as a String
 * @return the Absolute path as a String
 */
public static String getPathUserHomeDirectory()
{
    if(!s_UserHomeChecked)
        checkUserHome();
    if(s_FileUserHome == null)
        return null;
    return s_FileUserHome.getAbsolutePath();
}


/**
 * returns the OS User Home Directory as a File
 * @return the File
 */
public static File getUserHomeDirectory()
{
    if(!s_UserHomeChecked)
        checkUserHome();
    return s_FileUserHome;
}


/**
 * returns the Path for the program's configuration files
 * @return the Absolute path as a String
 */
public static String getPathUserHomeConfigDirectory()
{
    // Returns the absolute path of the cached directory, even if creating it failed.
    if(s_FileUserHomeConfig == null)
         getUserHomeConfigDirectory(); // This defines and creates the File if it does not already exist
    return s_FileUserHomeConfig.getAbsolutePath();
}


/**
 * returns the Path for the program's configuration files
 * @return the File for the ..Home/&lt;config directory&gt;
 */
public static File getUserHomeConfigDirectory()
{
    if(s_FileUserHome == null)
        getUserHomeDirectory();
    if(s_FileUserHomeConfig == null)
    {
        // The path is home + "/." + program name. For example, home C:\Users\x with program Viewer
        // gives C:\Users\x/.Viewer. It is cached on first use, so setProgramName must run before
        // this, and later name changes do not move it.
        s_FileUserHomeConfig = new File(s_FileUserHome.getAbsolutePath() +"/." + s_ProgramName);
        if(!s_FileUserHomeConfig.exists())
        {
            // A failed mkdir is only reported. The File is still cached and returned, and the
            // shell files written into it later will fail with IOException.
            if(!s_FileUserHomeConfig.mkdir())
                System.out.println("Error: Cannot create User Config Directory: " + s_FileUserHomeConfig.getAbsolutePath());
        }
    }
    return s_FileUserHomeConfig;
}


/**
 * A check before closing the program checks if it is necessary to re-activate Aero Manager.
 * @return true if Windows Aero Manager is and was active
 */
public static boolean getWindowsAeroWasRunning()
{
    // This reflects only the last checkWindowsAero probe and is false until that probe has run.
    return s_WindowsMustStopAero;
}


/**
 * Checks Java Home - this should be Default Setting - if not check JRE installation.
 * @return true if the Java Home directory exists.
 */
public static boolean checkJavaHome()
{
    s_FileJavaHome = new File(System.getProperty("java.home"));
    // The flag is set even when the directory is missing. Later getters then return null without
    // checking again.
    s_JavaHomeChecked = true;
    if(!s_FileJavaHome.exists())
    {
        s_FileJavaHome = null;
        return false;
    }
    return true;
}


/**
 *  Checks that the User Home directory exists.
 * @return true if the User Home directory exists.
 */
public static boolean checkUserHome()
{
    s_FileUserHome = new File(System.getProperty("user.home"));
    // As with Java Home, a missing directory is cached as null and is not looked up again.
    s_UserHomeChecked = true;
    if(!s_FileUserHome.exists())
    {
        s_FileUserHome = null;
        return false;
    }
    return true;
}


/**
 * Checks Windows Version and Aero loading. Aero MUST BE STOPPED before any OpenGL functionality is used.<br>
 * @return true if no Errors occur
 */
public static boolean checkWindowsAero()
{
    // The flag is reset before probing, so any OS other than Vista or 7 returns true with Aero
    // left alone.
    s_WindowsMustStopAero = false;
    if( s_OSFlag == OS_WINDOWS7 || s_OSFlag == OS_WINDOWSVISTA )
    {
        StringBuilder o_StringBuilder = new StringBuilder();
        o_StringBuilder.append("@ECHO OFF \n" +
                    " for /f \"tokens=2*\" %%a in ('sc query uxsms ^| findstr STATE') do echo %%b");
        File o_ShellFile = new File(getPathUserHomeConfigDirectory() +"/Windows_CheckAero.bat");
        try
        {
            // A file left by an earlier run is removed so that the probe script holds only the
            // text built above.
            if(o_ShellFile.exists())
                o_ShellFile.delete();
            o_ShellFile.createNewFile();
            FileWriter o_FileWriter = new FileWriter(o_ShellFile);
            BufferedWriter o_BufferedWriter = new BufferedWriter(o_FileWriter);
            o_BufferedWriter.write(o_StringBuilder.toString());
            o_BufferedWriter.flush();
            o_BufferedWriter.close();
            o_FileWriter.close();
            String stringAnswer = executeShell(o_ShellFile);
            if(stringAnswer != null)
            {
                // Any answer containing "run" (for example RUNNING) marks Aero as active. Any
                // other non-null answer still returns true with the flag left false, so only a
                // shell failure gives false.
                if(stringAnswer.toLowerCase().contains("run"))
                    s_WindowsMustStopAero = true;
                return true;
            }
            return false;
        }
        catch (IOException e)
        {
            return false;
        }
    }
    return true;
}


/**
 * Generates the Shell Operation code and seeks Administrative Privileges
 * @return the Shell File to be executed, null if any Errors occur
 */
public static File make_WindowsShell_StartConfig()
{
    StringBuilder o_StringBuilder = new StringBuilder();
    if(s_WindowsMustStopAero)
    {
        // This is the section where anything - operation that need Windows to have Aero stopped
        // i.e. OpenGL etc. Load/run code.
        if(s_WindowsMustStopAero)
        {
            o_StringBuilder.append("net stop uxsms");  // This is the Stop Aero Manager (Windows7/Vista only)
        }
    }
    else
    {
        o_StringBuilder.append("REM All OK");
    }
    // The backslash separator and the .bat suffix tie these files to Windows. The same three names
    // are overwritten on every start.
    File o_ShellFile = new File(getPathUserHomeConfigDirectory() +"\\Windows_StartConfig.bat");
    try
    {
        if(o_ShellFile.exists())
            o_ShellFile.delete();
        o_ShellFile.createNewFile();
        FileWriter o_FileWriter = new FileWriter(o_ShellFile);
        BufferedWriter o_BufferedWriter = new BufferedWriter(o_FileWriter);
        o_BufferedWriter.write(o_StringBuilder.toString());
        o_BufferedWriter.flush();
        o_BufferedWriter.close();
        o_FileWriter.close();
        // The script is executable so that executeShell can launch its path directly as the
        // command.
        o_ShellFile.setExecutable(true);
    }
    catch (IOException e)
    {
        return null;
    }
    // XP and plain Windows get Windows_StartConfig.bat itself. Every other Windows flag gets the
    // WindowsAdmin_Start.bat wrapper, which re-launches the plain script.
    if(!(s_OSFlag == OS_WINDOWSXP || s_OSFlag == OS_WINDOWS ))
    {
        // Windows Admin
        o_StringBuilder = new StringBuilder();
        if(s_WindowsMustStopAero)
        {
            // Wraps the start shell in a VBScript that re-launches it with elevated privileges
            o_StringBuilder.append("set currentpath=" + getPathUserHomeConfigDirectory() +"\\Windows_StartConfig.bat\n");
            o_StringBuilder.append("echo Set UAC = CreateObject(\"Shell.Application\") > \"" + getPathUserHomeConfigDirectory() +"\\WindowsAdmin.vbs\"\n");
            o_StringBuilder.append("echo call UAC.ShellExecute(\"%currentpath%\" , \"\", \"\", \"runas\", 1) >> \""+ getPathUserHomeConfigDirectory() +"\\WindowsAdmin.vbs\"\n");
            o_StringBuilder.append("\"" + getPathUserHomeConfigDirectory() +"\\WindowsAdmin.vbs\"");
        }
        else
        {
            o_StringBuilder.append("REM All OK");
        }

        File o_AdminShellFile = new File(getPathUserHomeConfigDirectory() +"\\WindowsAdmin_Start.bat");
        try
        {
            if(o_AdminShellFile.exists())
                o_AdminShellFile.delete();
            o_AdminShellFile.createNewFile();
            FileWriter o_FileWriter = new FileWriter(o_AdminShellFile);
            BufferedWriter o_BufferedWriter = new BufferedWriter(o_FileWriter);
            o_BufferedWriter.write(o_StringBuilder.toString());
            o_BufferedWriter.flush();
            o_BufferedWriter.close();
            o_FileWriter.close();
            o_AdminShellFile.setExecutable(true);
            o_ShellFile = o_AdminShellFile;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    return o_ShellFile;
}


/**
 * The reversal of the Admin Shell encapsulation function.<br>
 * <br>
 * If OSChecker runs this back again if any Window Manager features were stopped when he program first ran
 * @return the Shell File to be executed, null if any Errors occur
 */
public static File make_WindowsShell_CloseConfig()
{
    StringBuilder o_StringBuilder = new StringBuilder();
    if(s_WindowsMustStopAero)
    {
        // Restart the Aero Manager
        o_StringBuilder.append("net start uxsms");
    }
    else
    {
        o_StringBuilder.append("REM All OK");
    }
    File o_ShellFile = new File(getPathUserHomeConfigDirectory() +"\\Windows_CloseConfig.bat");
    try
    {
        if(o_ShellFile.exists())
            o_ShellFile.delete();
        o_ShellFile.createNewFile();
        FileWriter o_FileWriter = new FileWriter(o_ShellFile);
        BufferedWriter o_BufferedWriter = new BufferedWriter(o_FileWriter);
        o_BufferedWriter.write(o_StringBuilder.toString());
        o_BufferedWriter.flush();
        o_BufferedWriter.close();
        o_FileWriter.close();
        o_ShellFile.setExecutable(true);
    }
    catch (IOException e)
    {
        return null;
    }

    // Windows Admin
    o_StringBuilder = new StringBuilder();
    if(s_WindowsMustStopAero)
    {
        o_StringBuilder.append("set currentpath=" + getPathUserHomeConfigDirectory() +"\\Windows_CloseConfig.bat\n");
        // The first echo uses ">" and overwrites the WindowsAdmin.vbs left by the start wrapper,
        // so the close script never carries start commands.
        o_StringBuilder.append("echo Set UAC = CreateObject(\"Shell.Application\") > \"" + getPathUserHomeConfigDirectory() +"\\WindowsAdmin.vbs\"\n");
        o_StringBuilder.append("echo call UAC.ShellExecute(\"%currentpath%\" , \"\", \"\", \"runas\", 1) >> \""+ getPathUserHomeConfigDirectory() +"\\WindowsAdmin.vbs\"\n");
        o_StringBuilder.append("\"" + getPathUserHomeConfigDirectory() +"\\WindowsAdmin.vbs\"");
    }
    else
    {
        o_StringBuilder.append("REM All OK");
    }
    File o_AdminShellFile = new File(getPathUserHomeConfigDirectory() +"\\WindowsAdmin_Close.bat");
    try
    {
        if(o_AdminShellFile.exists())
            o_AdminShellFile.delete();
        o_AdminShellFile.createNewFile();
        FileWriter o_FileWriter = new FileWriter(o_AdminShellFile);
        BufferedWriter o_BufferedWriter = new BufferedWriter(o_FileWriter);
        o_BufferedWriter.write(o_StringBuilder.toString());
        o_BufferedWriter.flush();
        o_BufferedWriter.close();
        o_FileWriter.close();
        o_AdminShellFile.setExecutable(true);
        o_ShellFile = o_AdminShellFile;
    }
    catch (IOException e)
    {
        return null;
    }

    return o_ShellFile;
}


/**
 * The guts of the executable Shell process - can be used stand-alone when needed
 * @param p_File_Shell - a File to be executed
 * @return the captured Shell Operation output as a String, null if any Errors occur
 */
public static String executeShell(File p_File_Shell)
{
    List<String> o_ShellCommands = new ArrayList<String>();
    o_ShellCommands.add(p_File_Shell.getAbsolutePath());
    ProcessBuilder o_ProcessBuilder = new ProcessBuilder(o_ShellCommands);
    // Merging stderr into stdout lets the single reader below drain both streams, so the batch
    // process cannot stall on a full, unread error pipe.
    o_ProcessBuilder.redirectErrorStream(true);
    Process o_ShellProcess = null;
    try
    {
        o_ShellProcess = o_ProcessBuilder.start();
    }
    catch (IOException e)
    {
        return null;
    }
    StringBuilder stringShellOutput = new StringBuilder();
    BufferedReader o_BufferedReader = new BufferedReader(new InputStreamReader(o_ShellProcess.getInputStream()));
    String stringLine = null;
    String stringPrevious = null;
    try
    {
        while ((stringLine = o_BufferedReader.readLine()) != null)
        {
            // Consecutive duplicate lines are collapsed
            if (!stringLine.equals(stringPrevious))
            {
                // Only runs that repeat the previous line are dropped. For example, lines a, a, b,
                // a come back as "a\nb\na\n".
                stringPrevious = stringLine;
                stringShellOutput.append(stringLine).append('\n');
            }
        }
        o_BufferedReader.close();
    }
    catch (IOException e)
    {
        try
        {
            o_BufferedReader.close();
        }
        catch (Exception e2)
        {
            // Ignored
        }
        return null;
    }
    try
    {
        // Output is read to the end before waiting for exit. A nonzero exit code only echoes the
        // output to stderr; the output is still returned, and null means only a failed start, a
        // read error or an interrupt.
        if (o_ShellProcess.waitFor() != 0)
        {
            System.err.println(stringShellOutput.toString());
        }
    }
    catch (InterruptedException e)
    {
        return null;
    }
    return stringShellOutput.toString();
}


} // End OSChecker class
