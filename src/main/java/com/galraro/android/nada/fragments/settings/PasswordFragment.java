/*
 * Lets the signed-in user change their password through fields for the old password, the new one
 * and its confirmation, plus a Done button. Done hides the keyboard and runs validatePassword(),
 * which checks the fields in a fixed order and either shows the first PasswordError in a dialog or
 * calls savePassword(). savePassword() shows a progress dialog and posts both passwords through
 * ServicesAPI with a Retrofit callback. A true value in the reply clears the fields and swaps the
 * parent SettingsFragmentHost to its account screen, and any other outcome shows a short failure
 * toast. Focusing a field asks for the soft keyboard, and pausing the fragment hides it.
 */
package com.galraro.android.nada.fragments.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.galraro.android.api.ServicesAPI;
import com.galraro.android.data.TunedTheme;
import com.galraro.android.model.UpdatePasswordRequestModel;
import com.galraro.android.model.ValueBooleanModel;
import com.galraro.android.nada.R;
import com.galraro.android.nada.RadioHomeActivity;
import com.galraro.android.nada.RadioUIContext;
import com.galraro.android.nada.activity.TunedFragment;
import com.galraro.android.nada.fragments.SettingsFragmentHost;
import com.galraro.android.util.Utils;
import com.galraro.android.widget.ConfirmationDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The change password fragment.
 */
public class PasswordFragment extends TunedFragment {
	
	/**
	 * Input fields read by validatePassword() and cleared by passwordChanged().
	 */
	private EditText oldPassword;
	private EditText newPassword;
	private EditText confirmPassword;
	
	/**
	 * Starts validation; applyTheme() tints it with the brand colour.
	 */
	private Button done;
	
	@Override  
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container no view is built, so layout() does not run and the fields stay null.
        if (container == null) {
            return null;
        }

        // Casts to the host activity type; any other host throws ClassCastException here.
        activity = (RadioHomeActivity) getActivity();

        setMainView(inflater.inflate(R.layout.fragment_password, container, false));

        layout();

