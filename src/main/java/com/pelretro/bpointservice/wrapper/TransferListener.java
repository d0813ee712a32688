/*
 * Callbacks for a transfer: progress as a fraction, then finished or failed.
 */
package com.pelretro.bpointservice.wrapper;

public interface TransferListener {
    void onProgress(float percentage);
    void onFinished();
    void onFailed();
}
