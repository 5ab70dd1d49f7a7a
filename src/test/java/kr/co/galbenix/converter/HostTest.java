/*
 * Base class for the app's tests: runs each under Robolectric, calling AppTestSupport's host
 * set-up before every test and its tear-down after it.
 */
package kr.co.galbenix.converter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test on the app's host, Robolectric, set up as the start sets it up.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    @Before
    public void setUpHost() {
        AppTestSupport.setUpHost();
    }

    @After
    public void tearDownHost() {
        AppTestSupport.tearDownHost();
    }
}
