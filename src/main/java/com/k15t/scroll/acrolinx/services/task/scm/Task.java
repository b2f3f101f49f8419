/*
 * Common read-only view of a task: its name, the URI returned as its resource location and the
 * monitor that tracks its progress.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import java.net.URI;

public interface Task {
    String getName();

    URI getResourceLocation();

    TaskProgressMonitor getProgressMonitor();
}
