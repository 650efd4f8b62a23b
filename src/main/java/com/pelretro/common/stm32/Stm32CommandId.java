/*
 * Maps each command to the 16-bit code that Stm32Packet writes into bytes 2-3 of its header, and
 * maps a received code back to a constant.
 */
package com.pelretro.common.stm32;

import com.pelretro.common.util.IntegerEnum;

public enum Stm32CommandId implements IntegerEnum
{
    eCmdBtlAppl             (0x0100),
    eCmdBtlBoot             (0x0101),
    eCmdBtlInit             (0x0102),
    eCmdBtlSetFlashAddr     (0x0103),
    eCmdBtlSetFlashSize     (0x0104),
    eCmdBtlFlashingMode     (0x0105),
    eCmdBtlFlashData        (0x0106),
    eCmdBtlAll              (0x0107),

    eCmdDiag                (0x0200),
    eCmdDiagReadVer         (0x03ff),

    eCmdDiagRpc_v3          (0x0500),
    eCmdDiagKwp1281         (0x0501),

    eCmdGetIfaceId          (0x0502),
    eCmdAuthChallenge       (0x0503),
    eCmdSetLatency          (0x0504),
    eCmdSetHwFilter         (0x0505),

    eCmdUnknown             (0x0fff)
    ;
  
    private final int rawValue;
    
    Stm32CommandId(int rawValue_) {
        rawValue = rawValue_;
    }
    
    public int getRawValue() {
        return rawValue;
    }
  
    /**
     * Linear scan over values() that never returns null: 0x0106 gives eCmdBtlFlashData, and any
     * unlisted code such as 0x0300 gives eCmdUnknown, which the packet parser then rejects.
     */
    public static Stm32CommandId fromRaw(int value) {
        for (Stm32CommandId v: values())
            if (v.getRawValue() == value)
                return v;
        return eCmdUnknown;
    }
}
