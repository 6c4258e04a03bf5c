/*
 * Keeps sound, vibration, level and total score in static fields, loaded from a record store once
 * when the class initializes and written back in full whenever any setter runs. Record 1 holds the
 * four values as two booleans followed by two ints. Record 2 holds an opaque byte array that is
 * carried through unchanged. If the store does not exist yet, defaults are applied and saved,
 * which creates it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

// Static class for holding & saving persistent game settings using J2ME's RMS.
public final class GameSettings
{
  // Current settings
  private static boolean soundEnabled = true;
  private static boolean vibrationEnabled = true;
  private static int level = 1;
  private static int totalScore;

  // Extra persistent data, kept in RMS record #2.
  private static byte[] extraData;

  /* Static Constructor */

  static
  {
    // Runs on first use of the class, so the getters return stored values rather than the field
    // initializers.
    loadSettings();
  }

  /* Static Methods */

  public static int getTotalScore()
  {
    return totalScore;
  }

  public static void setTotalScore(int score)
  {
    totalScore = score;
    // Every setter rewrites both records, so changing several values costs one open, write and
    // close cycle per call.
    saveSettings();
  }

  public static int getLevel()
  {
    return level;
  }

  public static void setLevel(int number)
  {
    level = number;
    saveSettings();
  }

  public static boolean getSoundEnabled()
  {
    return soundEnabled;
  }

  public static void setSoundEnabled(boolean enable)
  {
    soundEnabled = enable;
    saveSettings();
  }

  public static boolean getVibrationEnabled()
  {
    return vibrationEnabled;
  }

  public static void setVibrationEnabled(boolean enable)
  {
    vibrationEnabled = enable;
    saveSettings();
  }

  private static void loadSettings()
  {
    RecordStore settings = null;
    try
    {
      // Read the RMS
      settings = RecordStore.openRecordStore("NoelBabaSettings", false);

      // Read settings from RMS Record #1.
      byte[] data = settings.getRecord(1);
      // The read order must match the write order in saveSettings: boolean, boolean, int, int,
      // which is 10 bytes in total.
      ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
      DataInputStream dis = new DataInputStream(bais);
      soundEnabled = dis.readBoolean();
      vibrationEnabled = dis.readBoolean();
      level = dis.readInt();
      totalScore = dis.readInt();

      // Read extra data from RMS Record #2.
      extraData = settings.getRecord(2);

      // Finished.
      settings.closeRecordStore();
    }
    catch (RecordStoreNotFoundException err)
    {
      // RMS not found; create with default settings
      soundEnabled = true;
      vibrationEnabled = true;
      level = 1;
      totalScore = 0;
      extraData = new byte[0];
      // Opening the store with create set to true makes an empty store, adds two empty records,
      // then fills them with these defaults.
      saveSettings();
    }
    catch (Exception err)
    {
      // On any other failure, such as a record too short to read, the fields keep whatever was
      // read so far or their initial values, and nothing is saved back.
      System.out.println("Exception [readRMS] " + err.getClass().toString() + ", RMSNAME=" + "NoelBabaSettings");
      try
      {
        if (settings != null)
          settings.closeRecordStore();
      }
      catch (Exception closeErr)
      {
      }
    }

    System.gc();
  }

  private static void saveSettings()
  {
    try
    {
      // Open the RMS
      RecordStore settings = RecordStore.openRecordStore("NoelBabaSettings", true);

      // Make sure both records exist
      while (settings.getNumRecords() < 2)
        settings.addRecord(null, 0, 0);

      // Write settings to Record #1
      ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
      // The 100 is only the initial buffer capacity; the record written is 1 + 1 + 4 + 4 = 10
      // bytes.
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeBoolean(soundEnabled);
      dos.writeBoolean(vibrationEnabled);
      dos.writeInt(level);
      dos.writeInt(totalScore);
      dos.flush();
      dos.close();
      byte[] newData = baos.toByteArray();
      settings.setRecord(1, newData, 0, newData.length);

      // Write extra data to Record #2.
      if (extraData == null)
        extraData = new byte[0];
      // extraData is still null if loading failed before record 2 was read, so it is replaced by
      // an empty array first and an empty record is written.
      settings.setRecord(2, extraData, 0, extraData.length);

      // Finished.
      settings.closeRecordStore();
    }
    catch (Exception err)
    {
      // Errors are only logged; the fields keep their new values even though the store may still
      // hold the old ones.
      System.out.println("Exception [writeRMS] " + err.getClass().toString() + ", RMSNAME=" + "NoelBabaSettings");
      err.printStackTrace();
    }

    System.gc();
  }
}
