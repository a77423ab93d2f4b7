/*
 * Saves and loads a string array as a single record in a named RMS record store. The record holds
 * an int count followed by each string written with DataOutputStream.writeUTF. saveStrings deletes
 * every existing record before adding the new one, and loadStrings reads the first record the
 * enumeration returns. Both open the store through CalraRel.openRecordStore.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import calrarel.CalraRel;

public final class SettingsStore {
  private String storeName;

  static {
    CalraRel.classLoaded("q");
  }

  public SettingsStore(String settingsStoreName) { this.storeName = settingsStoreName; }

  public final void saveStrings(String[] strings) {
    try {
      // A failure while clearing is ignored, so the new record is still added even if old ones
      // remain.
      try {
        RecordStore rs = CalraRel.openRecordStore(this.storeName, true, "q");
        RecordEnumeration recs = rs.enumerateRecords(null, null, false);
        while (recs.hasNextElement()) {
          int id = recs.nextRecordId();
          rs.deleteRecord(id); }
        rs.closeRecordStore(); } catch (Exception exception) {}

      RecordStore rs2 = CalraRel.openRecordStore(this.storeName, true, "q");
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      // Example: {"a", "bc"} gives 4 bytes for the count 2, then 2+1 and 2+2 bytes for the
      // length-prefixed strings, 11 bytes in all.
      out.writeInt(strings.length);
      for (int i = 0; i < strings.length; i++)
        out.writeUTF(strings[i]);
      byte[] bytes = buffer.toByteArray();
      rs2.addRecord(bytes, 0, bytes.length);
      buffer.close();
      rs2.closeRecordStore();
    } catch (Exception e) { return; }
  }

  public final String[] loadStrings() {
    try {
      // The store is opened with createIfNecessary false. A missing store makes this return null,
      // and so does an empty store whose enumeration has no record.
      RecordStore rs = CalraRel.openRecordStore(this.storeName, false, "q");
      ByteArrayInputStream is = new ByteArrayInputStream(rs.enumerateRecords(null, null, false).nextRecord());
      DataInputStream in = new DataInputStream(is);
      int count = in.readInt();
      String[] result = new String[count];
      for (int i = 0; i < count; i++)
        result[i] = in.readUTF();
      is.close();
      rs.closeRecordStore();
      return result;
    } catch (Exception e) { return null; }
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("q");
  }

  public static void staticSuperCleaningRoutine() {
    
  }
}
