import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class ScoreStore {
	RecordStore recordStore = null;
	String storeName = "GAMESCORE";

	public ScoreStore() {
		open();
	}

	public void open() {
		try {
			// Failures are swallowed; without a store, saves are lost and getScore returns 0.
			this.recordStore = RecordStore.openRecordStore(this.storeName, true);
		} catch (Exception e) {
		}
	}

	/**
	 * addRecord always appends, so this assumes an empty store; each call adds maxRecord more
	 * records.
	 */
	public void initScores(int maxRecord) {

		int[] scores = new int[maxRecord];
		for (int i = 0; i < scores.length; i++) {
			scores[i] = 0;
		}
		saveScores(scores);
	}

	public void saveScores(int[] scores) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			byte[] record;
			for (int i = 0; i < scores.length; i++) {
				// Write the value to the ByteArrayOutputStream
				dos.writeInt(scores[i]);
				dos.flush();
				// Convert the ByteArrayOutputStream to byte[] to save
				// it
				record = baos.toByteArray();
				// Add record the array of bytes to the RecordStore
				// Using add record forces record ID generation
				this.recordStore.addRecord(record, 0, record.length);
				// Clear the ByteArrayOutputStream and get it ready for
				// the next record
				baos.reset();
			}
			baos.close();
			dos.close();
		} catch (Exception ex) {
		}
	}

	public int getScore(int id) {
		int retVal = 0;
		try {
			byte[] record = new byte[50];
			ByteArrayInputStream bais = new ByteArrayInputStream(record);
			DataInputStream dis = new DataInputStream(bais);
			// Record IDs in a new store start at 1, so index 0 maps to ID 1.
			this.recordStore.getRecord(id + 1, record, 0);
			retVal = dis.readInt();
			bais.reset();
			bais.close();
			dis.close();
		} catch (Exception ex) {
		}
		return retVal;
	}

	public void setScore(int score, int id) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeInt(score);
			dos.flush();
			byte[] record = baos.toByteArray();
			// setRecord needs an existing record, so initScores must run first or the write is
			// dropped.
			this.recordStore.setRecord(id + 1, record, 0, record.length);

			baos.reset();

			baos.close();
			dos.close();
		} catch (Exception ex) {
		}
	}
}
