package object.p2pipcam.bean;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

/** A component of a camera (light, battery, disk...) reported over the 1547 component protocol. */
public abstract class DevComponentBase {
	public String name = "";
	public String class_name = "";

	public abstract Object Clone();

	public abstract boolean parseJson(JSONObject json);

	public abstract View initUI(Context c);

	public abstract void updateUI();
}
