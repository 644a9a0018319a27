package com.caltavo.weather.forecast.radar.jobs;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

/**
 * Creates the app's evernote jobs by tag.
 */
public class AppJobCreator implements JobCreator {
    @Override
    public Job create(String tag) {
        return WeatherNewsJob.TAG.equals(tag) ? new WeatherNewsJob() : null;
    }
}
