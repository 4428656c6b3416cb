/*
 * Declares an empty fragment that adds no view, state or behavior.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.support.v4.app.Fragment;

public class HvacSettingFragment extends Fragment {}
