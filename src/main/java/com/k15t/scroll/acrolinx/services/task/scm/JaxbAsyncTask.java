/*
 * Holds a task's state in JAXB-bound fields for serialization. With XmlAccessType.NONE only fields
 * marked @XmlElement are bound, including the private result. One constructor builds an already
 * finished snapshot from a bare result; another copies the state of an AsyncTaskInfo.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "JaxbAsyncTask")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbAsyncTask<Result> {

    @XmlElement
    public String id;
    /**
     * Neither constructor sets name, so it must be assigned directly.
     */
    @XmlElement
    public String name;
    @XmlElement
    public Integer clusterNo;
    @XmlElement
    public Long startTimestamp;
    @XmlElement
    public Long completionTimestamp;
    @XmlElement
    public boolean started;
    @XmlElement
    public boolean cancelled;
    @XmlElement
    public boolean hasFailed;
    @XmlElement
    public boolean finished;
    @XmlElement(nillable = true)
    public JaxbMessage failureMessage;
    @XmlElement
    public Integer progress;
    @XmlElement
    public String message;
    @XmlElement(nillable = true)
    public String resourceLocation;
    @XmlElement
    private Result result;

    public JaxbAsyncTask() {
    }

    /**
     * Describes a successfully finished task at 100% progress with the completion time set to now;
     * id, name, start time and cluster number stay null.
     */
    public JaxbAsyncTask(Result result, String resourceLocation) {
        this.completionTimestamp = System.currentTimeMillis();
        this.started = true;
        this.cancelled = false;
        this.hasFailed = false;
        this.finished = true;
        this.progress = 100;
        this.result = result;
        this.resourceLocation = resourceLocation;
    }

    public JaxbAsyncTask(AsyncTaskInfo<Result> asyncTask) {
        this.id = asyncTask.getId();
        if(asyncTask.getStartTimestamp() != null) {
            this.startTimestamp = asyncTask.getStartTimestamp();
        }
        this.clusterNo = asyncTask.getClusterNode();
        // A task counts as started in every state except SCHEDULED.
        this.started = asyncTask.getTaskState() != AsyncTaskState.SCHEDULED;
        this.finished = asyncTask.isFinished();
        // The result is copied only for COMPLETED, so failed or cancelled tasks serialize with no
        // result.
        this.result = asyncTask.getTaskState() == AsyncTaskState.COMPLETED ? asyncTask.getResult() : null;
        if(asyncTask.getCompletionTimestamp() != null) {
            this.completionTimestamp = asyncTask.getCompletionTimestamp();
        }
        this.cancelled = asyncTask.getTaskState() == AsyncTaskState.CANCELLED;
        this.progress = asyncTask.getProgress();
        this.message = asyncTask.getStatusMessage();
        if(asyncTask.getResourceLocation() != null) {
            this.resourceLocation = asyncTask.getResourceLocation().toString();
        }

        // failureMessage is filled only for failed tasks; otherwise it stays null and, being
        // nillable, is written as nil.
        this.hasFailed = asyncTask.hasFailed();
        if(this.hasFailed) {
            this.failureMessage = new JaxbMessage(asyncTask.getFailureCause());
        }
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    @Override
    public String toString() {
        // result, failureMessage and resourceLocation are left out of this text.
        return "JaxbAsyncTask{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", clusterNo='" + clusterNo + '\'' +
                ", completionTimestamp='" + completionTimestamp + '\'' +
                ", startTimestamp='" + startTimestamp + '\'' +
                ", started=" + started +
                ", finished=" + finished +
                ", cancelled=" + cancelled +
                ", hasFailed=" + hasFailed +
                ", progress=" + progress +
                ", message='" + message + '\'' +
                '}';
    }

    public boolean isFinished() {
        return finished;
    }

    public String getId() {
        return id;
    }
}
