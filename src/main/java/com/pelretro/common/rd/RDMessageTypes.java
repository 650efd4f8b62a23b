package com.pelretro.common.rd;

import com.pelretro.common.util.IntegerEnum;

/**
 * Extra message types used to convey state and specific information.
 */
public enum RDMessageTypes implements IntegerEnum
{
    /**
     * Raw values are message-type codes. No constant has 8, and there is no reverse lookup here.
     */
    kMessageNormal(0),
    kMessageFastInit(1),
    kMessageSlowInit(2),
    kMessageRawCanWakeup(3),

    /* Transport Layer 2.x specific */
    kMessageTp2Setup(4),

    /* Custom KWP1281 Wakeup. Special handling, not included in regular autodetect. */
    kMessageKWP1281Setup(5),

    kMessageTp1_6Setup(6),
    
    // Tester present. End user does not need to constantly send tester present messages using a timer.
    // By adding it to the queue using this message type it will be sent immediately if the code is free,
    //  or it will be sent after the current data is finished transferring.
    kMessageTesterPresent(7),

    /* Transport Layer 2.x specific */
    kMessageTp2Disconnect(9);

    private final int rawValue;
    RDMessageTypes(int rawValue) { this.rawValue = rawValue; }
    public int getRawValue() {return rawValue;}
}
