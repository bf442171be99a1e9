/*
 * Keeps the most recent log lines in memory, at most 100, dropping the oldest first. Every
 * overload builds one string and ends in log(String), and the Throwable ones also pass the
 * exception to AirbrakeNotifier.notify.
 */
package org.brineto;

import java.util.LinkedList;
import java.util.List;

import org.brineto.airbrake.AirbrakeNotifier;

public class Logger {

    private static int maxSize = 100;
    private static LinkedList<String> log = new LinkedList<String>();

    public static void log(String s) {
        log.add(s);
        if (log.size() > maxSize)
            log.removeFirst();
    }

    public static void log(Object s) {
        log(String.valueOf(s));
    }

    public static void log(String tag, Object s) {
        log(tag + ": " + s);
    }

    public static void log(String tag, Object s, Throwable t) {
        log(tag + ": " + s, t);
    }

    public static void log(String s, Throwable t) {
        log(s + ". " + t.getMessage());
        AirbrakeNotifier.notify(t);
    }

    /**
     * Hands over the current list and starts a fresh one, so each line is returned only once.
     */
    public static List<String> getAndClearLog() {
        List<String> l = log;
        log = new LinkedList<String>();
        return l;
    }

}
