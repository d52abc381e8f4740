/*
 * Shows the app's preference screen from an XML resource and, when the notification-icon or
 * lock-screen preference changes, starts AlarmClockService with a "command" extra of 2. Choosing
 * the lock-screen value at index 4 of lock_screen_values also opens a dialog where the user edits
 * a custom text and a persistence flag. Pressing OK writes both to the default shared preferences
 * and starts the service in the same way. Dialog ids are the ordinals of the private Dialogs enum,
 * so showDialog, onCreateDialog and dismissDialog must all pass that ordinal.
 */
package cn.renvario.holy.fragments.setting.alarm.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.renvario.holy.R;
import cn.renvario.holy.fragments.setting.alarm.service.AlarmClockService;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class ActivityAppSettings extends SherlockPreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences must be inflated before the findPreference calls below look them up by key;
		// a key missing from app_settings gives null there, and setting the listener would then
		// throw.
		addPreferencesFromResource(R.xml.app_settings);
		
		// Add a preference change listener for all preferences that require AlarmService to refresh
		Preference.OnPreferenceChangeListener refreshListener = new Preference.OnPreferenceChangeListener() {
			// Android calls this before the new value is stored, so code here must read newValue
			// rather than the preference; returning true lets the value be saved.
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				if(preference.getKey().equals("LOCK_SCREEN")) {
					
					// Clear the cached text of the next alarm
					Settings.System.putString(getContentResolver(),Settings.System.NEXT_ALARM_FORMATTED,"");
					
					String custom_lock_screen = getResources().getStringArray(R.array.lock_screen_values)[4]; // The position of the custom lock screen in the array
					
					// If the custom lock screen was selected, open the text dialog
					if(newValue.equals(custom_lock_screen))
						showDialog(Dialogs.CUSTOM_LOCK_SCREEN.ordinal());
				}
				
				// Runs on every change to either preference, including a lock-screen change that
				// also opens the custom dialog.
				Intent causeRefresh = new Intent(getApplicationContext(), AlarmClockService.class);
		    	causeRefresh.putExtra("command", 2);
		    	startService(causeRefresh);
		    	return true;
			}
		};
		
    	Preference notification_icon = findPreference("NOTIFICATION_ICON");
    	notification_icon.setOnPreferenceChangeListener(refreshListener);
    	Preference lock_screen = findPreference("LOCK_SCREEN");
    	lock_screen.setOnPreferenceChangeListener(refreshListener);
    	
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// The id is turned back into a Dialogs value by ordinal, matching the ordinal passed to
		// showDialog.
		switch (Dialogs.values()[id]) {
		
			case CUSTOM_LOCK_SCREEN:
				
				// Final so the OK listener can write back to the same preferences object that
				// filled the fields.
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					
				// Open a multiline alert dialog with a blank text area, containing the same text previously entered
				View lockTextView = getLayoutInflater().inflate(R.layout.custom_lock_screen_dialog, null); 
	             final EditText editText = (EditText) lockTextView.findViewById(R.id.custom_lock_screen_text);
	             // Stored values prefill the fields, defaulting to empty text and an unchecked box
	             // when nothing was saved yet.
	             editText.setText(prefs.getString("CUSTOM_LOCK_SCREEN",""));
	             final CheckBox persistentCheck = (CheckBox) lockTextView.findViewById(R.id.custom_lock_screen_persistent);
	             persistentCheck.setChecked(prefs.getBoolean("CUSTOM_LOCK_PERSISTENT",false));
	             
	             AlertDialog.Builder lockTextBuilder = new AlertDialog.Builder(this);
	             lockTextBuilder.setTitle(R.string.custom_lock_screen_text);
	             lockTextBuilder.setView(lockTextView);
	             
	             lockTextBuilder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
	             
	            	 public void onClick(DialogInterface dialog, int which) {
	            		 // Save the entered text
	            		 SharedPreferences.Editor editor = prefs.edit();
	            		 editor.putString("CUSTOM_LOCK_SCREEN",editText.getText().toString());
	            		 editor.putBoolean("CUSTOM_LOCK_PERSISTENT",persistentCheck.isChecked());
	            		 // commit writes synchronously, so both values are stored before the
	            		 // service is started below.
	            		 editor.commit();
	            		 
	            		 // Refresh the lock screen if necessary
	            	     Intent causeRefresh = new Intent(getApplicationContext(), AlarmClockService.class);
	            	     causeRefresh.putExtra("command", 2);
	            	     startService(causeRefresh);
	            	     
	            	     // The Activity caches managed dialogs by id, so onCreateDialog and the
	            	     // prefill above run only on the first showDialog; later opens reuse this
	            	     // dialog with whatever the fields last held.
	            	     dismissDialog(Dialogs.CUSTOM_LOCK_SCREEN.ordinal());
	            	 }
	             });

	             lockTextBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dismissDialog(Dialogs.CUSTOM_LOCK_SCREEN.ordinal());				
					}	
				});
	        	
                dialog = lockTextBuilder.create();
	
				break;
			
			default:
				dialog = super.onCreateDialog(id);
				break;		
		}
		
		return dialog;
	}

	
	
    /**
     * Dialog ids are the ordinals of these constants, so reordering or inserting constants changes
     * the ids.
     */
    private enum Dialogs {
		CUSTOM_LOCK_SCREEN
	};	

}
