/*
 * Lists the numeric result codes returned for messages and operations, and converts a raw code
 * back to its constant.
 */
package com.pelretro.common.rd;

import com.pelretro.common.util.IntegerEnum;

/** Result codes for messages and operations. */
public enum RDResult implements IntegerEnum
{
    kResultOk(0),
    kResultInvalidUserId(1),
    kResultUserAlreadyActive(2),
    kResultCannotCreateClientForBus(3),
    kResultClientRemoveErrQueueNotEmpty(4),
    kResultClientRxMessageTooBig(5),
    kResultUnsupportedMessageType(6),
    kResultBadMessage(7),
    kResultSendTimeout(8),
    kResultReceiveTimeout(9),
    kResultInitFailed(10),
    kResultChannelSetupFailed(11),
    kResultBuffersFull(12),
    kResultError(13),
    kResultTriggerReportStatus(14),

    kResultUnknown(255);

    private final int rawValue;
    RDResult(int rawValue) { this.rawValue = rawValue; }
    public int getRawValue() {return rawValue;}

    /**
     * Scans every constant in turn, so fromInt(7) gives kResultBadMessage, while an unlisted code
     * such as 42 falls through to kResultUnknown.
     */
    public static RDResult fromInt(int rawValue) {
        for (RDResult item : RDResult.values()) {
            if (item.rawValue == rawValue) {
                return item;
            }
        }
        return kResultUnknown;
    }
}
