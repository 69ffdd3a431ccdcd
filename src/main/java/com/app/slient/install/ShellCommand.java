package com.app.slient.install;

import com.pelvevik.autorunmarket.config.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs one shell command, as root through the su found on the PATH, or through sh.
 */
public class ShellCommand {

    private static final String TAG = "ShellCommand";

    public static class CommandResult {
        /** 退出码, -1 when the shell could not be run */
        public int result = -1;
        /** stdout without its trailing newline */
        public String output = "";
        /** stderr without its trailing newline */
        public String error = "";
    }

    /**
     * The command is written to the shell's stdin followed by exit, so it runs with the shell's
     * environment and PATH.
     */
    public static CommandResult execCommand(String command, boolean isRoot) {
        CommandResult ret = new CommandResult();
        Process process = null;
        try {
            process = new ProcessBuilder(isRoot ? "su" : "sh").start();
            OutputStream os = process.getOutputStream();
            os.write((command + "\nexit\n").getBytes("UTF-8"));
            os.flush();
            os.close();
            ret.output = trimNewline(readAll(process.getInputStream()));
            ret.error = trimNewline(readAll(process.getErrorStream()));
            ret.result = process.waitFor();
        } catch (Exception e) {
            AppLog.log(TAG, "execCommand fail cmd=" + command + " ,e=" + e);
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return ret;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static String trimNewline(String s) {
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) == '\n' || s.charAt(end - 1) == '\r')) {
            end--;
        }
        return s.substring(0, end);
    }
}
