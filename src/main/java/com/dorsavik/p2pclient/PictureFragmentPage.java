package com.dorsavik.p2pclient;

import object.p2pipcam.utils.FzFragment;

/** Fifth entry of MainActivity's tab list; the tab loop stops before it, so no screen shows it. */
public class PictureFragmentPage extends FzFragment {
}
