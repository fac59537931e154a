/*
 * Declares three media save targets as plain enum constants without fields or methods.
 */
package com.valdelix.baselibrary.model;

public enum MediaSave {
    LOCAL_REMOTE,
    LOCAL,
    REMOTE
}
