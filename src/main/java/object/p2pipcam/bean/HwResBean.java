/*
 * Holds one hardware resource entry with its name, selection flags and numeric settings. opHw may
 * flip value depending on mode and leaves it untouched for every other mode.
 */
package object.p2pipcam.bean;

import object.p2pipcam.utils.ServiceStub;

public class HwResBean {
    public String name;
    public boolean insel = false;
    public boolean outsel = false;
    public int index;
    public int gate;
    public int mode;
    public int trigger;
    public int value;
    public Object tag;

    public void opHw(ServiceStub stubService, String devId) {
        switch (mode) {
            // Modes 0, 3 and 4 toggle the value between 0 and 1
            case 0:
            case 3:
            case 4:
                // A value other than 0 or 1 is left as it is; for example, 2 stays 2.
                if (this.value == 0) {
                    this.value = 1;
                } else if (this.value == 1) {
                    this.value = 0;
                }

                break;
            default:
                break;
        }
    }
}