        return getMainView();
    }
    
    @Override
    public void onPause() {
    	super.onPause();  
    	// Hide the keyboard of the focused view when the fragment is paused.
    	InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);   
    	// With no focused view there is no window token to pass, so the keyboard is left as it is.
    	View view = activity.getCurrentFocus();
    	if(view != null) {
    		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    	}
    }

    protected void layout() {
        
    	oldPassword = (EditText)getMainView().findViewById(R.id.oldPassword);
        oldPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Posting delays the request until the focus change has been handled, so
				// showSoftInput runs after the field has taken focus; the runnable is posted on
				// every focus change, whether gaining or losing.
				oldPassword.post(new Runnable() {
				    public void run() {
				    	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				    	imm.showSoftInput(oldPassword, InputMethodManager.SHOW_IMPLICIT);
				    }   
				});			    		
			}
		});
        // Same delayed keyboard request as the old password field.
        newPassword = (EditText)getMainView().findViewById(R.id.newPassword);
        newPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				newPassword.post(new Runnable() {
				    public void run() {
				    	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				    	imm.showSoftInput(newPassword, InputMethodManager.SHOW_IMPLICIT);
				    }   
				});			    		
			}
		});
        // Same delayed keyboard request as the old password field.
        confirmPassword = (EditText)getMainView().findViewById(R.id.confirmPassword);
        confirmPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				confirmPassword.post(new Runnable() {
				    public void run() {
				    	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				    	imm.showSoftInput(confirmPassword, InputMethodManager.SHOW_IMPLICIT);
				    }   
				});			    		
			}
		});
                
        done = (Button)getMainView().findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides the keyboard before validating, so it is closed whether an error dialog or
				// the network request follows.
				InputMethodManager inputMethodManager = (InputMethodManager)  getMainView().getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				validatePassword();
				
			}
		});
        
        applyTheme();
        
    }
    
    /**
     * Checks run in order and only the first failure is shown; with an empty old password and
     * mismatched new ones, only the missing-old error appears.
     */
    private void validatePassword() {
    	String oldPwd = oldPassword.getText().toString();
    	String newPwd = newPassword.getText().toString();
    	String confirmPwd = confirmPassword.getText().toString();
    	// Utils.isNull decides whether a field counts as missing.
    	if(Utils.isNull(oldPwd)) {
    		showError(PasswordError.PASSWORD_ERROR_MISSING_OLD);
    	} else if(Utils.isNull(newPwd)) {
    		showError(PasswordError.PASSWORD_ERROR_MISSING_NEW);
    	} else if(newPwd.length() <= 5) {
    		showError(PasswordError.PASSWORD_ERROR_TOO_SHORT);
    	} else if(!newPwd.equals(confirmPwd)) {
    		showError(PasswordError.PASSWORD_ERROR_CONFIRMATION);
    	} else {
    		savePassword(oldPwd, newPwd);
    	}
    }
    
    /**
     * Only the constructor is called and the instance is not kept; confirming moves focus back to
     * the old password field, whose focus listener then asks for the keyboard, and cancelling does
     * nothing.
     */
    private void showError(PasswordError error) {
    	
    	 new ConfirmationDialog(activity, activity.getString(R.string.title_password_error), error.getErrorMessage(), false) {
			
			@Override
			public void confirmed() {
				oldPassword.requestFocus();				
			}
			
			@Override
			public void cancelled() {
				
			}
		};
    }
    
    /**
     * These parameters share names with the EditText fields, so inside this method and its
     * callback the names mean the plain strings.
     */
    private void savePassword(final String oldPassword, final String newPassword) {
    	// The progress dialog shown here is hidden at the start of both callback paths.
    	getController().showProgressDialog(true);
    	ServicesAPI servicesAPI = ServicesAPI.getInstance();    	
    	UpdatePasswordRequestModel requestModel = new UpdatePasswordRequestModel();
    	requestModel.setNewPassword(newPassword);
    	requestModel.setOldPassword(oldPassword);
		servicesAPI.postUpdatePassword(activity, requestModel, new Callback<ValueBooleanModel>() {
			@Override
			public void onResponse(Call<ValueBooleanModel> call, Response<ValueBooleanModel> response) {
				// Any exception while handling the reply is logged to Crashlytics and printed
				// rather than thrown.
				try{
					getController().hideProgressDialog();
					// Success needs a response, a body and a true value; with Retrofit an HTTP
					// error response has a null body and falls to the toast branch.
					if (response != null && response.body() != null && response.body().getValue()) {
						passwordChanged(newPassword);
					} else {
						// isAdded() guards getActivity(), which returns null if the fragment was
						// detached before the reply arrived.
						if (isAdded()){
							Toast.makeText(getActivity().getApplicationContext(),
									getActivity().getApplicationContext().getString(R.string.unsuccessful_pwd),
									Toast.LENGTH_SHORT).show();
						}
					}
				}catch(Exception e){
					Crashlytics.logException(e);
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Call<ValueBooleanModel> call, Throwable t) {
				try{
					// Reached on a network or conversion failure; the user sees the same toast as
					// for a rejected change.
					getController().hideProgressDialog();
					if (isAdded()){
						Toast.makeText(getActivity().getApplicationContext(),
								getActivity().getApplicationContext().getString(R.string.unsuccessful_pwd),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e){
					Crashlytics.logException(e);
					e.printStackTrace();
				}
			}
		});
    }
    
    /**
     * Clears the fields after a successful change and returns to the account screen.
     */
    public void passwordChanged(String newPwd) {
        // Clears all three fields so the passwords do not stay on screen after the change.
        oldPassword.setText("");
        newPassword.setText("");
        confirmPassword.setText("");
    	// Shows the success toast, then swaps the parent back to the account screen; the parent
    	// must be a SettingsFragmentHost or the cast throws.
    	Toast.makeText(activity, getString(R.string.successful_pwd), Toast.LENGTH_SHORT).show();
        ((SettingsFragmentHost)getParentFragment()).swapToAccount();
    }
    
    @Override
    protected void notifyDataSetChanged() { }

    @Override
    public int getTitleResource() {
        return R.string.label_account;
    }
    
    @SuppressLint("NewApi")
    @Override
    protected void applyTheme() {
    	// SRC_ATOP replaces the button background's colour with the brand colour while keeping its
    	// shape.
    	getMainView().setBackgroundColor(TunedTheme.getInstance(activity).getColourMainBackground());
    	done.setTextColor(TunedTheme.getInstance(activity).getColourTopMenuText());
    	done.getBackground().setColorFilter(TunedTheme.getInstance(activity).getColourBrandPrimary(), PorterDuff.Mode.SRC_ATOP);
    	
        TableLayout authenticationDetails = (TableLayout)getMainView().findViewById(R.id.authenticationDetails);
        // MULTIPLY blends the separator colour into the table background instead of replacing it.
        authenticationDetails.getBackground().setColorFilter(TunedTheme.getInstance(activity).getColourSeparator(), PorterDuff.Mode.MULTIPLY);
        oldPassword.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        newPassword.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        confirmPassword.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        // The field backgrounds take the theme's text field colour through the same SRC_ATOP tint
        // as the button.
        oldPassword.getBackground().setColorFilter(TunedTheme.getInstance(activity).getColourTextFieldBackground(), PorterDuff.Mode.SRC_ATOP);
        newPassword.getBackground().setColorFilter(TunedTheme.getInstance(activity).getColourTextFieldBackground(), PorterDuff.Mode.SRC_ATOP);
        confirmPassword.getBackground().setColorFilter(TunedTheme.getInstance(activity).getColourTextFieldBackground(), PorterDuff.Mode.SRC_ATOP);
        
        TextView oldPasswordLabel = (TextView)getMainView().findViewById(R.id.oldPasswordLabel);
        TextView newPasswordLabel = (TextView)getMainView().findViewById(R.id.newPasswordLabel);
        TextView confirmPasswordLabel = (TextView)getMainView().findViewById(R.id.confirmPasswordLabel);
        
        oldPasswordLabel.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        newPasswordLabel.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        confirmPasswordLabel.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
    }
    
    @Override
    public RadioUIContext getRadioUiContext() {
    	return RadioUIContext.PASSWORD;
    }
        
    @Override
    public void setActivityTitle() {
        getController().setActivityTitle(getString(R.string.ic_back_arrow), getString(R.string.label_profile), null, null, false);
    }
    
    /**
     * Enum for different password errors
     */
    public enum PasswordError {
        
    	/**
    	 * Messages are fixed English text rather than string resources, and showError() uses them
    	 * as the dialog body.
    	 */
    	PASSWORD_ERROR_INVALID_OLD("Incorrect password"),
    	PASSWORD_ERROR_MISSING_OLD("Please enter old password"),
    	PASSWORD_ERROR_MISSING_NEW("Please enter new password"),
        PASSWORD_ERROR_CONFIRMATION("Passwords do not match"),
        PASSWORD_ERROR_TOO_SHORT("Password must be a minimum of 6 characters");
        
        /**
         * Set once by the constructor and returned by getErrorMessage().
         */
        private String errorMessage;
        
        PasswordError(String errorMessage) {
        	this.errorMessage = errorMessage;
        }
        
        public String getErrorMessage() {
        	return this.errorMessage;
        }
    }
    
    
}
