import org.junit.After;
import org.junit.Before;

/** Each test starts the MIDlet on a new phone and stops it after. */
public abstract class PhoneTest {
    @Before
    public void startPhone() throws Exception {
        Phone.start();
    }

    @After
    public void stopPhone() {
        Phone.stop();
    }
}
