/** Stand-in for Firebase JobDispatcher's Job: a service class name and a tag, made by its Builder. */
package com.firebase.jobdispatcher;

public final class Job implements JobParameters {
    private final String service;
    private final String tag;

    Job(String service, String tag) {
        this.service = service;
        this.tag = tag;
    }

    @Override
    public String getTag() {
        return tag;
    }

    public String getService() {
        return service;
    }

    public static final class Builder {
        private String service;
        private String tag;

        public Builder setService(Class<? extends JobService> serviceClass) {
            service = serviceClass.getName();
            return this;
        }

        public Builder setTag(String value) {
            tag = value;
            return this;
        }

        /**
         * This stub does no validation, unlike JobDispatcher, whose build throws when the service
         * or tag is missing.
         */
        public Job build() {
            return new Job(service, tag);
        }
    }
}
