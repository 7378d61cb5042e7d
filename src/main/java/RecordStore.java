/**
 * Keeps numbered byte records in a named MIDP record store. A record's slot is its record id, so
 * writing a slot first creates empty records up to it.
 */
public class RecordStore {

	public void write(String store, int slot, byte[] data) {
		javax.microedition.rms.RecordStore rs = null;
		try {
			rs = javax.microedition.rms.RecordStore.openRecordStore(store, true);
			while (rs.getNextRecordID() <= slot) {
				rs.addRecord(new byte[0], 0, 0);
			}
			rs.setRecord(slot, data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(rs);
		}
	}

	/**
	 * Returns the record, or null when it is absent or cannot be read.
	 */
	public byte[] read(String store, int slot) {
		javax.microedition.rms.RecordStore rs = null;
		try {
			rs = javax.microedition.rms.RecordStore.openRecordStore(store, false);
			return rs.getRecord(slot);
		} catch (Exception e) {
			return null;
		} finally {
			close(rs);
		}
	}

	private void close(javax.microedition.rms.RecordStore rs) {
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}
}
