/*
 * Callback with one no-argument method, onSuccess, and no failure callback.
 */
package com.valdelix.baselibrary.listeners;

public interface OnPhotographListener {

    void onSuccess();
}
