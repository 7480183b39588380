/*
 * Checks two JSON helpers through their public calls: JsonParser reading the collision warning
 * level, and JsonTools saving text to a file and reading it back.
 */
package daltetro.com.adas_android.JsonTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** JsonParser and JsonTools as other code calls them. */
@RunWith(RobolectricTestRunner.class)
public class JsonToolTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void parserReadsTheCollisionLevelAndKeepsZeroWithoutIt() throws Exception {
        assertEquals(2, new JsonParser(new JSONObject("{\"collisionWarnLevel\":2}")).getCollisionWarnLevel());
        // A JSON object without the key gives 0 rather than an error.
        assertEquals(0, new JsonParser(new JSONObject("{\"other\":5}")).getCollisionWarnLevel());
    }

    @Test
    public void savedJsonReadsBackWithoutLineBreaksAndAnEmptyFileReadsAsNull() throws Exception {
        JsonTools tools = new JsonTools();
        File file = new File(mFolder.getRoot(), "info.json");
        tools.saveJsonFileToLocal("{\"version\":\"1.3.0\",\n\"describe\":\"fixes\"}", file);
        // Reading back drops the line break that was saved, so the text compares equal with it
        // removed.
        assertEquals("{\"version\":\"1.3.0\",\"describe\":\"fixes\"}", tools.readLocalJsonFile(file));

        // Saving an empty string leaves a file that reads back as null, not as empty text.
        tools.saveJsonFileToLocal("", file);
        assertNull(tools.readLocalJsonFile(file));
    }
}
