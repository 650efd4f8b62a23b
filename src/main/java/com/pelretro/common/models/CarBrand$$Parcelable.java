/*
 * Serializes a CarBrand into an Android Parcel and rebuilds it, as the Parcelable wrapper for that
 * model. write and read keep to one format through IdentityCollection. The first time an instance
 * is seen, its new key is written, followed by imageResource, extension, initialSequence, name and
 * folderName. A repeat is written as its key alone and read back as the same object. The field
 * order in write and read must stay identical, or every later field is misread.
 */
package com.pelretro.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class CarBrand$$Parcelable
    implements Parcelable, ParcelWrapper<CarBrand>
{

    private CarBrand carBrand$$0;

    public CarBrand$$Parcelable(CarBrand carBrand)
    {
        carBrand$$0 = carBrand;
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i)
    {
        write(carBrand$$0, parcel, i, new IdentityCollection());
    }

    public static void write(CarBrand carBrand, Parcel parcel, int i, IdentityCollection identitycollection)
    {
        // -1 means this instance has not yet been written with this identity collection.
        int key = identitycollection.getKey(carBrand);
        if(key != -1)
        {
            parcel.writeInt(key);
        } else
        {
            parcel.writeInt(identitycollection.put(carBrand));
            parcel.writeInt(carBrand.imageResource);
            parcel.writeString(carBrand.extension);
            parcel.writeString(carBrand.initialSequence);
            parcel.writeString(carBrand.name);
            parcel.writeString(carBrand.folderName);
        }
    }

    public CarBrand getParcel()
    {
        return carBrand$$0;
    }

    public static final android.os.Parcelable.Creator<CarBrand$$Parcelable> CREATOR = new android.os.Parcelable.Creator<CarBrand$$Parcelable>() {

        public CarBrand$$Parcelable createFromParcel(Parcel parcel)
        {
            return new CarBrand$$Parcelable(read(parcel, new IdentityCollection()));
        }

        public CarBrand$$Parcelable[] newArray(int i)
        {
            return new CarBrand$$Parcelable[i];
        }

    }
;

    public static CarBrand read(Parcel parcel, IdentityCollection identitycollection)
    {
        int key = parcel.readInt();
        // A known key points either to a finished object, which is returned as is, or to a
        // reserved slot still being built, which means an instance loop.
        if(identitycollection.containsKey(key))
        {
            if(identitycollection.isReserved(key))
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            else
                return (CarBrand)identitycollection.get(key);
        } else
        {
            // Reserving a slot before reading the fields lets a nested read of the same key hit
            // the reserved check above.
            int reservedKey = identitycollection.reserve();
            CarBrand carBrand = new CarBrand();
            identitycollection.put(reservedKey, carBrand);
            carBrand.imageResource = parcel.readInt();
            carBrand.extension = parcel.readString();
            carBrand.initialSequence = parcel.readString();
            carBrand.name = parcel.readString();
            carBrand.folderName = parcel.readString();
            identitycollection.put(key, carBrand);
            return carBrand;
        }
    }

}
