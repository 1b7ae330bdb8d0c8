package torvinor.apk.Utils.ao_nfc.tagmodel;

import java.io.IOException;

import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.util.Log;

/**
 * Panasonic MN63Y1213 tag seen as FeliCa: data is written with the FeliCa
 * "Write Without Encryption" command, 16 bytes a block from block 0.
 */
public class Pana_MN63Y1213_FeliCa {

	private static final String TAG = "Pana_MN63Y1213_FeliCa";
	private static final byte CMD_WRITE_WITHOUT_ENCRYPTION = (byte) 0x08;
	private static final int SERVICE_CODE_RW = 0x0009;
	private static final int BLOCK_SIZE = 16;

	public Pana_MN63Y1213_FeliCa() {
	}

	/**
	 * Writes the trigger byte(s) that wake the meter up.
	 */
	public boolean Ao_WriteBPDummyData(Tag tag, byte[] data) {
		// Written exactly like Ao_WritePhoneInfo; only the bytes differ.
		return Ao_Write(tag, data);
	}

	public boolean Ao_WritePhoneInfo(Tag tag, byte[] payload) {
		return Ao_Write(tag, payload);
	}

	/**
	 * Writes the bytes, zero padded to whole blocks; true when the tag
	 * answers every block with status 0, false for a null tag, a tag
	 * without FeliCa or an I/O error.
	 */
	private boolean Ao_Write(Tag tag, byte[] data) {
		if (tag == null || data == null)
			return false;
		NfcF nfcf = NfcF.get(tag);
		if (nfcf == null)
			return false;
		byte[] idm = tag.getId();
		try {
			nfcf.connect();
			// Empty data sends no command and returns true. With 20 bytes, block 0 holds bytes 0
			// to 15, and block 1 holds bytes 16 to 19 followed by 12 zeros from the fresh array.
			for (int block = 0; block * BLOCK_SIZE < data.length; block++) {
				// 1 length + 1 command + 8 IDm + 1 service count + 2 service code + 1 block count
				// + 2 block list + 16 data = 32 bytes.
				byte[] cmd = new byte[1 + 1 + 8 + 1 + 2 + 1 + 2 + BLOCK_SIZE];
				int i = 0;
				// The first byte is the whole frame length including itself, which is 32.
				cmd[i++] = (byte) cmd.length;
				cmd[i++] = CMD_WRITE_WITHOUT_ENCRYPTION;
				// An IDm shorter than 8 bytes leaves zeros in the rest of the field. Bytes past 8
				// are not sent.
				System.arraycopy(idm, 0, cmd, i, Math.min(8, idm.length));
				i += 8;
				cmd[i++] = 1;										// one service
				cmd[i++] = (byte) (SERVICE_CODE_RW & 0xFF);		// little endian
				cmd[i++] = (byte) (SERVICE_CODE_RW >> 8);
				cmd[i++] = 1;										// one block
				cmd[i++] = (byte) 0x80;							// 2-byte block list element
				// The block number is one byte, so data must fit in 256 blocks, which is 4096
				// bytes.
				cmd[i++] = (byte) block;
				System.arraycopy(data, block * BLOCK_SIZE, cmd, i,
						Math.min(BLOCK_SIZE, data.length - block * BLOCK_SIZE));
				byte[] res = nfcf.transceive(cmd);
				// [len][0x09][IDm x8][status flag 1][status flag 2]
				if (res == null || res.length < 12 || res[10] != 0)
					return false;
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "write failed", e);
			return false;
		} finally {
			try {
				// Errors from close are ignored because the result has already been decided.
				nfcf.close();
			} catch (IOException e) {
			}
		}
	}
}
