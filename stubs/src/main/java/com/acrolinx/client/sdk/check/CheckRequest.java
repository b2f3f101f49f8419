package com.acrolinx.client.sdk.check;

/**
 * Stand-in for the Acrolinx SDK's check request: the content, its options and its reference.
 */
public class CheckRequest {

    private final String content;
    private CheckOptions checkOptions;
    private String contentReference;

    private CheckRequest(String content) {
        this.content = content;
    }

    public static Builder ofDocumentContent(String content) {
        return new Builder(new CheckRequest(content));
    }

    public String getContent() {
        return content;
    }

    public CheckOptions getCheckOptions() {
        return checkOptions;
    }

    public String getContentReference() {
        return contentReference;
    }

    public static class Builder {
        private final CheckRequest request;

        private Builder(CheckRequest request) {
            this.request = request;
        }

        public Builder withCheckOptions(CheckOptions checkOptions) {
            request.checkOptions = checkOptions;
            return this;
        }

        public Builder withContentReference(String contentReference) {
            request.contentReference = contentReference;
            return this;
        }

        public CheckRequest build() {
            return request;
        }
    }
}
