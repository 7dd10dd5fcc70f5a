package object.p2pipcam.utils;

import androidx.fragment.app.Fragment;

/** Base of the tab pages (devices, recordings and pictures) that MainActivity's tab host creates. */
public class FzFragment extends Fragment {
}
