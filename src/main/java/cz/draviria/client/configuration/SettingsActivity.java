/*
 * Hosts the app's preference screen, built from R.xml.settings in a fragment that replaces the
 * activity's content view. The public constants are preference keys; the fragment looks up four of
 * them. The fragment ties the active-catalog checkbox to whether the catalog-mode or the
 * player-mode preference can be edited. It also runs an auto-close countdown: onCreate starts it
 * with seconds taken from a list preference, each preference click and onResume restart it,
 * onPause cancels it, and when it fires the host activity finishes.
 */
package cz.draviria.client.configuration;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;

import cz.draviria.client.R;

import java.util.Timer;
import java.util.TimerTask;

public class SettingsActivity  extends PreferenceActivity {
    /**
     * findPreference finds a preference only when its key in the settings XML equals these
     * strings; the lookups here cast and use the result without a null check.
     */
    public static final String prf_deviceID = "p_deviceID";
    public static final String prf_serverUrl = "p_serverUrl";
    public static final String prf_connectionType = "p_connectionType";
    public static final String prf_modePlayer = "p_modePlayer";
    public static final String prf_modeCatalog = "p_modeCatalog";
    public static final String prf_mediapreviewMode = "p_mediapreviewMode";
    public static final String prf_mediapreviewModeActiveCatalog = "p_mediapreviewModeActiveCatalog";
    public static final String prf_mediapreviewEnableBottomBar = "p_mediapreviewEnableBottomBar";
    
    public static final String prf_mediapreviewEnabled = "p_mediapreviewEnabled";
    
    public static final String prf_mediapreviewPosition = "p_mediapreviewPosition";
    public static final String prf_mediapreviewLogo = "p_mediapreviewLogo";
    public static final String prf_mediapreviewFlingMode = "p_mediapreviewFlingMode";
    public static final String prf_mediapreviewBgColor = "p_mediapreviewBgColor";    
    public static final String prf_mediapreviewTxtAlign = "p_mediapreviewTxtAlign";
    public static final String prf_mediapreviewTxtColor = "p_mediapreviewTxtColor";
    public static final String prf_mediapreviewTxtSize = "p_mediapreviewTxtSize";   
    public static final String prf_mediapreviewTransparent = "p_mediapreviewTransparent";    
    public static final String prf_mediapreviewWidth = "p_mediapreviewWidth";    

    public static final String prf_mediapreviewMediaStatus = "p_mediapreviewMediaStatus";
    public static final String prf_mediapreviewActiveCatalogPath = "p_mediapreviewActiveCatalogPath";
    public static final String prf_mediapreviewPreviewTime = "p_mediapreviewPreviewTime";
    
    public static final String prf_mixpanelEnabled = "p_mixpanelEnabled";
    public static final String prf_mixpanelApiToken = "p_mixpanelApiToken";
    public static final String prf_mixpanelEvent = "p_mixpanelEvent";
    public static final String prf_mixpanelState = "p_mixpanelState";
    public static final String prf_mixpanelPlace = "p_mixpanelPlace";
    public static final String prf_mixpanelCity = "p_mixpanelCity";
    public static final String prf_mixpanelShop = "p_mixpanelShop";
    public static final String prf_rabbitUseSsl = "p_rabbitUseSsl";
    public static final String prf_rabbitUser = "p_rabbitUser";
    public static final String prf_rabbitPort = "p_rabbitPort";
    public static final String prf_rabbitPass = "p_rabbitPass";
    public static final String prf_rabbitVirtualHost = "p_rabbitVirtualHost";
    public static final String prf_checkForUpdates = "p_checkForUpdates";
    public static final String prf_sleepMode = "p_sleepMode";
    public static final String prf_useHandPicture = "p_useHandPicture";
    public static final String prf_handPictureInterval = "p_handPictureInterval";
    public static final String prf_handPictureDisplay = "p_handPictureDisplay";
    public static final String prf_autoStart = "p_autoStart";
    public static final String prf_autoRestart = "p_autoRestart";
    public static final String prf_checkForUpdatesFrequency = "p_checkForUpdatesFrequency";
    public static final String prf_updateURL = "p_updateURL";
    public static final String prf_restartTime = "p_restartTime";

