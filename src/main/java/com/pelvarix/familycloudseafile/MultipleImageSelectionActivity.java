/*
 * Declares an Activity subclass that adds no behavior of its own.
 */
package com.pelvarix.familycloudseafile;

import android.app.Activity;

public class MultipleImageSelectionActivity extends Activity{
}
