/*
 * Declares how score-update tasks are created for one page, for a space version's outdated pages,
 * or for all of its pages, each for a given language key.
 */
package com.k15t.scroll.acrolinx.services.update;

import com.k15t.scroll.acrolinx.services.update.impl.AcrolinxScoreUpdateTask;

public interface AcrolinxScoreUpdateTaskFactory {

    public AcrolinxScoreUpdateTask createTask(long confluencePageId, String languageKey);

    AcrolinxScoreUpdateTask createTaskForOutdatedPages(String spaceKey, String versionId, String languageKey);

    AcrolinxScoreUpdateTask createTaskForAllPages(String spaceKey, String versionId, String languageKey);
}
