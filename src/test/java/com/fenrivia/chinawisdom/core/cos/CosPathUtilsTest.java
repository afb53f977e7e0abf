/*
 * Checks the object keys and access URLs that CosPathUtils builds once CosConfigManager has been
 * loaded from the application context. Generated paths contain the current date, a random number
 * and a timestamp, so the tests match them by regular expression. They check only the shape of a
 * path and that its date parts agree.
 */
package com.fenrivia.chinawisdom.core.cos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The object keys and URLs CosPathUtils builds from assets/cos_config.json. */
@RunWith(RobolectricTestRunner.class)
public class CosPathUtilsTest {

    @Before
    public void setUp() {
        // Runs before every test so that generateCosPath and getAccessUrl read a loaded config.
        CosConfigManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void cosPathIsPrefixDateRandomNamePartsAndTime() {
        String audio = CosPathUtils.generateCosPath("B1_3_memo.mp3", CosPathUtils.CosFileType.Audio);
        assertTrue(audio, audio.matches("audio/\\d{4}-\\d{2}-\\d{2}/[1-9]\\d{5}_B1_3_\\d{17}\\.mp3"));
        // Offsets 6 to 16 skip the audio/ prefix and take the dashed date folder, and the eight
        // digits after the last underscore must be that same date without dashes.
        String date = audio.substring(6, 16);
        assertEquals(date.replace("-", ""), audio.substring(audio.lastIndexOf('_') + 1, audio.lastIndexOf('_') + 9));

        // A name with no underscore parts and no extension still yields six random digits, three
        // underscores and the 17-digit timestamp.
        String photo = CosPathUtils.generateCosPath("single", CosPathUtils.CosFileType.Photo);
        assertTrue(photo, photo.matches("image/\\d{4}-\\d{2}-\\d{2}/\\d{6}___\\d{17}"));
        // With a null first argument, this overload uses the upload prefix and keeps the file name
        // as given.
        assertTrue(CosPathUtils.generateCosPath(null, "f.txt").matches("upload/\\d{4}-\\d{2}-\\d{2}/f\\.txt"));
    }

    @Test
    public void extensionsAndAccessUrls() {
        // Only the part after the last dot counts, and a name that only starts or only ends with a
        // dot has no extension.
        assertEquals(".gz", CosPathUtils.getFileExtension("a.tar.gz"));
        assertEquals("", CosPathUtils.getFileExtension(".profile"));
        assertEquals("", CosPathUtils.getFileExtension("a."));
        assertEquals("https://chinawisdom-1250000000.cos.ap-guangzhou.myqcloud.com/audio/x.mp3", CosPathUtils.getAccessUrl("audio/x.mp3"));
        // An empty key gives an empty string rather than the bare host.
        assertEquals("", CosPathUtils.getAccessUrl(""));
        // Passing staging as the first argument still yields the same bucket host.
        assertEquals("https://chinawisdom-1250000000.cos.ap-guangzhou.myqcloud.com/a", CosPathUtils.getAccessUrl("staging", "a"));
    }
}
