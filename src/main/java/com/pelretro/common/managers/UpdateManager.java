/*
 * Flashes a firmware image into a device over the shared BluetoothManager and reports progress,
 * success or failure to an UpdateManagerDelegate. start sends an init command and repeats it until
 * the device answers as a bootloader. The chain then sets the flash address, the image size and
 * flashing mode, and streams the image in 512-byte chunks. Each step is sent by sendStm32Command,
 * and the next step runs only from the previous one's callback, so one command is outstanding at a
 * time. start sets the in-progress flag and the BluetoothManager's updating flag, and both are
 * cleared when the update finishes or fails.
 */
package com.pelretro.common.managers;

import android.app.Activity;

import com.pelretro.common.R;
import com.pelretro.common.managers.bluetooth.BluetoothManager;
import com.pelretro.common.stm32.Stm32CommandId;
import com.pelretro.common.stm32.Stm32Error;
import com.pelretro.common.stm32.Stm32Packet;
import com.pelretro.common.util.MLog;
import com.pelretro.common.util.Utils;
import com.pelretro.common.util.UtilsKt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateManager {


    private static final String TAG = "UpdateManager";
    private static final String BT_TAG = "BT";

    /**
     * The flash start address, sent as four little-endian bytes in the set-address command.
     */
    private static final byte[] FLASH_ADDR = Utils.intToByteArray(0x08006000, ByteOrder.LITTLE_ENDIAN);
    /**
     * Compared with bytes 4 to 7 of the init response to tell the bootloader from the running
     * application.
     */
    private static final long BOOT_MAGIC = 2953253037L;

    private UpdateManagerDelegate mDelegate;

    private final BluetoothManager mBluetoothManager = BluetoothManager.sharedManager();
    private byte[] mFlashBytes;

    private Date mStartDate;

    private Activity mActivity;

    private boolean mUpdateIsInProgress = false;
    private int initCounter = 0;

    /**
     * Timer of the command in flight; each new command replaces it, and any response stops
     * whichever timer is stored here.
     */
    private Timer timeoutTimer;

    /**
     * Activity, image and delegate are used by later steps and by timer callbacks, so they must
     * stay valid until the delegate hears that the update ended.
     */
    public void start(Activity activity, byte[] flashBytes, UpdateManagerDelegate delegate) {
        mActivity = activity;
        mFlashBytes = flashBytes;
        mDelegate = delegate;
        mUpdateIsInProgress = true;
        // Every update gets all of its init attempts.
        initCounter = 0;
        // A timer left from an earlier update is stopped so it cannot report a failure into this
        // one.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }
        sendInitCommand();
        mBluetoothManager.setFirmwareUpdating(true);
    }

    public boolean updateIsInProgress() {
        return mUpdateIsInProgress;
    }

    private interface Stm32ResponseCallback {
        void responseReceived(Stm32Packet packet);
    }

    private void sendInitCommand() {
        MLog.e(TAG, "sendInitCommand: " + initCounter);
        // At most five init attempts, including short-payload retries and waits for the
        // application. start resets the counter, so every update gets five.
        if (initCounter >= 5) {
            MLog.e(TAG, "timer timed out");
            updateFailed(mActivity.getString(R.string.alert_message_device_off));
            initCounter = 0;
            return;
        }
        initCounter++;
        // A lost connection fails at once without using the remaining attempts.
        if (!mBluetoothManager.isConnected()) {
            updateFailed(mActivity.getString(R.string.alert_message_device_off));
            return;
        }

        // Progress runs 1 at init, 3 at size, 4 at flashing mode, then 5 to 100 during the data.
        mDelegate.setProgress(1);

        Stm32Packet packet = new Stm32Packet(Stm32CommandId.eCmdBtlInit, null);
        sendStm32Command(packet, response -> {
            MLog.d(BT_TAG, "responseReceived: " + response);

            // A payload shorter than 8 bytes cannot hold the version and magic. The init is sent
            // again 100 ms later, without blocking the main thread that runs this callback.
            if (response.getPayload().length < 8) {
                UtilsKt.Companion.delayMsecsMainThread(100, () -> {
                    sendInitCommand();
                    return null;
                });
                return;
            }
            // Payload layout: bytes 0-1 are the little-endian major with its top bit as the debug
            // flag, byte 2 is minor, byte 3 is build, and bytes 4-7 are the little-endian magic.
            int major = Utils.littleEndianUInt16ValueOf(Utils.sliceByteBuffer(response.getPayload(), 0, 2));
            int minor = response.getPayload()[2] & 0xFF;
            int build = response.getPayload()[3] & 0xFF;
            boolean debug = (major & 0x8000) != 0;
            long boot_magic = Utils.littleEndianUInt32ValueOf(Utils.sliceByteBuffer(response.getPayload(), 4, 4));
            if (boot_magic == BOOT_MAGIC) {
                MLog.d(BT_TAG, "Bootloader " + major + "." + build + "." + minor + " isDebug " + debug);
                setFlashingAddress();
            } else {
                MLog.d(BT_TAG, "Application " + major + "." + build + "." + minor + " isDebug " + debug);
                // The device is still running its application, so the init is repeated after 1000
                // ms for a Modix device or 500 ms otherwise; each repeat counts toward the five
                // attempts.
                UtilsKt.Companion.delayMsecsMainThread(BluetoothManager.sharedManager().isModix() ? 1000 : 500, () -> {
                    sendInitCommand();
                    return null;
                });
            }
        });
    }

    private void setFlashingAddress() {
        // sendStm32Command checks this response for success; its contents are otherwise unused.
        sendStm32Command(new Stm32Packet(Stm32CommandId.eCmdBtlSetFlashAddr, FLASH_ADDR), packet ->
                setFlashingSize());
    }

    private void setFlashingSize() {
        mDelegate.setProgress(3);
        byte[] size = Utils.intToByteArray(mFlashBytes.length, ByteOrder.LITTLE_ENDIAN);
        sendStm32Command(new Stm32Packet(Stm32CommandId.eCmdBtlSetFlashSize, size) , packet -> setFlashingMode());
    }

    private void setFlashingMode() {
        mDelegate.setProgress(4);
        sendStm32Command(new Stm32Packet(Stm32CommandId.eCmdBtlFlashingMode, null) , packet -> {
            sendFlashData(0);
            mStartDate = new Date();
        });
    }

    private void sendFlashData(final int offset) {
        // Maps the offset onto 5 to 100: for a 2048-byte image, offset 1024 gives 1024/2048*95+5 =
        // 52.5, and offset 2048 gives 100.
        float progress = (float) offset/ (float) mFlashBytes.length*95 + 5; // 5-100

        mDelegate.setProgress(progress);

        MLog.i(BT_TAG, "-----------  sendFlashData offset: " + offset + "------" + progress + "-------");
        int MAX_CHUNK_SIZE = 512;
        // A 1300-byte image goes out as chunks of 512, 512 and 276; the call at offset 1300 gets
        // size 0 and finishes the update.
        int chunkSize = Math.min(mFlashBytes.length - offset , MAX_CHUNK_SIZE);
        if (chunkSize <= 0){
            updateFinished();
            return;
        }
        int nextOffset = offset + chunkSize;
        byte[] chunk = new byte[chunkSize];
        ByteBuffer buf = ByteBuffer.wrap(mFlashBytes, offset, chunkSize);
        buf.get(chunk, 0, chunkSize);
        Stm32Packet packet = new Stm32Packet(Stm32CommandId.eCmdBtlFlashData, chunk.clone());
        // The next chunk is sent only from this chunk's success callback, so data never runs ahead
        // of the device's acknowledgement.
        sendStm32Command(packet, response -> sendFlashData(nextOffset));
    }

    private void sendStm32Command(final Stm32Packet flashPacket, final Stm32ResponseCallback callback) {
        // Each command gets a new 15-second timer, which is cancelled when any response arrives.
        // If it fires, the failure is reported from the timer thread, and the timer ends its thread.
        final Timer timer = new Timer("timeout");
        timeoutTimer = timer;
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                MLog.e(TAG, "firmware update timer timed out");
                updateFailed(mActivity.getString(R.string.alert_message_device_off));
            }
        }, 15 * 1000L);
        // The timer is stopped as soon as a response arrives; the checks and the next step then
        // run on the main thread.
        mBluetoothManager.write(flashPacket.toByteArray(), flashResponse -> {
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer.purge();
            }
            UtilsKt.Companion.runOnMainThread(() -> {
                MLog.d("firmware update", "response: " + flashResponse);
                // A response for a different command ends the update with the generic message.
                if (flashPacket.getCommandId() != flashResponse.getCommandId()) {
                    updateFailed(mActivity.getString(R.string.alert_message_generic));
                    return null;
                }
                // The init response carries version data rather than a status code, so it goes to
                // the callback unchecked; every other response needs at least two payload bytes
                // whose little-endian value equals Stm32Error.None.
                if (flashResponse.getCommandId() == Stm32CommandId.eCmdBtlInit) {
                    callback.responseReceived(flashResponse);
                } else {
                    if (flashResponse.getPayload().length > 1
                            && Utils.littleEndianUInt16ValueOf(flashResponse.getPayload()) == Stm32Error.None.getRawValue()) {
                        callback.responseReceived(flashResponse);
                    } else {
                        updateFailed(mActivity.getString(R.string.alert_message_generic));
                    }

                }
                return null;
            });
        });
    }

    /**
     * Runs on the timer thread when a command times out, and on the main thread otherwise.
     */
    private void updateFailed(String reason) {
        mUpdateIsInProgress = false;
        mBluetoothManager.setFirmwareUpdating(false);
        mDelegate.updateFailedWithReason(reason);
    }

    private void updateFinished() {
        // Elapsed milliseconds since flashing mode was confirmed; the log shows whole seconds, so
        // 12500 ms logs as 12s.
        long time = (new Date()).getTime() - mStartDate.getTime();
        MLog.d(BT_TAG, mActivity.getString(R.string.flashing_finished_in) + time/1000 + "s");
        mUpdateIsInProgress = false;
        mBluetoothManager.setFirmwareUpdating(false);
        mDelegate.updateFinished(time);
    }
}
