/*
 * Launches the app as the device's launcher would and checks the main screen: the application and
 * activity types, the action bar title and the two action labels. The visible texts are printed so
 * the test output shows the screen.
 */
package kr.co.galbenix.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;

import kr.co.galbenix.converter.activity.MainActivity;

/**
 * The start (README: the start command runs this class): Robolectric creates ConverterApplication
 * and the launcher activity from the manifest, and the main screen is printed.
 */
public class AppStartTest extends HostTest {

    @Test
    public void launcherShowsMainScreen() throws Exception {
        // launch resolves the activity from the manifest, so this checks which activity the
        // manifest marks as the launcher instead of naming it.
        Activity activity = AppTestSupport.launch().get();
        // Runs what setup posted to the main looper before any view is read.
        AppTestSupport.idle();
        System.out.println("Main screen: " + AppTestSupport.visibleTexts(activity.getWindow().getDecorView()));

        assertTrue(activity.getApplication() instanceof ConverterApplication);
        assertTrue(activity instanceof MainActivity);
        assertEquals(activity.getString(R.string.app_name), ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_to_audio).getVisibility());
        // The expected labels are English, so the test relies on the default-locale strings.
        assertEquals("To audio", ((TextView) activity.findViewById(R.id.tv_to_audio)).getText().toString());
        assertEquals("Output", ((TextView) activity.findViewById(R.id.tv_to_output)).getText().toString());
        // The ad stand-in answers no fill, so the native ad card stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.ad_container).getVisibility());
    }
}
