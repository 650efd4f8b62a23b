/*
 * Describes a car brand by name, image resource, folder and file extension, and builds the paths
 * to its data files from them.
 */
package com.pelretro.common.models;

import org.parceler.Parcel;

@Parcel
public class CarBrand {

    public String name = "";
    public int imageResource = 0;
    public String folderName = "";
    public String initialSequence = "";
    public String extension = ".bin";

    public CarBrand() {

    }

    public CarBrand(String name, int imageResource, String folderName, String initialSequence) {
        this.name = name;
        this.imageResource = imageResource;
        this.folderName = folderName;
        this.initialSequence = initialSequence;
    }

    /**
     * For example, folderName "cars" with the default extension gives "cars/main.bin".
     */
    public String getMainJSONLocation() {
        return folderName + "/main" + extension;
    }

    public String getJSONLocationFor(String variantJsonFile) {
        return folderName + "/" + variantJsonFile + extension;
    }
}
