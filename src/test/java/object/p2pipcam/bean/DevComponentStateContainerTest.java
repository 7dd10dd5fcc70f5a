package object.p2pipcam.bean;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevComponentStateContainerTest {

    @Test
    public void stateReplyAddsComponentsOnceAndUpdatesThemByName() {
        CameraParamsBean cam = new CameraParamsBean("CAM1", "door", "admin", "pw");
        DevComponentStateContainer c = cam.mDevComponentStateContainer;
        c.addOrUpdateDevComponentState(cam.did, "{\"Light\":[{\"name\":\"lamp\",\"state\":2}],"
                + "\"Battery\":[{\"name\":\"bat\",\"capacity\":5000,\"remain\":80}],\"IndicaEnable\":false}");
        assertEquals(2, c.mDevComponentList.size());
        assertEquals("Battery", c.mDevComponentList.get(0).class_name);
        assertEquals(80, ((DevComponentStateContainer.BatteryInfo) c.mDevComponentList.get(0)).remain);
        assertEquals(false, c.IndicaEnable);

        c.addOrUpdateDevComponentState(cam.did, "{\"Light\":[{\"name\":\"lamp\",\"state\":0}]}");
        assertEquals(2, c.mDevComponentList.size());
        assertEquals(0, ((DevComponentStateContainer.LightInfo) c.mDevComponentList.get(1)).onoff);
        assertEquals(true, c.IndicaEnable);
    }
}
