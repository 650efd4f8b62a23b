/*
 * Declares an empty final class with no fields or methods.
 */
package com.pelretro.vinreader.models;

public final class VinSession$$ExternalSyntheticApiModelOutline0 {
}
