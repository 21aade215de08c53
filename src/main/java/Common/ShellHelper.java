package Common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ShellHelper {
    public static class ShellResult {
        private final int __ExitCode;
        private final String __Output;

        ShellResult(int exitCode, String output) {
            __ExitCode = exitCode;
            __Output = output;
        }

        public int ExitCode() {
            return __ExitCode;
        }

        public String Output() {
            return __Output;
        }
    }

    /**
     * Runs the command with /bin/sh and answers its exit code and its output (standard error
     * joined); a command that cannot start answers -1 and the reason.
     */
    public static ShellResult RunShellCommandFull(String command) {
        try {
            // Runs through sh -c, so the shell parses the command, including pipes, quotes and
            // globs.
            Process process = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true).start();
            // Output is read to its end before waitFor. Standard error is merged in, so there is
            // only one pipe to drain and the child cannot block on a full one.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return new ShellResult(process.waitFor(), output);
        } catch (IOException | InterruptedException e) {
            // An interrupt while waiting also answers -1.
            return new ShellResult(-1, e.toString());
        }
    }

    public static String RunShellCommand(String command) {
        // The exit code is dropped, so a failing command still answers its output.
        return RunShellCommandFull(command).Output();
    }
}
