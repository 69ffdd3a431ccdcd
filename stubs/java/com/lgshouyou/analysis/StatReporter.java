/*
 * Stand-in for StatReporter of the stats SDK com.lgshouyou.analysis (not served by any registry):
 * instead of sending, it records each reported action and its value in a list.
 */
package com.lgshouyou.analysis;

import java.util.ArrayList;
import java.util.List;

public class StatReporter {

    private static final StatReporter INSTANCE = new StatReporter();

    private final List<String[]> actions = new ArrayList<String[]>();

    public static StatReporter getInstance() {
        return INSTANCE;
    }

    public synchronized void onAction(String action, String value) {
        actions.add(new String[] { action, value });
    }
}
