/*
 * Checks two Utils helpers: version strings compared part by part as numbers, and the room left in
 * the app's log folder under Model.LOG_FOLDER_MAX_SIZE, which deleting files gives back.
 */
package daltetro.com.adas_android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

import daltetro.com.adas_android.model.Model;

/** The rules the update and log jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void versionsCompareAsNumbersPartByPart() {
        // 9 < 10 as numbers, although "9" sorts after "1" as text. A version with a missing last
        // part is older (1.2 before 1.2.1), and an equal version is not new.
        assertTrue(Utils.isHasNewVersion("1.9.9", "1.10.0"));
        assertTrue(Utils.isHasNewVersion("1.2", "1.2.1"));
        assertFalse(Utils.isHasNewVersion("1.10.0", "1.9.9"));
        assertFalse(Utils.isHasNewVersion("1.2.0", "1.2.0"));
    }

    @Test
    public void logRoomCountsTheLogFolderAndDeletingReportsWhatIsStillMissing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(Model.LOG_FOLDER_MAX_SIZE, Utils.availableSpaceSize(app));
        File log = new File(app.getFilesDir(), "log/a.log");
        try (RandomAccessFile file = new RandomAccessFile(log, "rw")) {
            file.setLength(1000);
        }
        assertEquals(Model.LOG_FOLDER_MAX_SIZE - 1000, Utils.availableSpaceSize(app));

        // Asking to free 1500 bytes from a folder holding 1000 deletes the file and returns 1000 -
        // 1500 = -500, the part that could not be freed.
        assertEquals(-500, Utils.deleteFile(1500, app));
        assertFalse(log.exists());
    }
}
