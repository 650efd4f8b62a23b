/*
 * Implemented by enums that expose an int raw value through getRawValue.
 */
package com.pelretro.common.util;

public interface IntegerEnum
{
	public int getRawValue();
}
