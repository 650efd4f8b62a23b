/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.pelretro.vinreader.activities;

public class GridWithSectionLayoutManager
{
}
