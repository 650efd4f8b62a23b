/*
 * Holds two public lists of CarBrand entries, each built from a name, a drawable resource and two
 * strings, and loads text or JSON from the app's assets. loadJsonFromAssets calls the two-argument
 * loadStringFromAssets, which calls the three-argument version with XOR on. That version reads the
 * whole asset as one string and, when asked, XORs its UTF-8 bytes with Utils.xorKey before
 * decoding them again.
 */
package com.pelretro.common.util;

import android.content.Context;

import com.pelretro.common.R;
import com.pelretro.common.models.CarBrand;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class VinReaderUtils {
  ///////////////////////////////////////////////////////////////////////////
  //
  // Public Constants
  //
  ///////////////////////////////////////////////////////////////////////////

  public static final ArrayList<CarBrand> carBrands =
    new ArrayList<CarBrand>() {
      {
        // Double-brace initialization creates an anonymous ArrayList subclass filled by an
        // instance initializer. final only fixes the reference, so the public list can still be
        // changed by any caller.
        add(new CarBrand("Abarth", R.drawable.abarth, "Fiat", "UDS_extended"));
        add(new CarBrand("Alfa Romeo", R.drawable.alfa, "Fiat", "UDS_extended"));
        add(new CarBrand("Aston Martin", R.drawable.aston, "", ""));
        add(new CarBrand("Audi", R.drawable.audi, "", ""));
        add(new CarBrand("", R.drawable.bmw, "", "CAN_Fseries"));
        add(new CarBrand("Chevrolet", R.drawable.chevrolet, "Opel", "CAN"));
        add(new CarBrand("Chrysler", R.drawable.chrysler, "Fiat", "UDS_extended"));
        add(new CarBrand("Citroën", R.drawable.citroen, "", "CAN"));
        add(new CarBrand("Dacia", R.drawable.dacia, "Renault", "CAN"));
        add(new CarBrand("Datsun", R.drawable.datsun, "Nissan", "CAN"));
        add(new CarBrand("Dodge", R.drawable.dodge, "Fiat", "UDS_extended"));
        add(new CarBrand("Fiat", R.drawable.fiat, "Fiat", "UDS_extended"));
        add(new CarBrand("Ferrari", R.drawable.ferrari, "Fiat", "UDS_extended"));
        add(new CarBrand("Ford", R.drawable.ford, "Ford", ""));
        add(new CarBrand("Honda", R.drawable.honda, "Honda", ""));
        add(new CarBrand("Hyundai", R.drawable.hyundai, "", "CAN"));
        add(new CarBrand("Infinity", R.drawable.infinity, "Nissan", "CAN"));
        add(new CarBrand("Jaguar", R.drawable.jaguar, "Ford", ""));
        add(new CarBrand("Jeep", R.drawable.jeep, "Fiat", "UDS_extended"));
        add(new CarBrand("", R.drawable.kia, "", "CAN"));
        add(new CarBrand("", R.drawable.ktm, "", ""));
        add(new CarBrand("Lada", R.drawable.lada, "Lada", ""));
        add(new CarBrand("Lancia", R.drawable.lancia, "Fiat", "UDS_extended"));
        add(new CarBrand("Landrover", R.drawable.landrover, "Ford", ""));
        add(new CarBrand("Lexus", R.drawable.lexus, "Toyota", "CAN"));
        add(new CarBrand("Lincoln", R.drawable.lincoln, "Ford", ""));
        add(new CarBrand("Maserati", R.drawable.maserati, "Fiat", "UDS_extended"));
        add(new CarBrand("Mazda", R.drawable.mazda, "Ford", ""));
        add(new CarBrand("Mercedes", R.drawable.mercedes, "", "Main"));
        add(new CarBrand("Mini", R.drawable.mini, "", "CAN_Fseries"));
        add(new CarBrand("Mitsubishi", R.drawable.mitsubishi, "Mitsubishi", "CAN"));
        add(new CarBrand("Nissan", R.drawable.nissan, "Nissan", "CAN"));
        add(new CarBrand("Opel", R.drawable.opel, "Opel", "CAN"));
        add(new CarBrand("Peugeot", R.drawable.peugeot, "", "CAN"));
        add(new CarBrand("Polaris", R.drawable.polaris, "", ""));
        add(new CarBrand("Porsche", R.drawable.porsche, "Porsche", ""));
        add(new CarBrand("Renault", R.drawable.renault, "Renault", "CAN"));
        add(new CarBrand("Scion", R.drawable.scion, "Toyota", "CAN"));
        add(new CarBrand("Seat", R.drawable.seat, "", ""));
        add(new CarBrand("", R.drawable.skoda, "", ""));
        add(new CarBrand("Smart", R.drawable.smart, "", "Main"));
        add(new CarBrand("Subaru", R.drawable.subaru, "Subaru", "CAN"));
        add(new CarBrand("", R.drawable.suzuki, "", ""));
        add(new CarBrand("Toyota", R.drawable.toyota, "Toyota", "CAN"));
        add(new CarBrand("Vauxhall", R.drawable.vauxhall, "Opel", "CAN"));
        add(new CarBrand("Volvo", R.drawable.volvo, "Ford", "Volvo_extended"));
        add(new CarBrand("", R.drawable.vw, "", ""));
      }
    };

  /**
   * The same name string appears in both this list and carBrands with different drawables and
   * strings, so a lookup must choose the right list.
   */
  public static final ArrayList<CarBrand> heavyBrands =
    new ArrayList<CarBrand>() {
      {
        add(new CarBrand("Apache", R.drawable.apache, "", ""));
        add(new CarBrand("Artec", R.drawable.artec, "", ""));
        add(new CarBrand("Claas", R.drawable.claas, "", ""));
        add(new CarBrand("", R.drawable.daf, "", ""));
        add(new CarBrand("", R.drawable.deutz, "", ""));
        add(new CarBrand("Fendt", R.drawable.fendt, "", ""));
        add(new CarBrand("", R.drawable.gaz, "", ""));
        add(new CarBrand("Hyundai", R.drawable.hyundaihd, "", ""));
        add(new CarBrand("", R.drawable.jcb, "", ""));
        add(new CarBrand("Iveco", R.drawable.iveco, "Fiat", "UDS_extended"));
        add(new CarBrand("Kenworth", R.drawable.kenworth, "", ""));
        add(new CarBrand("Massey Ferguson", R.drawable.massey, "", ""));
        add(new CarBrand("", R.drawable.man, "", ""));
        add(new CarBrand("Merlo", R.drawable.merlo, "", ""));
        add(new CarBrand("Mercedes", R.drawable.mercedes, "MBHeavy", "Broadcast"));
        add(new CarBrand("Peterbilt", R.drawable.peterbilt, "", ""));
        add(new CarBrand("Scania", R.drawable.scania, "Scania", ""));
        add(new CarBrand("Tecnoma", R.drawable.tecnoma, "", ""));
        add(new CarBrand("Sinotruck", R.drawable.sinotruck, "", ""));
      }
    };

  ///////////////////////////////////////////////////////////////////////////
  //
  // Public Methods
  //
  ///////////////////////////////////////////////////////////////////////////

  public static String loadStringFromAssets(Context context, String resourceName)
    throws IOException {

    // Defaults to XOR decoding, so callers of this overload get decoded text.
    return loadStringFromAssets(context, resourceName, true);
  }

  public static String loadStringFromAssets(
    Context context,
    String resourceName,
    boolean xor) throws IOException {

    final InputStream is = context.getAssets().open(resourceName);
    // The "\\A" delimiter matches only at the start of input, so next() returns the whole stream
    // as one token, and an empty asset gives "".
    final Scanner scanner = new Scanner(is).useDelimiter("\\A");
    final String contentsString = scanner.hasNext() ? scanner.next() : "";
    is.close();

    // Xor content
    if (xor) {
      // The XOR runs on the UTF-8 bytes of the text already read and the result is decoded again
      // as UTF-8. The XORed bytes must form valid UTF-8 for the content to come through unchanged.
      final byte[] contents = contentsString.getBytes(StandardCharsets.UTF_8);
      for (int i = 0; i < contents.length; i++) {
        // The key repeats over the contents by index modulo its length, so a three-byte key is
        // applied as 0, 1, 2, 0, 1 and so on. The & 0xFF makes the key byte 0 to 255 before the
        // XOR, and the cast keeps the low eight bits.
        contents[i] = (byte) (contents[i] ^ (Utils.xorKey[i % Utils.xorKey.length] & 0xFF));
      }
      return new String(contents, StandardCharsets.UTF_8);
    }

    // Return the contents
    return contentsString;
  }

  public static JSONObject loadJsonFromAssets(Context context, String resourceName)
    throws IOException, JSONException {

    // Always uses the XOR-decoding path, and the JSONObject constructor throws JSONException if
    // the text is not a JSON object.
    final String contents = VinReaderUtils.loadStringFromAssets(context, resourceName);

    // Return the contents
    return new JSONObject(contents);
  }
}
