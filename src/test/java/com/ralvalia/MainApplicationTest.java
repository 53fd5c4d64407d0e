/*
 * Checks what the application sets up at start, through JsHost: a stored 32-character user id, the
 * tts table and a registered BridgeModule. It also checks that the event from getUserId carries
 * that id.
 */
package com.ralvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.ralvalia.bridge.BridgeModule;
import com.ralvalia.utils.DBManager;
import com.ralvalia.utils.PreferenceMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    private JsHost host;

    @Before
    public void setUp() throws Exception {
        host = JsHost.start();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void startStoresDeviceIdCreatesTableAndRegistersBridgeModule() {
        // Runs the posted start-up work so that the user id is stored before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(32, PreferenceMgr.getInstance().getString("userid").length());
        try (Cursor cursor = DBManager.mDatabase.rawQuery("select name from sqlite_master where type = ? and name = ?", new String[]{"table", "tts"})) {
            assertTrue(cursor.moveToFirst());
        }
        assertTrue(host.modules.get("BridgeModule") instanceof BridgeModule);
    }

    @Test
    public void getUserIdSendsStoredIdWhetherAskedBeforeOrAfterIt() throws Exception {
        assertEquals("", PreferenceMgr.getInstance().getString("userid"));
        // The first call comes while the id is still unset, yet its event is expected to carry the
        // id that is stored afterwards.
        host.call("getUserId");
        host.call("getUserId");

        String event = "event get_user_id {\"userid\":\"" + PreferenceMgr.getInstance().getString("userid") + "\"}";
        assertEquals(Arrays.asList(event, event), host.log);
    }
}
