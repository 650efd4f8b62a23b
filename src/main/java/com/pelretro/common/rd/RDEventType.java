package com.pelretro.common.rd;

import com.pelretro.common.util.IntegerEnum;

/**
 * Event type enumeration.
 */
public enum RDEventType implements IntegerEnum
{
    /**
     * Raw values are the event codes exchanged with the other side. Changing a value changes what
     * is sent and how incoming codes are mapped.
     */
    kEventCan(0),
    kEventUart(1),
    kEventGpio(2),
    kEventCanFD(3),
    kEventEthernet(4),
    kEventFlexRay(5),
    kEventRdStatus(6),

    /**
     * Messages that should be handled only by the RDProtocolFacility module;
     * regular transitions to/from protocols, etc. should not be used.
     */
    kEventUser(100),

    /**
     * Create client. eventParam field contains protocol type, rtsCts field
     * contains bus nr., destAddr shall contain rxId whereas sourceAddr
     * should contain txId.
     */
    kEventUserCreateClient(101),

    /**
     * Remove client. eventParam and rtsCts fields are unused, destAddr is
     * client rxId, sourceAddr is client txId.
     */
    kEventUserRemoveClient(102),

    /**
     * Remove all clients except the RDProtocolMapServices, or except this one
     * and RDProtocolMapServices if param is set.
     * Response: sum of status codes (see RDProtocolClient.h for the codes).
     * User id 0x0000000000000001 ~ reserved for general map services client.
     */
    kEventUserRemoveAllClients(103),

    /**
     * Read all data from the diagnostic channel, run autodetect and return
     * the full autodetect message as the incoming RdEvent (in the event
     * parameter field). Status is set to 0 for OK, 1 otherwise (e.g. timeout
     * or no voltage).
     * eventParam and rtsCts fields are unused, in message shall contain the
     * user id for autodetect.
     */
    kEventUserAutodetect(104),

    /**
     * Send, flow control, process responses, etc. Basically everything UDS
     * related goes through this one.
     */
    kEventUserSendMessage(105),

    /**
     * Start session with tester present, etc.
     * Paste the protcol autodetect result into the message payload.
     */
    kEventUserSessionBegin(106),

    /**
     * Client received a message out of band.
     * Not valid as an incoming event.
     */
    kEventUserReceivedMessage(107),

    /**
     * Add more filters to the client that is set up on the other side.
     */
    kEventUserSetAdditionalFilter(108),

    /**
     * End session and shutdown protocol and all messaging (e.g. for functional)
     * Keep user registration cause we may need it.
     */
    kEventUserSessionEnd(109),

    /**
     * GPIO event incoming from jsrdd.
     */
    kEventUserGpio(110),

    /**
     * Set trigger - the data should be located in client queue (not RX/TX,
     * not even messaging services). Trigger should be removed after activation.
     */
    kEventUserSetTrigger(111),

    /**
     * Reconfigure client - in particular specify auto recovery size/delay etc.
     */
    kEventUserReconfigureClient(112),

    /**
     * Remove ALL filters. User ID 0 will remove ALL client filters.
     */
    kEventUserRemoveFilter(113),

    /**
     * Clear TX queue from client. Destination address field set up for both client
     * to clear.
     */
    kEventUserClearTxQueueClient(114),

    /**
     * Delete all active sessions.
     */
    kEventUserDeleteSessions(115),

    /**
     * Set compact/debug mode.
     */
    kEventUserSetCompactMode(120),


    /**
     * Returned by fromRaw for any code without a constant, for example 116 to 119.
     */
    kEventUnknown(255)
    ;

    private final int rawValue;
    RDEventType(int rawValue) { this.rawValue = rawValue; }
    public int getRawValue() {return rawValue;}

    /**
     * Linear scan over the declared constants. An unmatched code gives kEventUnknown, not an
     * exception. If two constants ever share a value, the first one declared wins.
     */
    public static RDEventType fromRaw(int rawValue) {
        for (RDEventType item : RDEventType.values()) {
            if (item.rawValue == rawValue) {
                return item;
            }
        }
        return kEventUnknown;
    }
}
