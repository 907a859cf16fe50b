/*
 * Keeps one process-wide history of send attempts, oldest first. add trims the history after each
 * insert, and getLogs returns a newest-first copy. Both methods synchronize on the class, so the
 * sender thread and readers can call them at the same time.
 */
package com.nortatro.lib.mail.sender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

class MailLogManager
{

    private static final List<MailLog> logList = new LinkedList<>();
    private static final int THRESHOLD_SIZE_INITIAL = 100;
    /**
     * Seven days: 1000*60*60*24*7 = 604,800,000 ms, which still fits in int arithmetic.
     */
    private static final long THRESHOLD_AGE_MS = 1000*60*60*24*7;

    private static final int THRESHOLD_SIZE_STRICT_UPPER_BOUND = 1000;

    static synchronized List<MailLog> getLogs()
    {
        List<MailLog> l = new ArrayList<>();
        l.addAll(logList);
        Collections.reverse(l);
        return l;
    }

    static synchronized void add(MailLog logIn)
    {
        logList.add(logIn);

        // Up to 100 entries are kept no matter how old they are.
        if (logList.size() <= THRESHOLD_SIZE_INITIAL) {
            return;
        }

        MailLog oldest = logList.get(0);
        // Removes entries older than seven days from the front, but never goes below 100. For
        // example, with 150 entries that are all stale, 50 are removed.
        while (oldest.getAgeMS() > THRESHOLD_AGE_MS
                && logList.size() > THRESHOLD_SIZE_INITIAL) {
            logList.remove(0);
            oldest = logList.get(0);
        }

        // Hard cap: whatever their age, only the newest 1000 entries are kept.
        while (logList.size() > THRESHOLD_SIZE_STRICT_UPPER_BOUND) {
            logList.remove(0);
        }

    }

    private static synchronized void clear()
    {
        logList.clear();
    }

}
