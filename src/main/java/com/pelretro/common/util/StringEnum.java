/*
 * Implemented by enums that expose a String raw value through getRawValue.
 */
package com.pelretro.common.util;

public interface StringEnum
{
	public String getRawValue();
}
