/*
 * Runs the settings screen: checkbox rows for WLAN-only large transfers, rollback notices and
 * video feedback notifications, plus storage selection, a two-step frequency entry and a headphone
 * entry. The frequency and headphone entries open as fragments in one container. After guard
 * confirmations they send a user update through the remote API, and a successful reply clears the
 * fragment stack. The first frequency entry is kept in a field so the second step can require the
 * same value. A back-stack listener shows the logout button only while no fragment is open. Event
 * handlers pass login, logout, update and lock events from the remote API on to the state actions.
 */
package de.ixvara.tinnitracks;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.lorrirel.utils.DeviceUtils;
import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.utils.io.request.Operation;
import com.lorrirel.utils.io.request.URLResponse;
import com.lorrirel.utils.storage.AndroidDataStorage;
import com.lorrirel.views.formular.InputField;

import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.application.actions.GuardActions;
import de.ixvara.tinnitracks.fragments.setting.BaseChangeFrequencyMyFragment;
import de.ixvara.tinnitracks.fragments.setting.SettingHeadphoneMyFragment;
import de.ixvara.tinnitracks.managers.DebugManager;
import de.ixvara.tinnitracks.managers.RemoteControlRollbackTester;
import de.ixvara.tinnitracks.models.remote.APIResult;
import de.ixvara.tinnitracks.models.remote.APIUser;
import de.ixvara.tinnitracks.services.VideoFeedback;
import de.ixvara.tinnitracks.views.bars.actionbars.ActionbarView;
import de.ixvara.tinnitracks.views.items.common.BaseSettingView;
import de.ixvara.tinnitracks.views.items.common.StorageView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends MyActivity {
	private final static String TAG = "SettingsActivity";
	
	/**
	 * Holds the latest frequency update request so that a newer one can cancel it;
	 * mHeadphoneChangesRequest does the same for headphone updates.
	 */
	private Operation mFrequenceChangesRequest;
	private Operation mHeadphoneChangesRequest;
	/**
	 * First frequency typed in step one. The step-two validator reads it, and it is reset to null
	 * after a successful update. While it is null, step two reads the first value as -1 and can
	 * never validate.
	 */
	private String mFrequence1String = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);
		setContentView(R.layout.activity_settings);

		// Runs after setContentView because initUI looks up views in that layout.
		initUI();
	}
	
	protected void initUI () {
		super.initUI();

		String localizedString = LanguageUtils.getLocalizedString(this, R.string.SETTINGS_TITLE);
		
		final ActionbarView actionbar = (ActionbarView)findViewById(R.id.actionbar);
		actionbar.setLabel(localizedString);
		actionbar.setPrevIcon(R.drawable.icon_close_cyan);
		actionbar.setListener(new ActionbarView.MyActionBarRegisterHandler() {
			
			@Override
			public void onPrevClicked(View view) {
				finish();
			}
		});
		
		final StorageView myStorageButton = (StorageView)findViewById(R.id.storage_button);
		myStorageButton.setMyApplication(getMyApplication());

		final BaseSettingView wifiSyncButton = (BaseSettingView)findViewById(R.id.wifi_sync_button);
		// Each checkbox icon is set from the stored setting when the screen is built. The toggle
		// handlers below keep the icon in step with the setting afterwards.
		if (getLocalSettings().isAllowLargeTransfersOnlyInWLAN()) {
			wifiSyncButton.setIcon(R.drawable.icon_checkbox_active);
		} else {
			wifiSyncButton.setIcon(R.drawable.icon_checkbox_inactive);
		}

		RemoteControlRollbackTester rollbackTester = getMyApplication().getRemoteControlRollbackTester();
		// Without a rollback tester the row's icon is left as the layout defines it, and taps on
		// it do nothing.
		if (rollbackTester != null) {
			final BaseSettingView informAboutRollbackButton = (BaseSettingView)findViewById(R.id.inform_about_remote_rollback);
			
			if (rollbackTester.isEnabled()) {
				informAboutRollbackButton.setIcon(R.drawable.icon_checkbox_active);
			} else {
				informAboutRollbackButton.setIcon(R.drawable.icon_checkbox_inactive);
			}
		}

		final BaseSettingView videoNotifyButton = (BaseSettingView)findViewById(R.id.video_notify_button);
		if (getLocalSettings().isAllowVideoNotify()) {
			videoNotifyButton.setIcon(R.drawable.icon_checkbox_active);
		} else {
			videoNotifyButton.setIcon(R.drawable.icon_checkbox_inactive);
		}
		
		// An empty back stack means no settings fragment is open, so logout is shown. Any open
		// fragment hides it, including after clear() empties the stack.
		getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
		    public void onBackStackChanged() {
		    	
		    	System.out.println(getFragmentManager().getBackStackEntryCount());
		        if (getFragmentManager().getBackStackEntryCount() == 0) {
		        	showLogoutButton();
		        } else {
		        	hideLogoutButton();
		        }
		    }
		});
	}
	
	@Override
	protected void onResume () {
		// State actions are told about the resume before the superclass handles it.
		getStateActions().onActivityResumed();
		
		super.onResume();
	}

	private void showLogoutButton() {
		findViewById(R.id.btn_signout).setVisibility(View.VISIBLE);
	}

	private void hideLogoutButton() {
		findViewById(R.id.btn_signout).setVisibility(View.GONE);
	}
	
	
	
	//MARK: Main Buttons
	public void showFrequence1Fragment(View view) {
		// The keyboard is shown at once for the number field. The fragment itself only opens if
		// guardInternetAction runs the runnable.
		DeviceUtils.showKeyboard(this);
		
		getGuardActions().guardInternetAction(new Runnable() {
			
			@Override
			public void run() {
				BaseChangeFrequencyMyFragment.Delegate delegate = new BaseChangeFrequencyMyFragment.Delegate() {
					
					@Override
					public void prevAction() {
						DeviceUtils.hideKeyboard(SettingsActivity.this);
						// Back from step one hides the keyboard and pops this step, leaving the
						// settings list.
						getMyFragmentManager().popBackStack();
					}
					
					@Override
					public void nextAction(String frequence) {
						// Stores the first entry before opening step two, whose validator compares
						// against it.
						mFrequence1String = frequence;
						showFrequence2Fragment(null);
					}
				};
				
				InputField.InputFieldValidator validator = new InputField.InputFieldValidator() {
					
					@Override
					public boolean isValid(String text) {
						// Null or empty text leaves -1, which fails the range check. Bounds are
						// inclusive: "199" fails, "200" and "20000" pass.
						int frequence = -1;
						if (text != null && text.length() > 0) {
							frequence = Integer.valueOf(text);
						}
						
						boolean isValid = frequence >= 200 && frequence <= 20000;
						
						return isValid;
					}
				};
				
				getMyFragmentManager().showFrequence1Fragment("Frequence1Fragment", R.id.settings_fragment_container, true, delegate, validator);
			}
		});
	
	}
	
	public void showFrequence2Fragment(View view) {
		DeviceUtils.showKeyboard(this);
		
		getGuardActions().guardInternetAction(new Runnable() {
			
			@Override
			public void run() {
				BaseChangeFrequencyMyFragment.Delegate delegate = new BaseChangeFrequencyMyFragment.Delegate() {
					
					@Override
					public void prevAction() {
						// Back from step two pops only this fragment and returns to step one,
						// where mFrequence1String still holds the earlier entry.
						getMyFragmentManager().popBackStack();
					}
					
					@Override
					public void nextAction(String frequence) {
						changeFrequenceAction(frequence);
					}
				};
				
				InputField.InputFieldValidator validator = new InputField.InputFieldValidator() {
					
					@Override
					public boolean isValid(String text) {
						int frequence1 = -1;
						if (mFrequence1String != null && mFrequence1String.length() > 0) {
							frequence1 = Integer.valueOf(mFrequence1String);
						}

						int frequence2 = -1;
						if (text != null && text.length() > 0) {
							frequence2 = Integer.valueOf(text);
						}
						
						// Both values must be in 200..20000 and equal. For example, 1000 then 1000
						// passes, while 1000 then 1001 fails.
						boolean isValid = (frequence1 >= 200 && frequence1 <= 20000) && (frequence2 >= 200 && frequence2 <= 20000) && (frequence1 == frequence2);
						
						return isValid;
					}
				};
				
				getMyFragmentManager().showFrequence2Fragment("Frequence2Fragment", R.id.settings_fragment_container, true, delegate, validator);
			}
		});
		
	}
	
	public void showEQDialog(View view) {
		getUIActions().presentAudioSettingsDialog();
	}
	
	public void showHeadphone(View view) {
		DeviceUtils.hideKeyboard(this);
		
		getGuardActions().guardInternetAction(new Runnable() {
			
			@Override
			public void run() {
				SettingHeadphoneMyFragment.RegisterHeadphoneDelegate delegate = new SettingHeadphoneMyFragment.RegisterHeadphoneDelegate() {
					
					@Override
					public void closeAction() {
						// Closing drops every settings fragment, not just the headphone one.
						clear();
					}
					
					@Override
					public void nextAction(String headphone) {
						changeHeadphoneAction(headphone);
					}
				};
				
				getMyFragmentManager().showHeadphoneFragment("SettingsHeadphoneFragment", R.id.settings_fragment_container, true, delegate);
			}
		});
	}

	public void changeStorageAction(View view) {
		// The whole storage change runs only if guardStorageBeta runs this runnable.
		getGuardActions().guardStorageBeta(new Runnable() {
			
			@Override
			public void run() {
				final MyApplication myApplication = getMyApplication();
				final DebugManager debugManager = myApplication.getDebugManager();
				// Captured before the dialog opens, so the choice is compared against the storage
				// in use at tap time.
				final AndroidDataStorage currentUserStorage = getMyApplication().getUserStorage();
				
				List<AndroidDataStorage> selectableStorage = myApplication.getSelectableStorage();
				
				// Storage information goes to the debug manager before the user picks.
				debugManager.sendStorageInformation();
				
				getGuardActions().guardStorageSelection(selectableStorage, new GuardActions.IGuardStorageSelection() {
					
					@Override
					public void storageSelected(DialogInterface dialog, final AndroidDataStorage selectedStorage) {
						// Storages are compared by prefix, so picking the storage already in use
						// changes nothing.
						boolean needsUserStorageChange = (currentUserStorage.getPrefix().equals(selectedStorage.getPrefix()) == false);
						
						if (selectedStorage != null && needsUserStorageChange == true) {
							// An unwritable choice only shows a dialog, and the user storage stays
							// as it was.
							if (selectedStorage.writeable() == false) {
								getUIActions().presentStorageNotWriteable(true);
							} else {
								// With no valid music downloader the switch happens directly.
								// Otherwise guardStorageChangeAction gets two runnables: the first
								// clears all downloads and then switches, the second switches and
								// keeps them.
								if (myApplication.getDataManager().getMusicDownloader().isValid() == false) {
									getMyApplication().setUserStorage(selectedStorage);
								} else {
									getGuardActions().guardStorageChangeAction(new Runnable() {
										
										@Override
										public void run() {
											getMyApplication().getDataManager().getMusicDownloader().clearAll();
											getMyApplication().setUserStorage(selectedStorage);
										}
									}, new Runnable() {
										
										@Override
										public void run() {
											getMyApplication().setUserStorage(selectedStorage);
										}
									});
								}
							}
						}
					}
				});
			}
		});
	}
	
	public void changeWIFISyncAction(final View view) {
		// Flips the WLAN-only setting and its icon together. It runs directly or through the guard
		// below.
		Runnable run = new Runnable() {
			public void run () {
				if (getLocalSettings().isAllowLargeTransfersOnlyInWLAN()) {
					getLocalSettings().setAllowLargeTransfersOnlyInWLAN(false);
					((BaseSettingView)view).setIcon(R.drawable.icon_checkbox_inactive);
				} else {
					getLocalSettings().setAllowLargeTransfersOnlyInWLAN(true);
					((BaseSettingView)view).setIcon(R.drawable.icon_checkbox_active);
				}
			}
		};
		
		// A guard is put in front only when the WLAN-only restriction is being turned off. Turning
		// it on applies at once.
		if (getLocalSettings().isAllowLargeTransfersOnlyInWLAN()) {
			//Warn only if currently only WLAN sync is allowed
			getGuardActions().guardWIFISyncAction(run);
		} else {
			run.run();
		}
	}
	
	public void changeInformAboutRollbackAction(View view) {
		RemoteControlRollbackTester rollbackTester = getMyApplication().getRemoteControlRollbackTester();
		if (rollbackTester != null) { 
			if (rollbackTester.isEnabled()) {
				rollbackTester.setEnabled(false);
				((BaseSettingView)view).setIcon(R.drawable.icon_checkbox_inactive);
			} else {
				rollbackTester.setEnabled(true);
				((BaseSettingView)view).setIcon(R.drawable.icon_checkbox_active);
			}
		}
	}
	
	public void changeVideoSyncAction(View view) {
		VideoFeedback videoFeedback = getMyApplication().getVideoFeedback();
		
		// Turning off consumes any pending notification, clears feedback data and removes the
		// alarm before storing false. Turning on stores true first, then schedules the alarm.
		if (getLocalSettings().isAllowVideoNotify()) {
			videoFeedback.consumeVideoFeedbackNotification();
			videoFeedback.clearVideoFeedbackData();
			videoFeedback.removeFeedbackAlarm();
			getLocalSettings().setAllowVideoNotify(false);
			((BaseSettingView)view).setIcon(R.drawable.icon_checkbox_inactive);
		} else {
			getLocalSettings().setAllowVideoNotify(true);
			((BaseSettingView)view).setIcon(R.drawable.icon_checkbox_active);
			videoFeedback.scheduleFeedbackAlarm();
		}
	}
	
	//MARK: Headphone change request
	private void setHeadphoneChangesRequest(Operation headphoneRequest) {
		// Cancelling the previous request means only the newest request is still open.
		if (mHeadphoneChangesRequest != null) {
			mHeadphoneChangesRequest.cancel();
		}
		mHeadphoneChangesRequest = headphoneRequest;
	}
	
	private void changeHeadphoneAction(final String newHeadphone) {
		// The first runnable sends the update, and the second only closes the fragments.
		getGuardActions().guardChangeHeadphoneAndResetDataAction(newHeadphone, new Runnable() {
			
			@Override
			public void run() {
				//Prepare Data
				JSONObject dataJSON = new JSONObject();
				try {
					JSONObject authDataJSON = new JSONObject();
					
					String headphoneString = newHeadphone;
					// A null headphone is sent as an empty string.
					if (headphoneString == null) {
						headphoneString = "";
					}
					
					authDataJSON.put("headphones", headphoneString);
					
					dataJSON.put("user", authDataJSON);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				Operation operation = getRemoteAPI().requestPutUserUpdate(dataJSON, new RemoteAPI.RemoteAPIUserUpdateCompletion() {
					
					@Override
					public void onResponse(APIUser apiUser, APIResult apiResult, String requestURLPrefix, URLResponse urlResponse) {
						// On success, remote media is refreshed and the fragments close. On
						// failure, a dialog appears unless the activity is finishing.
						if (apiUser != null) {
							getDataManager().updateRemoteMediaCompletion(null);							
							clear();
						} else {
							boolean isFinishing = isFinishing();
							if (isFinishing == false) {
								getUIActions().presentHeadphoneNotChangeableDialog();
							}
						}
					}
				});
				// Registering the new operation cancels any headphone request still running.
				setHeadphoneChangesRequest(operation);
			}
		}, new Runnable() {
			
			@Override
			public void run() {
				clear();
			}
		});
	}
	
	//MARK: Frequence change request	
	private void setFrequenceChangesRequest(Operation frequenceRequest) {
		if (mFrequenceChangesRequest != null) {
			mFrequenceChangesRequest.cancel();
		}
		mFrequenceChangesRequest = frequenceRequest;
	}

	private void changeFrequenceAction(final String frequence) {
		// The frequency string comes from a field that passed the step-two validator. Two guards
		// run in turn: first guardChangeFrequenceAction with the number, then the reset-data
		// confirmation.
		getGuardActions().guardChangeFrequenceAction(Integer.valueOf(frequence), new Runnable() {
			
			@Override
			public void run() {
				getGuardActions().guardChangeFrequenceAndResetDataAction(new Runnable() {
					
					@Override
					public void run() {
						//Prepare Data
						JSONObject dataJSON = new JSONObject();
						try {
							JSONObject authDataJSON = new JSONObject();
							// The frequency goes into the JSON as a string, exactly as typed.
							authDataJSON.put("frequency", frequence);
							
							dataJSON.put("user", authDataJSON);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						Operation operation = getRemoteAPI().requestPutUserUpdate(dataJSON, new RemoteAPI.RemoteAPIUserUpdateCompletion() {
							
							@Override
							public void onResponse(APIUser apiUser, APIResult apiResult, String requestURLPrefix, URLResponse urlResponse) {
								if (apiUser != null) {
									// The stored first entry is dropped only after the server
									// accepts the change. A failed update keeps it.
									mFrequence1String = null;
									
									getDataManager().updateRemoteMediaCompletion(null);
									clear();
								} else {
									boolean isFinishing = isFinishing();
									if (isFinishing == false) {
										getUIActions().presentFrequenceNotChangeableDialog();
									}
								}
							}
						});
						// Registering the new operation cancels any frequency request still
						// running.
						setFrequenceChangesRequest(operation);
					}
				});
			}
		});
	}

	//Clear View Helper
	private void clear() {
		// Hides the keyboard and empties the fragment stack at once. The back-stack listener then
		// shows the logout button.
		DeviceUtils.hideKeyboard(this);
		getMyFragmentManager().clearStackImmediate();
	}
	
	//MARK: Interrupt Large Transfer on Mobile Connection
	public void onEvent(MyApplication.events.LargeTransferOnMobileConnectionCancelledEvent event) {
		// Only events sent by this activity's own application object lead to the dialog.
		if (event.isSender(getMyApplication())) {
			getUIActions().presentLargeTransferOnMobileConnectionInterruptDialog();
		}
	}
	
	//MARK: LogIn and Logout User
	public void onEvent(RemoteAPI.events.RemoteAPIDidLogoutUser event) {
		// Each remote API event is acted on only if it came from this activity's RemoteAPI
		// instance.
		if (event.isSender(getRemoteAPI())) {
			getStateActions().onUserDidLogout(event);
		}
	}

	public void onEvent(RemoteAPI.events.RemoteAPIDidLoginUser event) {
		if (event.isSender(getRemoteAPI())) {
			getStateActions().onUserDidLogin(event);
		}
	}
	
	public void onEvent(RemoteAPI.events.RemoteAPIDidUpdateUser event) {
		// The update and lock handlers also skip a null event before checking the sender.
		if (event != null && event.isSender(getRemoteAPI())) {
			getStateActions().onUserDidUpdate(event);
		}
	}
	
	public void onEvent(RemoteAPI.events.RemoteAPILockUntilSuccessfulLoginWithErrorCode event) {
		if (event != null && event.isSender(getRemoteAPI())) {
			// Only the event's error code is passed on to the state actions.
			getStateActions().onRemoteAPILockUntilSuccessfulLoginWithErrorCode(event.errorCode);
		}
	}
}
