/*
 * Receives update progress from 1 to 100, the flashing time in milliseconds, or a failure message.
 */
package com.pelretro.common.managers;

public interface UpdateManagerDelegate {
    void setProgress(float progress);
    void updateFinished(long time);
    void updateFailedWithReason(String reason);
}
