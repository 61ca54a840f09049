/*
 * Carries one backup job to schedule as an immutable pair of job name and setting map, created by
 * Jackson through the annotated constructor with unknown JSON fields skipped.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * One backup job to schedule: its name (owner prefix and indices, e.g. "core:bpc-configuration")
 * and its backup setting as map (see de.solnotor.bpc.api.BackupSetting#asMap).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BackupJobScheduleActionEntryDTO {

    private final String jobName;
    private final Map<String, Object> backupSettingMap;

    @JsonCreator
    public BackupJobScheduleActionEntryDTO(@JsonProperty("jobName") String jobName,
                                           @JsonProperty("backupSettingMap") Map<String, Object> backupSettingMap) {
        this.jobName = jobName;
        // The map is stored as passed, without a copy, so later changes by the caller show through
        // getBackupSettingMap; either argument may be null.
        this.backupSettingMap = backupSettingMap;
    }

    public String getJobName() {
        return jobName;
    }

    public Map<String, Object> getBackupSettingMap() {
        return backupSettingMap;
    }

    @Override
    public String toString() {
        return "BackupJobScheduleActionEntryDTO{jobName=" + jobName + ", backupSettingMap=" + backupSettingMap + "}";
    }

}
