package com.k15t.scroll.acrolinx.model.check;

import com.k15t.scroll.acrolinx.services.client.AcrolinxCheckResult;

import java.util.List;

/**
 * Holds the check results of pages whose score has been updated
 */
public class ScoreUpdates {

	private final List<AcrolinxCheckResult> updatedPages;
	
	public ScoreUpdates(List<AcrolinxCheckResult> updatedPages){
		super();
		// The list is kept as passed in, not copied, and the getter returns that same instance.
		this.updatedPages = updatedPages;
	}

	/**
	 * @return the updatedPages
	 */
	public List<AcrolinxCheckResult> getUpdatedPages() {
		return updatedPages;
	}

	@Override
	public String toString() {
		return "ReportTaskResult [updatedPages=" + updatedPages + "]";
	}
}
