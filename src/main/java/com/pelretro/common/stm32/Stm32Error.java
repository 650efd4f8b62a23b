/*
 * Error kinds whose raw value is their declaration position, so None is 0 and FlashError 8;
 * inserting or reordering constants changes every later code.
 */
package com.pelretro.common.stm32;

import com.pelretro.common.util.IntegerEnum;

public enum Stm32Error implements IntegerEnum
{
    None,
    Generic,

    DataError,
    ChecksumErrorInTransmission,
    ChecksumErrorInReception,

    CommandMismatch,
    WrongResponseSize,
    FlashOperationTimeout,
    FlashError,
    ;

    private final int rawValue;

    Stm32Error() {
        rawValue = ordinal();
    }

    @Override public int getRawValue() {
        return rawValue;
    }
}
