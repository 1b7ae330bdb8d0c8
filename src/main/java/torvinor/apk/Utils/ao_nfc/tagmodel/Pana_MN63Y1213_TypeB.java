package torvinor.apk.Utils.ao_nfc.tagmodel;

import java.io.IOException;

import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.util.Log;

/**
 * Panasonic MN63Y1213 tag seen as ISO 14443 Type B: data is written with
 * the ISO 7816 UPDATE BINARY command from offset 0.
 */
public class Pana_MN63Y1213_TypeB {

	private static final String TAG = "Pana_MN63Y1213_TypeB";
	/**
	 * 0xF0 is 240 bytes per APDU, so Lc fits in one byte.
	 */
	private static final int MAX_CHUNK = 0xF0;

	public Pana_MN63Y1213_TypeB() {
	}

	/**
	 * True when the tag answers 90 00 to every chunk, false for a null tag,
	 * a tag without NfcB or an I/O error.
	 */
	public boolean Ao_WritePhoneInfo(Tag tag, byte[] payload) {
		if (tag == null || payload == null)
			return false;
		NfcB nfcb = NfcB.get(tag);
		if (nfcb == null)
			return false;
		try {
			nfcb.connect();
			// An empty payload sends nothing and returns true. 500 bytes go out as 240, 240 and 20
			// at offsets 0, 240 and 480. Offset 480 is 0x01E0, so P1 is 0x01 and P2 is 0xE0.
			for (int offset = 0; offset < payload.length; offset += MAX_CHUNK) {
				int len = Math.min(MAX_CHUNK, payload.length - offset);
				byte[] apdu = new byte[5 + len];
				apdu[0] = 0x00;						// CLA
				apdu[1] = (byte) 0xD6;				// INS: UPDATE BINARY
				// In UPDATE BINARY a set high bit of P1 selects a short file identifier. Offsets
				// must therefore stay below 0x8000, which means the payload must be under 32768
				// bytes.
				apdu[2] = (byte) (offset >> 8);		// P1-P2: offset
				apdu[3] = (byte) (offset & 0xFF);
				apdu[4] = (byte) len;				// Lc
				System.arraycopy(payload, offset, apdu, 5, len);
				byte[] res = nfcb.transceive(apdu);
				// The status word is in the last two bytes of the reply. Any data before it is
				// ignored.
				if (res == null || res.length < 2 || res[res.length - 2] != (byte) 0x90
						|| res[res.length - 1] != 0x00)
					return false;
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "write failed", e);
			return false;
		} finally {
			try {
				nfcb.close();
			} catch (IOException e) {
			}
		}
	}
}
