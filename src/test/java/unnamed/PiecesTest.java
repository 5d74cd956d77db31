package unnamed;

import android.app.Application;

import com.adapter.InternetReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.lang.reflect.WildcardType;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The library pieces nothing in the app calls, used as the README's example uses them. */
@RunWith(RobolectricTestRunner.class)
public class PiecesTest {

    /** The connectivity receivers registered on this process's context. */
    private static int connectivityReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (registered.broadcastReceiver instanceof InternetReceiver && registered.intentFilter.hasAction("android.net.conn.CONNECTIVITY_CHANGE"))
                count++;
        return count;
    }

    @Test
    public void theBuilderMakesTheManifestsApplicationAndRegistersItsReceivers() throws Exception {
        int before = connectivityReceivers();
        Application app = new ApplicationBuilder(new AppManifest(new File("src/main/AndroidManifest.xml"))).createApplication();
        assertTrue(app instanceof App);
        assertEquals(before + 1, connectivityReceivers());
    }

    @Test
    public void aTaskCompletesOnceAndRefusesASecondResult() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        assertTrue(source.trySetResult("first"));
        assertFalse(source.trySetResult("second"));
        assertFalse(source.trySetException(new Exception()));
        try {
            source.setResult("third");
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals("first", source.getTask().getResult());
    }

    @Test
    public void wildcardsBoundTheirTypeOnTheSideTheirNamesSay() {
        WildcardType superType = TypeFactory.supertypeOf(Number.class), subType = TypeFactory.subtypeOf(Number.class);
        assertEquals("[class java.lang.Number]", Arrays.toString(superType.getLowerBounds()));
        assertEquals("[class java.lang.Object]", Arrays.toString(superType.getUpperBounds()));
        assertEquals("[class java.lang.Number]", Arrays.toString(subType.getUpperBounds()));
        assertEquals(0, subType.getLowerBounds().length);
    }
}
