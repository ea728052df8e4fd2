/*
 * Fires the menu's last item, waits for the running MIDlet to change, then expects the gallery
 * record store to be closed.
 */
package fentetra;

import static fentetra.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitClosesTheRecordStoreAndEndsTheMidlet() throws Exception {
		Phone.start();
		final MIDlet midlet = midlet();
		choose(4);
		// Compared by identity, because once the MIDlet has ended the bridge no longer returns
		// this same object.
		waitFor("the MIDlet to end", () -> midlet() != midlet);
		try {
			((RecordStore) field(GalleryStore.class, "store")).getNumRecords();
			fail("the record store is still open");
		} catch (RecordStoreNotOpenException e) {
			// closed
		}
	}
}
