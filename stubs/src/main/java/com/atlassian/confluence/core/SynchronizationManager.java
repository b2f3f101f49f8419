package com.atlassian.confluence.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Confluence's transaction synchronisation: work registered during a request runs when the host
 * commits that request's change ({@link #commit()}).
 */
public class SynchronizationManager {

    private final ThreadLocal<List<Runnable>> afterCommit = ThreadLocal.withInitial(ArrayList::new);

    public void runOnSuccessfulCommit(Runnable runnable) {
        afterCommit.get().add(runnable);
    }

    public void commit() {
        List<Runnable> work = new ArrayList<>(afterCommit.get());
        afterCommit.remove();
        work.forEach(Runnable::run);
    }
}
