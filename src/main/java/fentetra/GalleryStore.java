/*
 * Keeps a gallery of previews from two sources: preview files bundled as resources and listed in
 * an index resource, and previews downloaded into a record store. open() loads the list of hidden
 * bundled names and the stored items, and must run before update() or loadImage() touches the
 * record store. update() downloads a remote index and compares it with listItems(7) by name and
 * timestamp. It then downloads new or newer previews into records and removes local items missing
 * from the remote index. listItems() merges both sources for display, and loadImage() decodes one
 * entry. All state is static, and cancel() may stop an update through the shared volatile flag and
 * connection.
 */
package fentetra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GalleryStore {
  /**
   * Name of the record store that holds the downloaded preview records.
   */
  private static String galleryStoreName = "otk_gal_storage";
  /**
   * Name of the record store holding a single record: an int count followed by that many UTF names
   * of hidden bundled previews.
   */
  private static String deletedStoreName = "otk_del_storage";
  /**
   * Gallery record store; it is assigned in open() and stays open until close().
   */
  private static RecordStore store;

  /**
   * Previews currently stored as records, kept in step with the record store by loadItems() and
   * update().
   */
  private static Vector items = new Vector();

  /**
   * Names of bundled previews hidden because the last update found them missing from the remote
   * index.
   */
  private static Vector deletedNames = new Vector();

  /**
   * Reads the hidden-name list first, then opens the gallery store and rebuilds items; any
   * exception is printed and leaves the remaining steps undone.
   */
  static void open() {
    try {
      deletedNames.removeAllElements();
      RecordStore deletedStore = RecordStore.openRecordStore(deletedStoreName, true);
      try {
        RecordEnumeration e;
        if ((e = deletedStore.enumerateRecords(null, null, false)).numRecords() > 0) {
          // The store must hold exactly one record; finding more is treated as a format error.
          if (e.numRecords() != 1) throw new IOException("Bad store format: " + deletedStoreName);
          byte[] bytes = e.nextRecord();
          DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
          int num = dis.readInt();
          for (int i = 0; i < num; i++) {
            String name = dis.readUTF();
            deletedNames.addElement(name);
          }
        }
        // Frees the enumeration before the deleted-names store is closed in the finally block.
        e.destroy();
      } finally {
        deletedStore.closeRecordStore();
      }

      store = RecordStore.openRecordStore(galleryStoreName, true);
      loadItems();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  static void close() {
    try {
      store.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Exact, case-sensitive membership test against deletedNames.
   */
  private static boolean isDeleted(String name) {
    if (deletedNames.indexOf(name) != -1) return true;
    return false;
  }

  /**
   * Writes the whole of deletedNames as one record, replacing the existing record when there is
   * one, so the store never holds more than one record.
   */
  private static void saveDeleted() throws IOException, RecordStoreException {
    RecordStore s = RecordStore.openRecordStore(deletedStoreName, true);
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);

      int num = deletedNames.size();
      dos.writeInt(num);
      for (int i = 0; i < num; i++) dos.writeUTF((String)deletedNames.elementAt(i));
      dos.flush();

      byte[] bytes = bos.toByteArray();
      RecordEnumeration e;
      if ((e = s.enumerateRecords(null, null, false)).numRecords() > 0) {
        if (e.numRecords() != 1) throw new IOException("Bad store format: " + deletedStoreName);
        s.setRecord(e.nextRecordId(), bytes, 0, bytes.length);
      } else s.addRecord(bytes, 0, bytes.length);
    } finally {
      s.closeRecordStore();
    }
  }

  /**
   * Rebuilds items from every record, following the layout update() writes: int offset of the
   * image data, UTF name, boolean animated, long timestamp and UTF label, then the image bytes.
   * Whatever remains after the label is the image length. A failure stops the scan but keeps the
   * items already added.
   */
  private static void loadItems() {
    try {
      items.removeAllElements();
      RecordEnumeration e = store.enumerateRecords(null, null, false);

      while (e.hasNextElement()) {
        int id = e.nextRecordId();
        byte[] bytes = store.getRecord(id);

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
        int offset = dis.readInt();
        String name = dis.readUTF();
        boolean animated = dis.readBoolean();
        long timestamp = dis.readLong();
        String label = dis.readUTF();
        int length = dis.available();

        Preview p = new Preview(name, animated, length, timestamp);
        p.offset = offset;
        p.label = label;
        p.recordId = id;
        items.addElement(p);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Connection and stream of the download in progress; they are shared so that cancel() can close
   * them from outside update().
   */
  private static StreamConnection connection;
  private static InputStream inputStream;

  /**
   * Closes the stream and then the connection, ignoring close errors; it is synchronized because
   * both update() and cancel() call it.
   */
  private static synchronized void closeConnection() {
    if (inputStream != null) {
      try { inputStream.close(); inputStream = null; } catch (IOException e) { }
    }
    if (connection != null) {
      try { connection.close(); connection = null; } catch (IOException e) { }
    }
  }

  /**
   * Reads an int byte count followed by that many bytes, taking at most the available count, the
   * bytes still missing and 4096 per read. For example, with size 10000 and nothing available, it
   * reads up to 4096, 4096 and 1808. Progress counts offset plus the bytes read, out of total, so
   * total must be nonzero whenever a screen is passed. It returns null once cancelled is set.
   */
  private static byte[] readData(int offset, int total, MessageScreen screen) throws IOException {
    DataInputStream is = new DataInputStream(inputStream);
    int size = is.readInt();
    if (size < 0) throw new IOException("Bad data size: " + size);
    ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(size, 4096));
    byte[] buffer = new byte[4096];
    int n = 0;
    while (n < size) {
      int a = is.available(), tail = size - n;
      if (a <= 0 || a > tail) a = tail;
      if (a > buffer.length) a = buffer.length;
      if (cancelled) return null;
      int r = is.read(buffer, 0, a);
      if (r < 0) throw new IOException("Unexpected end of data");
      bos.write(buffer, 0, r);
      n += r;
      if (screen != null) screen.setProgress((offset + n) * 100 / total);
    }
    return bos.toByteArray();
  }

  /**
   * Linear search for the first preview with exactly this name; it returns null when none matches.
   */
  private static Preview findItem(String name, Preview[] list) {
    for (int i = 0; i < list.length; i++) {
      Preview p = list[i];
      if (p.name.equals(name)) return p;
    }
    return null;
  }

  /**
   * Blocks the calling thread for one second; an interrupt only shortens the wait.
   */
  private static void pause() {
    try {
      Thread.sleep(1000);
    } catch (InterruptedException e) { }
  }

  /**
   * Set by cancel() and cleared at the start of update(); it is checked between steps so that a
   * cancelled update returns quietly without touching the screen.
   */
  private static volatile boolean cancelled;

  static void update(MessageScreen screen) {
    cancelled = false;

    try {
      // Fetches the remote index; no screen is passed, so the zero total never reaches the
      // progress division.
      connection = (StreamConnection)Connector.open(AppConfig.indexUrl, Connector.READ, true);
      inputStream = connection.openInputStream();
      byte[] bytes = readData(0, 0, null);
      closeConnection();
      if (cancelled) return;

      // Category 7 keeps both kinds and also hidden bundled names, so everything local is compared
      // against the remote index.
      Preview[] localList = listItems(7);
      if (cancelled) return;

      Preview[] remoteList;
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
      remoteList = readIndex(dis); dis.close();
      if (cancelled) return;

      // Every local entry starts as obsolete, and the loop below clears the flag for each name
      // that the remote index still lists.
      for (int i = 0; i < localList.length; i++) localList[i].obsolete = true;

      // results and dupItems are parallel: for each preview to download, dupItems holds the local
      // entry it replaces, or a Boolean placeholder when the name is new.
      Vector results = new Vector();
      Vector dupItems = new Vector();
      for (int i = 0; i < remoteList.length; i++) {
        Preview r = remoteList[i];
        Preview l = findItem(r.name, localList);
        if (l == null) {
          results.addElement(r);
          dupItems.addElement(new Boolean(false));
        } else {
          boolean update = l.timestamp < r.timestamp;
          if (update) {
            results.addElement(r);
            dupItems.addElement(l);
          }
          l.obsolete = false;
        }
      }

      // deletedNames is rebuilt from scratch, so bundled names that are still missing are hidden
      // again and names that reappeared remotely become visible.
      int oldRemovedCount = deletedNames.size(), removedCount = 0;
      deletedNames.removeAllElements();

      for (int i = 0; i < localList.length; i++) {
        Preview l = localList[i];
        if (l.obsolete) {
          removedCount++;
          // Stored entries have a record and are deleted outright, while bundled ones can only be
          // hidden by name.
          if (l.recordId >= 0) {
            store.deleteRecord(l.recordId);
            items.removeElement(l);
          } else deletedNames.addElement(l.name);
        }
      }

      saveDeleted();

      // Hidden bundled names are counted again on every update, so the old count is subtracted.
      // For example, with 3 names hidden before and 3 still missing plus 1 obsolete record,
      // removedCount is 4 − 3 = 1.
      removedCount -= oldRemovedCount;
      if (removedCount < 0) removedCount = 0;

      if (results.size() <= 0 && removedCount <= 0) {
        if (screen != null && !cancelled) {
          pause(); screen.setProgress(-1);
          screen.update("ЗАВЕРШЕНО",
                        "Обновление галерей не требуется, все доступные" +
                        " картинки и анимации уже загружены",
                        null, "OK", true);
        }
        return;
      }

      Preview[] list = new Preview[results.size()];
      if (results.size() > 0) {        
        results.copyInto(list);

        int size = 0;
        for (int i = 0; i < list.length; i++) size += list[i].length;

        if (screen != null && !cancelled) {
          pause();

          // Rounds up to whole kilobytes, so 1500 bytes becomes 1 with a remainder and is shown as
          // 2.
          int kb = size / 1024;
          if ((size % 1024) != 0) kb++;
          String text = AppConfig.replaceAll("Пожалуйста подождите, идёт загрузка" +
                                             " обновлений для галерей ($SIZE_KB кБайт)",
                                             "$SIZE_KB", kb + "");
          screen.update("ЗАГРУЗКА...", text, null, null, false);
        }
        if (cancelled) return;

        int count = 0;
        for (int i = 0; i < list.length; i++) {
          Preview p = list[i];
          // Kept before p.length is overwritten below, because progress is measured against the
          // lengths from the remote index.
          int previewLength = p.length;

          // Prepare the index data (stored in front of the preview data).
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          DataOutputStream dos = new DataOutputStream(bos);
          dos.writeUTF(p.name);
          dos.writeBoolean(p.animated);
          dos.writeLong(p.timestamp);
          dos.flush();
          byte[] idxData = bos.toByteArray();

          if (cancelled) return;

          // Download preview data...
          bytes = downloadPreview(p.name, count, size, screen);
          if (cancelled) return;

          // Prepare the block to save...
          int len, dataOff;
          // The downloaded data begins with the UTF label, so its encoded size plus the 4-byte int
          // and the index block gives len, the offset of the image inside the record.
          dis = new DataInputStream(new ByteArrayInputStream(bytes));
          dataOff = dis.available();
          String label = dis.readUTF();
          len = dataOff - dis.available() + idxData.length + 4;
          bos = new ByteArrayOutputStream();
          dos = new DataOutputStream(bos);
          dos.writeInt(len);
          dos.write(idxData);
          dos.write(bytes);
          dos.flush();
          bytes = bos.toByteArray();

          // Save the block in the store...
          int id = store.addRecord(bytes, 0, bytes.length);

          // Delete the old block (if exists)...
          Preview dup;
          // A Boolean entry marks a name with no local predecessor, and a predecessor without a
          // record (a bundled file) has nothing to delete.
          if (!(dupItems.elementAt(i) instanceof Boolean) &&
              (dup = (Preview)dupItems.elementAt(i)).recordId >= 0) {
            store.deleteRecord(dup.recordId);
            items.removeElement(dup);
          }

          // Fill the preview object...
          p.label = label;
          p.recordId = id;
          p.length = bytes.length - len;
          p.offset = len;
          items.addElement(p);

          // Update the progress indicator...
          count += previewLength;
          int percent = count * 100 / size;
          if (i == list.length - 1) percent = 100;
          if (screen != null && !cancelled) screen.setProgress(percent);
        }
      }

      if (screen != null && !cancelled) {
        pause();
        String text = AppConfig.replaceAll("Обновление галерей" +
                                           " картинок и анимации" +
                                           " завершено успешно. " +
                                           "\n Обновлено элементов: $COUNT " +
                                           "\n Удалено как не актуальных: $DEL.",
                                           "$COUNT", list.length + "");
        text = AppConfig.replaceAll(text, "$DEL", removedCount + "");

        screen.setProgress(-1);
        screen.update("ЗАВЕРШЕНО", text, null, "OK", true);
      }

    } catch (Throwable e) {
      if (screen != null && !cancelled) {
        e.printStackTrace();
        String reason = e.getClass().getName();
        String message = e.getMessage();
        String msg = "";
        if (message != null && !message.equals("")) msg = " (" + message + ")";
        reason = reason + msg;
        String text = AppConfig.replaceAll("Произошла ошибка" +
                                           " при попытке загрузить" +
                                           " или установить обновление." +
                                           " Пожалуйста, проверьте настройки" +
                                           " GPRS-Internet и убедитесь," +
                                           " что приложению разрешён доступ" +
                                           " в сеть. \n Возможная причина: $REASON",
                                           "$REASON", reason);

        screen.setProgress(-1);
        screen.update("Ошибка", text, null, "OK", true);
      }
    } finally {
      // Releases any connection that is still open, including one left by an exception or an early
      // return.
      closeConnection();
    }
  }

  /**
   * Raises the flag before closing the connection, so the exception caused by the close is treated
   * as a cancellation rather than reported.
   */
  static void cancel() {
    cancelled = true;
    closeConnection();
  }

  /**
   * Fetches the file for this name under the previews URL and always closes the connection
   * afterwards; offset and total are passed through only for progress.
   */
  private static byte[] downloadPreview(String name, int offset, int total, MessageScreen screen) throws IOException {
    String url = AppConfig.previewsUrl + name + ".preview";
    connection = (StreamConnection)Connector.open(url, Connector.READ, true);
    try {
      inputStream = connection.openInputStream();
      if (cancelled) return null;
      return readData(offset, total, screen);
    } finally {
      closeConnection();
    }
  }

  /**
   * Reads an int count, then for each entry a UTF name, a UTF format, an int length and a long
   * timestamp; only the format "gif" marks an entry as animated.
   */
  private static Preview[] readIndex(DataInputStream dis) throws IOException {
    int num = dis.readInt();
    Preview[] list = new Preview[num];
    for (int i = 0; i < list.length; i++) {
      String name = dis.readUTF();
      String format = dis.readUTF();
      int length = dis.readInt();
      long timestamp = dis.readLong();
      Preview p = new Preview(name, format.equals("gif"), length, timestamp);
      list[i] = p;
    }
    return list;
  }

  /**
   * Bit 4 keeps hidden bundled names. When bit 2 is clear, animated entries are removed, and when
   * bit 1 is clear, still images are removed; category 3 skips that filter. For example, 5 yields
   * still images only, hidden ones included.
   */
  public static Preview[] listItems(int category) throws IOException {
    boolean showRemoved = (category & 4) != 0;

    Vector items = new Vector();
    Preview[] list = loadIndex();

    // A stored record takes the place of the bundled entry with the same name, and stored items
    // are always included whether or not their name is hidden.
    if (GalleryStore.items.size() > 0) {
      Preview[] list2 = new Preview[GalleryStore.items.size()];
      GalleryStore.items.copyInto(list2);
      for (int i = 0; i < list.length; i++) {
        Preview p = list[i];
        if (!(findItem(p.name, list2) != null || (!showRemoved && isDeleted(p.name)))) {
          items.addElement(p);
        }
      }
      for (int i = 0; i < list2.length; i++) items.addElement(list2[i]);
    } else {
      for (int i = 0; i < list.length; i++) {
        Preview p = list[i];
        if (showRemoved || !isDeleted(p.name)) {
          items.addElement(p);
        }
      }
    }

    if (category != 3) {
      boolean showAnim = (category & 2) == 0;
      boolean showImages = (category & 1) == 0;
      for (int i = 0; i < items.size(); i++) {
        Preview p = (Preview)items.elementAt(i);
        if ((showAnim && p.animated) || (showImages && !p.animated)) {
          // Steps the index back so the element shifted into position i is also checked.
          items.removeElementAt(i--);
        }
      }
    }

    list = new Preview[items.size()];
    items.copyInto(list);

    // Sort the array...
    boolean sorted = false;
    int lastIndex = list.length - 1;
    while (!sorted) {
      sorted = true;
      for (int i = 0; i < lastIndex; i++) {
        Preview a = list[i];
        Preview b = list[i + 1];
        if (a.name.compareTo(b.name) > 0) {
          list[i] = b;
          list[i + 1] = a;
          sorted = false;
        }
      }
    }

    return list;
  }

  /**
   * Class object used to open the bundled resources by absolute path.
   */
  private static Class resourceClass = new GalleryStore().getClass();

  private static Preview[] loadIndex() throws IOException {
    String fileName = "/index.ru.list";
    InputStream is;
    if ((is = resourceClass.getResourceAsStream(fileName)) == null) {
      throw new IOException("Can't find index file: " + fileName);
    }
    try {
      DataInputStream dis = new DataInputStream(is);
      // The leading int of the bundled index is skipped, and the entry count follows it.
      dis.readInt();

      Preview[] list = readIndex(dis);

      for (int i = 0; i < list.length; i++) {
        Preview p = list[i];
        fileName = "/previews/" + p.name + ".preview";
        InputStream previewStream;
        if ((previewStream = resourceClass.getResourceAsStream(fileName)) == null) {
          throw new IOException("Can't find preview file: " + fileName);
        }
        try {
          dis = new DataInputStream(previewStream);
          // Each bundled file starts with an int and the UTF label, and the bytes consumed give
          // the offset of the image. For these entries, length comes from the index and loadImage
          // treats it as the size of the whole file.
          int size = dis.available();
          dis.readInt();
          p.label = dis.readUTF();
          p.offset = size - dis.available();
        } finally {
          previewStream.close();
        }
      }

      return list;
    } finally {
      is.close();
    }
  }

  /**
   * Decodes a stored preview from its record at offset and length, or a bundled one from its
   * resource by skipping offset bytes out of length; it returns null on any failure.
   */
  static Image loadImage(Preview p) {
    try {
      if (p.recordId >= 0) {
        byte[] bytes = store.getRecord(p.recordId);
        return Image.createImage(bytes, p.offset, p.length);
      } else {
        InputStream is;
        if ((is = resourceClass.getResourceAsStream(p.path)) == null) {
          throw new IOException("File not found: " + p.path);
        }
        try {
          int offset = p.offset;
          int length = p.length;
          byte[] bytes = new byte[length];
          new DataInputStream(is).readFully(bytes);
          return Image.createImage(bytes, offset, length - offset);
        } finally {
          try { is.close(); } catch (IOException e) { }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

}
