package com.cytenor.project.archive;

/** How a project holds its dataset. */
public enum DatasetAttachment {
    NONE,
    EMBEDDED,
    REFERENCE
}
