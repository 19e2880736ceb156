// Stand-in for HoloEverywhere's Activity: built on ActionBarSherlock's SherlockFragmentActivity.
package org.holoeverywhere.app;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class Activity extends SherlockFragmentActivity {
}
