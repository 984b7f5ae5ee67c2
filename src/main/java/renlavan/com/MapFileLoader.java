/*
 * Opens map data from one of two sources. It uses a zip file whose path is stored in the "mapfile"
 * record store, or the app's assets when that record reads "Use Demo Map". The constructor picks
 * the source once. openEntry then returns a stream for a named entry and sets the public length
 * field to its size, which callers read after each call. lookupMessage is static and uses no
 * loader state.
 */
package renlavan.com;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

public final class MapFileLoader {
    private ZipFile zipFile;
    private InputStream stream;
    public int length;
    private boolean useDemo;
    private AssetManager assets;

    /**
     * Opens no source; openEntry needs a source set up by the Context constructor.
     */
    public MapFileLoader() {
    }

    /**
     * If the store is empty or record 1 is null, a placeholder name is used that the zip open is
     * expected to reject. Any exception leaves zipFile and assets both null and useDemo false; the
     * choice is then forgotten and the app exits, so the next start asks for a map again.
     */
    public MapFileLoader(Context context) {
        try {
            // Record 1 of the "mapfile" store holds either a zip path or the demo marker.
            RecordStore store = new RecordStore(context, "mapfile");

            String mapFileName;
            if (store.getRecordCount() == 0) {
                mapFileName = "invalidMapFile";
                System.out.println("is0 " + mapFileName);
            } else {
                byte[] record = store.getRecord(1);
                if (record == null) {
                    mapFileName = "invalidMapFile";
                    System.out.println("is0 data is null, " + mapFileName);
                } else {
                    mapFileName = new String(record);
                }
            }

            // The store is closed before the zip is opened, so the database is released before any
            // failure while opening the zip.
            store.close();

            this.useDemo = false;
            // compareTo returning 0 means an exact, case-sensitive match with the demo marker.
            if (mapFileName.compareTo("Use Demo Map") == 0) {
                this.assets = context.getAssets();
                this.useDemo = true;
            } else {
                // ZipFile opens at once, so a missing or unreadable path throws IOException here,
                // and the catches below handle it.
                this.zipFile = new ZipFile(mapFileName);
            }
        } catch (IOException e) {
            System.out.println("is1 " + e.getMessage());
        } catch (Exception e) {
            System.out.println("is2 " + e.getMessage());
        }
        if (this.zipFile == null && this.assets == null) {
            ((VGPS) context).clearMapFile();
            ((VGPS) context).exitApp();
        }
    }

    // Maps an encoded message key to its display text; unknown keys are returned unchanged.
    public static String lookupMessage(String message) {
        // Keys are compared whole and case-sensitively. A null message throws inside the try, and
        // the method then returns that exception's message, which may itself be null.
        try {
            if (message.equals("56C13CCBE212C5309ECD8E074568CE6AD96B19E6D400EFF9E7C90E1D6F0E188BCAA174A257E1A054834815D30E325BB72C77423C8D6B971B4D8542946EFBFFBEB1545396BC5ED39DAE42A56C07E3CA6B")) {
                message = "This application is not licensed. Please purchase it from Android Market.";
            } else if (message.equals("EFECA2ECBD28917B8722D0F8B1CDADE062DD80C4E190573F6E273662591FC9E2C88B780329DD4D46E1A3FE7D3615A399")) {
                message = "http://market.android.com/details?id=";
            } else if (message.equals("62699E1EE0ECC4E3B2C3EAC65DF7BD2A")) {
                message = "..";
            } else if (message.equals("0F8C22F34F079720FE13C2855236A652")) {
                message = "Exit";
            } else if (message.equals("748A3CF674000CB429945FD10E40FE3FFE2F047DA4371B9B9D601418B07E09CC8F306A72F8C475DB5BC0E01C5F0ABFC9581583F72998F1143AF24A34C668F71A")) {
                message = "Paypal transaction id has already activated and used.";
            } else if (message.equals("748A3CF674000CB429945FD10E40FE3F197D0E7D9845DA826774A4A5F224FF149765AF6DA9468A0D8EF9BD02E7FEABCE0CC0C0BFBB395A14C5981CF8F379DB27850D93352C6B5D4DD50900D06CCCCCF39535B31B470685D8C532222A0831F02A5AF02B92A2A1DFE502AE5A5B361748C132988A2D90811581CAAA15835A84B3C365066CF2935F5AAFCA0A85BBB07A6F5D")) {
                message = "Paypal transaction id has not activated yet. Please wait for www.vendor.example to send activation email to your Paypal email account.";
            } else if (message.equals("D86526FE610E6BB037AC5986074BBA21907535E9E050E41A9E4836111775868C5F36E4725D81E16254F5271C55AA591C90D1B146CB37C684094FF481B4410E71D6A8E65BF5861344907B2F1CCCB2BE88FC185C44974C11EBAAD16AE96FACC85C8839F272DE37E56F8B72A11339C08527576154BE87751262AFB1FB98729736FE8D7D2DCB3E448970EEC456FF84AE66EBB3297D407A91CC7F8D29CAFCB16BCE85")) {
                message = "Please keyin Paypal Transaction ID when you purchase VGPS. For example if your Paypal Transaction ID is #3S48385008007964X, then keyin 3S48385008007964X";
            }
        } catch (Exception e) {
            System.out.println("sc2 " + e.getMessage());
            message = e.getMessage();
        }

        return message;
    }

    /**
     * Opens the named entry from the source the constructor chose, keeps the stream in a field and
     * records the entry's byte size in length.
     */
    public final InputStream openEntry(String name) {
        try {
            if (this.useDemo) {
                // For assets, length is whatever available() reports right after opening, not a
                // size stored with the entry.
                this.stream = this.assets.open(name);
                this.length = this.stream.available();
            } else {
                // Reads go through a 4096-byte buffer. An unknown name makes getEntry return null,
                // and getInputStream then throws instead of returning an empty stream.
                this.stream = new BufferedInputStream(this.zipFile.getInputStream(this.zipFile.getEntry(name)), 4096);
                // getSize gives the uncompressed size as a long, or -1 when unknown; the cast
                // keeps its low 32 bits.
                this.length = (int) this.zipFile.getEntry(name).getSize();
            }
        } catch (IOException e) {
            System.out.println("is3 " + e.getMessage());
            // A failed open sets length to 0.
            this.length = 0;
        }

        return this.stream;
    }
}