    public static final String prf_mainSettings = "p_mainSettings";
    public static final String prf_handTextDisplay = "p_handTextDisplay";
    public static final String prf_hashOn = "p_hashOn";
    public static final String prf_hashOff = "p_hashOff";

    public static final String prf_restartButton = "p_restartButton";
    public static final String prf_finishFingers = "p_finishFingers";
    public static final String prf_checkFinish = "p_checkFinish";
    public static final String prf_logEnabled = "p_logEnabled";

    public static final String prf_settingsAutoCloseTimer = "p_settingsAutoCloseTimer";

    private static final String TAG = "SetPrefs";


    public static class MyPreferenceFragment extends PreferenceFragment   {
        /**
         * At most one scheduled timer is kept here; restartAutocloseTimer cancels it before
         * setting a new one.
         */
        public Timer autoCloseTimer = null;
        /**
         * Replaced in onCreate before any timer is scheduled, so this starting value is not used
         * as a delay.
         */
        private int vAutoCloseTimer=40000;
        /**
         * Returning false lets the click go on to onPreferenceTreeClick, so toggling the checkbox
         * also restarts the auto-close countdown.
         */
        private Preference.OnPreferenceClickListener pref_clickActiveCatalog = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                setActiveCatalogPrefsState();
                return false;
            }
        };

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
            // activeCatalog check box
            CheckBoxPreference mCheckBoxPref = (CheckBoxPreference) findPreference(prf_mediapreviewModeActiveCatalog);
            mCheckBoxPref.setOnPreferenceClickListener(pref_clickActiveCatalog);
            // Run once at creation so the two dependent preferences match the stored checkbox
            // before any click.
            setActiveCatalogPrefsState();
            ListPreference mAutoCloseTimer = (ListPreference) findPreference(prf_settingsAutoCloseTimer);
            // The list value is seconds as text: "60" becomes 60000 ms after the multiply below; a
            // non-numeric or null value throws NumberFormatException and falls back to 40, i.e.
            // 40000 ms.
            try{
                vAutoCloseTimer = Integer.parseInt(mAutoCloseTimer.getValue());
            }
            catch(NumberFormatException exc){
                Log.e(TAG, "Exception", exc);
                vAutoCloseTimer=40;
            }
            vAutoCloseTimer=vAutoCloseTimer*1000;
            // onResume follows onCreate and restarts the countdown again; that call cancels this
            // timer, so only one stays live.
            restartAutocloseTimer(vAutoCloseTimer);
        }

        @Override
        public void onPause(){
            super.onPause();
            // A value of 0 only cancels, so no countdown runs while the screen is not in front.
            restartAutocloseTimer(0);
        }

        @Override
        public void onResume(){
            super.onResume();
            // Starts the countdown again that onPause cancelled.
            restartAutocloseTimer(vAutoCloseTimer);
        }

        /**
         * Checked enables the catalog-mode preference and disables player mode; unchecked does the
         * reverse.
         */
        final void setActiveCatalogPrefsState() {
            CheckBoxPreference mCheckBoxPref = (CheckBoxPreference) findPreference(prf_mediapreviewModeActiveCatalog);
            boolean isEnabled = mCheckBoxPref.isChecked();
            getPreferenceScreen().findPreference(prf_modeCatalog).setEnabled(isEnabled);
            getPreferenceScreen().findPreference(prf_modePlayer).setEnabled(!isEnabled);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Each click moves the deadline to a full interval from now, so the screen closes only
            // after that long with no clicks.
            restartAutocloseTimer(vAutoCloseTimer);
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        /**
         * Cancels any running timer and schedules a new one only when val > 0. The task runs once
         * after val ms on the Timer's own thread and stops only its own timer, not a newer one.
         */
        private void restartAutocloseTimer(long val){
            if (autoCloseTimer!=null){
                autoCloseTimer.cancel();
                autoCloseTimer.purge();
                autoCloseTimer = null;
            }
            if (val>0) {
                final Timer timer = new Timer();
                autoCloseTimer = timer;
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Timer");
                        timer.cancel();
                        timer.purge();
                        // Finishes SettingsActivity itself, since this fragment is its whole
                        // content; called from the Timer's thread, not the main thread.
                        getActivity().finish();
                    }
                }, val);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Putting the fragment in android.R.id.content makes it fill the activity with no layout
        // file.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new MyPreferenceFragment())
                .commit();
    }
}
