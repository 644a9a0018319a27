/*
 * Starts one WeatherServer process per test JVM and hands its address to the tests. The first call
 * runs the java launcher on the source file with port 0 and the place details, reads the first
 * line the process prints and keeps the port from it; later calls reuse the saved url. Every call
 * sets the weather.server property again.
 */
package com.caltavo.weather.forecast.radar;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Starts stubs/WeatherServer.java once per test JVM on a free loopback port and points AppConfig's server
 * setting at it; the process ends with the JVM.
 */
public final class StandInServer {
    private static String url;

    private StandInServer() {
    }

    public static synchronized String start() throws Exception {
        if (url == null) {
            // The source path can be changed with the stub.server.source property; the java
            // launcher runs it straight from source.
            String source = System.getProperty("stub.server.source", "stubs/WeatherServer.java");
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // Port 0 is passed to the server; the place arguments are those the tests expect for
            // the IP lookup, Paris at 48.8566, 2.3522.
            Process process = new ProcessBuilder(java, source, "0", "Paris", "France", "FR", "48.8566", "2.3522")
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // Blocks until the first line arrives; since error output is merged into it, a start
            // failure shows up in the exception message.
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            if (line == null || !line.startsWith("WeatherServer listening on ")) {
                throw new IllegalStateException("stand-in server did not start: " + line);
            }
            url = "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1);
        }
        // Set on every call, even when the server is already running.
        System.setProperty("weather.server", url);
        return url;
    }
}
