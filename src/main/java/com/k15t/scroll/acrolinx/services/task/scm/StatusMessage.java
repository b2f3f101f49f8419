/*
 * Immutable pair of a severity and a text, readable only through toString, for example
 * StatusMessage{severity=Warning, message='x'}.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

/**
 * A message of a task's progress monitor with its severity.
 */
public class StatusMessage {

    public enum Severity {
        Error, Warning, Info
    }

    private final Severity severity;

    private final String message;

    public StatusMessage(Severity severity, String message) {
        this.severity = severity;
        this.message = message;
    }

    @Override
    public String toString() {
        return "StatusMessage{" + "severity=" + severity + ", message='" + message + '\'' + '}';
    }
}
