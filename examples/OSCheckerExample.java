import OS.OSChecker;

import java.io.File;

/**
 * Shows OSChecker as the client program uses it: start check, OS facts, a shell script, close check.
 * Call: java -cp target/classes examples/OSCheckerExample.java &lt;ProgramName&gt; [script]
 */
public class OSCheckerExample
{
    /**
     * Runs the start check for args[0], prints the OS facts, runs the script args[1] if given, then the close check.
     */
    public static void main(String[] args)
    {
        boolean     boolStartOK;
        String      stringShellAnswer;

        // args[0] is required: with no arguments this throws ArrayIndexOutOfBoundsException before
        // anything is printed.
        boolStartOK = OSChecker.checkProgramStart(args[0]);
        System.out.println("Program start OK: " + boolStartOK);
        System.out.println("OS name:          " + OSChecker.getOSName());
        System.out.println("OS version:       " + OSChecker.getOSVersion());
        System.out.println("OS architecture:  " + OSChecker.getOSArchitecture());
        System.out.println("OS group flag:    " + OSChecker.getOSGroupFlag());
        System.out.println("Java home:        " + OSChecker.getPathJavaHomeDirectory());
        System.out.println("User home:        " + OSChecker.getPathUserHomeDirectory());
        System.out.println("Config folder:    " + OSChecker.getPathUserHomeConfigDirectory());

        // The script is optional and runs only when a second argument is given.
        if (args.length > 1)
        {
            // executeShell gives null for a file that can't run, and println then prints "null".
            stringShellAnswer = OSChecker.executeShell(new File(args[1]));
            System.out.println("Shell answer:");
            System.out.println(stringShellAnswer);
        }

        System.out.println("Program close OK: " + OSChecker.checkProgramClose());
    }
}
