/*
 * Builds AcrolinxScoreUpdateTask instances for three page selections: one page, a space version's
 * outdated pages, or all of its pages. Each public method creates the matching PageListProvider,
 * lets Spring autowire and initialize it, and passes it to the private createTask. That method
 * pairs the provider with a newly created Acrolinx client and then autowires the task itself.
 */
package com.k15t.scroll.acrolinx.services.update.impl;

import com.atlassian.sal.api.message.I18nResolver;
import com.k15t.scroll.acrolinx.model.check.PageListProvider;
import com.k15t.scroll.acrolinx.services.client.AcrolinxClient;
import com.k15t.scroll.acrolinx.services.client.AcrolinxClientFactory;
import com.k15t.scroll.acrolinx.services.provider.impl.AllPagesInSpaceProvider;
import com.k15t.scroll.acrolinx.services.provider.impl.OutdatedPagesProvider;
import com.k15t.scroll.acrolinx.services.provider.impl.SinglePageProvider;
import com.k15t.scroll.acrolinx.services.update.AcrolinxScoreUpdateTaskFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultAcrolinxScoreUpdateTaskFactory implements AcrolinxScoreUpdateTaskFactory {

    @Autowired
    private AcrolinxClientFactory acrolinxClientFactory;
    @Autowired
    private AutowireCapableBeanFactory autowireCapableBeanFactory;
    @Autowired
    private I18nResolver i18nResolver;

    @Override
    public AcrolinxScoreUpdateTask createTask(long confluencePageId, String languageKey) {
        PageListProvider pageListProvider = new SinglePageProvider(confluencePageId);
        // Providers are created with new, so autowireBean and initializeBean are what give them
        // their dependencies and run their initialization callbacks.
        autowireCapableBeanFactory.autowireBean(pageListProvider);
        autowireCapableBeanFactory.initializeBean(pageListProvider, "pageListProvider");
        return createTask(pageListProvider, languageKey);
    }

    @Override
    public AcrolinxScoreUpdateTask createTaskForOutdatedPages(String spaceKey, String versionId, String languageKey) {
        PageListProvider pageListProvider = new OutdatedPagesProvider(spaceKey, versionId);
        autowireCapableBeanFactory.autowireBean(pageListProvider);
        autowireCapableBeanFactory.initializeBean(pageListProvider, "pageListProvider");
        return createTask(pageListProvider, languageKey);
    }

    @Override
    public AcrolinxScoreUpdateTask createTaskForAllPages(String spaceKey, String versionId, String languageKey) {
        PageListProvider pageListProvider = new AllPagesInSpaceProvider(spaceKey, versionId);
        autowireCapableBeanFactory.autowireBean(pageListProvider);
        autowireCapableBeanFactory.initializeBean(pageListProvider, "pageListProvider");
        return createTask(pageListProvider, languageKey);
    }

    private AcrolinxScoreUpdateTask createTask(PageListProvider pageListProvider, String languageKey) {
        // Each task gets its own client from the factory instead of sharing one.
        AcrolinxClient acrolinxClient = acrolinxClientFactory.createClient();
        AcrolinxScoreUpdateTask result = new AcrolinxScoreUpdateTask(
                i18nResolver,
                acrolinxClient,
                pageListProvider,
                languageKey);
        // The task's @Autowired fields, such as the transaction template and page manager, are set
        // only here; without this they stay null and execute fails.
        autowireCapableBeanFactory.autowireBean(result);
        autowireCapableBeanFactory.initializeBean(result, "acrolinxScoreUpdateTask");
        return result;
    }
}
