/*
 * Checks under Robolectric that the NFC manager singleton turns a tag's MIME payload into a
 * colon-separated hex address, returns null for other payloads or an intent with no messages, and
 * reports failure when writing without a tag.
 */
package torvinor.apk.Utils.ao_nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AoNfcManagerTest {

	/**
	 * Builds an NDEF-discovered intent carrying one MIME record; each int is cast to a byte,
	 * keeping its low eight bits.
	 */
	static Intent tagIntent(int... bytes) {
		byte[] payload = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			payload[i] = (byte) bytes[i];
		return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
				new NdefMessage[] { new NdefMessage(NdefRecord.createMime("application/torvinor.apk", payload)) });
	}

	@Test
	public void readsMeterAddressFromTag() {
		Ao_Nfc_Manager nfc = Ao_Nfc_Manager.getInstance();
		assertEquals("C0:11:22:33:44:55",
				nfc.Ao_GetBLEAddr(tagIntent(0x06, 0xC0, 0x11, 0x22, 0x33, 0x44, 0x55)));
		// The same address bytes after 0x07 instead of 0x06 give null, so the first byte decides
		// acceptance.
		assertNull(nfc.Ao_GetBLEAddr(tagIntent(0x07, 0xC0, 0x11, 0x22, 0x33, 0x44, 0x55)));
		assertNull(nfc.Ao_GetBLEAddr(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)));
		// no tag in the intent: the wake-up write reports failure and does not throw
		assertFalse(nfc.Ao_InvokeBP(tagIntent(0x01, 0x00)));
	}
}
